import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Start, the options and the language list, through the MIDlet in MicroEmulator.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@Test
	public void a_firstStartAsksLanguageThenSoundThenShowsTheMenu() throws Exception {
		// the splash and the loading bar come before
		assertEquals(10, Emulator.screen());
		assertNotNull(Mid.ins);
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(3);
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(0);
		assertTrue(Options.sound);
		// no More games without the app property
		int[] items = (int[]) Emulator.get(GameCanvas.class, "itemValues");
		// Each pair is a text id and the screen it opens: 1 the map (11), 2 options (6), 3 help
		// (1), 4 about (2), 6 exit (7).
		assertArrayEquals(new int[] { 1, 11, 2, 6, 3, 1, 4, 2, 6, 7 }, items);

		// a later start loads the saved options, saved when the language was chosen: sound on, so the prompt follows
		GameCanvas.gotoScreen(4);
		Emulator.waitScreen(3);
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(0);
	}

	@Test
	public void b_optionsToggleAndAreKeptAcrossARestart() throws Exception {
		Emulator.toMenu();
		Options.music = true;
		Emulator.choose(2);
		Emulator.waitScreen(6);
		// The icons expected once sound and music are off. Before the toggle the sound icon must
		// differ.
		byte[] soundOff = SpriteSheet.concat(SpriteSheet.getFrame(10, 0), SpriteSheet.getFrame(14, 0), (byte) 0xFF);
		byte[] musicOff = SpriteSheet.concat(SpriteSheet.getFrame(11, 0), SpriteSheet.getFrame(14, 0), (byte) 0xFF);
		assertFalse(java.util.Arrays.equals(soundOff, SpriteSheet.getFrame(-2, 0)));
		// Fire turns Sound off, then Down and Fire turn Music off.
		Emulator.keys(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
		assertFalse(Options.sound);
		assertFalse(Options.music);
		assertArrayEquals(soundOff, SpriteSheet.getFrame(-2, 0));
		assertArrayEquals(musicOff, SpriteSheet.getFrame(-3, 0));

		// Language opens the list; choosing goes back to the menu
		Emulator.keys(Emulator.DOWN, Emulator.FIRE);
		Emulator.waitScreen(10);
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(0);

		// restart: the options record is read again, and with sound off the menu follows with no prompt
		Options.sound = true;
		Options.music = true;
		GameCanvas.gotoScreen(4);
		// Waits until the restart has read the record back.
		Emulator.waitFor(() -> !Options.sound, 10000);
		Emulator.waitScreen(0);
		assertFalse(Options.music);
	}
}
