/*
 * Runs in name order on one emulator, so each test starts with the options the one before set; it
 * reads SoundPlayer.current, the id last asked to play or -1, after menus and a pop.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The menu tune and the pop, switched by the Sound and Music options.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	private static void pop() throws Exception {
		Emulator.playLevel();
		Emulator.shootIntoRun(new int[] { 2, 3, 1, 1, 2 });
		Emulator.waitFor(() -> BubbleShooter.state != 0, 3000);
	}

	@Test
	public void a_theMenuPlaysTheTuneAndAPopThePop() throws Exception {
		// First start: fire picks the language, fire again answers the sound prompt with sound on.
		Emulator.keys(Emulator.FIRE, Emulator.FIRE);
		Emulator.waitScreen(0);
		assertTrue(Options.sound && Options.music);
		assertEquals(0, SoundPlayer.current);
		Emulator.choose(3);
		Emulator.waitScreen(1);
		assertEquals(-1, SoundPlayer.current);
		pop();
		assertEquals(2, SoundPlayer.current);
	}

	@Test
	public void b_withMusicOffTheMenuIsSilentAndPopsSound() throws Exception {
		Emulator.toMenu();
		Emulator.choose(2);
		// DOWN to the second row, Music, and FIRE switches it off.
		Emulator.keys(Emulator.DOWN, Emulator.FIRE);
		assertFalse(Options.music);
		Emulator.toMenu();
		assertEquals(-1, SoundPlayer.current);
		pop();
		assertEquals(2, SoundPlayer.current);
	}

	@Test
	public void c_withSoundOffNothingPlays() throws Exception {
		Emulator.toMenu();
		Emulator.choose(2);
		// FIRE switches Sound off, then DOWN and FIRE switch Music back on; with sound off play
		// returns before setting current.
		Emulator.keys(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
		assertFalse(Options.sound);
		assertTrue(Options.music);
		Emulator.toMenu();
		assertEquals(-1, SoundPlayer.current);
		pop();
		assertEquals(-1, SoundPlayer.current);
	}
}
