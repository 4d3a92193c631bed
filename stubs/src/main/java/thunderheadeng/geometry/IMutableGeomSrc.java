// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): source of replaceable geometry.
package thunderheadeng.geometry;

import thunderheadeng.geometry.objs.node.IGeomNode;

/** An object whose geometry can be read and replaced (e.g. after a transform or a handle drag). */
public interface IMutableGeomSrc {
	IGeomNode getGeom();

	void setGeom(IGeomNode geom);
}
