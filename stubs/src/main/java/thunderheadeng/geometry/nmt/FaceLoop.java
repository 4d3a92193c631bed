// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.nmt library (not available): closed loop of edge uses.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A closed chain of edge uses; each use ends where the next starts. An outer loop runs
 * counter-clockwise about its face's normal, holes clockwise; edges inside the face (with the face on
 * both sides) are used twice, once each way.
 */
public class FaceLoop implements Serializable {
	private static final long serialVersionUID = 1L;

	public final List<EdgeUse> edges = new ArrayList<>();

	/** The vertices the uses start at, in order. */
	List<Vertex> verts() {
		List<Vertex> v = new ArrayList<>(edges.size());
		for (EdgeUse u : edges) v.add(u.v1());
		return v;
	}
}
