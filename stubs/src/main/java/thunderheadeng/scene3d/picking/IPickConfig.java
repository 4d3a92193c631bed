// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.picking library (not available): one configuration (clipping region) that a pick runs under.
package thunderheadeng.scene3d.picking;

import thunderheadeng.geometry.ConvexHull;

public interface IPickConfig
{
	/** Only geometry inside this region may be hit. */
	ConvexHull getClippingRegion();
}
