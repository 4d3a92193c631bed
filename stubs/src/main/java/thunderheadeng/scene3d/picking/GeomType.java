// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.picking library (not available): kinds of picked primitive.
package thunderheadeng.scene3d.picking;

/** The kind of primitive a pick hit: a face, an edge or vertex of a face, a free edge (curve) or a free vertex (point). */
public enum GeomType
{
	FACE,
	FACE_EDGE,
	FACE_VERTEX,
	EDGE,
	VERTEX
}
