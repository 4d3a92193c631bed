/*
 * Holds a named colour and texture file taken from material attributes and exposes the colour as
 * an editable property. Colour changes fire a COLOR event, and restoring copies the name, colour
 * and texture file inside a paused update block.
 */
package merlin.data.material;

import java.awt.Color;
import java.util.Objects;
import java.util.Set;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.util.Sets;

/**
 * A material of the model's material table: a colour (its alpha the opacity) and
 * an optional texture image file.
 */
public class Material extends NamedMerlinObj implements ICompElement, IMaterial, IMatAttrs, IRestorable
{
	static final long serialVersionUID = 1L;

	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, MerlinData.COLOR);

	private Color d_color;
	private String d_textureFile;

	public Material(String name, IMatAttrs attrs)
	{
		super(name);
		// Both values are read once from attrs; later changes to attrs do not reach this material.
		d_color = attrs.getColor();
		d_textureFile = attrs.getTextureFile();
	}

	@Override
	public Color getColor()
	{ return d_color; }

	public void setColor(Color color)
	{
		if (Objects.equals(color, d_color))
			return;
		d_color = color;
		changedEvt(MerlinData.COLOR);
	}

	@Override
	public String getTextureFile()
	{ return d_textureFile; }

	/** @return true if the other material has the same name and attributes. */
	public boolean sameAs(Material m)
	{
		// Fields are compared null-safely, but m itself must be non-null.
		return Objects.equals(getName(), m.getName()) && Objects.equals(d_color, m.d_color)
				&& Objects.equals(d_textureFile, m.d_textureFile);
	}

	@Override
	public Set<Object> getPropTypes(int flags)
	{ return PROP_TYPES; }

	@Override
	public <T> void setProperty(Object key, T value)
	{
		if (key == MerlinData.COLOR)
			setColor((Color)value);
		else
			super.setProperty(key, value);
	}

	@Override
	public Object getProperty(Object key)
	{ return key == MerlinData.COLOR ? d_color : super.getProperty(key); }

	@Override
	public void restoreFrom(Object obj)
	{
		Material that = (Material)obj;
		pauseUpdates();
		setName(that.getName());
		setColor(that.d_color);
		// The texture file has no setter or event of its own, so the changedEvt that follows
		// reports it.
		d_textureFile = that.d_textureFile;
		changedEvt();
		resumeUpdates();
	}

	@Override
	public Object getRestoreObj()
	{ return clone(); }
}
