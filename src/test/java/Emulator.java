import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

// Starts the MIDlet in MicroEmulator without a screen, in this JVM, and plays it as a player would.
public final class Emulator {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	// starts the game and waits for the first screen after loading
	public static void start(String... args) throws Exception {
		// The caller's arguments go between the class loader option and the MIDlet class, which
		// must come last. For example, start("--propertiesjad", path) passes five arguments.
		String[] all = new String[args.length + 3];
		all[0] = "--appclassloader";
		all[1] = "system";
		System.arraycopy(args, 0, all, 2, args.length);
		all[all.length - 1] = "Mid";
		Headless.main(all);
		// Screen 5 has to show first; only after it do 10, 3 or 0 count as the first screen.
		waitFor(() -> screen() == 5, 20000);
		waitFor(() -> screen() == 10 || screen() == 3 || screen() == 0, 20000);
	}

	public static void press(int key) throws Exception {
		// The key goes straight to the canvas handlers, with a pause after press and release so
		// the game's loop sees both.
		GameCanvas.instance.keyPressed(key);
		Thread.sleep(80);
		GameCanvas.instance.keyReleased(key);
		Thread.sleep(80);
	}

	// presses the keys in turn, each once the one before has been taken
	public static void keys(int... keys) throws Exception {
		for (int key : keys) {
			press(key);
			Thread.sleep(100);
		}
	}

	public static int screen() {
		return ((Integer) get(GameCanvas.class, "screen")).intValue();
	}

	public static void waitScreen(int id) throws Exception {
		waitFor(() -> screen() == id, 10000);
	}

	// the right soft key until the main menu shows
	public static void toMenu() throws Exception {
		// There is no time limit; it keeps pressing until screen 0.
		while (screen() != 0)
			press(SOFT_RIGHT);
	}

	// from the main menu: the item with this text id
	public static void choose(int text) throws Exception {
		int[] items = (int[]) get(GameCanvas.class, "itemValues");
		// itemValues holds pairs, and the text id of the item under the cursor sits at cursor * 2.
		for (int i = 0; items[(Integer) get(GameCanvas.class, "cursor") << 1] != text; i++) {
			// Gives up after more presses than entries: for 10 entries that is 11 presses, so a
			// missing id fails instead of cycling.
			if (i > items.length)
				throw new AssertionError("no item " + text);
			press(DOWN);
		}
		press(FIRE);
	}

	// the main menu's item with this text id, and the screen it opens
	public static void open(int text, int screen) throws Exception {
		toMenu();
		choose(text);
		waitScreen(screen);
	}

	// main menu, New game, the map's selected level: waits until the chain has rolled in
	public static void playLevel() throws Exception {
		open(1, 11);
		press(FIRE);
		waitScreen(8);
		waitFor(() -> BubbleShooter.state == 0, 10000);
	}

	// stops the chain, gives it the colours (by index from the middle one, the others alternate 4 and 5)
	// and shoots a plain bubble of colour 1 at the middle one
	public static int shootIntoRun(int[] colors) throws Exception {
		stopChain();
		int index = BubbleShooter.activeBubbles.size() / 2;
		for (int i = 0; i < BubbleShooter.activeBubbles.size(); i++) {
			Bubble bubble = (Bubble) BubbleShooter.activeBubbles.elementAt(i);
			// colors[2] lands on the middle bubble. With 7 bubbles the index is 3, so bubbles 1 to
			// 5 take colors[0] to colors[4].
			int k = i - index + 2;
			bubble.color = (short) (k >= 0 && k < colors.length ? colors[k] : 4 + i % 2);
			bubble.kind = 0;
		}
		BubbleShooter.currentBubble.color = 1;
		BubbleShooter.currentBubble.kind = 0;
		short[] p = Bubble.positions[((Bubble) BubbleShooter.activeBubbles.elementAt(index)).step];
		// Screen y grows downwards, so centerY - y makes up positive and the angle runs
		// anticlockwise from the right.
		double angle = Math.toDegrees(Math.atan2(BubbleShooter.centerY - p[1], p[0] - BubbleShooter.centerX));
		// Adding 360 before the modulo keeps the angle in 0-359: -90 becomes 270.
		BubbleShooter.aimAngle = (int) Math.round(angle + 360) % 360;
		press(FIRE);
		waitFor(() -> BubbleShooter.flyingBubbles.size() == 0, 5000);
		return index;
	}

	// as the stop bubble does: the chain stands still for 5 s
	public static void stopChain() {
		set(BubbleShooter.class, "lastStopTime", new Long(System.currentTimeMillis()));
		// The game stops the chain from lastStopTime. Setting it to now acts like a stop bubble
		// just popped; 10 s back makes the 5 s stop already over.
		waitFor(() -> BubbleShooter.stopped, 1000);
	}

	public static void startChain() {
		set(BubbleShooter.class, "lastStopTime", new Long(System.currentTimeMillis() - 10000));
		waitFor(() -> !BubbleShooter.stopped, 1000);
	}

	public static int pixel(int x, int y) {
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		BufferedImage image = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
		// The mask drops alpha, so the result compares with plain 0xRRGGBB values.
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	public interface Condition {
		boolean holds();
	}

	/**
	 * Polls every 20 ms. A timeout reports the screen the game is on.
	 */
	public static void waitFor(Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out on screen " + screen());
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Only static fields can be read this way, since the target object is null.
	 */
	public static Object get(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Takes the first static method with this name and argument count.
	 */
	public static Object call(Class<?> type, String name, Object... args) throws Exception {
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
