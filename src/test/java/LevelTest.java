import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Playing, winning, losing, pausing and continuing a level, through the MIDlet in MicroEmulator.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
	/**
	 * One game serves the whole class. Tests run in name order, and each starts where the one
	 * before left off.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		Emulator.keys(Emulator.FIRE, Emulator.SOFT_RIGHT);
	}

	private static int head() {
		return ((Bubble) BubbleShooter.activeBubbles.firstElement()).step;
	}

	@Test
	public void a_playALevel() throws Exception {
		Emulator.playLevel();
		assertEquals(0, BubbleShooter.level);
		assertTrue(BubbleShooter.activeBubbles.size() >= 7);
		// a step every 250 ms
		int step = head();
		Thread.sleep(1000);
		// At 250 ms a step, a second is 4 steps; 3 to 5 allows for timing.
		assertTrue(head() - step >= 3 && head() - step <= 5);

		// left turns the aim anticlockwise, right clockwise
		BubbleShooter.aimAngle = 180;
		Emulator.press(Emulator.LEFT);
		assertTrue(BubbleShooter.aimAngle > 180);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		assertTrue(BubbleShooter.aimAngle < 180);

		// fire sends the current bubble, and the next one moves up
		Bubble current = BubbleShooter.currentBubble, next = BubbleShooter.nextBubble;
		Emulator.press(Emulator.FIRE);
		assertSame(next, BubbleShooter.currentBubble);
		// The shot may already have landed, in which case it has a step.
		assertTrue(BubbleShooter.flyingBubbles.contains(current) || current.step >= 0);
		// pressed again within 300 ms: no shot, and the bubble stays
		Emulator.press(Emulator.FIRE);
		assertSame(next, BubbleShooter.currentBubble);
		Emulator.waitFor(() -> BubbleShooter.flyingBubbles.size() == 0, 5000);

		// beside two of its colour: the three pop, the score goes up, a fairy flies off;
		// when the gap closes, the 3 3 and the 3 that meet pop too
		Thread.sleep(300);
		int size = BubbleShooter.activeBubbles.size();
		BubbleShooter.effects.removeAllElements();
		// The shot of colour 1 lands between 1 1, so three pop. The 3 3 and 3 then meet and pop
		// when the gap closes.
		Emulator.shootIntoRun(new int[] { 3, 3, 1, 1, 3 });
		Emulator.waitFor(() -> BubbleShooter.state == 2, 3000);
		// Three popped and one shot added makes two fewer.
		assertEquals(size - 2, BubbleShooter.activeBubbles.size());
		long score = BubbleShooter.score;
		assertTrue(score >= 3);
		assertEquals(1, BubbleShooter.effects.size());
		Emulator.startChain();
		// One shot added and six popped gives five fewer.
		Emulator.waitFor(() -> BubbleShooter.activeBubbles.size() <= size - 5, 3000);
		assertTrue(BubbleShooter.score > score);
		Emulator.waitFor(() -> BubbleShooter.state == 0, 5000);
		// Once settled, neighbours sit 4 steps apart.
		for (int i = 1; i < BubbleShooter.activeBubbles.size(); i++)
			assertEquals(4, ((Bubble) BubbleShooter.activeBubbles.elementAt(i - 1)).step - ((Bubble) BubbleShooter.activeBubbles.elementAt(i)).step);
	}

	@Test
	public void b_pauseAndContinue() throws Exception {
		// left soft pauses and saves, and resumes: the same chain, and the same fairy
		BubbleShooter.effects.removeAllElements();
		// A fairy added by hand, so the restore can be checked to bring it back.
		BubbleShooter.effects.addElement(new Wanderer(BubbleShooter.centerX, BubbleShooter.centerY));
		Emulator.press(Emulator.SOFT_LEFT);
		assertFalse(BubbleShooter.playing);
		int step = head();
		Thread.sleep(600);
		assertEquals(step, head());
		Emulator.press(Emulator.SOFT_LEFT);
		assertTrue(BubbleShooter.playing);
		assertEquals(1, BubbleShooter.effects.size());

		// a shot in flight, then the right soft key saves and shows the menu with Continue first
		BubbleShooter.aimAngle = 0;
		Emulator.press(Emulator.FIRE);
		// The shot is still in flight when the menu opens, so the save has to hold one flying
		// bubble.
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitScreen(0);
		int[] items = (int[]) Emulator.get(GameCanvas.class, "itemValues");
		assertEquals(7, items[0]);
		StringBuffer chain = new StringBuffer();
		for (int i = 0; i < BubbleShooter.activeBubbles.size(); i++)
			chain.append(((Bubble) BubbleShooter.activeBubbles.elementAt(i)).color);
		long score = BubbleShooter.score;
		assertEquals(1, BubbleShooter.flyingBubbles.size());
		// Cleared, so Continue (item 7) can only get them back from the save.
		BubbleShooter.activeBubbles.removeAllElements();
		BubbleShooter.flyingBubbles.removeAllElements();
		BubbleShooter.score = 0;
		BubbleShooter.level = 3;

		Emulator.choose(7);
		Emulator.waitScreen(9);
		assertEquals(0, BubbleShooter.level);
		assertEquals(score, BubbleShooter.score);
		assertEquals(1, BubbleShooter.flyingBubbles.size());
		StringBuffer loaded = new StringBuffer();
		for (int i = 0; i < BubbleShooter.activeBubbles.size(); i++)
			loaded.append(((Bubble) BubbleShooter.activeBubbles.elementAt(i)).color);
		// Only the saved bubbles have to match, at the front.
		assertTrue(loaded.toString().startsWith(chain.toString()));

		// hidden by the phone: saved, and the menu shows
		GameCanvas.deleteRecord("qfairy.save");
		GameCanvas.instance.hideNotify();
		Emulator.waitScreen(0);
		items = (int[]) Emulator.get(GameCanvas.class, "itemValues");
		assertEquals(7, items[0]);
	}

	@Test
	public void c_loseAndPlayAgain() throws Exception {
		Emulator.playLevel();
		Emulator.stopChain();
		for (int i = 0; i < BubbleShooter.activeBubbles.size(); i++)
			((Bubble) BubbleShooter.activeBubbles.elementAt(i)).step = Bubble.positionCount - 8 - 4 * i;
		Emulator.startChain();
		Emulator.waitFor(() -> BubbleShooter.state == 3, 5000);
		Emulator.waitScreen(13);
		assertEquals(0, GameCanvas.unlockedCount);
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(8);
		assertEquals(0, BubbleShooter.level);
		assertEquals(0, BubbleShooter.score);
	}

	@Test
	public void d_winOpensTheNextLevelAndKeepsTheBestScore() throws Exception {
		Emulator.playLevel();
		BubbleShooter.score = 42;
		// This key sequence ends the level as won.
		Emulator.keys('0', '0', '4', '8', '6', '1', '3');
		Emulator.waitScreen(12);
		assertEquals(1, GameCanvas.unlockedCount);
		assertEquals(42, GameCanvas.scores[0]);
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(11);
		// The map's selection moves on to the newly opened level.
		assertEquals(1, GameCanvas.selectedIndex);

		// the chain cleared with none still to come
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(8);
		Emulator.waitFor(() -> BubbleShooter.state == 0, 10000);
		Emulator.stopChain();
		// With none to come, the two left take colour 1 (colors[0] falls on no bubble), so the
		// shot of 1 clears the chain.
		BubbleShooter.pendingCount = 0;
		BubbleShooter.activeBubbles.setSize(2);
		Emulator.shootIntoRun(new int[] { 0, 1, 1 });
		Emulator.waitScreen(12);
		// A lower score leaves the stored best at 42.
		assertTrue(BubbleShooter.score < 42);
		assertEquals(42, GameCanvas.scores[0]);
		assertEquals(1, GameCanvas.unlockedCount);
		// and the level after it starts as the first did
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(11);
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(8);
		assertEquals(4, BubbleShooter.state);
		Emulator.waitFor(() -> BubbleShooter.state == 0 && BubbleShooter.activeBubbles.size() >= 7, 10000);

		// after level 15, the closing screen
		GameCanvas.unlockedCount = 14;
		Emulator.open(1, 11);
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(8);
		assertEquals(14, BubbleShooter.level);
		Emulator.keys('0', '0', '4', '8', '6', '1', '3');
		Emulator.waitScreen(14);
	}

	// a fairy at the centre flying down, resting (idle < 0) or with its rest over, drawn once: the way it then flies
	private static int fairyTurns(long idle) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The fields in the order Wanderer reads them. 88 and 110 are half of 176 by 220, the
		// centre.
		out.writeLong(0);
		out.writeLong(idle);
		out.writeLong(1000);
		out.writeLong(1000);
		out.writeInt(88);
		out.writeInt(110);
		out.writeInt(2);
		out.writeInt(0);
		out.writeBoolean(true);
		out.writeBoolean(true);
		Wanderer fairy = new Wanderer(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		fairy.draw(Image.createImage(176, 220).getGraphics());
		bytes.reset();
		fairy.save(new DataOutputStream(bytes));
		// Skips four longs (32 bytes) and two ints (8 bytes) to read the third int, the direction.
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray(), 40, 4)).readInt();
	}

	@Test
	public void e_theFairyWandersBothWaysThenNowAndThenTurnsToTheFarEdge() throws Exception {
		StringBuffer resting = new StringBuffer(), leaving = new StringBuffer();
		for (int i = 0; i < 40; i++) {
			resting.append(fairyTurns(-5000));
			leaving.append(fairyTurns(1000));
		}
		// The rest picks its direction at random, so 40 runs are taken to see both.
		assertTrue(resting.indexOf("1") >= 0 && resting.indexOf("3") >= 0);
		// up: from the centre the top edge is as far as any
		assertTrue(leaving.indexOf("6") >= 0);
	}
}
