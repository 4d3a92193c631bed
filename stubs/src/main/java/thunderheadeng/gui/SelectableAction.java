// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): an action with a selected state, shared by the check boxes, menu items and toggle buttons made from it.
package thunderheadeng.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;

/** The state is the action's SELECTED_KEY value, which Swing keeps in step with its buttons. */
public abstract class SelectableAction extends AbstractAction implements ItemListener {
	protected SelectableAction(String name, boolean selected) {
		super(name);
		putValue(SELECTED_KEY, selected);
	}

	public boolean isSelected() {
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	public void setSelected(boolean selected) {
		putValue(SELECTED_KEY, selected);
	}

	/** Follows the state of a button that the action is listening to. */
	@Override
	public void itemStateChanged(ItemEvent e) {
		setSelected(e.getStateChange() == ItemEvent.SELECTED);
	}
}
