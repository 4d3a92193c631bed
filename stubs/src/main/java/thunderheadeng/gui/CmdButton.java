// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a button that runs a command.
package thunderheadeng.gui;

import javax.swing.Action;
import javax.swing.JButton;

public class CmdButton extends JButton {
	public CmdButton(Action command) {
		super(command);
	}
}
