// Stand-in for Thunderhead Engineering's thunderheadeng.io library (not available): a file chooser filter by extension.
package thunderheadeng.io;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/** Accepts folders and files with one of its extensions (case ignored); described as "Desc (*.a, *.b)". */
public class ExampleFileFilter extends FileFilter {
	private final Set<String> d_exts = new LinkedHashSet<>();
	private final String d_desc;

	public ExampleFileFilter(String ext, String description) {
		this(new String[] { ext }, description);
	}

	public ExampleFileFilter(String[] exts, String description) {
		d_desc = description;
		for (String e : exts)
			addExtension(e);
	}

	/** Adds an extension (without the dot). */
	public void addExtension(String ext) {
		d_exts.add(ext.toLowerCase(Locale.ROOT));
	}

	/** The first extension (without the dot). */
	public String getExtension() {
		return d_exts.iterator().next();
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || d_exts.contains(FilenameManager.getExtension(f.getName()).toLowerCase(Locale.ROOT));
	}

	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder(d_desc).append(" (");
		String sep = "";
		for (String e : d_exts) {
			sb.append(sep).append("*.").append(e);
			sep = ", ";
		}
		return sb.append(')').toString();
	}
}
