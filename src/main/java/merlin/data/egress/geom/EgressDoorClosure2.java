/*
 * Ranks door search results for a trip between loc1 and loc2, with smaller results first. compare
 * dispatches on thinness: two thick doors are split by whether each touches both locations, a
 * thick and a thin door by how many location-on-edge touches each has, and two thin doors by cost
 * alone. Each cost is a Pair of a distance-based number and a tag (EXIT, THIN or THICK). The tag
 * breaks ties only when the numbers are within 1e-6.
 */
package merlin.data.egress.geom;

import java.util.Comparator;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Orders door search results between two locations:
 *
 * 1) by how many of the connecting edge(s) touch the origin and destination
 * points 2) ascending cost 3) for equal costs, thin doors before exits, and
 * thick doors last
 */
final class EgressDoorClosure2 implements Comparator<EgressDoor.SearchResult> {
	private final String EXIT = "EXIT";
	private final String THIN = "THIN";
	private final String THICK = "THICK";

	final Point3d loc1;
	final Point3d loc2;

	EgressDoorClosure2(Point3d loc1, Point3d loc2) {
		this.loc1 = loc1;
		this.loc2 = loc2;
	}

	@Override
	public int compare(EgressDoor.SearchResult r1, EgressDoor.SearchResult r2) {
		if (!r1.door.isThin() && !r2.door.isThin())
			return compareThick(r1, r2);
		else if (!r1.door.isThin() && r2.door.isThin())
			return compareThickThin(r1, r2);
		else if (r1.door.isThin() && !r2.door.isThin())
			return -1 * compareThickThin(r2, r1);
		else
			return compare(getCost(r1), getCost(r2));
	}

	private int compare(Pair<Double, String> pair1, Pair<Double, String> pair2) {
		// Costs within 1e-6 count as equal, and then the tags decide: EXIT sorts after THIN, and
		// THICK sorts after any other tag. For example, (5.0, EXIT) against (5.0000001, THIN)
		// returns 1, so the thin door comes first.
		int val = theUtil.compare(pair1.v1, pair2.v1, 1e-6);
		if (val != 0)
			return val;

		// costs are equal, so compare second objects

		// EXIT
		if (pair1.v2.equals(EXIT) && pair2.v2.equals(THIN))
			return 1;
		else if (pair2.v2.equals(EXIT) && pair1.v2.equals(THIN))
			return -1;
		// end EXIT

		else if (pair1.v2.equals(THICK) && !pair2.v2.equals(THICK))
			return 1;
		else if (pair2.v2.equals(THICK) && !pair1.v2.equals(THICK))
			return -1;
		else
			return Double.compare(pair1.v1, pair2.v1);
	}

	private Pair<Double, String> getCost(EgressDoor.SearchResult r) {
		EgressDoor door = r.door;
		if (door.isThin())
			return getThinCost(door);
		else
			return getThickCost(door);
	}

	private Pair<Double, String> getThinCost(EgressDoor door) {
		// A thin door's cost is twice the smaller sum of distances from the two locations to
		// boundary points 0 and 1.
		return new Pair<Double, String>(2 * getCost(door.d_attachedEdge1, door.d_boundary[0], door.d_boundary[1]),
				door.isExit() ? EXIT : THIN);
	}

