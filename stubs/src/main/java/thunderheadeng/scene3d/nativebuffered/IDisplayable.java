// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.nativebuffered renderer (not available): something a scene shows.
package thunderheadeng.scene3d.nativebuffered;

public interface IDisplayable
{
	void setVisible(boolean visible);

	void setSelected(boolean selected);
}
