// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a set of typed properties with defaults.
package thunderheadeng.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Typed values stored under {@link Prop} keys; a key that is not set reads as its default
 * ({@link Prop#defVal}).
 */
public interface IPropertySet {
	/** A key of a property set. */
	class Prop<T> extends RWProp<T> {
		public Prop(Object key, T defVal) {
			super(key, defVal);
		}
	}

	<T> T get(Prop<T> key);

	<T> void set(Prop<T> key, T value);

	/** Whether a value is set for the key (even one equal to the default). */
	<T> boolean isDefined(Prop<T> key);

	/** Unsets the key: it reads as its default again. */
	<T> void remove(Prop<T> key);

	/** Sets the value, or unsets the key when the value equals its default. */
	default <T> void setIfNotDefault(Prop<T> key, T value) {
		if (Objects.equals(value, key.defVal))
			remove(key);
		else
			set(key, value);
	}

	/** The values of the public static {@link Prop} fields that <code>cls</code> declares, in order. */
	static List<Prop<?>> getAllDeclaredPublicStaticProps(Class<?> cls) {
		List<Prop<?>> ret = new ArrayList<>();
		for (Field f : cls.getDeclaredFields()) {
			int m = f.getModifiers();
			if (!Modifier.isPublic(m) || !Modifier.isStatic(m) || !Prop.class.isAssignableFrom(f.getType()))
				continue;
			try {
				Object v = f.get(null);
				if (v != null)
					ret.add((Prop<?>) v);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return ret;
	}
}
