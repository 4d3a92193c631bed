// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.nmt library (not available): use of an edge by a face loop.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/** The use of an edge by a face loop, along the edge (orient true: from v1 to v2) or against it. */
public class EdgeUse implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Edge edge;
	public final boolean orient;

	public EdgeUse(Edge edge, boolean orient) {
		this.edge = edge;
		this.orient = orient;
	}

	/** The vertex the use starts at. */
	public Vertex v1() {
		return orient ? edge.v1 : edge.v2;
	}

	/** The vertex the use ends at. */
	public Vertex v2() {
		return orient ? edge.v2 : edge.v1;
	}

	/** The edge's curve in the direction of the use. */
	public IParametric3D curve() {
		return orient ? edge.curve : edge.curve.reverse();
	}

	public Vector3d getTangent(double t) {
		return curve().getTangent(t);
	}
}
