// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): the hub of a model: its events, and running code on the event thread.
package thunderheadeng.gui;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import thunderheadeng.util.Events;

/**
 * Changes to the model are reported to {@link #getEvents()} and sent to the observers when the outermost
 * pause ends. {@link #ui(Runnable)} runs code on the event thread. Subclasses may replace the events
 * (setEvents); they provide the locking (beginRead/endRead, beginWrite/endWrite) and uiLater.
 */
public class Mediator {
	private transient Events d_events = new Events();

	public Events getEvents() {
		return d_events;
	}

	protected void setEvents(Events events) {
		d_events = events;
	}

	/** Holds events back until the matching {@link #resumeUpdates()}. */
	public void pauseUpdates() {
		d_events.pause();
	}

	/**
	 * Holds events back until the matching {@link #resumeUpdates()}; if <code>notify</code> is false, that
	 * resume does not send them (they go with the next notification).
	 */
	public void pauseUpdates(boolean notify) {
		d_events.pause(notify);
	}

	/** @return true if the observers were told of the collected events */
	public boolean resumeUpdates() {
		return d_events.resume();
	}

	/** Runs the callable on the event thread and waits for its result. */
	public <T> T ui(Callable<T> callable) throws CancellationException {
		if (EventQueue.isDispatchThread()) {
			try {
				return callable.call();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		Object[] r = new Object[1];
		Runnable call = () -> r[0] = ui(callable);
		ui(call);
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	/** Runs the runnable on the event thread and waits until it is done. */
	public void ui(Runnable runnable) throws CancellationException {
		if (EventQueue.isDispatchThread()) {
			runnable.run();
			return;
		}
		try {
			EventQueue.invokeAndWait(runnable);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CancellationException(e.toString());
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw new IllegalStateException(t);
		}
	}
}
