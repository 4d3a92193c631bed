/*
 * Copies the application's output log to a text file that the user picks, and suggests a name
 * based on the current model's file name. The model file name is read under a read lock, and the
 * save dialog runs with no lock held. A copy failure is printed and then shown in a message box
 * through data.ui.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import thunderheadeng.gui.OutputLog;
import thunderheadeng.io.CopyFile;
import thunderheadeng.io.FilenameManager;

public class SaveOutputLogAction extends AMerlinOp {

	public static final UIHook UI_HOOK = new UIHook(new SaveOutputLogAction(), Intl.intl("Save Output &Log..."),
		64);

	public SaveOutputLogAction() {}

	@Override
	public void run(final MerlinApp mainApp, final MerlinData data) {
		String filename;
		data.beginRead();
		try {
			filename = data.filename;
		} finally {
			data.endRead();
		}
		final String initialName;
		// An unsaved model has no file name, so a fixed default name is offered; otherwise
		// "_log.txt" is appended to the first part returned by splitFilename.
		if (filename == null) {
			initialName = "log.txt";
		} else {
			final String[] split = FilenameManager.splitFilename(filename);
			initialName = split[0] + "_log.txt";
		}
		final File dest = guiUtil.getSaveFile(mainApp, data, MerlinPrefs.OPEN_DIR_PREF, initialName, "txt", Intl.intl("Text Document"));
		// Null means the user cancelled the save dialog, so nothing is copied.
		if (dest == null) return;
		try {
			System.out.printf("Copying log file to: %s%n", dest.getAbsolutePath());
			CopyFile.copy(OutputLog.logFile, dest);
		} catch (final IOException e) {
			e.printStackTrace();
			data.ui(() -> {
				JOptionPane.showMessageDialog(mainApp.getMainFrame(), e.getLocalizedMessage());
			});
		}
	}

}
