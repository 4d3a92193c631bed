// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): typed preferences kept in a properties file.
package thunderheadeng.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Preferences read from a properties file when made. Typed preferences ({@link TypedProp}) are written
 * back to the file whenever one is set; plain properties set through {@link Properties} are written by
 * the next {@link #save()}. A preference that is not in the file reads as its default.
 */
public class TeciProps extends Properties {
	private static final long serialVersionUID = 1L;

	private final File d_file;

	/** Preferences kept in <code>file</code>; a missing file just means no preference is set yet. */
	public TeciProps(File file) {
		d_file = file;
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				load(in);
			} catch (IOException e) {
				System.err.println("Could not read preferences " + file + ": " + e);
			}
		}
	}

	public File getFile() {
		return d_file;
	}

	/** Writes the preferences to the file. */
	public synchronized void save() throws IOException {
		File dir = d_file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create " + dir);
		try (OutputStream out = new FileOutputStream(d_file)) {
			store(out, "Preferences");
		}
	}

	/** The stored value converted to the preference's type, or the default if absent or unreadable. */
	@SuppressWarnings("unchecked")
	public <T> T get(TypedProp<T> prop) {
		String s = getProperty(prop.key);
		if (s == null)
			return prop.defVal;
		Class<?> type = prop.type != null ? prop.type : String.class;
		try {
			if (type == String.class)
				return (T) s;
			if (type == Boolean.class)
				return (T) Boolean.valueOf(s.trim());
			if (type == Integer.class)
				return (T) Integer.valueOf(s.trim());
			if (type == Long.class)
				return (T) Long.valueOf(s.trim());
			if (type == Double.class)
				return (T) Double.valueOf(s.trim());
			if (type == Float.class)
				return (T) Float.valueOf(s.trim());
		} catch (NumberFormatException e) {
			// unreadable: use the default
		}
		return prop.defVal;
	}

	/** Sets (null: unsets) the preference and writes the file. */
	public <T> void set(TypedProp<T> prop, T value) {
		if (value == null)
			remove(prop.key);
		else
			setProperty(prop.key, value.toString());
		try {
			save();
		} catch (IOException e) {
			System.err.println("Could not save preferences " + d_file + ": " + e);
		}
	}

	public String getString(TypedProp<String> prop) {
		return get(prop);
	}

	public boolean getBoolean(TypedProp<Boolean> prop) {
		return get(prop, false);
	}

	public int getInt(TypedProp<Integer> prop) {
		return get(prop, 0);
	}

	public long getLong(TypedProp<Long> prop) {
		return get(prop, 0L);
	}

	public double getDouble(TypedProp<Double> prop) {
		return get(prop, 0.0);
	}

	public float getFloat(TypedProp<Float> prop) {
		return get(prop, 0f);
	}

	/** The preference, or <code>ifNone</code> if it reads as null. */
	private <T> T get(TypedProp<T> prop, T ifNone) {
		T v = get(prop);
		return v != null ? v : ifNone;
	}
}
