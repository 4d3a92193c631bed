// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): the progress and cancellation of a task.
package thunderheadeng.util;

/**
 * Shared between a task (which sets the message and progress and checks for cancellation) and a monitor
 * (which shows them and may cancel).
 */
public class TaskProgress {
	private volatile String d_message = "";
	private volatile int d_progress, d_max;
	private volatile boolean d_cancelled;

	public void setMessage(String message) {
		d_message = message;
	}

	public String getMessage() {
		return d_message;
	}

	public void setMax(int max) {
		d_max = max;
	}

	public void setProgress(int progress) {
		d_progress = progress;
	}

	/** {progress, max}, or null while no maximum is set. */
	public int[] getProgress() {
		int max = d_max;
		return max > 0 ? new int[] { d_progress, max } : null;
	}

	public void cancel() {
		d_cancelled = true;
	}

	public boolean isCancelled() {
		return d_cancelled;
	}

	/** Throws {@link CancelledException} if the task was cancelled. */
	public void check() throws CancelledException {
		if (d_cancelled)
			throw CancelledException.INSTANCE;
	}

	/** Clears progress, message and cancellation for a new run. */
	public void reset() {
		d_message = "";
		d_progress = 0;
		d_max = 0;
		d_cancelled = false;
	}
}
