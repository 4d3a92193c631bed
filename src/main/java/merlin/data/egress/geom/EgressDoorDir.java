package merlin.data.egress.geom;

import java.awt.Color;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.egress.IEgressObj;
import merlin.geom.IMerlinDispProps;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
* 
* Specifies the allowed movement orientation for a door (or as a sub-component
* of connectors).
* 
*/
public enum EgressDoorDir {
	/**
	 * ALL and NONE carry a null vec; adjustForDoor returns null for them.
	 */
	ALL(null, Intl.intl("Open")), // bi-direction
	NONE(null, Intl.intl("Closed")), // fully closed
	EAST(new Vector2d(1, 0), Intl.intl("+X")), // moving left to right (+x dir)
	WEST(new Vector2d(-1, 0), Intl.intl("-X")), // moving right to left (-x dir)
	NORTH(new Vector2d(0, 1), Intl.intl("+Y")), // moving south to north (+y dir)
	SOUTH(new Vector2d(0, -1), Intl.intl("-Y")), // moving north to south (-y dir)
	;

	/**
	 * The 2D vector (normalized) that defines the door transit orientation.
	 * Component z-coord is assumed to be 0 (not stored). Null for ALL and NONE.
	 */
	public final Vector2d vec;
	public final String name;

	private EgressDoorDir(Vector2d vec, String name) {
		this.vec = vec;
		this.name = name;
	}

	public EgressDoorDir flip() {
		switch (this)
		{
		case EAST:
			return WEST;
		case WEST:
			return EAST;
		case NORTH:
			return SOUTH;
		case SOUTH:
			return NORTH;
		default:
			// ALL and NONE are their own flip.
			return this;
		}
	}

	public static EgressDoorDir toDir(Vector2d vec) {
		// A null vector maps to ALL, never to NONE.
		if (vec == null)
			return ALL;

		// Copied so that the caller's vector is not normalized in place.
		vec = new Vector2d(vec);
		vec.normalize();
		// The x component decides first: (1, 1) normalizes to (0.707, 0.707) and gives EAST. A
		// zero vector normalizes to NaN, fails every test and gives SOUTH.
		if (vec.getX() >= 0.5)
			return EgressDoorDir.EAST;
		else if (vec.getX() < -0.5)
			return EgressDoorDir.WEST;
		else if (vec.getY() >= 0.5)
			return EgressDoorDir.NORTH;
		else
			return EgressDoorDir.SOUTH;
	}

	/**
	 * returns a vector direction for a door that is similar to the passed vector,
	 * but reoriented to the rotated door
	 */
	public Vector2d adjustForDoor(LineSeg edge) {
		return adjustForDoor(vec, edge);
	}

	/**
	 * returns a vector direction for a door that is similar to the passed vector,
	 * but reoriented to the passed door
	 */
	public static Vector2d adjustForDoor(Vector2d doorVec, LineSeg edge) {
		if (doorVec == null)
			return null;

		// convert to regular EgressDoor direction (horizontal, or verticle)
		Vector3d tan = edge.getTangent(0, ICurve.Orient.POSITIVE, true);

		// Z cross the tangent turns it 90 degrees counterclockwise in the xy-plane: tangent (1, 0,
		// 0) gives normal (0, 1, 0).
		Vector3d norm = Util3D.cross(GeomConstants.VEC3D_ZPOS, tan);

		Vector2d door = new Vector2d(norm.x, norm.y);
		door.normalize();
		// The result is the edge normal turned toward doorVec, not doorVec itself; a doorVec
		// perpendicular to it (dot 0) keeps the unflipped normal.
		if (doorVec.dot(door) < 0)
			door.negate();
		return door;
	}

	/**
	 * converts a standard door line segment into an door direction enum constant.
	 * 
	 * @param door a segment used as a door
	 * @param flip selects the positive (true) or negative (false) tangent
	 *             orientation of the segment
	 */
	public static EgressDoorDir toDir(LineSeg door, boolean flip) {
		// With flip true, a segment running +x has normal (0, 1) and gives NORTH.
		Vector3d tan = door.getTangent(0, (flip ? ICurve.Orient.POSITIVE : ICurve.Orient.NEGATIVE), true);

		Vector3d norm = Util3D.cross(GeomConstants.VEC3D_ZPOS, tan);

		return toDir(new Vector2d(norm.x, norm.y));
	}

