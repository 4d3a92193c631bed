// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a stopwatch.
package thunderheadeng.util;

public class theTimer {
	private long d_start = System.nanoTime();

	/** Restarts the timer. */
	public void reset() {
		d_start = System.nanoTime();
	}

	/** Seconds since the timer was made or last reset. */
	public double curr() {
		return (System.nanoTime() - d_start) * 1e-9;
	}
}
