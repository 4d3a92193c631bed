// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a readable typed property key.
package thunderheadeng.util;

/**
 * A typed key with a default value. Property sets store values under {@link #key}, so two keys with the
 * same {@link #key} name the same value.
 */
public class RProp<T> {
	/** The identity of the property (a name or a number). */
	public final Object key;
	/** The value when none is set. */
	public final T defVal;
	/** The type of the values, when known. */
	public final Class<T> valClass;

	@SuppressWarnings("unchecked")
	public RProp(Object key, T defVal) {
		this.key = key;
		this.defVal = defVal;
		this.valClass = defVal == null ? null : (Class<T>) defVal.getClass();
	}

	public RProp(Object key, Class<T> valClass) {
		this.key = key;
		this.defVal = null;
		this.valClass = valClass;
	}

	public T getDefault() {
		return defVal;
	}

	@Override
	public String toString() {
		return String.valueOf(key);
	}
}
