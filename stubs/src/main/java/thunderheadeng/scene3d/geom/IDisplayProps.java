// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.geom library (not available): the settings a display uses when it asks geometry for what to draw.
package thunderheadeng.scene3d.geom;

public interface IDisplayProps
{
	/** Largest distance between a curve and the lines drawn for it. */
	double getCurveError();

	/** Largest distance between a face and the triangles drawn for it. */
	double getFaceError();
}
