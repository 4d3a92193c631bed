// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): Windows shell calls, handed on to java.awt.Desktop.
package thunderheadeng.gui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

public class Win32 {
	/** Opens the file with the program the desktop associates with its extension. */
	public static void launchViaExtension(File file) throws IOException {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
			throw new IOException("No desktop program can be started to open " + file);
		Desktop.getDesktop().open(file);
	}
}
