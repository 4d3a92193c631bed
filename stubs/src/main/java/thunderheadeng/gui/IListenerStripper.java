// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): listeners taken off a component for a while (see guiUtil.stripListeners).
package thunderheadeng.gui;

public interface IListenerStripper {
	/** Puts the listeners back. */
	void restore();
}
