import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Bubble
{
	// the track: one screen point per step, about 3 pixels apart
	public static short[][] positions;
	public static int positionCount;
	// the level's track as stored: the corners of a line through the screen
	public static short pointCount;
	public static short[][] points;
	// the colours a new bubble can take (sprites 1-5); 0 is never a colour
	private static final short[] ALL_COLORS = { 1, 2, 3, 4, 5 };
	public static short[] colors = ALL_COLORS;

	private static final int STEP = 3;
	// the pop animation
	private static final int POP = 0;

	public int step;
	// 0 plain, 1 stop, 2 bomb, 3 double, 4 slow, 5 the shot that pops both sides
	public int kind;
	public short color;
	// taken out once its animation has run
	public boolean popped;
	// how far a shot has flown, and where to
	public int ticks;
	public short angle;
	// AnimatedSprite.tick when it popped
	public int startTime;

	/**
	 * A chain bubble starts at the track's first point and is now and then a special of kind 1-4.
	 * A shot has step -1 until it lands, which draw skips.
	 */
	public Bubble(boolean chain)
	{
		// none is left once the chain is cleared: the next level's first bubbles come before its track
		short[] from = colors.length > 0 ? colors : ALL_COLORS;
		color = from[BubbleShooter.randomBelow(from.length)];
		if (chain)
		{
			step = 0;
			if (BubbleShooter.randomBelow(20) == 0)
				kind = 1 + BubbleShooter.randomBelow(4);
		}
		else
		{
			step = -1;
			if (BubbleShooter.randomBelow(15) == 0)
				kind = 5;
		}
	}

	/**
	 * The field order and widths here are the saved format: colour as an int, then four shorts,
	 * the flag, and the pop time as an int.
	 */
	public Bubble(DataInputStream is) throws IOException
	{
		color = (short) is.readInt();
		step = is.readShort();
		kind = is.readShort();
		ticks = is.readShort();
		angle = is.readShort();
		popped = is.readBoolean();
		startTime = is.readInt();
	}

	public static void loadLevel(DataInputStream is)
	{
		try
		{
			pointCount = is.readShort();
			points = new short[pointCount][2];
			for (int i = 0; i < pointCount; i++)
			{
				points[i][0] = is.readShort();
				points[i][1] = is.readShort();
			}
			// The stream is closed here. A failed read is only printed, and the track is then
			// built from whatever points were read.
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Each new level starts with all five colours again.
		colors = ALL_COLORS;

		// a point every STEP pixels along the lines between the corners
		Vector track = new Vector();
		// Carries the leftover distance past a corner, so spacing stays 3 pixels across it. For
		// example, a 10-pixel line gets points at 0, 3, 6 and 9; along ends at 12, minus 10, so
		// the next line starts at 2.
		double along = 0;
		for (int i = 1; i < pointCount; i++)
		{
			int dx = points[i][0] - points[i - 1][0];
			int dy = points[i][1] - points[i - 1][1];
			double length = Math.sqrt(dx * dx + dy * dy);
			for (; along < length; along += STEP)
			{
				track.addElement(new short[] { (short) (points[i - 1][0] + dx * along / length),
						(short) (points[i - 1][1] + dy * along / length) });
			}
			along -= length;
		}
		// The last corner goes in as the same array, so the track always ends exactly on it.
		track.addElement(points[pointCount - 1]);
		positionCount = track.size();
		positions = new short[positionCount][];
		track.copyInto(positions);
	}

	public void pop()
	{
		popped = true;
		startTime = AnimatedSprite.tick;
	}

	// draws the pop; false once it has run
	public boolean animate(Graphics g)
	{
		// A popped bubble with no place on the track is dropped at once instead of animating.
		if (AnimatedSprite.isFinished(POP, startTime) || step < 0 || step >= positionCount)
			return false;
		AnimatedSprite.drawAnim(g, POP, positions[step][0], positions[step][1], startTime, false, GameCanvas.clipRect);
		return true;
	}

	public void draw(Graphics g)
	{
		if (step >= 0 && step < positionCount)
			drawAt(g, positions[step][0], positions[step][1]);
	}

	public void drawFlying(Graphics g, short[] point)
	{
		drawAt(g, point[0], point[1]);
	}

	public void drawAt(Graphics g, int x, int y)
	{
		// sprites 1-5 are the colours, 6-10 the kinds 1-5
		AnimatedSprite.drawSprite(g, kind == 0 ? color : 5 + kind, x, y, 3, GameCanvas.clipRect, false);
	}
}
