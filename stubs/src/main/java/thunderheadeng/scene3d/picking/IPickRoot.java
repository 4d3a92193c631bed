// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.picking library (not available): the source of everything a view can pick.
package thunderheadeng.scene3d.picking;

public interface IPickRoot
{
	IPickSession beginPicking();
}
