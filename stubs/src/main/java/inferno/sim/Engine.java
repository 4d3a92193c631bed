// Stand-in for the Inferno simulator's inferno.sim library (not available): the simulation engine. It reads the input file that Pathfinder writes and writes the results from it by estimate, without moving occupants.
package inferno.sim;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads the input file (JSON: params, floors, rooms, doors, elevators, profiles, behaviors, occupants) and
 * estimates the evacuation without moving anyone: an occupant whose behaviour ends by going to the exits
 * waits for its initial delay, walks the straight line to the nearest of its exits at its speed, and then
 * queues at that door, which lets occupants through at its specific flow times its width less the boundary
 * layers. {@link #step()} advances the time (writing snapshots), {@link #finish()} writes the results up to
 * the time reached.
 */
public class Engine {
	private static final double INF = Double.POSITIVE_INFINITY;

	static class Room {
		String label;
		boolean stair;
		double area;
	}

	static class Door {
		String label;
		double width, capacity;
		boolean exit;
		double[] mid;
	}

	static class Occ {
		String name, profile, behavior;
		double[] pos;
		Room room;
		Door door;
		/** crossing direction: 0 +X, 1 -X, 2 +Y, 3 -Y */
		int dir;
		double dist, speed, delay, arrive = INF, exit = INF;
	}

	private final File d_input;
	private final Param d_par;
	private final List<Room> d_rooms = new ArrayList<>();
	private final List<Door> d_doors = new ArrayList<>();
	private final List<Occ> d_occs = new ArrayList<>();
	private final int d_floors, d_elevators;
	private final double d_end;
	private final double d_readSecs;
	private double d_t;
	private boolean d_started;
	private volatile boolean d_stop;
	private int d_steps;

	public Engine(File input) throws IOException {
		long t0 = System.nanoTime();
		JSONObject in;
		try (Reader r = new InputStreamReader(new FileInputStream(input), StandardCharsets.UTF_8)) {
			in = (JSONObject) new JSONParser().parse(r);
		} catch (ParseException | ClassCastException e) {
			throw new IOException("Invalid simulator input " + input + ": " + e, e);
		}
		d_input = input.getAbsoluteFile();
		d_par = Param.fromMap((Map<?, ?>) in.get("params"));
		d_floors = list(in, "floors").size();
		d_elevators = list(in, "elevators").size();

		Map<Object, Room> rooms = new HashMap<>();
		for (JSONObject j : list(in, "rooms")) {
			Room r = new Room();
			r.label = (String) j.get("label");
			r.stair = "stair".equals(j.get("kind"));
			List<Number> t = nums(j, "tris");
			for (int i = 0; i + 8 < t.size(); i += 9)
				r.area += triArea(t, i);
			rooms.put(num(j, "id"), r);
			d_rooms.add(r);
		}
		Map<Object, Door> doors = new HashMap<>();
		List<Door> exits = new ArrayList<>();
		for (JSONObject j : list(in, "doors")) {
			Door d = new Door();
			d.label = (String) j.get("label");
			d.width = num(j, "width");
			d.exit = Boolean.TRUE.equals(j.get("exit"));
			double[] p1 = point(j, "p1"), p2 = point(j, "p2");
			d.mid = new double[] { (p1[0] + p2[0]) / 2, (p1[1] + p2[1]) / 2, (p1[2] + p2[2]) / 2 };
			d.capacity = d_par.specific_flow
					* Math.max(d.width - 2 * d_par.door_boundary_layer, d_par.min_flow_factor * d.width);
			doors.put(num(j, "id"), d);
			d_doors.add(d);
			if (d.exit)
				exits.add(d);
		}
		Map<Object, String> profiles = new HashMap<>();
		for (JSONObject j : list(in, "profiles"))
			profiles.put(num(j, "id"), (String) j.get("name"));
		// the exits of a behaviour's last "go to exits" action (empty: any exit); none: it stays in the model
		Map<Object, String> behNames = new HashMap<>();
		Map<Object, List<Door>> behExits = new HashMap<>();
		for (JSONObject j : list(in, "behaviors")) {
			behNames.put(num(j, "id"), (String) j.get("name"));
			for (JSONObject a : list(j, "actions")) {
				if (!"GotoExits".equals(a.get("type")))
					continue;
				List<Door> ex = new ArrayList<>();
				for (Number id : nums(a, "exits"))
					if (doors.containsKey(id.doubleValue()))
						ex.add(doors.get(id.doubleValue()));
				behExits.put(num(j, "id"), ex.isEmpty() ? exits : ex);
			}
		}
		for (JSONObject j : list(in, "occupants")) {
			Occ o = new Occ();
			o.name = (String) j.get("name");
			o.pos = point(j, "pos");
			o.room = rooms.get(num(j, "room"));
			o.profile = profiles.get(num(j, "profile"));
			o.behavior = behNames.get(num(j, "behavior"));
			o.speed = num(j, "speed");
			o.delay = num(j, "delay");
			List<Door> ex = behExits.get(num(j, "behavior"));
			o.dist = INF;
			for (Door d : ex == null ? new ArrayList<Door>() : ex) {
				double dist = dist(o.pos, d.mid);
				if (dist < o.dist) {
					o.dist = dist;
					o.door = d;
				}
			}
			if (o.door != null && o.speed > 0) {
				o.arrive = o.delay + o.dist / o.speed;
				double dx = o.door.mid[0] - o.pos[0], dy = o.door.mid[1] - o.pos[1];
				o.dir = Math.abs(dx) >= Math.abs(dy) ? (dx >= 0 ? 0 : 1) : (dy >= 0 ? 2 : 3);
			}
			d_occs.add(o);
		}
		// the queue at each door
		for (Door d : d_doors) {
			List<Occ> q = new ArrayList<>();
			for (Occ o : d_occs)
				if (o.door == d && o.arrive < INF)
					q.add(o);
			q.sort(Comparator.comparingDouble(o -> o.arrive));
			double free = -INF;
			for (Occ o : q) {
				o.exit = Math.max(o.arrive, free);
				free = o.exit + 1 / d.capacity;
			}
		}
		double last = 0;
		boolean stays = false;
		for (Occ o : d_occs) {
			if (o.exit < INF)
				last = Math.max(last, o.exit);
			else
				stays = true;
		}
		d_end = d_par.t_max_enabled && (stays || last > d_par.t_max) ? d_par.t_max : last;
		d_readSecs = (System.nanoTime() - t0) * 1e-9;
	}

	public Param getParam() {
		return d_par;
	}

	/** The simulation time reached. */
	public double getTime() {
		return d_t;
	}

	public int getNumOccupants() {
		return d_occs.size();
	}

	/** The occupants still in the model at the time reached. */
	public int getNumRemaining() {
		int n = 0;
		for (Occ o : d_occs)
			if (o.exit > d_t)
				n++;
		return n;
	}

	/** Asks the run to end at the next step; {@link #finish()} then writes the results up to the time reached. */
	public void stop() {
		d_stop = true;
	}

	/** Continues from the given time (of a snapshot): the snapshots up to it are kept. */
	public void resumeAt(double t) {
		d_t = Math.min(t, d_end);
		d_started = true;
	}

	/**
	 * Advances the time by the status interval, writing the snapshots that fall due.
	 *
	 * @return false when the run is over (end reached or stopped)
	 */
	public boolean step() throws IOException {
		if (!d_started) {
			d_started = true;
			try (PrintWriter out = new PrintWriter(d_par.out_snapshot, StandardCharsets.UTF_8.name())) {
				out.println("input=" + d_input.getPath());
			}
		}
		if (d_stop || d_t >= d_end)
			return false;
		double next = d_par.dt_status > 0 ? Math.min(d_t + d_par.dt_status, d_end) : d_end;
		double dt = d_par.dt_snapshot, s = (Math.floor(d_t / dt) + 1) * dt;
		if (dt > 0 && s <= next) {
			try (PrintWriter out = new PrintWriter(new FileWriter(d_par.out_snapshot, true))) {
				for (; s <= next; s += dt)
					out.println("t=" + s);
			}
		}
		d_t = next;
		d_steps++;
		return true;
	}

	/** Writes all the results for the time from 0 to the time reached. */
	public void finish() throws IOException {
		long t0 = System.nanoTime();
		List<Double> tl = new ArrayList<>();
		for (int k = 0; d_par.dt_csv > 0 && k * d_par.dt_csv < d_t; k++)
			tl.add(k * d_par.dt_csv);
		tl.add(d_t);
		double[] times = new double[tl.size()];
		for (int k = 0; k < times.length; k++)
			times[k] = tl.get(k);
		List<Occ> occs = new ArrayList<>();
		for (Occ o : d_occs) { // what happens after the time reached is not a result
			Occ c = o;
			if (o.exit > d_t) {
				c = new Occ();
				c.name = o.name;
				c.pos = o.pos;
				c.room = o.room;
				c.door = o.door;
				c.arrive = o.arrive;
			}
			occs.add(c);
		}
		RoomUsageWriter.write(new File(d_par.out_rooms), times, d_rooms, occs);
		DoorUsageWriter.write(new File(d_par.out_doors), times, d_doors, occs, d_par.door_boundary_layer);
		writeOccupants(occs);

		List<String> sum = summary(occs);
		Files.write(new File(d_par.out_summary).toPath(), sum, StandardCharsets.UTF_8);
		writePdf(new File(d_par.out_report), sum);
		List<String> perf = new ArrayList<>();
		perf.add(String.format("Input read and estimate:  %.3f s", d_readSecs));
		perf.add(String.format("Status steps:             %d (every %.3f s of simulation time)", d_steps, d_par.dt_status));
		perf.add(String.format("Results written:          %.3f s", (System.nanoTime() - t0) * 1e-9));
		perf.add(String.format("Occupants:                %d", d_occs.size()));
		Files.write(new File(d_par.out_performance).toPath(), perf, StandardCharsets.UTF_8);
	}

	private void writeOccupants(List<Occ> occs) throws IOException {
		try (PrintWriter out = new PrintWriter(d_par.out_occupants, StandardCharsets.UTF_8.name());
				PrintWriter hist = new PrintWriter(d_par.out_occ_time_history, StandardCharsets.UTF_8.name());
				PrintWriter geom = new PrintWriter(d_par.out_geom_time_history, StandardCharsets.UTF_8.name())) {
			out.println("\"Name\",\"Profile\",\"Behavior\",\"Start Room\",\"X (m)\",\"Y (m)\",\"Z (m)\",\"Exit Door\","
					+ "\"Distance (m)\",\"Speed (m/s)\",\"Delay (s)\",\"Arrival (s)\",\"Exit Time (s)\"");
			hist.println("\"Time (s)\",\"Occupant\",\"X (m)\",\"Y (m)\",\"Z (m)\",\"Event\"");
			List<String> exits = new ArrayList<>();
			for (int i = 0; i < occs.size(); i++) {
				Occ o = occs.get(i), in = d_occs.get(i);
				out.printf("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s%n", q(o.name), q(in.profile), q(in.behavior),
						q(o.room == null ? null : o.room.label), o.pos[0], o.pos[1], o.pos[2],
						q(o.door == null ? null : o.door.label), val(in.dist), in.speed, in.delay, val(o.arrive),
						val(o.exit));
				hist.printf("0.0,%s,%s,%s,%s,\"start\"%n", q(o.name), o.pos[0], o.pos[1], o.pos[2]);
				if (o.exit < INF)
					exits.add(String.format("%s,%s,%s,%s,%s,\"exit\"", o.exit, q(o.name), o.door.mid[0],
							o.door.mid[1], o.door.mid[2]));
			}
			exits.sort(Comparator.comparingDouble(s -> Double.parseDouble(s.substring(0, s.indexOf(',')))));
			for (String s : exits)
				hist.println(s);
			// the stand-in keeps every door open
			geom.println("\"Time (s)\",\"Door\",\"Open\"");
			for (Door d : d_doors)
				geom.printf("0.0,%s,1%n", q(d.label));
		}
	}

	private List<String> summary(List<Occ> occs) {
		List<String> s = new ArrayList<>();
		int exited = 0, stairs = 0, nExits = 0;
		double sumT = 0, first = INF, last = 0, area = 0;
		for (Occ o : occs) {
			if (o.exit < INF) {
				exited++;
				sumT += o.exit;
				first = Math.min(first, o.exit);
				last = Math.max(last, o.exit);
			}
		}
		for (Room r : d_rooms) {
			area += r.area;
			if (r.stair)
				stairs++;
		}
		for (Door d : d_doors)
			if (d.exit)
				nExits++;
		s.add("Simulation summary");
		s.add("Estimate of the stand-in simulator: straight-line walks to the nearest exit and door queues;");
		s.add("occupants are not moved.");
		s.add("Input file: " + d_input.getName());
		s.add(String.format("Simulation time: %.2f s%s", d_t, d_stop ? " (stopped)" : ""));
		s.add(String.format("Floors: %d  Rooms: %d  Stairs: %d  Doors: %d (exits: %d)  Elevators: %d", d_floors,
				d_rooms.size() - stairs, stairs, d_doors.size(), nExits, d_elevators));
		s.add(String.format("Walkable area: %.2f m2", area));
		s.add(String.format("Occupants: %d  Exited: %d  Remaining: %d", occs.size(), exited, occs.size() - exited));
		if (exited > 0)
			s.add(String.format("Exit times: first %.2f s, average %.2f s, last %.2f s", first, sumT / exited, last));
		s.add("");
		s.add(String.format("%-40s %9s %8s %9s %9s", "Door", "Width (m)", "Used by", "First (s)", "Last (s)"));
		for (Door d : d_doors) {
			int n = 0;
			double f = INF, l = 0;
			for (Occ o : occs) {
				if (o.door == d && o.exit < INF) {
					n++;
					f = Math.min(f, o.exit);
					l = Math.max(l, o.exit);
				}
			}
			s.add(String.format("%-40s %9.2f %8d %9s %9s", cut(d.label), d.width, n, n > 0 ? String.format("%.2f", f) : "-",
					n > 0 ? String.format("%.2f", l) : "-"));
		}
		s.add("");
		s.add(String.format("%-40s %9s %8s %9s", "Room", "Area (m2)", "Initial", "Last out"));
		for (Room r : d_rooms) {
			int n = 0;
			double l = 0;
			for (Occ o : occs) {
				if (o.room == r) {
					n++;
					l = Math.max(l, o.exit);
				}
			}
			s.add(String.format("%-40s %9.2f %8d %9s", cut(r.label), r.area, n,
					n == 0 ? "-" : l < INF ? String.format("%.2f", l) : "never"));
		}
		return s;
	}

	/** Writes the lines as a plain PDF document (Courier, A4 pages). */
	private static void writePdf(File file, List<String> lines) throws IOException {
		int per = 66, pages = Math.max(1, (lines.size() + per - 1) / per);
		List<String> obj = new ArrayList<>();
		obj.add("<< /Type /Catalog /Pages 2 0 R >>");
		StringBuilder kids = new StringBuilder();
		for (int p = 0; p < pages; p++)
			kids.append(4 + 2 * p).append(" 0 R ");
		obj.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
		obj.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>");
		for (int p = 0; p < pages; p++) {
			StringBuilder c = new StringBuilder("BT /F1 9 Tf 11 TL 40 800 Td\n");
			for (String l : lines.subList(Math.min(lines.size(), p * per), Math.min(lines.size(), (p + 1) * per)))
				c.append('(').append(l.replaceAll("[^\\x20-\\xff]", "?").replace("\\", "\\\\").replace("(", "\\(")
						.replace(")", "\\)")).append(") Tj T*\n");
			c.append("ET");
			obj.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (5 + 2 * p) + " 0 R >>");
			obj.add("<< /Length " + c.length() + " >>\nstream\n" + c + "\nendstream");
		}
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] off = new int[obj.size()];
		for (int i = 0; i < obj.size(); i++) {
			off[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(obj.get(i)).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(obj.size() + 1).append("\n0000000000 65535 f \n");
		for (int o : off)
			pdf.append(String.format("%010d 00000 n \n", o));
		pdf.append("trailer\n<< /Size ").append(obj.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
				.append("\n%%EOF\n");
		Files.write(file.toPath(), pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String cut(String s) {
		return s.length() <= 40 ? s : "..." + s.substring(s.length() - 37);
	}

	private static String q(String s) {
		return s == null ? "" : "\"" + s.replace('"', '\'') + "\"";
	}

	private static String val(double v) {
		return v < INF ? Double.toString(v) : "";
	}

	@SuppressWarnings("unchecked")
	private static List<JSONObject> list(JSONObject j, String key) {
		Object v = j.get(key);
		return v == null ? new ArrayList<JSONObject>() : (List<JSONObject>) v;
	}

	@SuppressWarnings("unchecked")
	private static List<Number> nums(JSONObject j, String key) {
		Object v = j.get(key);
		return v == null ? new ArrayList<Number>() : (List<Number>) v;
	}

	/** A number of the input (as a double, so that ids read as Long or Double match). */
	private static double num(JSONObject j, String key) {
		Object v = j.get(key);
		return v == null ? 0 : ((Number) v).doubleValue();
	}

	private static double[] point(JSONObject j, String key) {
		List<Number> p = nums(j, key);
		return new double[] { p.get(0).doubleValue(), p.get(1).doubleValue(), p.get(2).doubleValue() };
	}

	private static double dist(double[] a, double[] b) {
		return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
	}

	private static double triArea(List<Number> t, int i) {
		double[] a = new double[3], b = new double[3];
		for (int k = 0; k < 3; k++) {
			a[k] = t.get(i + 3 + k).doubleValue() - t.get(i + k).doubleValue();
			b[k] = t.get(i + 6 + k).doubleValue() - t.get(i + k).doubleValue();
		}
		double x = a[1] * b[2] - a[2] * b[1], y = a[2] * b[0] - a[0] * b[2], z = a[0] * b[1] - a[1] * b[0];
		return Math.sqrt(x * x + y * y + z * z) / 2;
	}
}
