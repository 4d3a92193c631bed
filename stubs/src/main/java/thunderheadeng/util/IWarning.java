// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a warning message.
package thunderheadeng.util;

public interface IWarning {
	/** A piece of information about the warning, chosen by a WARNINGINFO_ constant of its class. */
	Comparable<?> getWarningInfo(int infoType);
}
