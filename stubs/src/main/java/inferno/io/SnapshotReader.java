// Stand-in for the Inferno simulator's inferno.io library (not available): lists the snapshots that a run wrote and resumes a run from one.
package inferno.io;

import inferno.sim.Engine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot file names the input file of its run ("input=...") and then the times of its snapshots
 * ("t=..."), one a line. The stand-in engine's state follows from its input and the time, so that is all
 * a snapshot holds.
 */
public class SnapshotReader {
	public static class SnapshotInfo {
		/** time of the snapshot (s) */
		public final double t;

		public SnapshotInfo(double t) {
			this.t = t;
		}
	}

	/** The snapshots in the file, in time order; none if it cannot be read. */
	public static List<SnapshotInfo> getSnapshots(File file) {
		List<SnapshotInfo> out = new ArrayList<>();
		try {
			for (String l : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
				if (l.startsWith("t="))
					out.add(new SnapshotInfo(Double.parseDouble(l.substring(2))));
		} catch (IOException | NumberFormatException e) {
			System.err.println("Could not read the snapshots of " + file + ": " + e);
		}
		return out;
	}

	/**
	 * An engine that continues the run from the snapshot.
	 *
	 * @param discardLater drop the later snapshots from the file (the resumed run writes them again)
	 */
	public static Engine openSnapshot(File file, SnapshotInfo snap, boolean discardLater) throws IOException {
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		if (lines.isEmpty() || !lines.get(0).startsWith("input="))
			throw new IOException("Not a snapshot file: " + file);
		File input = new File(lines.get(0).substring(6));
		if (!input.isFile())
			throw new IOException("The input file of the snapshot is missing: " + input);
		Engine engine = new Engine(input);
		engine.resumeAt(snap.t);
		if (discardLater) {
			List<String> keep = new ArrayList<>();
			for (String l : lines)
				if (!l.startsWith("t=") || Double.parseDouble(l.substring(2)) <= snap.t)
					keep.add(l);
			Files.write(file.toPath(), keep, StandardCharsets.UTF_8);
		}
		return engine;
	}
}
