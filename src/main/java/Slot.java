/**
 * holds a byte array together with a long time value
 */
public final class Slot
{
	public byte[] data;
	public long time;

	/**
	 * owner is not stored; data keeps the caller's array, not a copy
	 */
	public Slot(GameCanvas owner, byte[] data, long time)
	{
		this.data = data;
		this.time = time;
	}
}
