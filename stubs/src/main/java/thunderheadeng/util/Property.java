// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a value that may be non-uniform (several values at once).
package thunderheadeng.util;

import java.util.NoSuchElementException;
import java.util.Objects;

/** A property value of a selection: either one (uniform) value, or "non-uniform" when objects differ. */
public class Property<T> {
	private static final Object NON_UNIFORM = new Object();
	private static final Property<?> N_UNIFORM = new Property<>(NON_UNIFORM);

	private final Object d_val;

	private Property(Object val) {
		d_val = val;
	}

	public static <T> Property<T> of(T value) {
		return new Property<>(value);
	}

	@SuppressWarnings("unchecked")
	public static <T> Property<T> nonUniform() {
		return (Property<T>) N_UNIFORM;
	}

	public boolean isUniform() {
		return d_val != NON_UNIFORM;
	}

	/** The single value; throws if the property is non-uniform. */
	@SuppressWarnings("unchecked")
	public T get() {
		if (!isUniform())
			throw new NoSuchElementException("No uniform value");
		return (T) d_val;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Property && Objects.equals(d_val, ((Property<?>) obj).d_val);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(d_val);
	}
}
