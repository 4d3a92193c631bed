/*
 * Opens an output file stored beside the saved model, such as the summary, performance or PDF
 * report, through Win32.launchViaExtension. Each hook holds a ShowFile with its own IFilename,
 * which maps the model's folder and root name to the file to open. If the model is unsaved or that
 * file does not exist, a message asks whether the simulation has been run.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.gui.Win32;

public class ShowFile extends AMerlinOp {

	private interface IFilename {

		public File get(File parent, String root);
	}
	public static final UIHook SHOW_SUMMARY_HOOK = new UIHook(new ShowFile(new IFilename() {
		@Override
		public File get(final File parent, final String root) {
			return InfernoUtil.getSummaryFn(parent, root);
		}
	}), Intl.intl("Show Summary File"));
	public static final UIHook SHOW_PERFORMANCE_HOOK = new UIHook(new ShowFile(new IFilename() {
		@Override
		public File get(final File parent, final String root) {
			return InfernoUtil.getPerformanceFn(parent, root);
		}
	}), Intl.intl("Show Performance File"));
	public static final UIHook SHOW_REPORT_HOOK = new UIHook(new ShowFile(new IFilename() {
		@Override
		public File get(final File parent, final String root) {
			return InfernoUtil.getReportFn(parent, root);
		}
	}), Intl.intl("Show PDF Report"), 1);

	private final IFilename d_filename;

	public ShowFile(final IFilename filename) {
		d_filename = filename;
	}

	/**
	 * The parent passed on is the model's folder, and the root is InfernoUtil.rootFn of the full
	 * model path; an unsaved model, whose filename is null, yields null.
	 */
	private File getDefaultFile(final MerlinData data) {
		if (data.filename != null) {
			final File f = new File(data.filename);
			final String rootPath = InfernoUtil.rootFn(f.getPath());
			return d_filename.get(f.getParentFile(), rootPath);
		}
		return null;
	}

	@Override
	public void run(final MerlinApp mainApp, final MerlinData data) {
		final File file = getDefaultFile(data);
		if (file == null || !file.exists()) {
			final String msg = Intl.intl("Unable to locate file. Have you run the simulation?");
			JOptionPane.showMessageDialog(mainApp.getMainFrame(), msg);
		} else {
			try {
				Win32.launchViaExtension(file);
			} catch (final IOException e) {
				// A launch failure is only printed, and no message reaches the user.
				e.printStackTrace();
			}
		}
	}
}
