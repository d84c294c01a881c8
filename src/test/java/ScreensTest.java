/*
 * Starts the game once and runs the tests in name order, each going on from the screen the one
 * before left: menu, Help and About, map, a level, then winning and losing. Pixels of
 * MicroEmulator's display are counted or tested against the colours the screens should draw.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// What the screens show, read off MicroEmulator's display.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
	/**
	 * Colours as 0xRRGGBB, the form Emulator.pixel returns with the alpha masked off.
	 */
	static final int WHITE = 0xFFFFFF, ROW = 0x305080, HIGHLIGHT = 0xE07020, RED = 0xFF0000;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		Emulator.keys(Emulator.FIRE, Emulator.SOFT_RIGHT);
		Emulator.waitScreen(0);
	}

	// pixels of the colour in the rectangle, once the next frames are drawn
	static int count(int x0, int y0, int x1, int y1, int rgb) throws Exception {
		Thread.sleep(200);
		int n = 0;
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if (Emulator.pixel(x, y) == rgb)
					n++;
		return n;
	}

	// the pixel shows the colour within a second: a read may fall between the drawing of two layers
	static void assertPixel(int rgb, int x, int y) {
		try {
			Emulator.waitFor(() -> Emulator.pixel(x, y) == rgb, 1000);
		} catch (AssertionError e) {
			// On timeout the plain assertion fails with the expected and the last read colour in
			// its message.
			assertEquals(rgb, Emulator.pixel(x, y));
		}
	}

	@Test
	public void a_menusShowTheirTextsAndTheHighlightedRow() throws Exception {
		int top = (Integer) Emulator.get(GameCanvas.class, "listTop");
		assertTrue(count(0, 0, 176, 16, WHITE) > 20);
		// The first row is highlighted and the second, 23 pixels lower, is a plain row.
		assertPixel(HIGHLIGHT, 12, top + 10);
		assertPixel(ROW, 12, top + 33);
		assertTrue(count(12, top + 2, 164, top + 18, WHITE) > 20);
		Emulator.press(Emulator.DOWN);
		assertPixel(ROW, 12, top + 10);
		assertPixel(HIGHLIGHT, 12, top + 33);
		// The second item, text 2, opens screen 6, the options.
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(6);
		assertTrue(count(12, 80, 164, 160, WHITE) > 60);
	}

	@Test
	public void b_helpAndAboutShowATitleAndScroll() throws Exception {
		Emulator.open(3, 1);
		assertTrue(count(0, 0, 176, 16, WHITE) > 20);
		assertTrue(count(0, 20, 172, 200, WHITE) > 500);
		Emulator.keys(Emulator.DOWN, Emulator.DOWN);
		// Each DOWN scrolls one line, counted by textScroll.
		assertEquals(2, GameCanvas.textScroll);
		Emulator.press(Emulator.UP);
		assertEquals(1, GameCanvas.textScroll);
		Emulator.open(4, 2);
		assertTrue(count(0, 0, 176, 16, WHITE) > 20);
		assertTrue(count(0, 20, 172, 200, WHITE) > 200);
	}

	@Test
	public void c_theMapMarksTheSelectedLevel() throws Exception {
		Emulator.open(1, 11);
		assertPixel(0xE02828, 92 + 6, 186 + 6);
	}

	@Test
	public void d_theGameShowsTrackShooterAimAndChain() throws Exception {
		// Goes on from the map the previous test left: fire starts its selected level.
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(8);
		Emulator.waitFor(() -> BubbleShooter.state == 0, 10000);
		Emulator.stopChain();
		BubbleShooter.aimAngle = 0;
		// Kind 0 so drawAt draws the colour's sprite and not sprite 5 + kind; aim angle 0 draws
		// the red line to the right of the shooter.
		BubbleShooter.currentBubble.kind = 0;
		BubbleShooter.currentBubble.color = 3;
		assertTrue(count(100, 108, 170, 112, RED) > 30);
		assertPixel(0x101010, Bubble.positions[Bubble.positionCount - 1][0], Bubble.positions[Bubble.positionCount - 1][1]);
		assertPixel(0x2860E8, 88, 110);
		assertPixel(0x4A7A48, 88, 140);
		Bubble head = (Bubble) BubbleShooter.activeBubbles.firstElement();
		head.kind = 0;
		head.color = 2;
		Thread.sleep(200);
		assertPixel(0x28B428, Bubble.positions[head.step][0], Bubble.positions[head.step][1]);
		// the score, top left
		assertTrue(count(16, 10, 40, 26, WHITE) > 5);
		Emulator.press(Emulator.SOFT_LEFT);
		assertTrue(count(50, 100, 126, 120, WHITE) > 40);
		// The second SOFT_LEFT resumes, so the next test starts while playing.
		Emulator.press(Emulator.SOFT_LEFT);
	}

	@Test
	public void e_levelCompleteAndGameOverShowTheirTexts() throws Exception {
		// The key sequence LevelTest uses to win reaches screen 12 straight away.
		Emulator.keys('0', '0', '4', '8', '6', '1', '3');
		Emulator.waitScreen(12);
		assertTrue(count(0, 60, 176, 160, WHITE) > 150);
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(11);
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(8);
		Emulator.waitFor(() -> BubbleShooter.state == 0, 10000);
		for (int i = 0; i < BubbleShooter.activeBubbles.size(); i++)
			((Bubble) BubbleShooter.activeBubbles.elementAt(i)).step = Bubble.positionCount - 4 * i;
		Emulator.waitScreen(13);
		assertTrue(count(0, 60, 176, 160, WHITE) > 100);
	}
}
