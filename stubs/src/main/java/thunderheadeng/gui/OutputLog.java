// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): copies standard output and error into a log file.
package thunderheadeng.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class OutputLog {
	/** The log file, or null when no log was started. */
	public static File logFile;

	/** Starts copying standard output and error into the file (emptied first). */
	public static synchronized void start(File file) {
		if (logFile != null)
			return;
		try {
			OutputStream log = new FileOutputStream(file);
			System.setOut(new PrintStream(new Tee(System.out, log), true));
			System.setErr(new PrintStream(new Tee(System.err, log), true));
			logFile = file;
		} catch (IOException e) {
			System.err.println("Could not start the output log " + file + ": " + e);
		}
	}

	private static class Tee extends OutputStream {
		private final OutputStream d_a, d_b;

		Tee(OutputStream a, OutputStream b) {
			d_a = a;
			d_b = b;
		}

		@Override
		public void write(int b) throws IOException {
			synchronized (d_b) {
				d_a.write(b);
				d_b.write(b);
			}
		}

		@Override
		public void write(byte[] buf, int off, int len) throws IOException {
			synchronized (d_b) {
				d_a.write(buf, off, len);
				d_b.write(buf, off, len);
			}
		}

		@Override
		public void flush() throws IOException {
			d_a.flush();
			d_b.flush();
		}
	}
}
