package merlin.legacy.v0009;

import java.awt.Color;
import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.NamedMerlinObj;

/**
 * Egress component base class as stored by files of version 0009 and older. On
 * reading, each legacy component is replaced by its current form.
 */
public abstract class AEgressComp extends NamedMerlinObj implements Serializable
{
	static final long serialVersionUID = 1L;

	private boolean d_visible = true;
	private Color d_color = null;
	private float d_transparency = 0f;

	/** @return the current form of this component. */
	public abstract merlin.data.egress.geom.AEgressComp fromLegacy();

	/** Copies the state kept by this base class to the current form. */
	protected <T extends merlin.data.egress.geom.AEgressComp> T fromLegacy(T comp)
	{
		comp.setColor(d_color);
		comp.setOpacity(1f - d_transparency);
		comp.setVisible(d_visible);
		return comp;
	}

	protected Object readResolve() throws ObjectStreamException
	{ return fromLegacy(); }

	@Override
	public Object clone()
	{
		try
		{ return super.clone(); }
		catch (Throwable e)
		{ throw new IllegalStateException(e); }
	}
}
