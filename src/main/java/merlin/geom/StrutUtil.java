/*
 * Builds strut boundaries: a two-point segment or a four-point quadrilateral spanning part of one
 * line segment (the strut) and the facing part of another, given a mid parameter and a width on
 * each. The public calcStrutBoundary overloads feed the main overload, which narrows the parameter
 * ranges and may split them where the segments cross in 2D. It then passes each range to
 * calcStrutBoundaryNoCross, which cuts width-sized spans with getEdgeTs and turns them into corner
 * points. getCorrespondingT maps a point of one segment onto the other by rotating about where
 * their lines meet; getOverlap and the NaN-mid case depend on it. StrutParam and its helpers
 * convert between parameter spans and mid/width pairs; all methods are static and share no state.
 */
package merlin.geom;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.util.theUtil;

public class StrutUtil {

	/*******************************************************************************
	 * Strut utilities
	 */
	
	/**
	 * This method computes the StrutParam for the parameter range [t1, t2] on
	 * e1, clamped to its overlap with e2.
	 */
	public static StrutParam calcStrutParam(LineSeg e1, LineSeg e2, double t1, double t2, double testMargin, boolean suppressDupEndPointsOnClamp) {
		// The overlap is e2's endpoints mapped onto e1; Geometry.getEdgeSegment then cuts [t1, t2]
		// to it, and a null span makes toStrutParam return null too.
		double[] edgeRange = getOverlap(e1, e2);
		if (edgeRange == null)
			return null;
		double[] r1 = Geometry.getEdgeSegment(e1, t1, t2, edgeRange[0], edgeRange[1], testMargin, suppressDupEndPointsOnClamp);

		return toStrutParam(e1, r1);
	}

	/** Parameter range on e1 covered by e2, or null if they don't overlap. */
	static private double[] getOverlap(LineSeg e1, LineSeg e2) {
		
		// pj e2 onto e1
		double u1 = getCorrespondingT(e2, e1, e2.p1);
		// Both endpoints are mapped with clamping, so each u is in [0, 1] unless the mapping fails
		// with NaN.
		double u2 = getCorrespondingT(e2, e1, e2.p2);
		if (Double.isNaN(u1) || Double.isNaN(u2))
			return null;
		double[] edgeRange2 = Util.rectify(new double[] { u1, u2 });
		// The test treats [0] as the low end; since values are clamped, an e2 lying wholly past
		// e1's end gives [1, 1] and counts as no overlap.
		if (edgeRange2[0] >= 1 || edgeRange2[1] <= 0)
			return null;
		
		return edgeRange2;
	}
	
	/** Maps a point of e1 to the corresponding parameter on e2. Might return Double.NaN */
	public static double getCorrespondingT(LineSeg e1, LineSeg e2, Point3d p2, boolean clamp) {
		// p2 is expected on e1; its parameter on e2 is found by rotating e1's line onto e2's about
		// the point where the two lines meet.
		Vector3d t1 = e1.getTangent(0, ICurve.Orient.POSITIVE, false);
		Vector3d t2 = e2.getTangent(0, ICurve.Orient.POSITIVE, false);
		
		// Rotate so the same orientation
		Point3d p21 = e2.p1;
		// Flipping t2 and anchoring at e2.p2 makes both directions point the same way before the
		// axis and angle are taken.
		if (t1.dot(t2) < 0) {
			p21 = e2.p2;
			t2.negate();
		}
		Vector3d n2 = Util3D.cross(t2, t1);
		
		// Special case aligned
		if (theUtil.eq0(n2.dot(n2), 1e-12)) {
			t1.normalize();
			double u = Inter3D.nearestTOnLine(e2.p1, e2.getTangent(0, ICurve.Orient.POSITIVE, false), p2);
			if (clamp)
				u = Util.clampT(u, 0, 1);
			return u;
		}
		
		// rotate p2 in place (note assume copl)
		double ang = Util3D.angle(t1, t2, n2);
		n2.normalize();
		// project onto trans plane
		Point3d p11 = new Plane3d(n2, e2.p1).projectOntoPlane(e1.p1);
		// isect with target line
		double[] io = new double[2];
		if (!Inter3D.copLineLine(p11, t1, p21, t2, io, 1e-6))
			return Double.NaN;
		Point3d pr = Util3D.linePoint(p11, t1, io[0]);
		// The matrix is translate(pr) times rotate times translate(-pr): a rotation by ang about
		// axis n2 through the meeting point pr.
		Matrix4d m = Util.translateMat(pr.x, pr.y, pr.z);
		m.mul(Util.rotMat(n2.x, n2.y, n2.z, ang));
		m.mul(Util.translateMat(-pr.x, -pr.y, -pr.z));
		
		pr = new Point3d(p2);
		m.transform(pr);
		// on e2
		double u = Util3D.tOnLineSeg(e2.p1, e2.p2, pr);
		if (clamp)
			u = Util.clampT(u, 0, 1);
		return u;
	}
	/**
	 * Clamping form, used by getOverlap and the NaN-mid path of calcStrutBoundaryNoCross.
	 */
	public static double getCorrespondingT(LineSeg e1, LineSeg e2, Point3d p2) {
		return getCorrespondingT(e1, e2, p2, true);
	}
	
