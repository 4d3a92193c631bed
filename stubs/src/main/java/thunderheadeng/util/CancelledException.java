// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): thrown when the user cancels a task.
package thunderheadeng.util;

public class CancelledException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/** A shared instance for throwing. */
	public static final CancelledException INSTANCE = new CancelledException();

	public CancelledException() {
		super("Cancelled");
	}
}
