/*
 * Runs the menu front end and frame loop of a bubble shooter game on a MIDP Canvas. A background
 * thread repaints every 20 ms, and each paint first advances the current screen's state (loading
 * steps, splash images, list cursor or level map), then acts on soft and fire keys, then draws.
 * Screens are rows of screenDefs entered through gotoScreen, which clears key flags, loads the
 * background and lays out lists or text for the screen's type. keyPressed and keyReleased only set
 * and clear flags in keyStates, and paint reads them. Options, score slots and per-level scores
 * share one record store, while saveGame and loadGame write and read BubbleShooter's fields in one
 * fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements
		Runnable {

	/**
	 * Indexed by the key* constants below. keyPressed sets a flag, and keyReleased, gotoScreen and
	 * handlers that take a single press clear it.
	 */
	public static boolean[] keyStates = new boolean[7];
	public static int keyUp = 0;
	public static int keyDown = 1;
	public static int keyLeft = 2;
	public static int keyRight = 3;
	public static int keyFire = 4;
	public static int keySoftLeft = 5;
	public static int keySoftRight = 6;
	/**
	 * Milliseconds each splash image stays up. lastFrameTime is reset to 0 on entry, so the first
	 * image appears on the first paint.
	 */
	private static long splashDelay = 3000;
 	private static long lastFrameTime;
	public static GameCanvas instance;
	private boolean ready;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Counts how many key presses in a row have matched cheatCode so far. Any press that does not
	 * match resets it to 0.
	 */
	protected static short cheatIndex = 0;
	protected static int[] cheatCode = new int[] {
		'0', '0', '4', '8', '6', '1', '3' };

	// MENU ========================================
	private static int screen = 0;
	private static Image backImage;
	// type, title, left soft key, right soft key, background, back screen, next screen, text id, menu index
	// types: -3 overlay, -2 splash images, -1 loading, 0 menu list, 2 scrolling text, 4 level map
	private static short[][] screenDefs = new short[][] { { 0, 8, 18, 6, -1, 7, -1, -1, 0 }, { 2, 3, -1, 8, -1, 0, -1, 21 }, { 2, 4, -1, 8, -1, 0, -1, 22 }, { 2, 10, 16, 17, -1, 0, 0, 23 }, { -1, -1, -1, -1, -1, -1, -1, -1 }, { -2, -1, -1, -1, -1, -1, -1, -1 }, { 0, 2, 18, 9, -1, 0, -1, -1, 2 }, { 2, 6, 16, 17, -1, 0, -1, 6 }, { -3, -1, -1, -1, -1, -1, -1 }, { -3, -1, -1, -1, -1, -1, -1 }, { 0, 12, 18, -1, -1, -1, -1, -1, -1 }, {4, -1,  -1,  -1, 42, 0, 8, -1, -1, -1}, {2, -1, 16,  8, -1, 0, 11, 27}, {2, -1, 16, 17, -1, 0,  8, 26}, {2, -1,  8, 19, -1, 11, 0, 29}, };
	/**
	 * Each row is a flat list of pairs: item i's text id sits at 2i and its target screen at 2i+1.
	 * Row 1 repeats row 0 with one extra leading pair and is used on the main menu when a saved
	 * game exists. Selections on screen 6 (row 2) are handled in processKeys, so its -1 targets
	 * are never followed.
	 */
	private static int[][] menuItems = new int[0][];
	private static int visibleCount = 0;
	/**
	 * itemCount is the total number of list items, and visibleCount is how many of them fit on
	 * screen.
	 */
	private static int itemCount = 0;
	/**
	 * Besides the list selection, this is the step counter on the loading screen and the image
	 * number on the splash screen.
	 */
	private static int cursor = 0;
	private static int subCursor = 0;
	/**
	 * Index of the first visible list item. It stays in 0..itemCount-visibleCount.
	 */
	private static int scrollOffset = 0;
	/**
	 * Pairs of (text id, target screen) for the current list, taken from menuItems or built for
	 * the text-set chooser.
	 */
	private static int[] itemValues;
	/**
	 * Y coordinate of the first list row, recomputed in gotoScreen so the visible rows are centred
	 * vertically.
	 */
	private static int listTop = 0;
	private static int titleId = 0;
	private static int softKeyLeft = 0;
	private static int softKeyRight = 0;
	/**
	 * Line layout produced by SpriteSheet for text screens.
	 */
	private static short[] layoutData;
	/**
	 * Non-null only for the composed score texts of screens 12 and 14. drawScreen uses it to pick
	 * the drawing routine.
	 */
	private static byte[] textBytes;
	public static int textScroll = 0;
	public static int rowHeight = 20;
	/**
	 * The loading screen calls loadStep for cursor 2 through progressMax+1 before it moves on.
	 */
	private static int progressMax = 0;

	public static final int[][] levelConfig = new int[][] {
			new int[] { 13, 27, 40, 0, 0, 0 },
			new int[] { 2, 22, 40, 180, 130, 120, 0 },
			new int[] { 7, 14, 40, 180, 130, 120, 0 },
			new int[] { 2, 24, 40, 180, 130, 120, 0 },
			new int[] { 3, 20, 40, 180, 130, 120, 0 },
			new int[] { 7, 23, 50, 180, 130, 120, 0 },
			new int[] { 9, 25, 50, 240, 200, 180, 0 },
			new int[] { 7, 23, 50, 240, 200, 180, 0 },
			new int[] { 1, 56, 50, 180, 100, 120, 0 },
			new int[] { 8, 23, 50, 240, 250, 180, 0 },
			new int[] { 1, 19, 60, 280, 275, 180, 0 },
			new int[] { 0, 23, 60, 280, 300, 180, 0 },
			new int[] { 2, 27, 60, 300, 325, 200, 0 },
			new int[] { 5, 33, 60, 300, 350, 200, 0 },
			new int[] { 2, 23, 60, 340, 375, 220, 0 }, };

	/**
	 * Map screen (type 4) position of each level marker. Markers 0..unlockedCount are drawn, so
	 * unlockedCount must stay below the 15 entries here.
	 */
	private static final int[][] pathPoints = { { 92, 186 }, { 101, 170 },
			{ 89, 155 }, { 75, 143 }, { 55, 138 }, { 55, 103 }, { 73, 90 },
			{ 95, 87 }, { 115, 79 }, { 128, 67 }, { 80, 37 }, { 57, 25 },
			{ 32, 31 }, { 20, 48 }, { 33, 67 }, };

	/**
	 * On the map, selectedIndex moves within 0..unlockedCount and starts at unlockedCount.
	 */
	public static int unlockedCount = 0;
	public static int selectedIndex = 0;
	private static boolean paused = false;

	/**
	 * Full-screen rectangle set in run and handed to the sprite and text drawing calls.
	 */
	protected static int [] clipRect;
	/**
	 * 6 by 10 table of entries, each holding 8 data bytes and a time. All 60 entries are written
	 * to and read from the options record in row-major order.
	 */
	private static Slot[][] slots = new Slot[6][10];
	/**
	 * One score per entry. The 15 values are summed for the total shown on screens 12 and 14, and
	 * persisted with the options.
	 */
	public static long []scores = new long []{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};


	/**
	 * Called while loading with steps 0..progressMax-1. The body is empty here.
	 */
	public void loadStep(int step) 
	{}

	/**
	 * Called by gotoScreen(8) with the level chosen on the map.
	 */
	public void startLevel(int levelIndex) 
	{}

	public void onHide() 
	{}
	public void resumeLevel() 
	{}

	/**
	 * Fills every slot with the default 8-byte entry of -1 values and time 0, registers the
	 * singleton used by the static methods, and starts the frame thread.
	 */
	public GameCanvas() 
	{
		byte[] bslot = new byte[] {-1, -1,-1,-1,-1,-1,-1,-1};
		for(int i=0;i<6;i++)
			for(int j=0;j<10;j++)
				slots[i][j] = new Slot(this, bslot, 0L);
		instance = this;
		setFullScreenMode(true);
		// run sets screen 5 before it sets ready, so paint returns early until the first screen
		// exists.
		new Thread(this).start();
	}

	protected void paint(Graphics g) 
	{
		try{
		if(!ready) return;
		// Overlay screens give all painting to paintOverlay and skip the menu key handling and
		// drawing.
		if (screenDefs[screen][0] == -3) {
			paintOverlay(g);
			return;
		}
		// keys are not handled while loading, nor after a splash image was shown
		boolean handleKeys = true;
		if (screenDefs[screen][0] == -1) {
			handleKeys = false;
			// cursor 0 and 1 perform two SpriteSheet loads, and each later value runs one
			// loadStep, so each frame does one step and the progress bar can move between steps.
			switch (cursor) {
			case 0:
				SpriteSheet.load("f");
				cursor++;
				break;
			case 1:
				SpriteSheet.loadFrames("t");
				cursor++;
				break;

			default:
				// With progressMax 6, cursor values 2..7 run loadStep(0..5), and at cursor 8 the
				// loading ends. The bar then reaches 176*8/8, the full width.
				if (cursor > progressMax + 1) {
					// If options were saved, they are restored and the game goes to screen 3 when
					// sound is on, or screen 0 when it is off. On a first run it fills default
					// score entries and opens the text-set chooser (screen 10).
					if (recordExists("qfairy.save.opt")){
						loadOptions();
						if(Options.sound)
							gotoScreen(3);
						else
							gotoScreen(0);
					}
					else
					{
						byte[] bslot = new byte[] {26, 25, 21, 10, 35,14, -1, -1};
						for(int i=0;i<6;i++)
							for(int j=0;j<10;j++)
							{
							 slots[i][j].data = bslot;
							 // Gives descending times down each row: j=0 gets 100 and j=9 gets 10.
							 slots[i][j].time = (10 -j)*10;
							}
						gotoScreen(10);
					}
						
				} else {
					instance.loadStep(cursor - 2);
					cursor++;
				}
				break;
			}
		} else if (screenDefs[screen][0] == -2) {
			try {
				screenWidth = instance.getWidth();
				screenHeight = instance.getHeight();
				// shows /l0.png, /l1.png, ... in turn until one is missing
				long time = System.currentTimeMillis();
				// A new image is loaded only after splashDelay has passed. When /l<cursor>.png is
				// missing, createImage throws and the code moves on to the loading screen.
				if (time - lastFrameTime > splashDelay) {
					backImage = Image.createImage("/l" + cursor + ".png");
					cursor++;
					lastFrameTime = time;
				}
				handleKeys = false;

			} catch (Exception e) {
				gotoScreen(4);
			}

		} else if (screenDefs[screen][0] == 0) {
			if (keyStates[keyUp]) {
				keyStates[keyUp] = false;
				// Pressing up on the top visible row scrolls up if possible. Otherwise it wraps to
				// the last item and scrolls to the end: with 7 items and 5 visible, cursor 0
				// becomes 6 and scrollOffset becomes 2.
				if (cursor <= scrollOffset) {
					if (scrollOffset > 0) {
						scrollOffset--;
						cursor--;
					} else {
						cursor = itemCount - 1;
						scrollOffset = Math.max(itemCount - visibleCount, 0);
					}
				} else {
					cursor--;
				}
			} else if (keyStates[keyDown]) {
				keyStates[keyDown] = false;
				// Pressing down inside the window moves the cursor, or wraps to 0 when the list is
				// shorter than the window. On the last visible row it scrolls, or wraps back to
				// the top once the end is shown.
				if (cursor < visibleCount + scrollOffset - 1) {
					if (cursor < itemCount - 1) {
						cursor++;
					} else {
						cursor = 0;
					}
				} else {
					if (scrollOffset < (itemCount - visibleCount)) {
						scrollOffset++;
						cursor++;
					} else {
						cursor = 0;
						scrollOffset = 0;
					}
				}
			}
		} else if (screenDefs[screen][0] == 4) {
			// Down moves to the previous level and up to the next, bounded by 0 and unlockedCount.
			// Each move clears its flag, so one press moves one marker.
			if (keyStates[keyDown] && selectedIndex > 0) {
				selectedIndex--;
				keyStates[keyDown] = false;
			}
			if (keyStates[keyUp] && selectedIndex < unlockedCount) {
				selectedIndex++;
				keyStates[keyUp] = false;
			}
		}

		if (handleKeys)
			processKeys();
		drawScreen(g);
	    }catch (Exception e) {

	      e.printStackTrace();

	    }
	  }

	public void run() 
	{
		boolean moreGames = true;
		// Only the exact value "true" enables it. The enabled variants add the pair (5, 15), whose
		// target 15 makes gotoScreen open a site.
		String property = Mid.ins.getAppProperty("MoreGamesOn");
		if (property == null) {
			moreGames = false;
		} else {

			if (!property.equals("true")) {
				moreGames = false;
			}
		}
		if (moreGames) {
			menuItems = new int[][] { { 1, 11, 2, 6, 3, 1, 4, 2, 5, 15, 6, 7 }, 
					{ 7, 9, 1, 11 ,2, 6, 3, 1, 4, 2, 5, 15, 6, 7 } ,
					{ -2, -1, -3, -1, 12, -1 }
					};

		} else {

			menuItems = new int[][] { { 1, 11, 2, 6, 3, 1, 4, 2, 6, 7 }, 
					{ 7, 9, 1, 11, 2, 6, 3, 1, 4,2, 6, 7 },
					{ -2, -1, -3, -1, 12, -1 }
					};
		}
	
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}

		// Fixed size used for the first layout. The splash screen replaces these values with
		// getWidth and getHeight on every paint.
		screenWidth = 176;
		screenHeight = 220;
		clipRect = new int[] { 0, 0, screenWidth, screenHeight };
		gotoScreen(5);
		ready = true;
		// Never exits. It requests roughly 50 repaints a second, and all game logic runs inside
		// paint.
		while (true) {
			repaint();
			try {
				Thread.sleep(20);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Digit keys or negative device codes (matched by absolute value 1 to 4) clear the direction
	 * flags. Fire is cleared only for KEY_NUM5 or exactly -5, while keyPressed sets it for any
	 * code whose absolute value is 5.
	 */
	protected void keyReleased(int keyCode) 
	{
		if (keyCode == KEY_NUM6 || Math.abs(keyCode) == 4) {
			keyStates[keyRight] = false;
		} else if (keyCode == KEY_NUM4 || Math.abs(keyCode) == 3) {

			keyStates[keyLeft] = false;
		} else if (keyCode == KEY_NUM2 || Math.abs(keyCode) == 1) {

			keyStates[keyUp] = false;
		} else if (keyCode == KEY_NUM8 || Math.abs(keyCode) == 2) {

			keyStates[keyDown] = false;
		} else if ((keyCode == KEY_NUM5) || (keyCode == -5)) {
			keyStates[keyFire] = false;
		} else if ((keyCode == -6)) {
			keyStates[keySoftLeft] = false;
		} else if ((keyCode == -7))
		{
			keyStates[keySoftRight] = false;
		}
	}




	protected void keyPressed(int keyCode) 
	{
		// Once all of cheatCode has matched, cheatIndex equals its length, so the next press fails
		// the bounds check and resets it to 0.
		if (cheatIndex < cheatCode.length && keyCode == cheatCode[cheatIndex]) {
			cheatIndex++;
		} else {
			cheatIndex = 0;
		}

		if (keyCode == KEY_NUM6 || Math.abs(keyCode) == 4) {
			keyStates[keyRight] = true;
		} else if (keyCode == KEY_NUM4 || Math.abs(keyCode) == 3) {

			keyStates[keyLeft] = true;
		} else if (keyCode == KEY_NUM2 || Math.abs(keyCode) == 1) {

			keyStates[keyUp] = true;
		} else if (keyCode == KEY_NUM8 || Math.abs(keyCode) == 2) {

			keyStates[keyDown] = true;
		} else if (keyCode == KEY_NUM9 || keyCode == KEY_NUM3 || keyCode == KEY_NUM1
				|| keyCode == KEY_NUM0 || keyCode == KEY_POUND || keyCode == KEY_NUM7)
		{
			// the other digit keys and '#' are ignored
		} else if ((keyCode == KEY_NUM5) || (Math.abs(keyCode) == 5)) 
		{
			keyStates[keyFire] = true;
		} else if ((Math.abs(keyCode) == 6)) 
		{
			keyStates[keySoftLeft] = true;
		}else if ((Math.abs(keyCode) == 7)) 
		{
			keyStates[keySoftRight] = true;
		}
	}

	/**
	 * The steps run in this order: clear keys, handle the site request, set sound, save options
	 * when leaving screen 6 or 10, then read the new row. screen is assigned last, so every
	 * earlier check sees the screen being left.
	 */
	public static void gotoScreen(int id) 
	{
		for (int i = 0; i < keyStates.length; i++) 
			keyStates[i] = false;
		// Id 15 is not a screenDefs row. It opens the SiteURL application property, or a default
		// address, and then destroys the application.
		if(id==15) {
			try {
				String site = Mid.ins.getAppProperty("SiteURL");
				if (site == null) {
					site = "http://wap.games.example";
				}
				Mid.ins.platformRequest(site);
				Mid.ins.destroyApp(true);
				return;
			} catch (Exception e) {
			}
		}
	
		// Only the main menu plays sound 0. Entering any other screen stops playback.
		if(id==0)SoundPlayer.play(0);
		else
			SoundPlayer.stop();
		
		if(screen==6 || screen==10) 
		{
			saveOptions();
		}
			
		// -1 is the "no target" value in screenDefs. Keys are cleared and options saved, but the
		// current screen stays.
		if(id==- 1)
			return;
		if(id>=18&&id<=21)
			SoundPlayer.play(4);
			
		// Leaving the loading screen or the map restores back.png as the default backdrop.
		if(screen==4 || screen==11)
		try {
			backImage = Image.createImage("/back.png");
		} catch (Exception e) {
		}
		short[] info = screenDefs[id];
		short type = info[0];
		titleId = info[1];
		softKeyLeft = info[2];
		softKeyRight = info[3];

		// Column 4 names a numbered image, for example 42 loads /42.png for the map. If loading
		// fails, the background is dropped and a garbage collection is requested.
		if (info[4] != -1) {
			try {
				backImage = Image.createImage("/" + info[4] + ".png");
			} catch (Throwable e) {
				backImage = null;
				System.gc();
			}
		}

		switch (type) {
		case -2:
			cursor = 0;
			lastFrameTime = 0;
			break;
		case -3:
			// Screen 8 starts the level selected on the map. The other overlay screen, 9, resumes
			// the current level.
			if(id==8) instance.startLevel( selectedIndex);
			else 
			instance.resumeLevel();
			break;
		case -1:
			// Resetting cursor makes paint start the loading sequence again from the first
			// SpriteSheet load.
			cursor = 0;
			try {
				backImage = null;
				backImage = Image.createImage("/splash.png");
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case 6:
			cursor = 0;
			subCursor = 0;
			listTop = (screenHeight / 2) - (rowHeight << 2) + 6;
			itemCount = 5;
			break;
		case 2: // Text Scroll
			textBytes = null;
			// Screen 12 builds its text from a frame of the current text set, the current score
			// and the sum of all 15 scores, joining pieces with separator bytes -2 and -1. Screen
			// 14 shows only the sum. The other screens use the prepared segments for text id
			// column 7.
			if (id == 12) {
				textBytes = SpriteSheet.getFrame(info[7],
						SpriteSheet.currentSet);
				long sc = 0;
				for(int i=0;i<15;i++)
					sc += scores[i];
				
				textBytes = SpriteSheet.concat(textBytes,SpriteSheet.encodeText(""),
						(byte) -2);
				textBytes = SpriteSheet.concat(textBytes,SpriteSheet
						.getFrame(30, SpriteSheet.currentSet), (byte) -1) ;
				textBytes = SpriteSheet.concat(textBytes,SpriteSheet.encodeText( BubbleShooter.score+""), (byte) -1) ;
				
				textBytes = SpriteSheet.concat(textBytes,SpriteSheet
						.getFrame(31, SpriteSheet.currentSet),
						(byte) -2);

				textBytes = SpriteSheet.concat(textBytes,SpriteSheet.encodeText(sc+""),
						(byte) -1);

				
				layoutData = SpriteSheet.wrapText(textBytes, 0, textBytes.length,
						screenWidth);
			} else if(id == 14) {
				textBytes = SpriteSheet.getFrame(info[7],
						SpriteSheet.currentSet);
				long sc = 0;
				for(int i=0;i<15;i++)
					sc += scores[i];
				
				
				textBytes = SpriteSheet.concat(textBytes,SpriteSheet
						.getFrame(31, SpriteSheet.currentSet),
						(byte) -2);

				textBytes = SpriteSheet.concat(textBytes,SpriteSheet.encodeText(sc+""),
						(byte) -1);
				
				
				layoutData = SpriteSheet.wrapText(textBytes, 0, textBytes.length,
						screenWidth);
			} else {
				layoutData = SpriteSheet.getSegments(info[7], screenWidth);
			}

			break;
		case 4: // Unlocked Levels
			selectedIndex = unlockedCount;
			break;
		case 7: // player score
			listTop = 2 * rowHeight;
			scrollOffset = 0;
			itemCount = 10;
			visibleCount = Math.min(10, (screenHeight - rowHeight - listTop)
					/ (SpriteSheet.getLineHeight() + 2));
			listTop = screenHeight / 2 + 2 + rowHeight
					- visibleCount * (rowHeight + 3) / 2;

			break;
		case 0:
			listTop = rowHeight;
			cursor = 0;
			scrollOffset = 0;
			// A -1 menu index builds the text-set chooser, with one item per frame. With 2 frames,
			// itemValues becomes {-10,-10,-11,-11}. Confirming stores the cursor as the set, so
			// these targets are never followed.
			if (info[8] == -1) {
				// one entry per available text set
				itemValues = new int[SpriteSheet.getFrameCount() << 1];
				for (int i = 0; i < itemValues.length; i++)
					itemValues[i] = -10 - (i >> 1);
			} else {
				itemValues = menuItems[info[8]];
				if (recordExists("qfairy.save") && id == 0) {
					itemValues = menuItems[info[8] + 1];
				}
			}

			// Worked example: 6 items, rowHeight 20 and height 220 give (220-20-20)/23 = 7, so
			// visibleCount is 6 and listTop is 110-138/2 = 41.
			itemCount = itemValues.length / 2;
			visibleCount = Math.min(itemCount, (screenHeight - rowHeight - listTop)
					/ (rowHeight + 3));
			listTop = screenHeight / 2 - visibleCount * (rowHeight + 3) / 2;

			break;
		}
		screen = id;
	}

	private static void drawScreen(Graphics g) {
		// Backgrounds are drawn only for list, text and map screens, since the loading and splash
		// screens draw their own images.
		if (backImage != null && screenDefs[screen][0] >= 0) {
			g.setClip(0, 0, screenWidth, screenHeight);

			g.drawImage(backImage, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
		}
	
		int w;
		int y2;
		int h = rowHeight;
		if (titleId != -1)
			SpriteSheet.drawIndex(g, titleId, screenWidth / 2, 0, 1);
		if (softKeyLeft != -1 || softKeyRight != -1) {
			AnimatedSprite.drawSprite(g, 97, 0,
					screenHeight, Graphics.BOTTOM | Graphics.LEFT, clipRect,
					false);
			// On the text-set chooser only the left soft-key sprite is shown, matching its row,
			// which has no right key label.
			if(screen!=10)
			AnimatedSprite.drawSprite(g, 98, screenWidth,
					screenHeight, Graphics.BOTTOM | Graphics.RIGHT, clipRect,
					false);
		}
		switch (screenDefs[screen][0]) 
		{		
		case -3: break;
		case -1:
			g.setColor(0xFFFFFF);
			g.setClip(0, 0, screenWidth, screenHeight);
			// Draws a white strip at the bottom, then the splash image, then a green bar of width
			// screenWidth*cursor/(progressMax+2) that grows with each loading step.
			g.fillRect(0, screenHeight - h / 2, screenWidth, h);
			g.drawImage(backImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			g.setColor(0x1A9505);
			g.fillRect(0, screenHeight - h / 2 + 6, screenWidth * cursor
					/ (progressMax + 2), 4);
			break;
		case -2:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(backImage, screenWidth / 2, screenHeight / 2,
					Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 0:
			int marg = screenWidth / 20;
			w = screenWidth * 9 / 10;
			int underline;
			for (int i = 0; i < visibleCount; i++) {
				y2 = listTop + i * (h + 3);
				// The selected row gets sprite 95 and the others get sprite 96. The text is
				// centred on the sprite, half a row below its top.
				underline = i + scrollOffset == cursor ? 1 : 0;
				int textId = itemValues[(i + scrollOffset) << 1];
				if (underline != 0) {
					AnimatedSprite.drawSprite(g, 95, marg + w / 2,
							y2, Graphics.TOP | Graphics.HCENTER, clipRect, false);
				} else {
					AnimatedSprite.drawSprite(g, 96, marg + w / 2,
							y2, Graphics.TOP | Graphics.HCENTER, clipRect, false);
				}
				SpriteSheet.drawIndex(g, textId, marg + w / 2, y2 + h / 2, 5);
			}

			// Scrollbar on the right edge with a track of screenHeight-2*rowHeight. With track 180
			// and 7 items, each item is 25 px, so 5 visible rows give a 125 px thumb, and
			// scrollOffset 2 places it at y 70.
			if (visibleCount < itemCount) {
				int sh = screenHeight - rowHeight - rowHeight;
				g.setColor(0x524E31);
				g.fillRect(screenWidth - 3, rowHeight, 3, sh);
				g.setColor(0xCDB175);
				g
						.fillRect(screenWidth - 3, rowHeight + sh
								/ itemCount * scrollOffset, 3, sh / itemCount
								* visibleCount);
			}
			break;
		case 2:
			// Both routines return the clamped scroll position, which is kept in textScroll for
			// the next frame.
			if (textBytes != null) {
				textScroll = SpriteSheet.drawScrollList(g, textBytes,
						layoutData, textScroll, clipRect, 5);
			} else {
				textScroll = SpriteSheet.drawList(g, layoutData,
						textScroll, new int[] { 0, h, screenWidth,
								screenHeight - h }, 5);
			}
			break;
		case 4:
			// Marks every unlocked level, then draws the selection marker on top. The soft-key
			// sprites are drawn again over the map.
			for (int i = 0; i <= unlockedCount; i++) {
				AnimatedSprite.drawSprite(g, 99, pathPoints[i][0],
						pathPoints[i][1], Graphics.TOP | Graphics.LEFT, clipRect,
						false);
			}
			AnimatedSprite.drawSprite(g, 100, pathPoints[selectedIndex][0],
					pathPoints[selectedIndex][1], Graphics.TOP | Graphics.LEFT, clipRect,
					false);
			AnimatedSprite.drawSprite(g, 97, 0, screenHeight,
					Graphics.BOTTOM | Graphics.LEFT, clipRect, false);

			AnimatedSprite.drawSprite(g, 98, screenWidth,
					screenHeight, Graphics.BOTTOM | Graphics.RIGHT, clipRect,
					false);
			break;
		case 7:// player score
			int msy = SpriteSheet.getLineHeight() + 2;
			for(int i=0;i<visibleCount;i++)
			{
			 int x_off = screenWidth/10;
			 SpriteSheet.drawBytes(g,SpriteSheet.concat(SpriteSheet.encodeText((i+1+scrollOffset)+"."),slots[0][i+scrollOffset].data,(byte)-1) , x_off, 
					    listTop + msy * i, 0);
			 SpriteSheet.drawBytes(g,SpriteSheet.encodeText(slots[0][i+scrollOffset].time+""), screenWidth - x_off,listTop + msy * i,
					 2);
			}

			if (visibleCount < itemCount) {
				int sh = screenHeight - rowHeight - rowHeight-rowHeight;
				g.setColor(0x524E31);
				g.fillRect(screenWidth - 3, rowHeight<<1, 3, sh);
				g.setColor(0xCDB175);
				g
						.fillRect(screenWidth - 3, (rowHeight<<1) + sh
								/ itemCount * scrollOffset, 3, sh / itemCount
								* visibleCount);
			}
			SpriteSheet.drawBytes(g,SpriteSheet.encodeText("<"), screenWidth/10, rowHeight, 6);
			SpriteSheet.drawBytes(g,SpriteSheet.encodeText(">"), screenWidth-screenWidth/10, rowHeight, 4);
			
			break;
		}
	}

	private static void processKeys() 
	{
		// Right soft key: on the sound prompt (screen 3) it chooses sound off; elsewhere it goes
		// to the back screen in column 5. It returns at once, so a right press wins over fire in
		// the same frame.
		if (keyStates[keySoftRight]) 
		{
			if (screen == 3) {
				Options.sound = false;
				gotoScreen(0);
			} else { 
				keyStates[keySoftRight] = false;
				gotoScreen(screenDefs[screen][5]);
			}
			return;
		} else if (keyStates[keySoftLeft] || keyStates[keyFire]) 
		{
			keyStates[keyFire] = false;
			keyStates[keySoftLeft] = false;
			if (screen == 3) 
			{
				Options.sound = true;
				gotoScreen(0);
				return;
			} else if(screen==10)
			{
			
				// The chooser's cursor becomes the text set. The game goes straight to the menu if
				// options were already saved, otherwise to the sound prompt.
				SpriteSheet.currentSet = cursor;
				if (recordExists("qfairy.save.opt"))
				{
					gotoScreen(0);
					return;
				}
				gotoScreen(3);
				return;
			}
			if (screen == 6)
			{
				// Options list: items 0 and 1 toggle sound and music, and any other item opens the
				// text-set chooser. Options are saved on each confirm.
				if(cursor==0) Options.sound = !Options.sound;
				else if (cursor ==1 ) Options.music = !Options.music;
				else  gotoScreen(10);
				saveOptions();
				return;
			}
			if (screen == 7)
			{
				try {	
					Mid.ins.destroyApp(true);
				}catch (Exception e) {
				}
				return;
			}
			// Non-list screens follow column 6. Lists follow the chosen item's target: on the main
			// menu without a save, cursor 1 reads itemValues[3], which is 6.
			int target = screenDefs[screen][6];
			if (screenDefs[screen][0] == 0) 
				target = itemValues[(cursor << 1) + 1];

			gotoScreen(target);
		}
	}

	public void paintOverlay(Graphics g) {
	}

	public static void setProgressMax(int max) {
		progressMax = 6;
	}

	public static void loadGame() {

		// A missing record makes readRecord return null. The exception that follows is caught and
		// printed, leaving the three bubble vectors empty.
		DataInputStream buf = readRecord("qfairy.save");
		try {
			BubbleShooter.activeBubbles = new Vector();
			BubbleShooter.flyingBubbles = new Vector();
			BubbleShooter.effects = new Vector();

			AnimatedSprite.tick = buf.readInt();
			// Timers are stored as elapsed durations and rebased on the current time, so time
			// spent while not playing is not counted.
			BubbleShooter.lastUpdateTime = System.currentTimeMillis() - buf.readLong();
			BubbleShooter.lastPulseTime = System.currentTimeMillis() - buf.readLong();
			BubbleShooter.pendingCount = buf.readInt();
			BubbleShooter.aimAngle = buf.readInt();
			BubbleShooter.shiftCounter = buf.readInt();
			BubbleShooter.spareCounter = buf.readInt();
			BubbleShooter.centerX = buf.readInt();
			BubbleShooter.centerY = buf.readInt();
			BubbleShooter.level = buf.readInt();
			BubbleShooter.state = buf.readShort();
			 BubbleShooter.score = buf.readLong();

			Bubble.pointCount = buf.readShort();
			// The points array is sized from the stored count before it is filled.
			Bubble.points = new short[Bubble.pointCount][2];
			for (int i = 0; i < Bubble.pointCount; i++) {
				Bubble.points[i][0] = buf.readShort();
				Bubble.points[i][1] = buf.readShort();
			}
			// activeBubbles
			int count = buf.readInt();
			for (int i = 0; i < count; i++) {
				// saveGame writes each bubble as color int, step, kind, ticks and angle shorts, a
				// popped boolean and a startTime int. The Bubble stream constructor has to read
				// exactly that layout, or every later field shifts.
				Bubble b = new Bubble(buf);
				BubbleShooter.activeBubbles.addElement(b);
			}
			// flyingBubbles
			count = buf.readInt();
			for (int i = 0; i < count; i++) {
				Bubble f = new Bubble(buf);
				BubbleShooter.flyingBubbles.addElement(f);
			}

			BubbleShooter.currentBubble = new Bubble(buf);
			BubbleShooter.nextBubble = new Bubble(buf);

			// effects
			count = buf.readInt();
			for (int i = 0; i < count; i++) {
				Wanderer e = new Wanderer(buf);
				BubbleShooter.effects.addElement(e);
			}

			buf.close();
			try {
				// Levels below 5 use bg1.png, later ones bg2.png. Level n uses image r(n+1).png.
				// Failures to load are ignored.
				if (BubbleShooter.level < 5) {
					BubbleShooter.backgroundImage = Image
							.createImage("/bg1.png");
				} else {
					BubbleShooter.backgroundImage = Image
							.createImage("/bg2.png");
				}
				BubbleShooter.levelImage = Image.createImage("/r"
						+ (BubbleShooter.level + 1) + ".png");
			} catch (Throwable e) {

			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveGame() {

		// The state is serialised to memory first and then stored as record 1 of the save store.
		// Fields are written in exactly the order loadGame reads them.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(buf);
		Bubble b;
		try {

			d.writeInt(AnimatedSprite.tick);
			d.writeLong((System.currentTimeMillis() - BubbleShooter.lastUpdateTime));
			d.writeLong((System.currentTimeMillis() - BubbleShooter.lastPulseTime));
			d.writeInt(BubbleShooter.pendingCount);
			d.writeInt(BubbleShooter.aimAngle);
			d.writeInt(BubbleShooter.shiftCounter);
			d.writeInt(BubbleShooter.spareCounter);
			d.writeInt(BubbleShooter.centerX);
			d.writeInt(BubbleShooter.centerY);
			d.writeInt(BubbleShooter.level);
			d.writeShort(BubbleShooter.state);
			d.writeLong(BubbleShooter.score);
			
			d.writeShort(Bubble.pointCount);
			for (int i = 0; i < Bubble.pointCount; i++) {
				d.writeShort(Bubble.points[i][0]);
				d.writeShort(Bubble.points[i][1]);
			}

			// activeBubbles
			d.writeInt(BubbleShooter.activeBubbles.size());
			for (int i = 0; i < BubbleShooter.activeBubbles.size(); i++) {
				b = (Bubble) BubbleShooter.activeBubbles.elementAt(i);
				d.writeInt(b.color);
				d.writeShort(b.step);
				d.writeShort(b.kind);
				d.writeShort(b.ticks);
				d.writeShort(b.angle);
				d.writeBoolean(b.popped);
				d.writeInt(b.startTime);
			}

			// flyingBubbles
			d.writeInt(BubbleShooter.flyingBubbles.size());
			for (int i = 0; i < BubbleShooter.flyingBubbles.size(); i++) {
				b = (Bubble) BubbleShooter.flyingBubbles.elementAt(i);
				d.writeInt(b.color);
				d.writeShort(b.step);
				d.writeShort(b.kind);
				d.writeShort(b.ticks);
				d.writeShort(b.angle);
				d.writeBoolean(b.popped);
				d.writeInt(b.startTime);
			}
			// currentBubble

			b = BubbleShooter.currentBubble;
			d.writeInt(b.color);
			d.writeShort(b.step);
			d.writeShort(b.kind);
			d.writeShort(b.ticks);
			d.writeShort(b.angle);
			d.writeBoolean(b.popped);
			d.writeInt(b.startTime);
			// nextBubble
			b = BubbleShooter.nextBubble;
			d.writeInt(b.color);
			d.writeShort(b.step);
			d.writeShort(b.kind);
			d.writeShort(b.ticks);
			d.writeShort(b.angle);
			d.writeBoolean(b.popped);
			d.writeInt(b.startTime);

			// effects
			d.writeInt(BubbleShooter.effects.size());
			for (int i = 0; i < BubbleShooter.effects.size(); i++) {
				Wanderer e = (Wanderer) BubbleShooter.effects.elementAt(i);
				e.save(d);
			}

			// DataOutputStream writes straight through to the byte array, so the bytes are
			// complete before the streams are closed.
			writeRecord(buf, "qfairy.save");

			d.close();
			buf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Layout: two booleans, the set byte, unlockedCount, 60 entries of 8 bytes plus a long, then
	 * 15 longs, which is 2+1+4+960+120 = 1087 bytes. saveOptions must keep the same order.
	 */
	private static void loadOptions() {
		DataInputStream buf = readRecord("qfairy.save.opt");
		try {

			Options.sound = buf.readBoolean();
			Options.music = buf.readBoolean();
			SpriteSheet.currentSet = buf.readByte();
			unlockedCount = buf.readInt();
			for (short i = 0; i < 6; i++) {
				for (short j = 0; j < 10; j++) {
					for (short k = 0; k < 8; k++) {
						// Bytes are copied into each slot's existing data array rather than into a
						// new one.
						slots[i][j].data[k] = buf.readByte();
					}
					slots[i][j].time = buf.readLong();
				}
			}
			for(int i=0;i<15;i++)
			{
				scores[i] = buf.readLong();
			}
			buf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveOptions() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(buf);
		try {
			d.writeBoolean(Options.sound);
			d.writeBoolean(Options.music);
			d.writeByte(SpriteSheet.currentSet);
			d.writeInt(unlockedCount);
			for (short i = 0; i < 6; i++) {
				for (short j = 0; j < 10; j++) {
					for (short k = 0; k < 8; k++) {
						d.writeByte(slots[i][j].data[k]);
					}
					d.writeLong(slots[i][j].time);
				}
			}
			for(int i=0;i<15;i++)
			{
				d.writeLong(scores[i]);
			}
			writeRecord(buf, "qfairy.save.opt");
			d.close();
			buf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always reads record 1. Returns null if the store does not exist or cannot be read.
	 */
	private static final DataInputStream readRecord(String name) {
		DataInputStream dis;

		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);

			byte data[] = rs.getRecord(1);
			rs.closeRecordStore();
			dis = new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
			e.printStackTrace();
			dis = null;
		}
		return dis;
	}

	/**
	 * Opens without creating, so the store is never made as a side effect of the check.
	 */
	private static boolean recordExists(String name) {
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore(name, false);
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public static final void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	/**
	 * setRecord fails on a newly created empty store, so the first write falls back to addRecord,
	 * which gives the first record id 1 in a new store. Returns false only if opening, adding or
	 * closing throws.
	 */
	private static boolean writeRecord(ByteArrayOutputStream buf, String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try {
				byte[] mybyte = buf.toByteArray();
				rs.setRecord(1, mybyte, 0, mybyte.length); // Try to write to
				// Record
			} catch (Exception e) {
				rs.addRecord(buf.toByteArray(), 0, buf.size());
				e.printStackTrace();
			}

			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Checks for the resource by opening it from the application class and closing the stream
	 * again.
	 */
	public static boolean resourceExists(String res) {
		boolean result = false;
		try {
			InputStream is = Mid.ins.getClass()
					.getResourceAsStream(res);
			if (is != null) {
				result = true;
				is.close();
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	protected void hideNotify() {
		// If the canvas is hidden while a level is showing, onHide runs and the game returns to
		// the main menu. Sound is stopped in every case.
		if(BubbleShooter.playing && screenDefs[screen][0] == -3)
		{
			onHide();
			gotoScreen(0);
		}
		SoundPlayer.stop();
	}

	protected void showNotify() {
		// Coming back to an overlay screen leaves it for the main menu, which also restarts the
		// menu sound.
		if (screenDefs[screen][0] == -3)
			gotoScreen(0);
	}

}