	/**
	 * Converts the parameter ranges on both curves to midpoints and widths.
	 */
	public static Point3d[] calcStrutBoundaryFull(LineSeg strut, LineSeg other,
			double t1min01, double t1max01,
			double t2min01, double t2max01) {
		// Example: t1 range [0.2, 0.6] on a strut of length 10 gives mid 0.4 and width 4 in length
		// units.
		double e1mid = (t1min01+t1max01) * 0.5;
		double w1 = (t1max01-t1min01)*strut.length();
		double e2mid = (t2min01+t2max01) * 0.5;
		double w2 = (t2max01-t2min01)*other.length();
		return calcStrutBoundary(strut, other, e1mid, w1, e2mid, w2);
	}
	public static Point3d[] calcStrutBoundary(LineSeg strut, LineSeg other, double midt, double w) {
		// A NaN e2mid makes calcStrutBoundaryNoCross derive the other mid from the strut mid; w is
		// reused as the other width.
		return calcStrutBoundary(strut, other, midt, w, Double.NaN, w);
	}
	public static Point3d[] calcStrutBoundary(LineSeg strut, LineSeg other, double midt, double w, double w2) {
		return calcStrutBoundary(strut, other, midt, w, Double.NaN, w2);
	}
	public static Point3d[] calcStrutBoundary(LineSeg strut, LineSeg other, double midt, double w, double e2mid, double w2) {
		// When testAligned holds, both ranges shrink to the mutual overlap; if either mapping
		// fails the full [0, 1] ranges stay.
		boolean opp = Util3D.testAligned(strut.p1, strut.getTangent(0, ICurve.Orient.POSITIVE, true), other.p2, other.getTangent(0, ICurve.Orient.POSITIVE, true), 1e-6, 1e-12);
		double[] e1range = new double[] { 0, 1 };
		double[] e2range = new double[] { 0, 1 };
		// Find overlap for opp curves
		if (opp) {
			double[] o12 = getOverlap(strut, other);
			double[] o21 = getOverlap(other, strut);
			if (o12 != null && o21 != null) {
				e1range = o12;
				e2range = o21;
			}
		}
		boolean sameorient = sameOrient(strut, other);
		Function<StrutTest, Point3d[]> calc = t -> {
			return calcStrutBoundaryNoCross(strut, t.e1range, other, t.e2range, t.midte1, w, t.midte2, w2);
		};
		// 2D intersection, ignores z
		double[] ints = thunderheadeng.geometry.Inter2D.isectLineSegLineSeg(
				strut.p1.x, strut.p1.y, strut.p2.x, strut.p2.y,
				other.p1.x, other.p1.y, other.p2.x, other.p2.y,
				1e-6);
		// Only an intersection strictly inside one of the ranges counts
		if (ints != null) {
			if ((theUtil.le(ints[0], e1range[0], 1e-6) || theUtil.ge(ints[0], e1range[1], 1e-6)) && (theUtil.le(ints[1], e2range[0], 1e-6) || theUtil.ge(ints[1], e2range[1], 1e-6)))
				ints = null;
		}

		if (ints != null) {
			StrutTest t1, t2;
			// The crossing splits each range in two; for opposite orientations the other's
			// parameter runs backwards, so the strut's before-half pairs with the other's
			// after-half.
			if (sameorient) {
				t1 = new StrutTest(midt, e2mid, e1range[0], ints[0], e2range[0], ints[1]);
				t2 = new StrutTest(midt, e2mid, ints[0], e1range[1], ints[1], e2range[1]);
			} else {
				t1 = new StrutTest(midt, e2mid, e1range[0], ints[0], ints[1], e2range[1]);
				t2 = new StrutTest(midt, e2mid, ints[0], e1range[1], e2range[0], ints[1]);
			}
			// Note could be both null
			Point3d[] p1 = calc.apply(t1);
			Point3d[] p2 = calc.apply(t2);
			
			// Pick the side the struts lie on, if they lie fully before or after the intersection
			double[] r1 = getEdgeTs(strut, midt, w, e1range[0], e1range[1], true);
			if (r1 != null) {
				boolean b1 = midt <= ints[0] && theUtil.le(r1[1], ints[0], 1e-6); // before
				boolean a1 = midt >  ints[0] && theUtil.ge(r1[0], ints[0], 1e-6); // after
				if (Double.isNaN(e2mid)) {
					if (b1)
						return p1;
					if (a1)
						return p2;
				} else {
					double[] r2 = getEdgeTs(other, e2mid, w2, e2range[0], e2range[1], true);
					if (r2 != null) {
						boolean b2 = e2mid <= ints[1] && theUtil.le(r2[1], ints[1], 1e-6); // before
						boolean a2 = e2mid >  ints[1] && theUtil.ge(r2[0], ints[1], 1e-6); // after
						// For opposite orientation the other's before/after are swapped so that
						// "before" always means the half built in t1.
						if (!sameorient) {
							boolean t = b2;
							b2 = a2;
							a2 = t;
						}
						if (b1 && b2)
							return p1;
						if (a1 && a2)
							return p2;
						// The struts sit on opposite sides of the crossing, so no single half
						// holds both.
						if (b1 && a2 || a1 && b2)
							return null;
						// Only one of the struts fits before/after
						if (b1 != b2)
							return p1;
						if (a1 != a2)
							return p2;
					}
				}
			}
			
			// If one half gave no boundary the other is returned, even if it is null too.
			if (p1 == null && p2 == null)
				return null;
			if (p2 == null)
				return p1;
			if (p1 == null)
				return p2;
			// If both, prefer the valid one, then the larger one, then the one containing midt
			ToDoubleFunction<Point3d[]> area = b -> {
				// The measure for a quad is the shorter of its two edges (p[0]-p[1] on the strut,
				// p[2]-p[3] on other), squared.
				return b.length == 2 ? b[0].distanceSquared(b[1]) : Math.min(b[0].distanceSquared(b[1]), b[2].distanceSquared(b[3]));
			};
			List<Predicate<Point3d[]>> validators = Arrays.asList(
					StrutUtil::isValidBoundaryStrict,
					StrutUtil::isValidBoundaryLessStrict
			);
			Map<StrutTest, Point3d[]> m = new HashMap<>();
			m.put(t1, p1);
			m.put(t2, p2);
			// Validators are tried in order: a boundary passing one the other fails wins; if both
			// pass, or none passes, area decides, larger first; ties go to the half whose clamped
			// mid still equals midt.
			Comparator<StrutTest> comp = (s1, s2) -> {
				Point3d[] a1 = m.get(s1);
				Point3d[] a2 = m.get(s2);
				for (Predicate<Point3d[]> validator : validators) {
					boolean v1 = validator.test(a1);
					boolean v2 = validator.test(a2);
					if (v1 && v2)
						break;
					if (v1)
						return -1;
					if (v2)
						return 1;
				}
				double ar1 = area.applyAsDouble(a1);
				double ar2 = area.applyAsDouble(a2);
				int ac = Double.compare(ar2, ar1);
				if (ac != 0)
					return ac;
				if (s1.midte1 == midt)
					return -1;
				if (s2.midte1 == midt)
					return 1;
				return 0;
			};
			return comp.compare(t1, t2) <= 0 ? p1 : p2;
		}

		return calc.apply(new StrutTest(midt, e2mid, e1range[0], e1range[1], e2range[0], e2range[1]));
	}
	private static boolean sameOrient(LineSeg strut, LineSeg other) {
		Vector3d v1 = strut.getTangent(0, ICurve.Orient.POSITIVE, false);
		Vector3d v2 = other.getTangent(0, ICurve.Orient.POSITIVE, false);
		return v1.dot(v2) >= 0;
	}
	/**
	 * One candidate half: ranges on both segments plus mids clamped into them; a NaN midte2 stays
	 * NaN.
	 */
	private static class StrutTest {
		public final double midte1;
		public final double midte2;
		public final double[] e1range;
		public final double[] e2range;
		public StrutTest(double midte1, double midte2, double estart1, double eend1, double estart2, double eend2) {
			// Clamping keeps the assertions in calcStrutBoundaryNoCross true, e.g. midt 0.8 with
			// range [0, 0.5] becomes 0.5.
			this.midte1 = Util.clampT(midte1, estart1, eend1);
			this.midte2 = Double.isNaN(midte2) ? midte2 : Util.clampT(midte2, estart2, eend2);
			this.e1range = new double[] { estart1, eend1 };
			this.e2range = new double[] { estart2, eend2 };
		}
	}
	/**
	 * A quad is rejected if any of the four corner triangles has a normal with z below zero
	 * (tolerance 1e-6); degenerate triangles with null normals are skipped.
	 */
	private static boolean isValidBoundaryStrict(Point3d[] p) {
		if (p.length == 2)
			return true;
		// Check the normal of each corner triangle
		List<Vector3d> ns = Arrays.asList(
				Util3D.simplePolygonNormal(Arrays.asList(new Point3d[] { p[0], p[1], p[2] }), true),
				Util3D.simplePolygonNormal(Arrays.asList(new Point3d[] { p[2], p[3], p[0] }), true),
				Util3D.simplePolygonNormal(Arrays.asList(new Point3d[] { p[0], p[1], p[3] }), true),
				Util3D.simplePolygonNormal(Arrays.asList(new Point3d[] { p[1], p[2], p[3] }), true)
				);
		for (Vector3d n : ns)
			if (n != null && theUtil.lt0(n.z, 1e-6))
				return false;
		return true;
	}
	/**
	 * Only the whole polygon's normal is checked, and here a null normal fails.
	 */
	private static boolean isValidBoundaryLessStrict(Point3d[] p) {
		if (p.length == 2)
			return true;
		Vector3d n = Util3D.simplePolygonNormal(Arrays.asList(p), true);
		return n != null && theUtil.ge0(n.z, 1e-6);
	}

