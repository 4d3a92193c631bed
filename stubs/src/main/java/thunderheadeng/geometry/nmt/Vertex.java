// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.nmt library (not available): vertex of the non-manifold model.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/** A vertex: its location, the edges that meet at it, and (for a vertex without edges) the face it lies in. */
public class Vertex implements Serializable {
	private static final long serialVersionUID = 1L;

	public Point3d loc;
	public final List<Edge> edges = new ArrayList<>();
	/** The face a vertex without edges lies in, or null. */
	public Face face;
	public int[] groups = { 0 };

	public Vertex(Point3d loc) {
		this.loc = new Point3d(loc);
	}

	/** The edge between this vertex and the other one, or null. */
	public Edge edgeTo(Vertex other) {
		for (Edge e : edges) {
			if (e.other(this) == other) return e;
		}
		return null;
	}

	@Override
	public String toString() {
		return "Vertex" + loc;
	}
}
