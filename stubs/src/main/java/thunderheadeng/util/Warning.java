// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a warning with its cause and fix.
package thunderheadeng.util;

import java.io.Serializable;

public class Warning implements IWarning, Serializable {
	private static final long serialVersionUID = 1L;

	/** {@link #getWarningInfo(int)}: the message (cause). */
	public static final int WARNINGINFO_MESSAGE = 0;
	/** {@link #getWarningInfo(int)}: how to fix it. */
	public static final int WARNINGINFO_FIX = 1;

	private final String d_message, d_fix;

	public Warning(String message, String fix) {
		d_message = message;
		d_fix = fix;
	}

	@Override
	public Comparable<?> getWarningInfo(int infoType) {
		switch (infoType) {
		case WARNINGINFO_MESSAGE:
			return d_message;
		case WARNINGINFO_FIX:
			return d_fix;
		default:
			return null;
		}
	}

	@Override
	public String toString() {
		return d_fix == null || d_fix.isEmpty() ? d_message : d_message + " " + d_fix;
	}
}
