// Stand-in for Thunderhead Engineering's thunderheadeng.io library (not available): copies a file.
package thunderheadeng.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CopyFile {
	/** Copies <code>src</code> to <code>dest</code>, replacing it. */
	public static void copy(File src, File dest) throws IOException {
		if (src == null)
			throw new IOException("No file to copy");
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
