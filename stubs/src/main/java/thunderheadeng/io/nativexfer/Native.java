// Stand-in for Thunderhead Engineering's thunderheadeng.io.nativexfer library (not available): the process-wide transfer manager.
package thunderheadeng.io.nativexfer;

public final class Native
{
	public static final NativeManager manager = new NativeManager();

	private Native()
	{
	}
}
