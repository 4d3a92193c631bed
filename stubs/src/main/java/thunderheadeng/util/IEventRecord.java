// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): the events of one type within a batch.
package thunderheadeng.util;

import java.util.Set;
import java.util.function.Predicate;

/**
 * Which objects of a type were added, removed or changed in one batch of events, and under which event
 * keys. An object changed without keys is recorded under {@link EventChannel#EVT_GENERAL}.
 */
public interface IEventRecord<T> {
	Set<T> getAddedObjs();

	Set<T> getRemovedObjs();

	/** Objects changed under any of the keys; with no keys, every changed object. */
	Set<T> getChangedObjs(Object... keys);

	/** Objects changed under a key that the filter accepts. */
	Set<T> getChangedObjs(Predicate<Object> keyFilter);

	/** Objects changed under some key other than the given ones. */
	Set<T> getChangedNotOfType(Object... keys);

	boolean hasAddedObjs();

	boolean hasRemovedObjs();

	/** Whether an object changed under any of the keys; with no keys, whether any object changed. */
	boolean hasChangedObjs(Object... keys);

	/** Whether an object changed under this key. */
	boolean containsChange(Object key);

	/** The same record restricted to the objects that the filter accepts. */
	IEventRecord<T> filter(Predicate<? super T> filter);
}
