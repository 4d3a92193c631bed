// Stand-in for Thunderhead Engineering's thunderheadeng.gui.colorscheme library (not available): told when the colours of a ColorMgr change.
package thunderheadeng.gui.colorscheme;

public interface ColorChangedListener {
	void colorsChanged(ColorMgr mgr);
}
