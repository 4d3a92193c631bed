// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): general helpers.
package thunderheadeng.util;

import java.awt.Color;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.Function;
import java.util.function.Predicate;

/** Tolerance comparisons, collection filters and conversions, and small reflection helpers. */
public class theUtil {
	private static final Random s_random = new Random();

	/** A filtered copy. */
	private static class FilteredSet<T> extends LinkedIdentityHashSet<T> implements IFilteredCollection<T> {
		private static final long serialVersionUID = 1L;
	}

	// ---------- comparisons with a tolerance ----------

	public static boolean eq(double a, double b, double tol) {
		return Math.abs(a - b) <= tol;
	}

	public static boolean eq0(double a, double tol) {
		return Math.abs(a) <= tol;
	}

	public static boolean lt(double a, double b, double tol) {
		return a < b - tol;
	}

	public static boolean le(double a, double b, double tol) {
		return a <= b + tol;
	}

	public static boolean gt(double a, double b, double tol) {
		return a > b + tol;
	}

	public static boolean ge(double a, double b, double tol) {
		return a >= b - tol;
	}

	public static boolean lt0(double a, double tol) {
		return lt(a, 0, tol);
	}

	public static boolean le0(double a, double tol) {
		return le(a, 0, tol);
	}

	public static boolean gt0(double a, double tol) {
		return gt(a, 0, tol);
	}

	public static boolean ge0(double a, double tol) {
		return ge(a, 0, tol);
	}

	/** 0 if a and b are within tol, else -1 or 1. */
	public static int compare(double a, double b, double tol) {
		return eq(a, b, tol) ? 0 : (a < b ? -1 : 1);
	}

	public static double lerp(double a, double b, double t) {
		return a + (b - a) * t;
	}

	// ---------- objects ----------

	/** Null-safe equality (arrays compared by content). */
	public static boolean equal(Object a, Object b) {
		return Objects.deepEquals(a, b);
	}

	public static int hashCode(boolean b) {
		return Boolean.hashCode(b);
	}

	/** Whether the array holds an object equal to <code>obj</code>. */
	public static boolean contains(Object obj, Object[] array) {
		for (Object o : array)
			if (Objects.equals(o, obj))
				return true;
		return false;
	}

	public static Color newRandomColor() {
		return new Color(s_random.nextInt(256), s_random.nextInt(256), s_random.nextInt(256));
	}

	/** Sets a (final) field declared in <code>cls</code> on <code>obj</code>. */
	public static void assignFinalField(Object obj, Class<?> cls, String name, Object value)
			throws NoSuchFieldException, IllegalAccessException {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(obj, value);
	}

	/**
	 * Adds to <code>results</code> the values of <code>map</code> whose class key is <code>cls</code> or a
	 * supertype of it.
	 */
	@SuppressWarnings("rawtypes")
	public static <V> void findObjectsForClass(Map<Class, V> map, Class<?> cls, Collection<V> results) {
		for (Map.Entry<Class, V> e : map.entrySet())
			if (e.getKey().isAssignableFrom(cls))
				results.add(e.getValue());
	}

	// ---------- collections ----------

	/** The members that pass the predicate. */
	public static <T> IFilteredCollection<T> filter(Collection<? extends T> c, Predicate<? super T> p) {
		FilteredSet<T> ret = new FilteredSet<>();
		for (T o : c)
			if (p.test(o))
				ret.add(o);
		return ret;
	}

	/** The members that are instances of <code>type</code>. */
	public static <T> IFilteredCollection<T> filter(Collection<?> c, Class<T> type) {
		return filter(c, type, Predicates.alwaysTrue());
	}

	/** The members that are instances of <code>type</code> and pass the predicate. */
	public static <T> IFilteredCollection<T> filter(Collection<?> c, Class<T> type, Predicate<? super T> p) {
		FilteredSet<T> ret = new FilteredSet<>();
		for (Object o : c)
			if (type.isInstance(o) && p.test(type.cast(o)))
				ret.add(type.cast(o));
		return ret;
	}

	public static <T, R> List<R> map(Collection<? extends T> c, Function<? super T, ? extends R> f) {
		List<R> ret = new ArrayList<>(c.size());
		for (T o : c)
			ret.add(f.apply(o));
		return ret;
	}

	public static <T, R> List<R> flatMap(Collection<? extends T> c,
			Function<? super T, ? extends Collection<? extends R>> f) {
		List<R> ret = new ArrayList<>();
		for (T o : c)
			ret.addAll(f.apply(o));
		return ret;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> c, Class<T> type) {
		return c.toArray((T[]) Array.newInstance(type, c.size()));
	}

	public static int[] toIntArray(Collection<Integer> c) {
		int[] ret = new int[c.size()];
		int i = 0;
		for (Integer v : c)
			ret[i++] = v;
		return ret;
	}

	public static double[] toDoubleArray(Collection<Double> c) {
		double[] ret = new double[c.size()];
		int i = 0;
		for (Double v : c)
			ret[i++] = v;
		return ret;
	}

	/** Reverses the array in place. */
	public static <T> void reverse(T[] array) {
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			T t = array[i];
			array[i] = array[j];
			array[j] = t;
		}
	}
}
