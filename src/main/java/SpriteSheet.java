/*
 * Bitmap font and text-frame store, all held in static state. load reads glyph metrics from a .def
 * resource, a character map from a .map resource and the glyph sheet image. loadFrames reads
 * byte-encoded text frames, one set per resource. Text is an array of glyph ids in which 0xFF
 * serves as a space and 0xFE as a line break. encodeText builds such arrays from strings, getFrame
 * cuts them from frame data, wrapText splits them into line segments, and drawGlyphs and
 * drawScrollList render them one clipped glyph at a time.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	///////////////////////////////////////////////////////////////////////

	private static Image  image;
	/**
	 * Position of each glyph's cell in the sheet image, read unsigned (0-255) and indexed by glyph
	 * id.
	 */
	private static byte[] offsetsX;
	private static byte[] offsetsY;
	/**
	 * Its length is the glyph count; any id at or above it is treated as unknown by drawing and
	 * measuring.
	 */
	private static byte[] advances;
	private static byte   lineHeight;
	/**
	 * Width given to ids outside advances, such as 0xFF and 0xFE when at most 254 glyphs are
	 * defined.
	 */
	private static byte   defaultAdvance;
	private static byte   spacing;

	// remap text to new index
	private static String charMap;

	// text frames of each set
	private static byte [][] frameData;
	/**
	 * frameIndex[set] holds byte offsets into frameData[set]; frame k spans entries k to k+1, so n
	 * frames need n+1 offsets.
	 */
	private static short[][] frameIndex;

	/**
	 * Right-shift amounts for scaledOffset modes 0, 1 and 2; shifting a non-negative size by 31
	 * gives 0.
	 */
	private static int[] shifts = { 31 /*0b11111*/, 1, 0 };

	/**
	 * Set used by drawIndex, getSegments and drawList; getFrame takes its set as an argument.
	 */
	public static int currentSet = 0;
	
	///////////////////////////////////////////////////////////////////////

	public static final void load( final String name )
	{
		try
		{
			// The .def layout is a glyph count byte, three arrays of that many bytes, then line
			// height, default advance and spacing bytes.
			final DataInputStream stream = Utils.openResource(name + ".def");
			
			final int charCount = stream.readUnsignedByte();
			offsetsX = Utils.readBytes(stream, charCount);
			offsetsY = Utils.readBytes(stream, charCount);
			advances = Utils.readBytes(stream, charCount);
			
			lineHeight      = stream.readByte();
			defaultAdvance       = stream.readByte();
			// spacing is stored in the file but not used
			spacing       	= stream.readByte();
			// With 0, glyphs touch and measureWidth adds nothing between them.
			spacing       	= 0;
			stream.close();

			// Must come after advances is read, since loadMap stops after advances.length lines;
			// an exception is only printed, leaving later fields unset.
			loadMap(name + ".map");
			image = Image.createImage("/" + name + ".png") ;
		}
		catch( final Exception e )
		{
			e.printStackTrace();
		}
	}

	// custom map
	private static final void loadMap( final String name )
	{
		final DataInputStream stream = Utils.openResource(name);
		charMap = "";

		try
		{
			stream.skip( 2 );

			// we can tell number of characters by length of advances table
			int lines = 0;
	        while (lines < advances.length)
	        {
	        	// Each character is two bytes, low byte first; the map holds one line per glyph
	        	// id, so reading stops once as many newlines as glyphs have been seen.
	        	int lo = stream.read();
	        	int hi = stream.read();
	            char c = (char)(((hi & 0xFF) << 8) | (lo & 0xFF));
	            if(c == '\n') ++lines;
	            charMap += c;
	        }
			
			stream.close();
		}
		catch( final Exception e )
		{
			e.printStackTrace();
		}
	}

	///////////////////////////////////////////////////////////////////////

	public static final void drawIndex( final Graphics g, final int index, final int x, final int y, final int anchor )
	{
		if( index != -1 )
		{
			drawBytes( g, getFrame( index, currentSet ), x, y, anchor );
		}
	}
	
	public static final void drawBytes( final Graphics g, final byte[] text, final int x, final int y, final int anchor )
	{
		drawGlyphs( g, text, 0, text.length, x, y, anchor );
	}

	/**
	 * Draws text[start..end) from (x, y); the low two anchor bits set the horizontal mode and the
	 * rest the vertical mode: 0 none, 1 centre, 2 right or bottom. Example: anchor 1 with measured
	 * width 40 moves x left by 20.
	 */
	private static void drawGlyphs( final Graphics g, final byte[] text, final int start, final int end, int x, int y, final int anchor )
	{
		try {
			// anchor
			if( ( anchor & 3 ) != 0 )
			{
				x += scaledOffset( anchor & 3, measureWidth( text, start, end ) );
			}
			if( ( anchor >>> 2 ) != 0 )
			{
				y += scaledOffset( anchor >>> 2, lineHeight );
			}

			for (int i = start; i < end; ++i)
			{
				int symbol = text[i] & 0xFF;
				// Unknown symbols still advance x by defaultAdvance through widthOf, so they take
				// room without being drawn.
				int width = widthOf(symbol), height = lineHeight;

				// discard unknown codes
				if (symbol < advances.length)
				{
					// clip smartly :)
					// this ensures intermediate frames don't bleed
					g.setClip( x + scaledOffset( 0, width ), y + scaledOffset( 0, height ), width, height );

					// scaledOffset(0, ...) is 0, so the clip is the cell at (x, y); the whole
					// sheet is drawn shifted back by the glyph's offsets so only that glyph shows.
					g.drawImage(image, x + scaledOffset( 0, width ) - (offsetsX[ symbol ] & 0xFF), y + scaledOffset( 0, height ) - (offsetsY[ symbol ] & 0xFF), Graphics.TOP | Graphics.LEFT );
				}

				x += spacing + width;
			}
		}
		catch( final Exception e )
		{
			e.printStackTrace();
		}

		// Restores the full-screen clip even after an exception, so later painting is not confined
		// to the last glyph.
		g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
	}

	///////////////////////////////////////////////////////////////////////

	public static final void loadFrames( final String name )
	{
		// count the frame files first
		int frameCount = 0;
		// Counts consecutive resources /t0, /t1, ... until one is missing; that count, not the
		// name argument, sets how many sets are read.
		for (; GameCanvas.resourceExists("/t" + frameCount); ++frameCount);

		frameIndex = new short[ frameCount ][];
		frameData  = new byte [ frameCount ][];

		for( int i = 0; i < frameCount; ++i )
		{
			try
			{
				final DataInputStream stream = Utils.openResource(name + "" + i);

				// Each set holds an unsigned-short offset count and those shorts, then an
				// unsigned-short byte count and the bytes; a set that fails to read stays null.
				frameIndex[ i ] = Utils.readShorts(stream, stream.readUnsignedShort());
				frameData[ i ]  = Utils.readBytes(stream, stream.readUnsignedShort());
				
				stream.close();
			}
			catch( final Exception e )
			{
				e.printStackTrace();
			}
		}
	}
	
	private static int widthOf(int index)
	{
		// Masking lets callers pass signed bytes from text arrays directly: byte 0xFF arrives as
		// -1 and becomes 255.
		final int code = index & 0xFF;

		// discard unknown codes
		if (code >= advances.length)
		{
			return defaultAdvance;
		}
		return advances [ code ];
	}

	private static int measureWidth( final byte[] text, final int start, final int end )
	{
		int c = 0;

		if( start < end )
		{
			final int separator = spacing;

			// simulate rendering to measure length
			for( int i = start; i < end; ++i )
			{
				c += widthOf( text[ i ] ) + separator;
			}
			// Drops the spacing after the last glyph. Example: widths 5, 6 and 4 with spacing 1
			// give 17; an empty range gives 0.
			c -= separator;
		}
		
		return c;
	}

	public static final int getLineHeight()
	{
		return lineHeight;
	}
	
	// offset for an anchor mode: 0 none, 1 half, 2 full size
	private static int scaledOffset( final int mode, final int factor )
	{
		// Mode 1 halves factor and mode 2 keeps it whole; the result is negated so it moves the
		// start left or up.
		return -( factor >>> shifts[ mode ] );
	}
	
	public static final byte[] getFrame( int index, int set )
	{
		byte[] data;
		// A non-negative index copies that frame's bytes; a negative index starts as a single 0xFF
		// byte, which the special codes below replace.
		if( index >= 0 )
		{
			data = copyRange( frameData[ set ], getFrameStart( index, set ),
					getFrameLength( index, set ) );
		}
		else
		{
			data = new byte[1];
			data[0] = (byte) 0xFF;
		}
		
		// toggle buttons: label frame followed by its on/off frame
		switch( index )
		{
		// -3 and -2 build a toggle row: label frame 11 or 10, a 0xFF joiner, then frame 13 when
		// the option is on or frame 14 when it is off.
		case -3:
		{
			byte [] frm1 = copyRange( frameData[ set ], getFrameStart(11, set), getFrameLength(11, set) );
			data = concat( frm1, getFrame( Options.music ? 13 : 14, set),(byte)0xFF);
			break;
		}

		case -2:
		{
			byte [] frm1 = copyRange( frameData[ set ], getFrameStart(10, set), getFrameLength(10, set) );
			data = concat( frm1, getFrame( Options.sound ? 13 : 14, set), (byte) 0xFF );
			break;
		}

		default:
			// Codes -10 and below pick frame 0 of set -index-10, ignoring the set argument; -12
			// gives frame 0 of set 2.
			if( index <= -10 )
			{
				final int level = -index - 10;
				
				data = copyRange( frameData[ level ], getFrameStart( 0, level ), getFrameLength( 0, level ) );
			}
		}
		
		return data;
	}
	
	
