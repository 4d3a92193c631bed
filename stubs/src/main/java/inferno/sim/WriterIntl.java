// Stand-in for the Inferno simulator's inferno.sim library (not available): the column headers of the simulator's CSV output, as written and as shown.
package inferno.sim;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class WriterIntl {
	/** A column header (or header suffix): as written in the file and as shown to the user. */
	public static class ColHeader {
		public final String fileStr;
		public final String intlStr;

		public ColHeader(String fileStr, String intlStr) {
			this.fileStr = fileStr;
			this.intlStr = intlStr;
		}
	}

	/** A header shown as it is written (the stand-in carries no translations). */
	static ColHeader header(String s) {
		return new ColHeader(s, s);
	}

	/**
	 * Writes a CSV file in UTF-8: a line of quoted headers ("Time (s)" first), then one line per time with
	 * the value of each column.
	 */
	static void writeCsv(File file, List<String> headers, double[] times, List<double[]> cols) throws IOException {
		try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
			StringBuilder sb = new StringBuilder("\"Time (s)\"");
			for (String h : headers)
				sb.append(",\"").append(h.replace('"', '\'')).append('"');
			out.println(sb);
			for (int k = 0; k < times.length; k++) {
				sb.setLength(0);
				sb.append(times[k]);
				for (double[] c : cols)
					sb.append(',').append(c[k]);
				out.println(sb);
			}
		}
	}
}
