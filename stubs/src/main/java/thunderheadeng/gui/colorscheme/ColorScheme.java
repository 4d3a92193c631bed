// Stand-in for Thunderhead Engineering's thunderheadeng.gui.colorscheme library (not available): a named set of colours, keyed by colour properties.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import thunderheadeng.util.IPropertySet;

public class ColorScheme {
	private final String d_name;
	private final Map<Object, Color> d_colors = new LinkedHashMap<>();

	public ColorScheme(String name) {
		d_name = name;
	}

	public String getName() {
		return d_name;
	}

	public void setColor(IPropertySet.Prop<Color> prop, Color color) {
		d_colors.put(prop.key, color);
	}

	/** The scheme's colour for the property, or the property's default. */
	public Color getColor(IPropertySet.Prop<Color> prop) {
		Color c = d_colors.get(prop.key);
		return c != null ? c : prop.defVal;
	}

	/** The colours set in the scheme, by property key. */
	Map<Object, Color> getColors() {
		return d_colors;
	}

	@Override
	public String toString() {
		return d_name;
	}
}
