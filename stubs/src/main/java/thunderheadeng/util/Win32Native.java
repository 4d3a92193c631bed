// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): calls into Windows.
package thunderheadeng.util;

public class Win32Native {
	/**
	 * On Windows this lets the process <code>pid</code> bring its window to the front. Window stacking is
	 * left to the desktop here, so there is nothing to do.
	 */
	public static void allowSetForegroundWindow(Integer pid) {
	}
}
