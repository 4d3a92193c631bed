package merlin.data.egress.agents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.IEgressOccupiable;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * The occupants that a space holds now: their number and the floor area per
 * occupant that follows from it.
 */
public class Occupancy {
	/** spacing that can not be told from fewer than three occupants */
	public static final int SPACING_UNKNOWN = -1;
	public static final int SPACING_UNIFORM = 0;
	public static final int SPACING_RANDOM = 1;

	private final int d_numOccupants;
	private final UnitDouble d_area;
	private final int d_spacing;

	public Occupancy(IEgressOccupiable occupiable) {
		d_numOccupants = occupiable.getOccupants().size();
		d_area = occupiable.getArea();
		d_spacing = findSpacing(occupiable.getOccupants());
	}

	/**
	 * Occupants placed uniformly stand on a grid: all of them have their
	 * nearest neighbor at the same distance.
	 */
	private static int findSpacing(Collection<EgressAgent> occupants) {
		if (occupants.size() < 3)
			return SPACING_UNKNOWN;
		List<Point3d> pts = new ArrayList<>();
		for (EgressAgent a : occupants)
			pts.add(a.getLocation());
		double min = Double.POSITIVE_INFINITY, max = 0;
		for (Point3d p : pts) {
			double nearest = Double.POSITIVE_INFINITY;
			for (Point3d q : pts) {
				if (q != p)
					nearest = Math.min(nearest, p.distance(q));
			}
			min = Math.min(min, nearest);
			max = Math.max(max, nearest);
		}
		return max - min <= 1e-3 * max ? SPACING_UNIFORM : SPACING_RANDOM;
	}

	public int getNumOccupants() {
		return d_numOccupants;
	}

	/** @return {@link #SPACING_UNIFORM}, {@link #SPACING_RANDOM} or {@link #SPACING_UNKNOWN} */
	public int getSpacing() {
		return d_spacing;
	}

	/**
	 * @return the floor area per occupant as one of the manager's loads: the
	 *         default for an empty space, the predefined load it matches, or a
	 *         custom load
	 */
	public IOccArea getOccDensity(OccAreaMgr mgr) {
		if (d_numOccupants == 0)
			return mgr.getDefault();
		Unit m2 = SI.METER.pow(2);
		UnitDouble perOcc = new UnitDouble(d_area.getValue(m2) / d_numOccupants, m2);
		IOccArea predef = mgr.find(perOcc, 1e-3);
		return predef != null ? predef : new OccArea(perOcc);
	}
}
