// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.geom library (not available): the attributes of a material as read from a model file.
package thunderheadeng.scene3d.geom;

import java.awt.Color;

public interface IMatAttrs
{
	/** Diffuse colour, its alpha the opacity. */
	Color getColor();

	/** Image file of the texture, or null. */
	String getTextureFile();
}
