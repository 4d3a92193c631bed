// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): an on/off action (a check box menu item); subclasses act on the new state in actionPerformed.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;

public abstract class BooleanAction extends SelectableAction {
	protected BooleanAction(String name, boolean selected) {
		super(name, selected);
	}

	/** Takes over the state of the button that fired; subclasses call super first, then read isSelected(). */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e != null && e.getSource() instanceof AbstractButton)
			setSelected(((AbstractButton) e.getSource()).isSelected());
	}
}