	/*******************************************************************************
	 * Calc strut boundary
	 */

	/**
	 * Assumes midte1 is within e1range.
	 * 
	 * Returns: null if the corresponding midt on other can't be found or an
	 *          edge segment is missing or empty.
	 */
	private static Point3d[] calcStrutBoundaryNoCross(LineSeg strut, double[] e1range, LineSeg other, double[] e2range, double midte1, double w, double midte2, double w2) {
		assert theUtil.ge(midte1, e1range[0], 1e-6);
		assert theUtil.le(midte1, e1range[1], 1e-6);
	
		// Without a given mid on other, the strut point at midte1 is mapped across; a failed
		// mapping gives null.
		if (Double.isNaN(midte2)) {
			midte2 = getCorrespondingT(strut, other, strut.evaluate(midte1));
			if (Double.isNaN(midte2))
				return null;
		}
		
		boolean clamp = true;
		double[] r1 = getEdgeTs(strut, midte1, w, e1range[0], e1range[1], clamp);
		if (r1 == null)
			return null;
		double[] r2 = getEdgeTs(other, midte2, w2, e2range[0], e2range[1], clamp);
		if (r2 == null)
			return null;
		
		return calcStrutBoundaryNoCross(strut, r1, other, r2);
	}
	private static Point3d[] calcStrutBoundaryNoCross(LineSeg strut, double[] r1, LineSeg other, double[] r2) {
		// Exact equality: a zero-length span on either segment yields no boundary.
		if (r1[0] == r1[1] || r2[0] == r2[1])
			return null;
		
		boolean opp = !sameOrient(strut, other);
		
		// Calc vtx
		Point3d p1 = strut.evaluate(r1[0]);
		Point3d p2 = strut.evaluate(r1[1]);
		Point3d p3 = other.evaluate(r2[0]);
		Point3d p4 = other.evaluate(r2[1]);

		// Swapping makes p3 face p1 and p4 face p2 when the segments run in opposite directions.
		if (opp) {
			Point3d t = p3;
			p3 = p4;
			p4 = t;
		}

		boolean v1 = p3.epsilonEquals(p1, 1e-6);
		boolean v2 = p4.epsilonEquals(p2, 1e-6);
		if (v1 && v2)
			return new Point3d[] { p1, p2 }; // degenerate case

		// The order goes back along the strut, then forward along other, so the quad's sides don't
		// cross.
		return new Point3d[] { p2, p1, p3, p4 };
	}
	/**
	 * The infinite lines are intersected, and null is returned when Util.clampTIfValid rejects the
	 * parameters against [0, 1] with tol.
	 */
	private static double[] isectLinesegLineseg(Point2d p1a, Point2d p1b, Point2d p2a, Point2d p2b, double tol) {
		double[] isect = thunderheadeng.geometry.Inter2D.isectLineLine(p1a, Util2D.vector(p1a, p1b), p2a, Util2D.vector(p2a, p2b), 1e-12);
		if (isect == null)
			return null;
		if (!Util.clampTIfValid(isect, 0, 1, tol))
			return null;
		return isect;
	}
	private static double[] getEdgeTs(LineSeg strut, double midte1, double w, double r1min, double r1max, boolean clamp) {
		// Half the width in parameter units is w*0.5/length; e.g. length 10, mid 0.5, w 2 gives
		// [0.4, 0.6] before cutting to [r1min, r1max].
		double ee = 0.5;
		double u1 = midte1 - w * ee / strut.length();
		double u2 = midte1 + w * ee / strut.length();
		if (clamp) {
			return Geometry.getEdgeSegment(strut, u1, u2, r1min, r1max, 0.0, true);
		}
		u1 = Util.clampT(u1, r1min, r1max);
		u2 = Util.clampT(u2, r1min, r1max);
		return new double[] { u1, u2 };
	}
	
	/**
	 * midt is a parameter on the strut; width is in length units.
	 */
	public static class StrutParam {
		public final double midt;
		public final double width;
		public StrutParam(double midt, double width) {
			this.midt = midt;
			this.width = width;
		}
	}
	
	public static StrutParam toStrutParam(LineSeg strut, double[] r1) {
		if (r1 == null)
			return null;
		// Example: r1 [0.2, 0.6] on length 5 gives midt 0.4 and width 2.
		double midu = (r1[0]+r1[1]) * 0.5;
		double w = strut.length() * Math.abs((r1[1]-r1[0]));
		
		return new StrutParam(midu, w);
	}

	public static Point3d[] calcStrutBoundary(LineSeg strut, StrutParam p) {
		// Inverse of toStrutParam: width 2 on length 5 gives hf 0.2, so midt 0.4 yields parameters
		// 0.2 and 0.6, evaluated without clamping.
		double hf = 0.5 * p.width / strut.length();
		return new Point3d[] {
				strut.evaluate(p.midt - hf),
				strut.evaluate(p.midt + hf)
		};
	}

}
