// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): the base of an application: the one instance, its preferences, frames, folders and wait cursor.
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;

import thunderheadeng.util.TeciProps;

/**
 * The subclass is made once at start; {@link #getApp()} returns it. Making it installs the output log
 * (a copy of standard output and error in the application data folder) and reads the preferences
 * from <code>&lt;name&gt;.properties</code> in that folder.
 */
public abstract class Application {
	/** System property naming the install folder (default: the working directory). */
	private static final String INSTALL_DIR_PROP = "install.dir";

	private static Application s_app;
	private final String d_name;
	private final TeciProps d_prefs;
	private int d_waitCount;

	protected Application(String name) {
		d_name = name;
		File dataDir = new File(getAppDataDir(name));
		dataDir.mkdirs();
		OutputLog.start(new File(dataDir, name + "_log.txt"));
		d_prefs = new TeciProps(getPrefsFile(name));
		s_app = this;
	}

	/** The preferences file of the named application: <code>&lt;name&gt;.properties</code> in its data folder. */
	public static File getPrefsFile(String appName) {
		return new File(getAppDataDir(appName), appName + ".properties");
	}

	/** The running application, or null before it is made. */
	public static Application getApp() {
		return s_app;
	}

	public TeciProps getPrefs() {
		return d_prefs;
	}

	/** Writes the preferences to their file. */
	public void savePrefs() {
		try {
			d_prefs.save();
		} catch (IOException e) {
			System.err.println("Could not save preferences: " + e);
		}
	}

	public abstract JFrame getMainFrame();

	/** The frame that has the focus, or the main frame. */
	public JFrame getActiveFrame() {
		for (Frame f : Frame.getFrames())
			if (f.isActive() && f instanceof JFrame)
				return (JFrame) f;
		return getMainFrame();
	}

	/** The folder the program is installed in: the system property install.dir, or the working directory. */
	public String getInstallDir() {
		return System.getProperty(INSTALL_DIR_PROP, System.getProperty("user.dir"));
	}

	/** The folder of this application's own data (preferences, log, libraries). */
	public String getAppDataDir() {
		return getAppDataDir(d_name);
	}

	/** The data folder of the named application: %APPDATA%\name, or ~/.config/name. */
	public static String getAppDataDir(String appName) {
		String base = System.getenv("APPDATA");
		if (base == null)
			base = System.getProperty("user.home") + File.separator + ".config";
		return base + File.separator + appName;
	}

	/** Shows the wait cursor over the application's frames until the matching {@link #endWaitCursor()}. */
	public synchronized void beginWaitCursor() {
		if (d_waitCount++ == 0)
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public synchronized void endWaitCursor() {
		if (d_waitCount > 0 && --d_waitCount == 0)
			setCursor(Cursor.getDefaultCursor());
	}

	private void setCursor(Cursor c) {
		EventQueue.invokeLater(() -> {
			for (Frame f : Frame.getFrames())
				if (f.isDisplayable())
					f.setCursor(c);
		});
	}
}
