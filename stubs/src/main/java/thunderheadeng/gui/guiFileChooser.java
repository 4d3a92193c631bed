// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a file chooser that asks before overwriting a file.
package thunderheadeng.gui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class guiFileChooser extends JFileChooser {
	@Override
	public void approveSelection() {
		File f = getSelectedFile();
		if (getDialogType() == SAVE_DIALOG && f != null && f.exists()) {
			int r = JOptionPane.showConfirmDialog(this, f.getName() + " exists. Replace it?", getDialogTitle(),
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (r != JOptionPane.YES_OPTION)
				return;
		}
		super.approveSelection();
	}
}