	private Pair<Double, String> getThickCost(EgressDoor door) {
		// we use the distances of both locations to the connecting edges to
		// compute a cost and a multiplier
		double cost = 0, mult = 0.5;

		double d11 = Inter3D.distSqToNearestPtOnLineSeg(door.d_attachedEdge1.p1, door.d_attachedEdge1.p2, loc1);
		double d12 = Inter3D.distSqToNearestPtOnLineSeg(door.d_attachedEdge2.p1, door.d_attachedEdge2.p2, loc1);
		double d21 = Inter3D.distSqToNearestPtOnLineSeg(door.d_attachedEdge1.p1, door.d_attachedEdge1.p2, loc2);
		double d22 = Inter3D.distSqToNearestPtOnLineSeg(door.d_attachedEdge2.p1, door.d_attachedEdge2.p2, loc2);

		// The d values are squared distances. If both locations lie on edge1, the cost is 1 plus
		// their squared distances to edge2, and it is multiplied by 10; for example, d12=4 and
		// d22=0 give (1+4)*10=50.
		if (d11 + d21 < 1e-6) {
			cost = 1 + d12 + d22;
			mult = 10;
		} else if (d12 + d22 < 1e-6) {
			cost = 1 + d11 + d21;
			mult = 10;
		} else if (d11 > 1e-6 && d21 > 1e-6 && d12 > 1e-6 && d22 > 1e-6)
			mult = 20;

		// A cost of 0 means neither edge held both locations. In that case the distance sums to
		// both boundary pairs are added together, and the multiplier is 20 if no location touched
		// any edge, and 0.5 otherwise.
		if (cost == 0) {
			// too complicated so use tri-point method
			double myDist = door.d_boundary[0].distance(door.d_boundary[1]);

			double farDist = door.d_boundary[2].distance(door.d_boundary[3]);

			cost = getCost(door.d_attachedEdge1, door.d_boundary[0], door.d_boundary[1])
					+ getCost(door.d_attachedEdge2, door.d_boundary[2], door.d_boundary[3]);

			// The multiplier becomes 2 when the locations are more than 1.5 times the first
			// boundary width apart, or less than a quarter of the second boundary width apart.
			if (loc1.distance(loc2) > (1.5 * myDist) || loc1.distance(loc2) < (0.25 * farDist))
				mult = 2;
		}

		Double res = Double.valueOf(cost * mult);
		return new Pair<Double, String>(res, THICK);
	}

	/**
	 * Both pairings of the locations with the boundary points are tried, and the smaller sum is
	 * used, so swapping loc1 and loc2 leaves the cost unchanged.
	 */
	private double getCost(LineSeg3D edge, Point3d pBoundary1, Point3d pBoundary2) {
		// try reverse attachment between source and destination points (3D)
		return Math.min(getDist(loc1, pBoundary1) + getDist(loc2, pBoundary2),
				getDist(loc2, pBoundary1) + getDist(loc1, pBoundary2));
	}

	private double getDist(Point3d p1, Point3d p2) {
		return p1.distance(p2);
	}

	public int compareThickThin(EgressDoor.SearchResult r1, EgressDoor.SearchResult r2) {
		// The result is negated so that the door with more touches sorts earlier; for example, a
		// thick count of 2 against a thin count of 1 yields -1.
		int countPointsMean = -1 * Integer.compare(countPointsThick(r1.door), countPointsThin(r2.door));
		if (countPointsMean != 0)
			return countPointsMean;
		else
			return compare(getCost(r1), getCost(r2));
	}

	public int compareThick(EgressDoor.SearchResult r1, EgressDoor.SearchResult r2) {
		int countPoints1 = countPointsThick(r1.door);
		int countPoints2 = countPointsThick(r2.door);
		// Only a count of exactly 2 earns priority; counts of 0 and 1 fall through to the cost
		// comparison.
		if (countPoints1 == 2 && countPoints2 != 2)
			return -1;
		else if (countPoints1 != 2 && countPoints2 == 2)
			return 1;
		else
			return compare(getCost(r1), getCost(r2));
	}

	private int countPointsThin(EgressDoor door) {
		// score for thin door

		int total = 0;
		total += sharedPoint(door.d_attachedEdge1, loc1);
		total += sharedPoint(door.d_attachedEdge1, loc2);

		return total;
	}

	/**
	 * A count of 2 means the locations lie on opposite edges. If loc1 is off edge1 and loc2 is
	 * also off edge1, edge2 is never checked and the count stays 0.
	 */
	private int countPointsThick(EgressDoor door) {
		// score for thick door

		int total = 0;
		total += sharedPoint(door.d_attachedEdge1, loc1);
		if (total == 1) {
			total += sharedPoint(door.d_attachedEdge2, loc2);
		} else {
			total += sharedPoint(door.d_attachedEdge1, loc2);
			if (total == 1)
				total += sharedPoint(door.d_attachedEdge2, loc1);
		}

		return total;
	}

	private int sharedPoint(LineSeg3D edge, Point3d loc) {
		// The tolerance of 1e-12 on the squared distance is a distance of 1e-6.
		if (Inter3D.distSqToNearestPtOnLineSeg(edge.p1, edge.p2, loc) < 1e-12)
			return 1;
		else
			return 0;
	}
}
