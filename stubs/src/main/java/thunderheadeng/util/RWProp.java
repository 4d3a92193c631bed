// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a readable and writable typed property key.
package thunderheadeng.util;

/** A typed key with a default value that may also be set. */
public class RWProp<T> extends RProp<T> {
	public RWProp(Object key, T defVal) {
		super(key, defVal);
	}

	public RWProp(Object key, Class<T> valClass) {
		super(key, valClass);
	}
}
