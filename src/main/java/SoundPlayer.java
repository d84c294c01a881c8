import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
	// by sound id: 0 the menu tune, 2 a pop; the others have no file
	private static final String[] FILES = { "/s0.mid", null, "/s2.wav" };
	private static final String[] TYPES = { "audio/midi", null, "audio/x-wav" };
	// one sound at a time: the id last asked to play, -1 when stopped
	static int current = -1;
	private static Player player;

	public static void play(int id)
	{
		// Any play ends the sound before, even when the new one is muted or has no file.
		stop();
		// The menu tune needs Music as well as Sound.
		if (!Options.sound || (id == 0 && !Options.music) || id >= FILES.length || FILES[id] == null)
			return;
		// Set before the player is made, so it names the id even if creating or starting the
		// player fails.
		current = id;
		try
		{
			player = Manager.createPlayer(Mid.ins.getClass().getResourceAsStream(FILES[id]), TYPES[id]);
			// The tune repeats until stop.
			if (id == 0)
				player.setLoopCount(-1);
			player.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void stop()
	{
		current = -1;
		if (player != null)
		{
			player.close();
			player = null;
		}
	}
}
