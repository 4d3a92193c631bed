// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a typed preference key with a default.
package thunderheadeng.util;

/** A preference stored under {@link #key}, with a type and a default. See {@link TeciProps}. */
public class TypedProp<T> {
	public final String key;
	public final T defVal;
	public final Class<T> type;

	@SuppressWarnings("unchecked")
	public TypedProp(String key, T defVal) {
		this.key = key;
		this.defVal = defVal;
		this.type = defVal == null ? null : (Class<T>) defVal.getClass();
	}

	/** A preference without a default (it reads as null until set). */
	public TypedProp(String key, Class<T> type) {
		this.key = key;
		this.defVal = null;
		this.type = type;
	}

	@Override
	public String toString() {
		return key;
	}
}
