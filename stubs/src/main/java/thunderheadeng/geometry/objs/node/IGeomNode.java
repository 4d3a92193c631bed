// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs.node library (not available): geometry node.
package thunderheadeng.geometry.objs.node;

import java.util.function.BiFunction;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * A geometry with its per-primitive elements and named element sets (such as texture coordinates).
 * As a geometry it is its local geometry.
 */
public interface IGeomNode extends IGeom {
	/** The node with all its geometry in world coordinates. */
	IGeomNode flatten();

	@Override
	IGeom getLocalGeom();

	/** The per-primitive elements of the geometry. */
	IElemSource getElements();

	/** The named element set, or null. */
	IElemSource getElements(String name);

	/** A node whose element set 'name' maps primitive i to fn(i, its old element). */
	IGeomNode applyUVElements(String name, BiFunction<Integer, Object, Object> fn);

	/** The node without element sets that hold nothing. */
	IGeomNode prune();

	@Override
	IGeomNode transform(TransformInfo xform);
}
