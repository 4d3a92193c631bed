package merlin.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Base of the builders' property sets. Subclasses announce changes with
 * {@link #firePropChanged(Object)}; observers are notified with the set of the
 * property keys changed, which {@link #aPropChanged(Object...)} tests.
 * Notifications can be held back with {@link #pause()} / {@link #resume()}.
 */
public class MerlinProps extends Observable
{
	private Set<Object> d_pending = new LinkedHashSet<>();
	private Set<Object> d_lastChanges = Collections.emptySet();
	private int d_pauseCount = 0;
	private boolean d_locked = false;

	/**
	 * Starts a change of the properties.
	 * @return false if a change is already in progress (e.g. an observer reacting to it).
	 */
	protected boolean lock()
	{
		if (d_locked)
			return false;
		d_locked = true;
		return true;
	}

	/** Ends the change started by {@link #lock()}. */
	protected void release()
	{ d_locked = false; }

	/** Records a change of the given property and notifies the observers unless paused. */
	protected void firePropChanged(Object prop)
	{
		d_pending.add(prop);
		if (d_pauseCount == 0)
			fireChanges();
	}

	/** Holds back notifications until the matching {@link #resume()}. */
	public void pause()
	{ d_pauseCount++; }

	/** Ends a {@link #pause()}, sending the changes collected meanwhile. */
	public void resume()
	{
		if (d_pauseCount > 0 && --d_pauseCount == 0 && !d_pending.isEmpty())
			fireChanges();
	}

	/** @return true if the last notification included any of the given property keys. */
	public boolean aPropChanged(Object... props)
	{
		for (Object p : props)
		{
			if (d_lastChanges.contains(p))
				return true;
		}
		return false;
	}

	private void fireChanges()
	{
		d_lastChanges = d_pending;
		d_pending = new LinkedHashSet<>();
		setChanged();
		notifyObservers(d_lastChanges);
	}

	/**
	 * A weak reference to a property set which keeps the given observer registered
	 * with the set it refers to.
	 */
	public static class WeakRef<T extends MerlinProps>
	{
		private final Observer d_observer;
		private WeakReference<T> d_ref = new WeakReference<>(null);

		public WeakRef(Observer observer)
		{ d_observer = observer; }

		public void set(T props)
		{
			T old = d_ref.get();
			if (old == props)
				return;
			if (old != null)
				old.deleteObserver(d_observer);
			d_ref = new WeakReference<>(props);
			if (props != null)
				props.addObserver(d_observer);
		}

		public T val()
		{ return d_ref.get(); }

		public boolean isNull()
		{ return d_ref.get() == null; }
	}
}
