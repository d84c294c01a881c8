public final class Options
{
	// the first start asks whether to enable sound
	public static boolean sound = false;
	public static boolean music = true;
}
