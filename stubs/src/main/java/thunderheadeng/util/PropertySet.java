// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a map of typed properties with defaults.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Values stored under the {@link RProp#key} of their property key; unset keys read as their default. */
public class PropertySet implements IPropertySet, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private LinkedHashMap<Object, Object> d_map = new LinkedHashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T get(RProp<T> key) {
		return d_map.containsKey(key.key) ? (T) d_map.get(key.key) : key.defVal;
	}

	public <T> void set(RWProp<T> key, T value) {
		d_map.put(key.key, value);
	}

	public <T> boolean isDefined(RProp<T> key) {
		return d_map.containsKey(key.key);
	}

	public <T> void remove(RProp<T> key) {
		d_map.remove(key.key);
	}

	/** Sets the value, or unsets the key when the value equals its default. */
	public <T> void setIfNotDefault(RWProp<T> key, T value) {
		if (Objects.equals(value, key.defVal))
			remove(key);
		else
			set(key, value);
	}

	@Override
	public <T> T get(Prop<T> key) {
		return get((RProp<T>) key);
	}

	@Override
	public <T> void set(Prop<T> key, T value) {
		set((RWProp<T>) key, value);
	}

	@Override
	public <T> boolean isDefined(Prop<T> key) {
		return isDefined((RProp<T>) key);
	}

	@Override
	public <T> void remove(Prop<T> key) {
		remove((RProp<T>) key);
	}

	/** The values that are set, by key. */
	public Map<Object, Object> getMap() {
		return d_map;
	}

	@SuppressWarnings("unchecked")
	@Override
	public PropertySet clone() {
		try {
			PropertySet ret = (PropertySet) super.clone();
			ret.d_map = (LinkedHashMap<Object, Object>) d_map.clone();
			return ret;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		return d_map.toString();
	}
}
