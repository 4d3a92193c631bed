// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d library (not available): colours the scene tools paint with.
package thunderheadeng.scene3d;

import java.awt.Color;

import thunderheadeng.util.IPropertySet;

public final class SceneColors
{
	public static final IPropertySet.Prop<Color> TOOL_COLOR = new IPropertySet.Prop<Color>("tool", new Color(0.251f, 0.251f, 1.0f));
	public static final IPropertySet.Prop<Color> TOOL_GUIDES_COLOR = new IPropertySet.Prop<Color>("tool.guides", new Color(0.376f, 0.722f, 1.0f));
	public static final IPropertySet.Prop<Color> SNAP_POINT_COLOR = new IPropertySet.Prop<Color>("snap.point", Color.BLUE.brighter());

	private SceneColors()
	{
	}
}
