/*
 * Static helpers for reading classpath resources as data streams, computing anchor offsets and
 * clip rectangles, and small integer math.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Utils
{
	///////////////////////////////////////////////////////////////////////

	// j2me stuff
	private static final int[] shifts = { 31 /*0b11111*/, 1, 0 };

	static
	{
		new Random();
	}
	
	///////////////////////////////////////////////////////////////////////

	// general
	
	public static DataInputStream openResource( final String path )
	{
		// The leading slash resolves the path from the resource root through the class of Mid.ins.
		return new DataInputStream( Mid.ins.getClass().getResourceAsStream( "/" + path ) );
	}
	
	public static byte[] readBytes(DataInputStream stream, int count) throws IOException
	{
		byte[] temp = new byte[count];
		// readFully throws EOFException if the stream ends before count bytes.
		stream.readFully(temp);
		
		return temp;
	}

	public static short[] readShorts(DataInputStream stream, int count) throws IOException
	{
		short[] temp = new short[count];
		for(int i = 0; i < count; ++i)
			temp[i] = stream.readShort();
		
		return temp;
	}

	// horizontal offset of a box for its anchor
	public static int xAnchorOffset( final int width, final int anchor )
	{
		// HCENTER is tested before RIGHT; width 40 centred gives -20.
		if( ( anchor & Graphics.HCENTER ) == Graphics.HCENTER )
		{
			return ( -( width >>> 1 ) );
		}
		
		if( ( anchor & Graphics.RIGHT ) == Graphics.RIGHT )
		{
			return -width;
		}
		
		return 0;
	}
	
	// vertical offset of a box for its anchor
	public static int yAnchorOffset( final int height, final int anchor )
	{
		if( ( anchor & Graphics.VCENTER ) == Graphics.VCENTER )
		{
			return ( -( height >>> 1 ) );
		}
		
		if( ( anchor & Graphics.BOTTOM ) == Graphics.BOTTOM )
		{
			return -height;
		}
		
		return 0;
	}

	// clip to the rectangle [x0,y0,x1,y1] unless it lies wholly off screen
	public static void clipTo( final Graphics g, final int[] destRect )
	{
		// Skips the clip when the rectangle misses the screen. Example: [-20, 0, -5, 10] has its
		// right edge -5, which is not past its clamped left edge 0, so the clip stays unchanged.
		if( !	 (	 minOf( destRect[ 2 ], GameCanvas.screenWidth ) > maxZero( destRect[ 0 ], 0 )
				  && minOf( destRect[ 3 ], GameCanvas.screenHeight ) > maxZero( destRect[ 1 ], 0 )
				  ) )
		{
			return;
		}

		// j2me will clip for us, no prob :)
		g.setClip( destRect[ 0 ], destRect[ 1 ], destRect[ 2 ] - destRect[ 0 ], destRect[ 3 ] - destRect[ 1 ] );
	}

	private static int minOf(int a, int b){
		if(a < b) return a; else return b;
	}
	
	private static int maxZero(int a, int b){
		// Returns a when positive, else 0; b is not read.
		if(a > 0) return a; else return 0;
	}
	
	public static int abs(int a){
		if(a > 0) return a; else return -a;
	}

	/////////////////////////////////////////////////////////////////////////

	public static short toUnsignedByte(int inByte) {
		// Maps signed byte values back to 0-255, so -1 becomes 255.
		return (short) (inByte + (inByte < 0 ? 0x100 : 0));
	}
}
