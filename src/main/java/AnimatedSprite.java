/*
 * Loads sprite, frame and animation tables from a binary resource into static arrays, then draws
 * them by walking a three-level hierarchy. An animation is a slice of animFrames chosen by the
 * current tick, and each entry names either a frame or a nested animation. A frame is a slice of
 * parts, and each part draws a sprite cut from one of eight PNG images, a nested frame, or a
 * nested animation, shifted by the part's position. load must run before any draw call, and
 * nothing in this class advances tick.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
	private static short[] imageCodes;
	private static byte[] offsetX;
	private static byte[] offsetY;
	private static short[] widths;
	private static short[] heights;
	/**
	 * Frame f owns the parts from partStart[f] up to, but not including, partStart[f + 1].
	 */
	private static short[] partStart;
	private static short[] partCodes;
	private static short[] partX;
	private static short[] partY;
	/**
	 * Animation a owns the animFrames entries from animStart[a] up to, but not including,
	 * animStart[a + 1].
	 */
	private static short[] animStart;
	private static short[] animFrames;
	private static Image[] images;
	public static int tick = 0;

	public static void load(String file){

		try {
			DataInputStream open = Utils.openResource(file);
			short subCount = open.readShort();
			System.out.println("Sub cnt "+subCount);

			imageCodes = Utils.readShorts(open, subCount);

			offsetX = Utils.readBytes(open, subCount);
			offsetY = Utils.readBytes(open, subCount);

			widths = Utils.readShorts(open, subCount);
			heights = Utils.readShorts(open, subCount);
			final int frameCount = open.readShort();
			System.out.println("Frame cnt " + frameCount);

			partStart = Utils.readShorts(open, frameCount);
			short partCnt = open.readShort();

			partCodes = Utils.readShorts(open, partCnt);
			partX = Utils.readShorts(open, partCnt);
			partY = Utils.readShorts(open, partCnt);
			
			final int animCount = open.readShort();
			System.out.println("Anim cnt " + animCount);
			animStart = Utils.readShorts(open, animCount);

			// The length of the animFrames table is stored in the stream directly before its
			// entries.
			animFrames = Utils.readShorts(open, open.readShort());
			open.close();
			images = new Image[8];

			// Each image loads on its own, so a failure only logs and leaves that slot null.
			for (int i = 0; i < 8; i++)
				try {
					images[i] = Image.createImage("/" + i + ".png");
				} catch (Exception exception) {
					System.out.println("Img f " + i);
					exception.printStackTrace();
				}
		}
		catch (Throwable thrown) {
			// Rethrows any I/O or parse failure unchecked, so callers need no throws clause.
			throw sneakyThrow(thrown);
		}
	}
	private static short getWidth(int sprite)
	{ 
		return widths[sprite];
	}
	public static void drawAnim(Graphics g, int anim, int x, int y, int startTick, boolean flipX, int[] cliprect)
	{
		drawAnimAt(g, anim, x, y, startTick, 1, flipX, cliprect);
	}
	//the animation advances one frame every speed ticks
	public static void drawAnimAt(Graphics g, int anim, int x, int y, int startTick, int speed, boolean flipX, int[] cliprect)
	{
		int firstFrame = animStart[anim];
		int numframes = getFrameCount(anim);
		// For example, tick 25, startTick 10, speed 2 and 4 frames give (15 / 2) % 4 = 3, which is
		// the fourth frame of the slice.
		int aframe = ((AnimatedSprite.tick-startTick)/speed)%numframes + firstFrame;
		// The top three bits hold the entry type and the low 13 bits hold an index, so 8197 gives
		// type 1 and frame 5. Any other type draws nothing.
		int type = animFrames[aframe] >> 13;
		int frame = animFrames[aframe] & 8191;
		if (type == 1)
		{
			drawFrame(g, frame, x, y, flipX, cliprect);
		} else if (type == 2)
		{
			AnimatedSprite.drawAnim(g, frame, x, y, 0, flipX, cliprect);
		}
	}
	private static void drawFrame(Graphics g, int spriteFrame, int x, int y, boolean flipH, int[] cliprect)
	{
		if (spriteFrame == -1)
			return;
		int endpart = partStart[spriteFrame + 1]; //first part of next frame
		for (int i = partStart[spriteFrame]/*first part of frame*/; i < endpart; i++)
		{
		    // Resets the clip for each part because drawSprite narrows it with clipRect.
		    g.setClip(cliprect[0], cliprect[1], cliprect[2] - cliprect[0], cliprect[3] - cliprect[1]);
		    int px = x + partX[i];
		    int py = y + partY[i];
		    int sprite = partCodes[i] & 8191;
		    int partType = partCodes[i] >> 13;
		    if (partType == 0)
		    {
		    	//20 = left | top
		    	short width = getWidth(sprite);
		    	if (flipH)
		    	{
		    		// Mirrors the part about x. For x 100, offset 10 and width 20, the part moves
		    		// from 110–130 to 70–90.
		    		px = x - partX[i] - width;
		    	}
		        AnimatedSprite.drawSprite(g, sprite, px, py, 20, cliprect, flipH);
		        
		    } else if (partType == 1)
		    {
		        AnimatedSprite.drawFrame(g, sprite, px, py, flipH, cliprect);
		    } else if (partType == 2)
		    {
		        AnimatedSprite.drawAnim(g, sprite, px, py, 0, flipH, cliprect);
		    }
		}
	}
	public static void drawSprite(Graphics g, int sprite, int x, int y, int anchor, int[] cliprect, boolean flipH)
	{
		if (sprite == -1)
			return;
		
		int offx = Utils.toUnsignedByte(offsetX[sprite]);
		int offy = Utils.toUnsignedByte(offsetY[sprite]);

		int width = getWidth(sprite);
		int height = heights[sprite];
		
		x+=Utils.xAnchorOffset(width, anchor);
		y+=Utils.yAnchorOffset(height, anchor);
		
		if (cliprect == null)
		{
			g.setClip(x, y, width, height);
		} else
		{
			Utils.clipTo(g, cliprect);
			g.clipRect(x, y, width, height);
		}

		// A flipped sprite uses the next image slot. The top bits give the drawRegion transform,
		// and XOR 2 toggles its mirror bit.
		int imgcode = (imageCodes[sprite] & ((1 << 13) - 1)) + (flipH ? 1 : 0);
		int transform = imageCodes[sprite] >> 13;

		// Skips the draw when both clip dimensions are zero.
		if ((g.getClipWidth() | g.getClipHeight()) > 0)
		{
			g.drawRegion(images[imgcode], offx, offy, width, height, flipH ? transform ^ 2 : transform, x, y, 20);
		}
 
	}
	
	private static int getFrameCount(int anim)
	{
		short startframe = animStart[anim];
		return animStart[anim + 1] - startframe;
	}

	public static final boolean isFinished(int anim, int atick) {
		int framecnt = getFrameCount(anim);
		// Treats one frame as one tick, matching speed 1. A 4-frame animation started at tick 10
		// is finished from tick 14.
		if (Utils.abs(tick - atick) >= framecnt) {
			return true;
		}
		return false;
	}

	//rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
