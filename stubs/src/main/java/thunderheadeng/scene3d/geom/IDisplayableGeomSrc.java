// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.geom library (not available): an object that can be shown as geometry in a scene.
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.AABox;

public interface IDisplayableGeomSrc
{
	/** Properties for geometry shown without its own. */
	IPropsSrc DEF_PROPS = new UniformProps(IPrimProps.DEF);

	/** Bounds of the geometry, or null if unbounded. */
	AABox getBounds();

	DisplayGeom getDisplayGeom(IDisplayProps displayProps);

	boolean isVisible();

	void setVisible(boolean visible);
}
