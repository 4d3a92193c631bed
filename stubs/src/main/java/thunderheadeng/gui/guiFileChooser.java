// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a file chooser that completes the extension of a saved file and asks before overwriting one.
package thunderheadeng.gui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import thunderheadeng.io.ExampleFileFilter;

/** In a save dialog, a name that none of the chooser's filters accepts gets the chosen filter's first extension. */
public class guiFileChooser extends JFileChooser {
	@Override
	public void approveSelection() {
		File f = getSelectedFile();
		if (getDialogType() == SAVE_DIALOG && f != null && getFileFilter() instanceof ExampleFileFilter && !anyFilterAccepts(f)) {
			f = new File(f.getPath() + "." + ((ExampleFileFilter) getFileFilter()).getExtension());
			setSelectedFile(f);
		}
		if (getDialogType() == SAVE_DIALOG && f != null && f.exists()) {
			int r = JOptionPane.showConfirmDialog(this, f.getName() + " exists. Replace it?", getDialogTitle(),
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (r != JOptionPane.YES_OPTION)
				return;
		}
		super.approveSelection();
	}

	private boolean anyFilterAccepts(File f) {
		for (FileFilter filter : getChoosableFileFilters())
			if (filter != getAcceptAllFileFilter() && filter.accept(f))
				return true;
		return false;
	}
}
