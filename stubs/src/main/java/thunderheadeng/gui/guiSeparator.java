// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a horizontal separator line.
package thunderheadeng.gui;

import javax.swing.JSeparator;

public class guiSeparator extends JSeparator {
	public guiSeparator() {
		super(HORIZONTAL);
	}
}
