// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): timed autosave of a modified model and a backup copy of a model file when it is opened.
package thunderheadeng.gui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Timer;
import java.util.TimerTask;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * While autosave is enabled and the model is modified, the handler is asked every autosave period to
 * save the model to the autosave file: <code>&lt;name&gt;_autosave.&lt;ext&gt;</code> beside the model file, or
 * <code>untitled_autosave.&lt;ext&gt;</code> in the application data folder for a model never saved. The
 * autosave file is deleted when the model becomes unmodified (saved, loaded, reset, or the program
 * ends normally). When backups are enabled and a new model file is set, that file is first copied to
 * <code>&lt;name&gt;_backup.&lt;ext&gt;</code>. Saving runs on a background timer thread.
 */
public class ModelBackup {
	/** Saves the model to a file. */
	public interface IHandler {
		void save(File file) throws Exception;
	}

	public static final UnitDouble DEF_AUTOSAVE_PERIOD = new UnitDouble(10, NonSI.MINUTE);

	private final String d_appName;
	private final String d_ext;
	private final IHandler d_handler;
	private final Timer d_timer = new Timer("ModelBackup", true);
	private TimerTask d_task;
	private long d_periodMs = (long) (DEF_AUTOSAVE_PERIOD.getValue(SI.SECOND) * 1000);
	private String d_filename;
	private boolean d_autosave, d_backup, d_modified;

	/**
	 * @param appName the application, whose data folder holds the autosave of an untitled model
	 * @param ext the extension of model files, without the dot
	 */
	public ModelBackup(String appName, String ext, IHandler handler) {
		d_appName = appName;
		d_ext = ext;
		d_handler = handler;
	}

	public synchronized void setAutosavePeriod(UnitDouble period) {
		long ms = Math.max(1000, (long) (period.getValue(SI.SECOND) * 1000));
		if (ms != d_periodMs) {
			d_periodMs = ms;
			reschedule();
		}
	}

	public synchronized void setAutosaveEnabled(boolean enabled) {
		d_autosave = enabled;
		reschedule();
	}

	public synchronized void setBackupEnabled(boolean enabled) {
		d_backup = enabled;
	}

	/** Sets the model's file; a different file is copied to its backup first (if backups are enabled). */
	public synchronized void setFilename(String filename) {
		if (filename == null ? d_filename == null : filename.equals(d_filename))
			return;
		deleteAutosave();
		d_filename = filename;
		if (d_backup && filename != null && new File(filename).isFile()) {
			try {
				Files.copy(new File(filename).toPath(), sibling("_backup").toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				System.err.println("Could not back up " + filename + ": " + e);
			}
		}
	}

	/** A modified model is autosaved; an unmodified one has no autosave file. */
	public synchronized void setModified(boolean modified) {
		d_modified = modified;
		if (!modified)
			deleteAutosave();
		reschedule();
	}

	/** The file that the model is autosaved to. */
	private File getAutosaveFile() {
		if (d_filename == null)
			return new File(Application.getAppDataDir(d_appName), "untitled_autosave." + d_ext);
		return sibling("_autosave");
	}

	private File sibling(String suffix) {
		File f = new File(d_filename).getAbsoluteFile();
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		return new File(f.getParentFile(), base + suffix + "." + d_ext);
	}

	private void deleteAutosave() {
		File f = getAutosaveFile();
		if (f.isFile() && !f.delete())
			System.err.println("Could not delete " + f);
	}

	private void reschedule() {
		if (d_task != null) {
			d_task.cancel();
			d_task = null;
		}
		if (!d_autosave || !d_modified)
			return;
		d_task = new TimerTask() {
			@Override
			public void run() {
				autosave();
			}
		};
		d_timer.schedule(d_task, d_periodMs, d_periodMs);
	}

	private void autosave() {
		File file;
		synchronized (this) {
			if (!d_autosave || !d_modified)
				return;
			file = getAutosaveFile();
		}
		File dir = file.getParentFile();
		if (dir != null)
			dir.mkdirs();
		try {
			d_handler.save(file);
			System.out.println("Autosaved to " + file);
		} catch (Exception e) {
			System.err.println("Autosave to " + file + " failed: " + e);
		}
	}
}
