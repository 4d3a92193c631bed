// Stand-in for Thunderhead Engineering's thunderheadeng.animate library (not available): an animation session stepped by a Swing timer.
package thunderheadeng.animate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

import thunderheadeng.util.IPropertySet;

/**
 * Runs on the Swing event thread: each tick advances {@link IAnimSession#TIME} by the real time passed and updates every animator; an animator returning false is dropped. At the end of the time range the session
 * stops, or starts over when {@link #REPEAT} is set.
 */
public class SwingAnimSession implements IAnimSession
{
	/** Start over at the end of the time range. */
	public static final int REPEAT = 1;

	private static final int TICK_MS = 33;

	private final Map<IPropertySet.Prop<?>, Object> d_values = new HashMap<>();
	private final List<IAnimator> d_animators = new CopyOnWriteArrayList<>();
	private final List<Runnable> d_stopListeners = new CopyOnWriteArrayList<>();
	private final Timer d_timer = new Timer(TICK_MS, e -> step());
	private double d_begin;
	private double d_end;
	private int d_flags;
	private long d_lastTick;

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(IPropertySet.Prop<T> prop)
	{
		return d_values.containsKey(prop) ? (T) d_values.get(prop) : prop.getDefault();
	}

	public <T> void set(IPropertySet.Prop<T> prop, T value)
	{
		d_values.put(prop, value);
	}

	public double getTime()
	{
		return get(TIME);
	}

	public void addAnimator(IAnimator a)
	{
		d_animators.add(a);
	}

	/** Called (on the Swing thread) when the session stops. */
	public void addStopListener(Runnable r)
	{
		d_stopListeners.add(r);
	}

	/**
	 * Starts (or restarts) the animation over the time range {begin, end} at the given time.
	 *
	 * @param flags {@link #REPEAT}, other bits are ignored
	 */
	public void start(double[] range, double time, int flags)
	{
		d_begin = range[0];
		d_end = range[range.length - 1];
		d_flags = flags;
		set(TIME, time);
		d_lastTick = System.nanoTime();
		updateAnimators();
		d_timer.start();
	}

	public void stop()
	{
		if (!d_timer.isRunning())
			return;
		d_timer.stop();
		for (Runnable r : d_stopListeners)
			r.run();
	}

	public boolean isRunning()
	{
		return d_timer.isRunning();
	}

	private void step()
	{
		long now = System.nanoTime();
		double t = getTime() + (now - d_lastTick) * 1e-9;
		d_lastTick = now;
		boolean done = false;
		if (t >= d_end) {
			if ((d_flags & REPEAT) != 0 && d_end > d_begin)
				t = d_begin + (t - d_end) % (d_end - d_begin);
			else {
				t = d_end;
				done = true;
			}
		}
		set(TIME, t);
		updateAnimators();
		if (done)
			stop();
	}

	private void updateAnimators()
	{
		List<IAnimator> finished = new ArrayList<>();
		for (IAnimator a : d_animators) {
			try {
				if (!a.update(this))
					finished.add(a);
			}
			catch (RuntimeException e) {
				// a failing animator is dropped so that the others go on
				e.printStackTrace();
				finished.add(a);
			}
		}
		d_animators.removeAll(finished);
	}
}
