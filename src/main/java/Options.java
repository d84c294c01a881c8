public final class Options
{
	// the first start asks whether to enable sound
	public static boolean sound = true;
	public static boolean music = true;
}
