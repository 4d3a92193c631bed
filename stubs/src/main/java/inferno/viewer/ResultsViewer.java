// Stand-in for Thunderhead Engineering's 3D results viewer (PathfinderResults64.exe, not available): a console program that follows the viewer's protocol with Pathfinder and prints what it is asked to show.
package inferno.viewer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Started by Pathfinder (through install/PathfinderResults64.exe) with options such as
 * <code>-r results.pfr -locale en_US -x 0 -y 0 -w 800 -h 600 -commport 5000 -commid 42</code>. With
 * <code>-commport</code> it connects back to Pathfinder on that local port, sends the <code>-commid</code>
 * (an int) and then answers Pathfinder's commands (ints): 0 REFRESH, 1 GET_PID (answered with the process
 * id, an int), 2 LOAD_RESULTS (followed by the results file, a UTF string). It runs until Pathfinder closes
 * the connection. Self-contained (JDK only), so that it can be run from its source.
 */
public class ResultsViewer {
	public static void main(String[] args) throws IOException {
		Map<String, String> opts = new HashMap<>();
		for (int i = 0; i < args.length; i++)
			opts.put(args[i], i + 1 < args.length && !args[i + 1].startsWith("-") ? args[++i] : "");
		System.out.println("[results viewer] started with " + String.join(" ", args));
		String file = opts.get("-r");
		if (file != null)
			load(file);
		if (opts.get("-commport") == null)
			return;
		try (Socket s = new Socket(InetAddress.getByName(null), Integer.parseInt(opts.get("-commport")))) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			DataInputStream in = new DataInputStream(s.getInputStream());
			out.writeInt(Integer.parseInt(opts.get("-commid")));
			out.flush();
			while (true) {
				int cmd;
				try {
					cmd = in.readInt();
				} catch (EOFException e) {
					break;
				}
				if (cmd == 0) {
					System.out.println("[results viewer] REFRESH " + (file == null ? "(no results loaded)" : file));
					if (file != null)
						load(file);
				} else if (cmd == 1) {
					int pid = (int) ProcessHandle.current().pid();
					out.writeInt(pid);
					out.flush();
					System.out.println("[results viewer] GET_PID: " + pid);
				} else if (cmd == 2) {
					file = in.readUTF();
					System.out.println("[results viewer] LOAD_RESULTS " + file);
					load(file);
				} else {
					System.out.println("[results viewer] unknown command " + cmd);
				}
			}
		}
		System.out.println("[results viewer] Pathfinder closed the connection: the viewer ends.");
	}

	/** Prints the entries of the results file and whether the files it names are there. */
	private static void load(String path) {
		File f = new File(path);
		try {
			for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				int eq = l.indexOf('=');
				if (eq < 0)
					continue;
				File ref = new File(f.getAbsoluteFile().getParentFile(), l.substring(eq + 1));
				boolean missing = l.substring(0, eq).endsWith("File") && !ref.isFile();
				System.out.println("[results viewer]   " + l + (missing ? "  (missing)" : ""));
			}
		} catch (IOException e) {
			System.out.println("[results viewer] cannot read " + path + ": " + e);
		}
	}
}
