// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.nativebuffered renderer (not available): an object that draws its own content into a scene (rather than being drawn from geometry).
package thunderheadeng.scene3d.nativebuffered;

public interface IRenderable
{
}
