// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs.node library (not available): geometry node.
package thunderheadeng.geometry.objs.node;

import java.util.function.BiFunction;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * A geometry with its named element sets (such as texture coordinates).
 * As a geometry it is its local geometry.
 */
public interface IGeomNode extends IGeom {
	/** The node with all its geometry in world coordinates. */
	IGeomNode flatten();

	@Override
	IGeom getLocalGeom();

	/** A node whose element set 'name' maps primitive i to fn(i, its old element). */
	IGeomNode applyUVElements(String name, BiFunction<Integer, Object, Object> fn);

	/** The node without element sets that hold nothing. */
	IGeomNode prune();

	/** A transformed copy (this for the identity). */
	IGeomNode transform(TransformInfo xform);
}
