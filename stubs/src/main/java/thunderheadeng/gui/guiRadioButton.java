// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a radio button that remembers whether it was toggled.
package thunderheadeng.gui;

import javax.swing.JRadioButton;

public class guiRadioButton extends JRadioButton implements Modifiable {
	private boolean d_modified;

	public guiRadioButton() {
		this("", false);
	}

	public guiRadioButton(String text) {
		this(text, false);
	}

	public guiRadioButton(String text, boolean selected) {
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
