// Stand-in for the Inferno simulator's inferno.sim library (not available): writes the room usage history (<model>_rooms.csv).
package inferno.sim;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** For each room, stair and elevator, a column of the occupants in it; then the totals of the model. */
public class RoomUsageWriter {
	public enum Header implements Supplier<WriterIntl.ColHeader> {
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

	/** The stand-in moves nobody: an occupant counts in the room it starts in until it leaves the model. */
	static void write(File file, double[] times, List<Engine.Room> rooms, List<Engine.Occ> occs) throws IOException {
		List<String> heads = new ArrayList<>();
		List<double[]> cols = new ArrayList<>();
		for (Engine.Room r : rooms) {
			double[] c = new double[times.length];
			for (Engine.Occ o : occs)
				if (o.room == r)
					for (int k = 0, out = row(times, o.exit); k < out; k++)
						c[k]++;
			heads.add(r.label);
			cols.add(c);
		}
		addTotals(heads, cols, times, occs, Header.EXITED_TOTAL.val, Header.REMAINING_TOTAL.val);
		WriterIntl.writeCsv(file, heads, times, cols);
	}

	/** Adds the columns of the occupants that have left the model and of those still in it. */
	static void addTotals(List<String> heads, List<double[]> cols, double[] times, List<Engine.Occ> occs,
			WriterIntl.ColHeader exited, WriterIntl.ColHeader remaining) {
		double[] ex = new double[times.length], rem = new double[times.length];
		for (Engine.Occ o : occs)
			for (int k = row(times, o.exit); k < times.length; k++)
				ex[k]++;
		for (int k = 0; k < times.length; k++)
			rem[k] = occs.size() - ex[k];
		heads.add(exited.fileStr);
		cols.add(ex);
		heads.add(remaining.fileStr);
		cols.add(rem);
	}

	/** The first row whose time is at or after t (the number of rows if none is). */
	static int row(double[] times, double t) {
		int i = java.util.Arrays.binarySearch(times, t);
		return i >= 0 ? i : -i - 1;
	}
}
