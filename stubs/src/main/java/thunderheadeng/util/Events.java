// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): batches change events and tells observers.
package thunderheadeng.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects added/removed/changed events into a batch and tells every observer once per batch.
 * <p>
 * While updates are paused ({@link #pause()} ... {@link #resume()}, nestable) events only collect; when the
 * outermost pause ends (or at once, when not paused) {@link #fireNotification()} hands the batch to the
 * observers, which query it through {@link #getEvents(Class)} and {@link #getAffectedChannels(Class)}.
 * Events raised while observers are being told go into the next batch, which is sent right after.
 */
public class Events {
	private final List<IEventObserver> d_observers = new CopyOnWriteArrayList<>();
	private final Deque<Boolean> d_pauses = new ArrayDeque<>();
	/** Batch being collected: class of the object -> its channel. */
	private Map<Class<?>, EventChannel<Object>> d_pending = new LinkedHashMap<>();
	/** Batch being sent to the observers, or null. */
	private volatile Map<Class<?>, EventChannel<Object>> d_current;
	private boolean d_firing;

	/** Adds an observer (once; adding it again does nothing). */
	public void addObserver(IEventObserver observer) {
		if (!d_observers.contains(observer))
			d_observers.add(observer);
	}

	public void removeObserver(IEventObserver observer) {
		d_observers.remove(observer);
	}

	/** Holds events back until the matching {@link #resume()}. */
	public void pause() {
		pause(true);
	}

	/**
	 * Holds events back until the matching {@link #resume()}. If <code>notify</code> is false and this is
	 * the outermost pause, its resume does not send the batch: the events wait for the next notification.
	 */
	public synchronized void pause(boolean notify) {
		d_pauses.push(notify);
	}

	/**
	 * Ends a pause. When the outermost pause ends, the collected events are sent.
	 *
	 * @return true if the observers were told of a batch
	 */
	public boolean resume() {
		boolean notify;
		synchronized (this) {
			if (d_pauses.isEmpty())
				return false;
			notify = d_pauses.pop();
		}
		return notify && fireIfReady();
	}

	/** Records that <code>obj</code> was added. */
	public void added(Object obj) {
		synchronized (this) {
			channel(obj).added(obj);
		}
		fireIfReady();
	}

	/** Records that <code>obj</code> was removed. */
	public void removed(Object obj) {
		synchronized (this) {
			channel(obj).removed(obj);
		}
		fireIfReady();
	}

	/**
	 * Records that <code>obj</code> changed under the given keys (no keys: a general change, recorded under
	 * {@link EventChannel#EVT_GENERAL}).
	 */
	public void changed(Object obj, Object... keys) {
		synchronized (this) {
			channel(obj).changed(obj, keys);
		}
		fireIfReady();
	}

	private EventChannel<Object> channel(Object obj) {
		Class<?> type = obj.getClass();
		EventChannel<Object> c = d_pending.get(type);
		if (c == null)
			d_pending.put(type, c = new EventChannel<>(type));
		return c;
	}

	/** The channels of the batch that queries see: the one being sent, else the one being collected. */
	private synchronized List<EventChannel<Object>> batch() {
		return new ArrayList<>((d_current != null ? d_current : d_pending).values());
	}

	/** Sends collected events while not paused; loops for events raised by the observers. */
	private boolean fireIfReady() {
		boolean fired = false;
		while (true) {
			Map<Class<?>, EventChannel<Object>> before;
			synchronized (this) {
				if (d_firing || !d_pauses.isEmpty() || d_pending.isEmpty())
					return fired;
				d_firing = true;
				before = d_pending;
			}
			try {
				fireNotification();
			} finally {
				synchronized (this) {
					d_firing = false;
				}
			}
			fired = true;
			synchronized (this) {
				if (d_pending == before)
					return true; // not sent (an override declined): keep it for later
			}
		}
	}

	/**
	 * Tells every observer of the collected batch. Subclasses may do work first and then call this
	 * (queries made before it see the batch being collected).
	 */
	protected void fireNotification() {
		synchronized (this) {
			d_current = d_pending;
			d_pending = new LinkedHashMap<>();
		}
		try {
			for (IEventObserver o : d_observers)
				o.update(this);
		} finally {
			synchronized (this) {
				d_current = null;
			}
		}
	}

	/** The channels (one per concrete class) whose objects are instances of <code>type</code>. */
	@SuppressWarnings("rawtypes")
	public <T> Set<EventChannel> getAffectedChannels(Class<T> type) {
		Set<EventChannel> ret = new LinkedHashSet<>();
		for (EventChannel<Object> c : batch())
			if (type.isAssignableFrom(c.getObjectType()) && !c.isEmpty())
				ret.add(c);
		return ret;
	}

	/** Whether the batch holds events of objects of <code>type</code>. */
	public <T> boolean isAffected(Class<T> type) {
		return !getAffectedChannels(type).isEmpty();
	}

	/** The events of every object of <code>type</code> in the batch, merged into one record. */
	public <T> IEventRecord<T> getEvents(Class<T> type) {
		EventChannel<T> ret = new EventChannel<>(type);
		for (EventChannel<Object> c : batch())
			if (type.isAssignableFrom(c.getObjectType()))
				ret.addAll(castChannel(c), o -> true);
		return ret;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> EventChannel<T> castChannel(EventChannel c) {
		return c;
	}
}
