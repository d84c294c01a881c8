import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mid extends MIDlet
{
	public static Mid ins;

	protected void startApp()
	{
		// startApp comes again after a pause: the game is made once
		if (ins == null)
		{
			ins = this;
			Display.getDisplay(this).setCurrent(new BubbleShooter());
		}
	}

	protected void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}
