// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.nativebuffered renderer (not available): the display settings of the renderer.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IDisplayProps;

public interface INativeDisplayProps extends IDisplayProps
{
}
