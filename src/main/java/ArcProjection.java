// converts polar coordinates (distance and angle) to pixels
public final class ArcProjection{

	/**
	 * Turns the bubble's angle in degrees and its ticks into a screen point, 6 pixels per tick.
	 * Example: angle 120 with 10 ticks gives deg 60, x = centerX - 30 and y = centerY - 51960/1000
	 * = centerY - 51.
	 */
	public static short[] toScreen(Bubble bubble){
		// pick the quadrant signs and mirror the angle into 0-90 degrees
		short[] pos = new short[2];
		int x = 1, y = 1, deg;
		// Each range folds the angle onto a table index from 0 to 90; y is negated in the upper
		// half because screen y grows downward.
		if(bubble.angle < 91){
			y = -1;
			deg = bubble.angle;
		}
		else if(bubble.angle < 181){
			x = y = -1;
			deg = 90 - (bubble.angle - 90);
		}
		else if(bubble.angle < 271){
			x = -1;
			deg = bubble.angle - 180;
		}
		else deg = 90 - (bubble.angle - 270);
		
		pos[0] = (short) (BubbleShooter.centerX + x * bubble.ticks * 6 * cosTable[deg] / 1000);
		pos[1] = (short) (BubbleShooter.centerY + y * bubble.ticks * 6 * sinTable[deg] / 1000);
		return pos;
	}
	
	/**
	 * Same folding as toScreen, but it returns an offset that uses BubbleShooter.centerX as the
	 * radius on both axes.
	 */
	public static short[] angleToOffset(int angle){
		// pick the quadrant signs and mirror the angle into 0-90 degrees
		short[] pos = new short[2];
		int x = 1, y = 1, deg;
		
		if(angle < 91){
			y = -1;
			deg = angle;
		}
		else if(angle < 181){
			x = y = -1;
			deg = 90 - (angle - 90);
		}
		else if(angle < 271){
			x = -1;
			deg = angle - 180;
		}
		else deg = 90 - (angle - 270);
		
		
		pos[0] = (short) (x * BubbleShooter.centerX * cosTable[deg] / 1000);
		pos[1] = (short) (y * BubbleShooter.centerX * sinTable[deg] / 1000);
		return pos;
	}
	
	// Sine & Cosine tables: 1000 * sin / cos of 0-90 degrees
	private static int [] sinTable = { 0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000 };
	/**
	 * Both tables have 91 entries so every deg from 0 to 90 is a valid index.
	 */
	private static int [] cosTable = { 1000, 1000, 999, 999, 998, 996, 995, 993, 990, 988, 985, 982, 978, 974, 970, 966, 961, 956, 951, 946, 940, 934, 927, 921, 914, 906, 899, 891, 883, 875, 866, 857, 848, 839, 829, 819, 809, 799, 788, 777, 766, 755, 743, 731, 719, 707, 695, 682, 669, 656, 643, 629, 616, 602, 588, 574, 559, 545, 530, 515, 500, 485, 469, 454, 438, 423, 407, 391, 375, 358, 342, 326, 309, 292, 276, 259, 242, 225, 208, 191, 174, 156, 139, 122, 105, 87, 70, 52, 35, 17, 0 };
}
