/*
 * Writes a temporary JAD holding the two properties, starts the emulator on it, and records the
 * text of each message MicroEmulator's UI shows; the test passes once the MIDlet has ended and the
 * first message ends with the configured address.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// With MoreGamesOn "true" the menu has More games, which opens SiteURL and ends the MIDlet.
public class MoreGamesTest {
	@Test
	public void moreGamesOpensTheSiteAndEnds() throws Exception {
		File jad = File.createTempFile("bubbles", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MoreGamesOn: true\nSiteURL: http://localhost:8080/games\n");
		out.close();
		final Vector<String> messages = new Vector<String>();
		// Added before the start, so a message raised while the MIDlet ends is caught.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable thrown) {
				messages.addElement(text);
			}
		});
		Emulator.start("--propertiesjad", jad.getPath());
		Emulator.keys(Emulator.FIRE, Emulator.SOFT_RIGHT);
		Emulator.waitScreen(0);
		Emulator.choose(5);
		Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Mid.ins, 5000);
		Emulator.waitFor(() -> messages.size() > 0, 5000);
		assertTrue(messages.toString(), messages.firstElement().endsWith("http://localhost:8080/games"));
	}
}