private static int getFrameStart( final int index, int set )
	{
		// Offsets are stored as signed shorts but read unsigned, so they reach up to 65535.
		return frameIndex[ set ][ index ] & 0xFFFF;
	}
	
	private static int getFrameLength(final int index, int set)
	{
		return getFrameStart(index + 1, set) - getFrameStart(index, set);
	}
	
	private static byte[] copyRange( final byte[] text, final int start, final int length )
	{
		final byte[] newText = new byte[ length ];
		
		System.arraycopy( text, start, newText, 0, newText.length );
		
		return newText;
	}
	
	public static final byte[] concat(byte[] a, byte[] b, byte joiner)
	{
		byte[] result = new byte[a.length + b.length + 1];

		System.arraycopy(a, 0, result, 0, a.length);
		result[a.length] = joiner;
		System.arraycopy(b, 0, result, a.length + 1, b.length);
		
		return result;
	}

	///////////////////////////////////////////////////////////////////////
	
	public static short[] getSegments( final int frame, final int lineWidth )
	{
		// Frame -1 gives a single zero offset, for which drawScrollList draws no rows.
		if(frame == -1) return new short[1];
		return wrapText(frameData[ currentSet ], frameIndex[ currentSet ][frame], frameIndex[ currentSet ][frame + 1], lineWidth);
	}

	// wrap "text" to "width" and write area without final spaces 
	public static short[] wrapText( final byte[] text, final int start, final int end, final int width )
	{
		// Resets GameCanvas.textScroll whenever it is called, even for null input.
		GameCanvas.textScroll = 0;
		
		if( text == null || width == 0)
		{
			return null;
		}
		// room for at most 100 segment starts
		int[] frameSize = new int[100];
		int index = 0;
		int pos  = start;
		int x = start;
		int y = start;
		int i;
		for( i = pos; i < end ; ++i )
		{
			// At a line break, a line that is too wide is split once after the last space, and the
			// next line begins after the break.
			if( text[ i ] == (byte) 0xFE )
			{
				if(  measureWidth( text, x, i )  >= width )
				{
					frameSize[index++] = x;
					frameSize[index++] = y + 1;
				}
				else
				{
					frameSize[index++] = x;
				}
				x = i + 1;
				y = i + 1;
			}
			else if( text[ i ] == (byte) 0xFF )
			{
				// At a space, if the text up to it already reaches width, the line is cut after
				// the previous space; y then moves to this space.
				if(  measureWidth( text, x, i )  >= width )
				{
					frameSize[index++] = x;
					x = y + 1;
				}
				y = i;
			}
		}
		
		// Example: every byte 5 wide, spacing 0, width 30, and text aaa bbb ccc with spaces at 3
		// and 7. At 7 the width is 35, so start 4 is added; the tail 4..11 is also 35 wide, so 8
		// is added, giving {0, 4, 8, 11}.
		if( measureWidth( text, x, i ) >= width ){
			frameSize[index++] = x;
			frameSize[index++] = y + 1;
		}
		else frameSize[index++] = x;
		
		// write new sizes
		short[] ret = new short[index + 1];
		for(byte m = 0; m < index; ++m)
			ret[m] = (short)frameSize[m];
		ret[index] = (short)end;

		return ret;
	}
	
	public static int drawList(Graphics g, short[] sizes, int currentItem, int[] bounds, int align)
	{
		// Passes 5 instead of align, which drawScrollList renders centred.
		return drawScrollList(g, frameData[currentSet], sizes, currentItem, bounds, 5);
	}
	
	/*
	 * draw a scrollable list; align 0 = left, 2 = right, anything else centered
	 * returns current index
	 */
	public static int drawScrollList(Graphics g, byte[] buffer, short[] frameSizes, int nPosition, int[] bounds, int align)
	{
		// Returns the position unchanged when there is nothing to draw, so callers can always
		// store the result.
		if(frameSizes == null || buffer == null) return nPosition;

		// number of displayable rows
		int n = ((bounds[3] - bounds[1]) / lineHeight);
		int vPos = ((bounds[3] - bounds[1]) - (Math.min(n, (frameSizes.length -1)) * lineHeight)) / 2;
		
		if(GameCanvas.keyStates[GameCanvas.keyUp]){
			if(nPosition > 0) nPosition--;

			if(nPosition < 0) nPosition = 0;
			// Clearing the key state makes one press move one row, not one row per frame.
			GameCanvas.keyStates[GameCanvas.keyUp] = false;
		}
		else if(GameCanvas.keyStates[GameCanvas.keyDown] && frameSizes.length > n){
			if(nPosition < (frameSizes.length - 1) - n) nPosition++;
			if(n > frameSizes.length){
				nPosition = 0;
				n = (frameSizes.length - 1) - n;
			}
			GameCanvas.keyStates[GameCanvas.keyDown] = false;
		}
		
		if(nPosition < 0) nPosition = 0;
		// bounds is [x0, y0, x1, y1]; the centred layout uses the horizontal midpoint plus vPos,
		// while align 0 and 2 pin rows to the top edge.
		int xPos = (bounds[2] + bounds[0]) / 2;
		for(int i=nPosition; i < nPosition + n;i++)
		{
			// exceeds point
			if(i + 1 >= frameSizes.length) break;
			int yPos = vPos + bounds[1] + (lineHeight * (i - nPosition));
			if(align == 0)
			{
				xPos = 2 + bounds[0];
				yPos = bounds[1] + (lineHeight * (i - nPosition));
			}
			else if(align == 2)
			{
				xPos = bounds[2] - 3;
				yPos = bounds[1] + (lineHeight * (i - nPosition));
			}
			else align = 1;
			drawGlyphs(g, buffer, frameSizes[i], frameSizes[i + 1], xPos, yPos, align);
		}
		
		if(frameSizes.length > n){
			final int scrollHeight = GameCanvas.screenHeight - GameCanvas.rowHeight - GameCanvas.rowHeight;
			g.setClip(GameCanvas.screenWidth - 3, GameCanvas.rowHeight, 3, GameCanvas.screenHeight - GameCanvas.rowHeight - GameCanvas.rowHeight);
			g.setColor(0x524E31);
			g.fillRect(GameCanvas.screenWidth - 3, GameCanvas.rowHeight, 3, scrollHeight);
			
			// Example: scrollHeight 100 with 11 offsets (10 rows) gives step 11; at position 2 the
			// thumb starts 22 pixels down and is 11*n tall.
			final int scrollStep = (scrollHeight / (frameSizes.length - 1)) + 1;
			
			g.setColor(0xCDB175);
			g.fillRect(GameCanvas.screenWidth - 3, GameCanvas.rowHeight + (scrollStep * nPosition), 3, (scrollStep * n));
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
			
		return nPosition;
	}
		
	public static final byte[] encodeText(String m)
	{
		byte[] ret = new byte[m.length()];
		try{
		loop:
			// find our character
			for (int i = 0; i < m.length(); ++i)
			{
				// Other characters get the number of newlines in charMap before them, so every
				// character on map line k encodes as glyph k. Example: map "AB\nC\n" encodes A and
				// B as 0 and C as 1; a character not found ends as 0xFF.
				byte id = 0;
				if(m.charAt(i) == ' '){ // SPACE FIRST
					ret[i] = (byte)0xFF;
				}
				else if(m.charAt(i) == '\n'){
					ret[i] = (byte)0xFE;
				}					
				else if(m.charAt(i) == '\r'){
					ret[i] = (byte)0xFF;
				}					
				else for(int j=0; j < charMap.length(); j++)
				{
					if(charMap.charAt(j) == '\n') id++;
					if(charMap.charAt(j) == m.charAt(i))
					{
						// got id
						ret[i] = id;
						continue loop;
					}
					else ret[i] = (byte)0xFF; // SPACE AS DEFAULT
				}
			}
		}catch( final Exception e ){
			e.printStackTrace();
		}
		return ret;
	}
	
	public static int getFrameCount()
	{
		// Counts sets, so loadFrames must run first.
		return frameIndex.length;
	}
}
