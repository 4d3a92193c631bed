// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a button group made from the given buttons.
package thunderheadeng.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

public class guiButtonGroup extends ButtonGroup {
	public guiButtonGroup(AbstractButton... buttons) {
		for (AbstractButton b : buttons)
			add(b);
	}
}
