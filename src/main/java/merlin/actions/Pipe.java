package merlin.actions;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Copies a stream (the output of a program that Pathfinder started) into a print stream until the stream
 * ends.
 */
class Pipe implements Runnable
{
	private final InputStream d_in;
	private final PrintStream d_out;

	public Pipe(InputStream in, PrintStream out)
	{
		d_in = in;
		d_out = out;
	}

	@Override
	public void run()
	{
		byte[] buf = new byte[4096];
		try {
			for (int n; (n = d_in.read(buf)) >= 0;) {
				d_out.write(buf, 0, n);
				d_out.flush();
			}
		} catch (IOException e) {
			// the program ended
		}
	}
}
