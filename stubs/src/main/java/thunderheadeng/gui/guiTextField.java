// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a text field that remembers whether its text was edited.
package thunderheadeng.gui;

import javax.swing.JTextField;

public class guiTextField extends JTextField implements Modifiable {
	private boolean d_modified;

	public guiTextField() {
		this("");
	}

	public guiTextField(String text) {
		super(text);
		Comm edits = new Comm();
		edits.addListener(e -> Modifiable.edited(this));
		getDocument().addDocumentListener(edits);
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
