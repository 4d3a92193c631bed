// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): Windows shell calls, handed on to java.awt.Desktop.
package thunderheadeng.gui;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

public class Win32 {
	/**
	 * Opens the file with the program the desktop associates with its extension. As the Windows shell does,
	 * the user is told when no program opens it.
	 */
	public static void launchViaExtension(File file) throws IOException {
		try {
			if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
				throw new IOException("No desktop program can be started to open " + file);
			Desktop.getDesktop().open(file);
		} catch (IOException e) {
			final String msg = "No program could open\n" + file.getAbsolutePath() + "\n(" + e.getLocalizedMessage() + ")";
			EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(null, msg, "Open File", JOptionPane.WARNING_MESSAGE));
			throw e;
		}
	}
}
