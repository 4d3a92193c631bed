// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.nmt library (not available): triangles of a face.
package thunderheadeng.geometry.nmt;

import javax.vecmath.Point3d;

/** Triangles over shared points: three indices into verts per triangle, counter-clockwise about the face normal. */
public class Triangulation {
	public final Point3d[] verts;
	public final int[] tris;

	public Triangulation(Point3d[] verts, int[] tris) {
		this.verts = verts;
		this.tris = tris;
	}
}
