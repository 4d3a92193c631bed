// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.geom library (not available): a material that display properties refer to.
package thunderheadeng.scene3d.geom;

public interface IMaterial extends java.io.Serializable
{
}
