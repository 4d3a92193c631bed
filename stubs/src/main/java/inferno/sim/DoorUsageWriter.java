// Stand-in for the Inferno simulator's inferno.sim library (not available): writes the door usage history (<model>_doors.csv).
package inferno.sim;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * For each door, a column of the occupants that passed it since the previous time, followed by the columns
 * ending with the suffixes of {@link Header}: the same split by direction, the queue, the width and the total
 * boundary layer. Then the totals of the model.
 */
public class DoorUsageWriter {
	public enum Header implements Supplier<WriterIntl.ColHeader> {
		XP(" +X"), XN(" -X"), YP(" +Y"), YN(" -Y"), Q(" Queue"), WIDTH(" Width (m)"), TOTAL_BOUNDARY(" Boundary Layer (m)"),
		EXITED_TOTAL("Exited Total"), REMAINING_TOTAL("Remaining Total");

		public final WriterIntl.ColHeader val;

		private Header(String s) {
			val = WriterIntl.header(s);
		}

		@Override
		public WriterIntl.ColHeader get() {
			return val;
		}
	}

	static void write(File file, double[] times, List<Engine.Door> doors, List<Engine.Occ> occs, double boundary)
			throws IOException {
		int n = times.length;
		List<String> heads = new ArrayList<>();
		List<double[]> cols = new ArrayList<>();
		for (Engine.Door d : doors) {
			double[][] c = new double[8][n];
			for (Engine.Occ o : occs) {
				if (o.door != d)
					continue;
				int out = RoomUsageWriter.row(times, o.exit);
				if (out < n) {
					c[0][out]++;
					c[1 + o.dir][out]++;
				}
				for (int k = RoomUsageWriter.row(times, o.arrive); k < out; k++)
					c[5][k]++;
			}
			java.util.Arrays.fill(c[6], d.width);
			java.util.Arrays.fill(c[7], 2 * boundary);
			heads.add(d.label);
			for (Header h : new Header[] { Header.XP, Header.XN, Header.YP, Header.YN, Header.Q, Header.WIDTH, Header.TOTAL_BOUNDARY })
				heads.add(d.label + h.val.fileStr);
			for (double[] col : c)
				cols.add(col);
		}
		RoomUsageWriter.addTotals(heads, cols, times, occs, Header.EXITED_TOTAL.val, Header.REMAINING_TOTAL.val);
		WriterIntl.writeCsv(file, heads, times, cols);
	}
}