	/**
	 * General topology display symbol
	 * 
	 * @param doorGeom the door geometry that we're talking about
	 * @param opts     the props to use
	 * @param direc    the direction of the door
	 * @param poly     the door segments poly
	 * @param occ1     the first adjacent occupiable
	 * @param occ2     the second adjacent occupiable, for egressLink
	 * @param pb       the props builder to use
	 */
	public static IGeom generateDisplayGeom(IEgressObj doorGeom, IMerlinDispProps opts, Vector2d direc, Point3d[] poly,
			IEgressOccupiable occ1, IEgressOccupiable occ2, PropsBuilder pb) {

		int drawOpts = opts.getDoorDrawOptions();
		// bit 1 of the draw options enables the direction arrow
		if (direc == null || (drawOpts & 1) == 0)
			return EmptyGeom.INSTANCE;

		Vector3d dir = new Vector3d(direc.x, direc.y, 0);

		// The sign of the z component says which side of the last poly segment dir points to; that
		// picks the occupiable and, for a four-point poly, the boundary pair.
		boolean side1 = Util3D.cross(dir, Util3D.vector(poly[poly.length - 2], poly[poly.length - 1])).z >= 0;
		IEgressOccupiable occ = side1 ? occ2 : occ1;

		Point3d pt1, pt2;
		// A two-point poly is used as is; any other length must hold at least four points.
		if (poly.length == 2) {
			pt1 = poly[0];
			pt2 = poly[1];
		} else {
			pt1 = (side1 ? poly[2] : poly[0]);
			pt2 = (side1 ? poly[3] : poly[1]);
		}

		// Arrow size is half the opening width, capped at 2 ft (0.6096 m): a 1 m opening gives
		// 0.5.
		double dist = Math.min(Util.feetToMeters(2), pt1.distance(pt2) * 0.5);
		Point3d ctr = Util3D.getMidPoint(pt1, pt2);
		if (occ != null) {
			// now project dir onto the polygon plane
			Face polyFace = occ.getModel().findFace(ctr);
			if (polyFace != null) {
				// dir is both source and result; this works because every read of v happens before
				// result.set.
				projectAlongZ(dir, polyFace.plane, dir, true);
			}
		}

		Vector3d dir0 = Util3D.vectorN(pt1, pt2);
		dir0.scale(dist * 0.5);

		Point3d pt0 = Util3D.add(ctr, dir0);
		Point3d ptC = Util3D.add(ctr, (Vector3d) Util3D.scale(dir, dist * 0.5));
		Point3d pt01 = Util3D.sub(ctr, dir0);

		// create arrow
		Triangle t = new Triangle(pt0, ptC, pt01).transform(TransformUtil.translate(0, 0, 0.003).getInfo(), 0);
		// Props are added in the same order as the triangle and outline in the returned group;
		// keep the two in step.
		pb.add(new IPrimProps.Face(Color.BLACK, null, 0));
		PolyLine l = new PolyLine(new Point3d[] { t.p1, t.p2, t.p3, t.p1 });
		pb.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));

		return GeomUtil.group(t, l);
	}

	/**
	 * projects the passed vector along the Z-direction unto the passed plane
	 * 
	 * @param result    store the result here
	 * @param p         plane
	 * @param v         source vector -- not modified
	 * @param preserveV if true, the result will always be the same length as the
	 *                  source vector
	 * @throws NullPointerException if v or result are null
	 * @return a projected vector that lies on the plane in the Z direction.
	 */
	private static Vector3d projectAlongZ(Vector3d result, Plane3d p, Vector3d v, boolean preserveV) {
		// The plane normal is (p.x, p.y, p.z). For normal (0, 1, 1) and v = (0, 1, 0), zVal = -1,
		// and with preserveV the result is (0, 0.707, -0.707). A vertical plane (p.z = 0) yields
		// straight up.
		if ((v.x == 0 && v.y == 0) || p.x * v.x + p.y * v.y + p.z * v.z == 0) {
			// plane and v are parallel
			result.set(v.x, v.y, v.z);
			return result;
		} else if (p.z == 0) {
			// Z dir means nothing in terms of the plane
			result.set(0, 0, 1);
			return result;
		} else {
			// pick a z value that ensures the passed vector will be on the plane
			double zVal = (-p.x * v.x - p.y * v.y) / p.z;
			if (preserveV) {
				// normalize and then re-scale the z direction
				double len = v.length();
				result.set(v.x, v.y, zVal);
				result.normalize();
				result.scale(len);
				return result;
			} else {
				result.set(v.x, v.y, zVal);
				return result;
			}
		}
	}

	/**
	 * Constructs a map view of the enum
	 */
	public static Map<EgressDoorDir, String> getMap(Predicate<EgressDoorDir> filter) {
		// should preserve the order of the enum values
		Map<EgressDoorDir, String> data = new LinkedIdentityHashMap<>();
		for (EgressDoorDir val : EgressDoorDir.values()) {
			if (filter.test(val)) {
				// val.name is the localized label field, not Enum.name().
				data.put(val, val.name);
			}
		}

		return data;
	}
}
