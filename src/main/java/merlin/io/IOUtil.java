package merlin.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * File helpers.
 */
public class IOUtil
{
	/** @return a buffered writer of the file in UTF-8. */
	public static PrintWriter newPrintWriterUTF8(File file) throws IOException
	{
		return new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
	}
}
