// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): the events of one class of objects within a batch.
package thunderheadeng.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The objects of one type that were added, removed or changed in a batch of events, with the keys they
 * changed under. {@link Events} keeps one channel per concrete class; {@link Events#getEvents(Class)}
 * merges the channels of a type into one.
 */
public class EventChannel<T> implements IEventRecord<T> {
	/** The key recorded for a change that names no key (a change beyond any single property). */
	public static final Object EVT_GENERAL = "EVT_GENERAL";

	private final Class<?> d_type;
	private final Set<T> d_added = new LinkedIdentityHashSet<>();
	private final Set<T> d_removed = new LinkedIdentityHashSet<>();
	private final Map<T, Set<Object>> d_changed = new LinkedIdentityHashMap<>();

	public EventChannel(Class<?> type) {
		d_type = type;
	}

	/** The class of the objects in this channel. */
	public Class<?> getObjectType() {
		return d_type;
	}

	void added(T obj) {
		if (d_removed.remove(obj))
			changed(obj, EVT_GENERAL); // removed and put back: it is still there, but changed
		else
			d_added.add(obj);
	}

	void removed(T obj) {
		if (d_added.remove(obj))
			d_changed.remove(obj); // added and taken out again: nothing to report
		else
			d_removed.add(obj);
	}

	void changed(T obj, Object... keys) {
		Set<Object> set = d_changed.get(obj);
		if (set == null)
			d_changed.put(obj, set = new LinkedHashSet<>());
		if (keys.length == 0)
			set.add(EVT_GENERAL);
		else
			Collections.addAll(set, keys);
	}

	/** Adds the events of another channel to this one. */
	void addAll(EventChannel<? extends T> other, Predicate<? super T> filter) {
		for (T o : other.d_added)
			if (filter.test(o))
				d_added.add(o);
		for (T o : other.d_removed)
			if (filter.test(o))
				d_removed.add(o);
		for (Map.Entry<? extends T, Set<Object>> e : other.d_changed.entrySet())
			if (filter.test(e.getKey()))
				changed(e.getKey(), e.getValue().toArray());
	}

	boolean isEmpty() {
		return d_added.isEmpty() && d_removed.isEmpty() && d_changed.isEmpty();
	}

	@Override
	public Set<T> getAddedObjs() {
		return Collections.unmodifiableSet(d_added);
	}

	@Override
	public Set<T> getRemovedObjs() {
		return Collections.unmodifiableSet(d_removed);
	}

	@Override
	public Set<T> getChangedObjs(Object... keys) {
		if (keys.length == 0)
			return Collections.unmodifiableSet(d_changed.keySet());
		Set<Object> wanted = new LinkedHashSet<>();
		Collections.addAll(wanted, keys);
		return getChangedObjs(wanted::contains);
	}

	@Override
	public Set<T> getChangedObjs(Predicate<Object> keyFilter) {
		Set<T> ret = new LinkedIdentityHashSet<>();
		for (Map.Entry<T, Set<Object>> e : d_changed.entrySet())
			for (Object key : e.getValue())
				if (keyFilter.test(key)) {
					ret.add(e.getKey());
					break;
				}
		return ret;
	}

	@Override
	public Set<T> getChangedNotOfType(Object... keys) {
		Set<Object> excluded = new LinkedHashSet<>();
		Collections.addAll(excluded, keys);
		return getChangedObjs(key -> !excluded.contains(key));
	}

	@Override
	public boolean hasAddedObjs() {
		return !d_added.isEmpty();
	}

	@Override
	public boolean hasRemovedObjs() {
		return !d_removed.isEmpty();
	}

	@Override
	public boolean hasChangedObjs(Object... keys) {
		if (keys.length == 0)
			return !d_changed.isEmpty();
		for (Object key : keys)
			if (containsChange(key))
				return true;
		return false;
	}

	@Override
	public boolean containsChange(Object key) {
		for (Set<Object> set : d_changed.values())
			if (set.contains(key))
				return true;
		return false;
	}

	/** Every key that an object of this channel changed under. */
	public Set<Object> getChanges() {
		Set<Object> ret = new LinkedHashSet<>();
		for (Set<Object> set : d_changed.values())
			ret.addAll(set);
		return ret;
	}

	/**
	 * True if objects only changed (none added or removed), and only under the given keys.
	 */
	public boolean areChangesExclusiveTo(Object... keys) {
		if (hasAddedObjs() || hasRemovedObjs())
			return false;
		Set<Object> allowed = new LinkedHashSet<>();
		Collections.addAll(allowed, keys);
		return allowed.containsAll(getChanges());
	}

	@Override
	public EventChannel<T> filter(Predicate<? super T> filter) {
		EventChannel<T> ret = new EventChannel<>(d_type);
		ret.addAll(this, filter);
		return ret;
	}

	@Override
	public String toString() {
		return d_type.getSimpleName() + "[added=" + d_added.size() + ", removed=" + d_removed.size() + ", changed="
				+ d_changed.size() + " " + getChanges() + "]";
	}
}
