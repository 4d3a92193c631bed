// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a check box that remembers whether it was toggled.
package thunderheadeng.gui;

import javax.swing.JCheckBox;

public class guiCheckBox extends JCheckBox implements Modifiable {
	private boolean d_modified;

	public guiCheckBox(String text) {
		this(text, false);
	}

	public guiCheckBox(String text, boolean selected) {
		super(text, selected);
		addItemListener(e -> Modifiable.edited(this));
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
	}
}
