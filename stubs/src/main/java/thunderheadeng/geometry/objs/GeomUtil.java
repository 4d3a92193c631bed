// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): geometry helpers.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

/** Exploding, grouping and converting geometry. */
public final class GeomUtil {
	private GeomUtil() {
	}

	/**
	 * The parts of the geometry that are of the given type, in primitive order: the geometry is exploded
	 * (down to primitives) until parts of that type are met.
	 */
	public static <T> List<T> explode(IGeom geom, Class<T> type) {
		List<T> dst = new ArrayList<>();
		explode(geom, type, dst);
		return dst;
	}

	private static <T> void explode(IGeom geom, Class<T> type, List<T> dst) {
		if (geom == null) return;
		if (type.isInstance(geom)) {
			dst.add(type.cast(geom));
		} else if (geom.canExplode()) {
			for (IGeom g : geom.explode(new ArrayList<IGeom>())) {
				if (g != geom) explode(g, type, dst);
			}
		}
	}

	/** The curves of the geometry as line segments (curved ones within tol). */
	public static List<LineSeg> convertToLineSegs(double tol, IGeom geom) {
		return getLineSegs(tol, explode(geom, ICurve.class));
	}

	/** The curves as line segments (curved ones within tol). */
	public static List<LineSeg> getLineSegs(double tol, Collection<? extends ICurve> curves) {
		List<LineSeg> out = new ArrayList<>();
		for (ICurve c : curves) {
			if (c instanceof LineSeg) {
				out.add((LineSeg) c);
				continue;
			}
			Mesh m = c.getSegments(tol);
			for (int i = 0; i + 1 < m.indices.length; i += 2) out.add(new LineSeg(m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]]));
		}
		return out;
	}

	/** The face as triangles (within tol). */
	public static List<Triangle> getTriangles(double tol, IFace face) {
		List<Triangle> out = new ArrayList<>();
		if (face instanceof Triangle) {
			out.add((Triangle) face);
			return out;
		}
		Mesh m = face.triangulate(tol);
		for (int i = 0; i < m.getNumElements(); i++) out.add((Triangle) m.getElement(i));
		return out;
	}

	public static IGeom group(List<? extends IGeom> geoms) {
		return new GeomGroup(geoms);
	}

	public static IGeom group(IGeom... geoms) {
		return new GeomGroup(Arrays.asList(geoms));
	}

	/** True if the geometry has no primitives. */
	public static boolean isEmpty(IGeom geom) {
		return geom == null || geom.getNumPrims(IGeom.FACES | IGeom.CURVES | IGeom.POINTS) == 0;
	}

	/** A Catmull-Rom spline through the points (or nothing if there are fewer than two). */
	public static <T extends Point3d> ICurve generatePathCatmullRom(List<T> points, boolean looped, CatmullRomSpline.Type type) {
		return new CatmullRomSpline(points, looped, type);
	}
}
