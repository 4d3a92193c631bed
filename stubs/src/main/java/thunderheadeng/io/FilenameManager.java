// Stand-in for Thunderhead Engineering's thunderheadeng.io library (not available): file name helpers.
package thunderheadeng.io;

import java.io.File;
import java.nio.file.Path;

public class FilenameManager {
	/** The extension of a file name, without the dot ("" if none). */
	public static String getExtension(String filename) {
		return splitFilename(filename)[1];
	}

	/**
	 * Splits a file name at the dot of its extension: {name with its folders, extension without the dot}.
	 * A name without an extension gives {name, ""}.
	 */
	public static String[] splitFilename(String filename) {
		int dot = filename.lastIndexOf('.');
		int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		if (dot <= sep + 1)
			return new String[] { filename, "" };
		return new String[] { filename.substring(0, dot), filename.substring(dot + 1) };
	}

	/**
	 * The path of <code>file</code> relative to <code>base</code> (to its folder if <code>baseIsFile</code>).
	 * If no relative path exists (another drive), the absolute path. With <code>forwardSlashes</code>
	 * the separators are written as '/'.
	 */
	public static String getRelativeFilename(File base, File file, boolean baseIsFile, boolean forwardSlashes) {
		File dir = baseIsFile ? base.getAbsoluteFile().getParentFile() : base.getAbsoluteFile();
		String ret;
		try {
			Path rel = dir.toPath().normalize().relativize(file.getAbsoluteFile().toPath().normalize());
			ret = rel.toString();
		} catch (IllegalArgumentException e) {
			ret = file.getAbsolutePath();
		}
		return forwardSlashes ? ret.replace(File.separatorChar, '/') : ret;
	}
}
