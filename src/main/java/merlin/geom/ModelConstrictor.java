package merlin.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;

/**
 * Finds the narrow gaps between the boundary edges of a model, across which
 * new boundary edges close the model.
 */
public class ModelConstrictor {

	/** Tells what the edges of a model are. */
	public interface IEdgeClassifier {
		/** @return true if the edge is a boundary (wall) edge */
		boolean isBoundary(Edge e);

		/** @return true if the edge lies inside the walkable area and is ignored */
		boolean isInternal(Edge e);

		/** @return true if a closing edge may end inside the edge, splitting it */
		boolean canSplit(Edge e);
	}

	/**
	 * Finds the constrictions: for each end of a boundary edge, the nearest
	 * point of another boundary edge within the gap tolerance, when the gap
	 * between them crosses a face of the model.
	 *
	 * @return the closing edges, each as the list of its points
	 */
	public static List<List<Point3d>> findConstrictionEdges(Model model, IEdgeClassifier classifier, double gapTol) {
		List<List<Point3d>> ret = new ArrayList<>();
		Set<String> found = new LinkedHashSet<>();
		for (Vertex v : model.getVerts()) {
			if (!hasBoundaryEdge(v, classifier))
				continue;
			Point3d p = v.loc;
			AABox box = new AABox(new Point3d(p.x - gapTol, p.y - gapTol, p.z - gapTol),
					new Point3d(p.x + gapTol, p.y + gapTol, p.z + gapTol));

			Point3d best = null;
			double bestDist = gapTol;
			for (Edge e : model.findEdge(box)) {
				if (!classifier.isBoundary(e) || classifier.isInternal(e) || v.edges.contains(e))
					continue;
				Point3d q = Inter3D.nearestPointOnLineSeg(e.v1.loc, e.v2.loc, p);
				if (!classifier.canSplit(e))
					q = p.distance(e.v1.loc) <= p.distance(e.v2.loc) ? e.v1.loc : e.v2.loc;
				double d = p.distance(q);
				if (d > 1e-9 && d <= bestDist && !isNeighbor(v, q)) {
					best = q;
					bestDist = d;
				}
			}
			if (best == null)
				continue;

			Point3d mid = new Point3d();
			mid.interpolate(p, best, 0.5);
			if (model.findFace(mid) == null)
				continue;
			String key1 = key(p, best), key2 = key(best, p);
			if (found.contains(key2) || !found.add(key1))
				continue;
			ret.add(new ArrayList<>(Arrays.asList(new Point3d(p), new Point3d(best))));
		}
		return ret;
	}

	private static boolean hasBoundaryEdge(Vertex v, IEdgeClassifier classifier) {
		for (Edge e : v.edges) {
			if (classifier.isBoundary(e) && !classifier.isInternal(e))
				return true;
		}
		return false;
	}

	/** @return true if q is the other end of an edge at v */
	private static boolean isNeighbor(Vertex v, Point3d q) {
		for (Edge e : v.edges) {
			if (e.v1.loc.epsilonEquals(q, 1e-9) || e.v2.loc.epsilonEquals(q, 1e-9))
				return true;
		}
		return false;
	}

	private static String key(Point3d a, Point3d b) {
		return String.format("%.9g,%.9g,%.9g;%.9g,%.9g,%.9g", a.x, a.y, a.z, b.x, b.y, b.z);
	}
}
