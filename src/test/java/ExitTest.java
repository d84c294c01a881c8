/*
 * Runs the game in MicroEmulator and watches its MIDlet bridge before and after the exit is
 * confirmed.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Main menu, Exit, confirm: the MIDlet ends.
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		Emulator.start();
		Emulator.keys(Emulator.FIRE, Emulator.SOFT_RIGHT);
		Emulator.waitScreen(0);
		Emulator.choose(6);
		Emulator.waitScreen(7);
		// Before confirming, the bridge still holds the MIDlet that Mid stored on starting, so the
		// wait that follows sees a real change.
		assertSame(Mid.ins, MIDletBridge.getCurrentMIDlet());
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Mid.ins, 5000);
	}
}
