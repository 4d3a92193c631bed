// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a text field that remembers whether its text was edited.
package thunderheadeng.gui;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class guiTextField extends JTextField implements Modifiable {
	private boolean d_modified;

	public guiTextField() {
		this("");
	}

	public guiTextField(String text) {
		super(text);
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				edited();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				edited();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				edited();
			}
		});
	}

	private void edited() {
		d_modified = true;
		guiPanel.fireModified(this);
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
