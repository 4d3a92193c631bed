// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.manip library (not available): a refused handle drag.
package thunderheadeng.geometry.manip;

/** Thrown by a handle when the point it is dragged to is not allowed. */
public class ManipException extends Exception {
	private static final long serialVersionUID = 1L;

	public ManipException() {
		super("The handle cannot be moved there.");
	}
}
