// Stand-in for the Inferno simulator's inferno.sim library (not available): the parameters of a simulation run and the names of its output files.
package inferno.sim;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of a run. The program fills them in and writes them into the input file ({@link #toMap()}); the
 * engine reads them back from there ({@link #fromMap(Map)}). Times are in seconds, lengths in metres.
 */
public class Param {
	public boolean t_max_enabled;
	public double t_max;
	public double dt_status;
	public double dt_csv;
	public double dt_snapshot;
	/** boundary layer on each side of a door */
	public double door_boundary_layer;
	/** largest flow through a door per metre of its width less the boundary layers (pers/s-m) */
	public double specific_flow;
	/** the least part of a door's width that occupants can pass through */
	public double min_flow_factor;

	public String out_results;
	public String out_summary;
	public String out_performance;
	public String out_report;
	public String out_doors;
	public String out_rooms;
	public String out_occupants;
	public String out_occ_time_history;
	public String out_geom_time_history;
	public String out_snapshot;

	/** The parameters by field name (null file names left out). */
	public Map<String, Object> toMap() {
		Map<String, Object> m = new LinkedHashMap<>();
		try {
			for (Field f : fields())
				if (f.get(this) != null)
					m.put(f.getName(), f.get(this));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return m;
	}

	/** Parameters read from a map written by {@link #toMap()}; numbers may come as any Number. */
	public static Param fromMap(Map<?, ?> m) {
		Param p = new Param();
		try {
			for (Field f : fields()) {
				Object v = m.get(f.getName());
				if (v == null)
					continue;
				if (f.getType() == double.class)
					f.setDouble(p, ((Number) v).doubleValue());
				else
					f.set(p, v);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return p;
	}

	private static Field[] fields() {
		java.util.List<Field> out = new java.util.ArrayList<>();
		for (Field f : Param.class.getFields())
			if (!Modifier.isStatic(f.getModifiers()))
				out.add(f);
		return out.toArray(new Field[0]);
	}
}
