// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.nmt library (not available): edge of the non-manifold model.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;

/**
 * A straight edge from v1 to v2, the faces that use it and its groups (group 1 marks a boundary,
 * i.e. a wall, by the callers' convention). The curve always follows the current vertex locations.
 */
public class Edge extends AGrouped {
	private static final long serialVersionUID = 1L;

	public Vertex v1, v2;
	public final List<Face> faces = new ArrayList<>();
	/** The edge as a curve from v1 (t = 0) to v2 (t = 1). */
	public final IParametric3D curve = new Curve();

	public Edge(Vertex v1, Vertex v2, int[] groups) {
		super(groups);
		this.v1 = v1;
		this.v2 = v2;
	}

	/** The other end of the edge. */
	public Vertex other(Vertex v) {
		return v == v1 ? v2 : v == v2 ? v1 : null;
	}

	@Override
	public String toString() {
		return "Edge[" + v1.loc + " - " + v2.loc + "]";
	}

	/** Live view of the edge as a segment. */
	private final class Curve implements IParametric3D, Serializable {
		private static final long serialVersionUID = 1L;

		public Point3d get(double t) {
			return Util3D.linesegPoint(v1.loc, v2.loc, t);
		}

		public Vector3d getTangent(double t) {
			return Util3D.vector(v1.loc, v2.loc);
		}

		public boolean isLinear() {
			return true;
		}

		public double length() {
			return v1.loc.distance(v2.loc);
		}

		public IParametric3D reverse() {
			return new LineSeg3D(v2.loc, v1.loc);
		}
	}
}
