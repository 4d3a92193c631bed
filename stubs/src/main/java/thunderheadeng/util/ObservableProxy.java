// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): keeps and tells the observers of an IObservable.
package thunderheadeng.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the observers of an {@link IObservable} and tells them when it changes. */
public class ObservableProxy {
	private final IObservable d_source;
	private final List<IObserver> d_observers = new CopyOnWriteArrayList<>();
	private final List<IObserver> d_always = new CopyOnWriteArrayList<>();
	private boolean d_notifying;

	public ObservableProxy(IObservable source) {
		d_source = source;
	}

	/**
	 * Adds an observer. One added with <code>always</code> is told of every change; the others are not
	 * told of changes made while observers are being told (changes they cause themselves).
	 */
	public void addObserver(IObserver o, boolean always) {
		if (!d_observers.contains(o))
			d_observers.add(o);
		if (always && !d_always.contains(o))
			d_always.add(o);
	}

	public void deleteObserver(IObserver o) {
		d_observers.remove(o);
		d_always.remove(o);
	}

	/** Marks the source as changed; if <code>notify</code>, tells the observers at once. */
	public void setChanged(boolean notify) {
		if (notify)
			notifyObservers(null);
	}

	public void notifyObservers(Object arg) {
		boolean nested = d_notifying;
		d_notifying = true;
		try {
			for (IObserver o : d_observers)
				if (!nested || d_always.contains(o))
					o.update(d_source, arg);
		} finally {
			d_notifying = nested;
		}
	}
}
