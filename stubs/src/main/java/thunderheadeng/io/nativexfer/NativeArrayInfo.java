// Stand-in for Thunderhead Engineering's thunderheadeng.io.nativexfer library (not available): an array of object keys handed back by native code.
package thunderheadeng.io.nativexfer;

import java.util.ArrayList;
import java.util.List;

public class NativeArrayInfo
{
	private final int[] d_keys;

	public NativeArrayInfo(int[] keys)
	{
		d_keys = keys;
	}

	/** The mirrored objects with these keys (null for keys no longer known). */
	public List<Object> toList(NativeManager mgr)
	{
		List<Object> out = new ArrayList<>(d_keys.length);
		for (int key : d_keys)
			out.add(mgr.lookup(key));
		return out;
	}
}
