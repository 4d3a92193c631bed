// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): shared code of the buttons whose value the user picks (an image, a colour).
package thunderheadeng.gui;

import javax.swing.JButton;

/** Marking the button modified tells the panels around it. */
public abstract class AModifiableBtn extends JButton implements Modifiable {
	private boolean d_modified;

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		if (modified)
			guiPanel.fireModified(this);
	}
}
