// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.geom library (not available): the display properties of the primitives of a geometry, by primitive index.
package thunderheadeng.scene3d.geom;

public interface IPropsSrc extends java.io.Serializable
{
	/** Properties of primitive i. */
	IPrimProps get(int i);

	/** How many primitives from i on (at most max) share the properties of primitive i. */
	int getUniformCount(int i, int max);
}
