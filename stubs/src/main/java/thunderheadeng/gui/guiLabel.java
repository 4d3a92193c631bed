// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a label.
package thunderheadeng.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

public class guiLabel extends JLabel {
	public guiLabel() {
	}

	public guiLabel(String text) {
		super(text);
	}

	public guiLabel(Icon icon) {
		super(icon);
	}
}
