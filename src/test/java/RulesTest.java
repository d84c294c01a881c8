/*
 * Drives private BubbleShooter rules without starting the emulator: each case loads the first
 * level's track, builds a chain by hand, calls a method by reflection, and reads popped flags,
 * score, state, effects or colours.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

// The rules the levels rest on: matches, special bubbles, the gap closing, colours and the track.
public class RulesTest {
	/**
	 * Runs before each test and again between cases, so each case starts from an empty chain on
	 * the same track, with score and state zero.
	 */
	@Before
	public void level1() {
		Bubble.loadLevel(new DataInputStream(getClass().getResourceAsStream("/r1.rm")));
		BubbleShooter.activeBubbles = new Vector();
		BubbleShooter.effects = new Vector();
		BubbleShooter.score = 0;
		BubbleShooter.state = 0;
	}

	// a touching chain, head first, in these colours; a negative colour is that kind
	private static void chain(int... colors) {
		for (int i = 0; i < colors.length; i++) {
			Bubble bubble = new Bubble(true);
			// Head at step 100, each next bubble 4 steps behind, the touching spacing; chain(2,
			// -1, 3) gives steps 100, 96, 92, kinds 0, 1, 0 and colours 2, 1, 3.
			bubble.step = 100 - 4 * i;
			bubble.kind = colors[i] < 0 ? -colors[i] : 0;
			bubble.color = (short) Math.max(colors[i], 1);
			BubbleShooter.activeBubbles.addElement(bubble);
		}
	}

	private static String popped() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < BubbleShooter.activeBubbles.size(); i++)
			s.append(((Bubble) BubbleShooter.activeBubbles.elementAt(i)).popped ? 'x' : '.');
		return s.toString();
	}

	private static void match(int index) throws Exception {
		// Emulator.call finds the private method by name and argument count, so the index goes in
		// boxed.
		Emulator.call(BubbleShooter.class, "checkMatches", new Integer(index));
	}

	@Test
	public void threeOfAColourPopAndTwoDoNot() throws Exception {
		chain(2, 3, 1, 1, 2, 3);
		match(2);
		assertEquals("......", popped());
		assertEquals(0, BubbleShooter.score);

		level1();
		chain(2, 3, 1, 1, 1, 2);
		match(3);
		assertEquals("..xxx.", popped());
		assertEquals(4, BubbleShooter.score);
		assertEquals(1, BubbleShooter.state);
		assertEquals(1, BubbleShooter.effects.size());

		// bubbles that don't touch are no run
		level1();
		chain(2, 1, 1, 1, 3);
		((Bubble) BubbleShooter.activeBubbles.elementAt(1)).step += 3;
		match(2);
		assertEquals(".....", popped());
		assertEquals(0, BubbleShooter.score);
	}

	@Test
	public void specialBubblesDoWhatTheirKindSays() throws Exception {
		long now = System.currentTimeMillis();
		// stop: the chain stands for 5 s; a special counts as any colour
		chain(2, 1, -1, 1, 3);
		match(1);
		// The stop bubble stands in for a third 1, so indices 1 to 3 pop.
		assertEquals(".xxx.", popped());
		assertTrue((Long) Emulator.get(BubbleShooter.class, "lastStopTime") >= now);

		// slow
		level1();
		chain(2, 1, 1, -4, 3);
		match(1);
		assertTrue((Long) Emulator.get(BubbleShooter.class, "lastSlowTime") >= now);

		// double: 1 + 3 popped + 3, twice
		level1();
		chain(2, 1, 1, -3, 3);
		match(1);
		assertEquals(14, BubbleShooter.score);

		// bomb: three more on each side, the head too
		level1();
		chain(3, 1, 1, -2, 2, 3, 2, 3);
		match(2);
		// The bomb joins the two 1s; three more go on the right, and on the left only the head is
		// there to take.
		assertEquals("xxxxxxx.", popped());
		assertEquals(13, BubbleShooter.score);

		// the kind-5 shot pops the runs on both sides where it lands
		level1();
		chain(2, 3, 3, -5, 1, 1, 4);
		match(3);
		// Both 3s and both 1s go with the shot, five in all; the 2 and the 4 at the ends stay.
		assertEquals(".xxxxx.", popped());
	}

	// at the hole: the head past the track's end as the chain rolls out, or a shot put in front of the head
	@Test
	public void atTheTracksEndShotsFlyOnAndRunsStillPop() throws Exception {
		chain(1, 1, 1, 2);
		for (int i = 0; i < 4; i++)
			((Bubble) BubbleShooter.activeBubbles.elementAt(i)).step += Bubble.positionCount - 99;
		GameCanvas.screenHeight = 220;
		Bubble shot = new Bubble(false);
		BubbleShooter.flyingBubbles = new Vector();
		BubbleShooter.flyingBubbles.addElement(shot);
		Emulator.call(BubbleShooter.class, "updateFlyingBubbles");
		assertEquals(1, shot.ticks);
		match(0);
		assertEquals("xxx.", popped());
		assertEquals(1, BubbleShooter.state);
		// No fairy is added for this pop, unlike the on-track pop in the first test.
		assertEquals(0, BubbleShooter.effects.size());
	}

	@Test
	public void theGapClosesAndRunsThatMeetPop() throws Exception {
		chain(2, 3, 3, 1, 1, 3, 2);
		((Bubble) BubbleShooter.activeBubbles.elementAt(3)).pop();
		((Bubble) BubbleShooter.activeBubbles.elementAt(4)).pop();
		// With both 1s gone the steps read 100, 96, 92, 80, 76: a gap of 12 after the third
		// bubble.
		BubbleShooter.activeBubbles.removeElementAt(3);
		BubbleShooter.activeBubbles.removeElementAt(3);
		BubbleShooter.state = 2;
		// State 2 is the gap closing; the loop stops once advanceRows leaves it.
		for (int i = 0; i < 4 && BubbleShooter.state == 2; i++)
			Emulator.call(BubbleShooter.class, "advanceRows");
		assertEquals(1, BubbleShooter.state);
		assertEquals(".xxx.", popped());
		assertEquals(4, ((Bubble) BubbleShooter.activeBubbles.elementAt(2)).step - ((Bubble) BubbleShooter.activeBubbles.elementAt(3)).step);
	}

	@Test
	public void withNoneToComeTheShooterTakesTheColoursLeft() throws Exception {
		chain(2, 2, -1, 4);
		BubbleShooter.currentBubble = new Bubble(false);
		BubbleShooter.nextBubble = new Bubble(false);
		BubbleShooter.currentBubble.color = 1;
		BubbleShooter.flyingBubbles = new Vector();
		BubbleShooter.pendingCount = 1;
		Emulator.call(BubbleShooter.class, "narrowColors");
		assertEquals(5, Bubble.colors.length);
		BubbleShooter.pendingCount = 0;
		Emulator.call(BubbleShooter.class, "narrowColors");
		// The kind-1 bubble's colour is not counted, leaving the plain 2 and 4, and the current
		// bubble's 1 is redrawn from these.
		assertArrayEquals(new short[] { 2, 4 }, Bubble.colors);
		assertTrue(BubbleShooter.currentBubble.color == 2 || BubbleShooter.currentBubble.color == 4);
	}

	@Test
	public void theTrackRunsFromTheFirstPointToTheLastInStepsOfThreePixels() {
		assertEquals(Bubble.points[0][0], Bubble.positions[0][0]);
		assertEquals(Bubble.points[0][1], Bubble.positions[0][1]);
		// Same object, not just equal values: loadLevel appends the last corner itself after the
		// stepped points.
		assertSame(Bubble.points[Bubble.pointCount - 1], Bubble.positions[Bubble.positionCount - 1]);
		for (int i = 1; i < Bubble.positionCount; i++) {
			int dx = Bubble.positions[i][0] - Bubble.positions[i - 1][0], dy = Bubble.positions[i][1] - Bubble.positions[i - 1][1];
			assertTrue(dx * dx + dy * dy <= 9);
		}
	}
}
