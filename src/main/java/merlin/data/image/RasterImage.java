package merlin.data.image;

import java.awt.Color;
import java.util.Set;

import javax.vecmath.Matrix4d;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;

import thunderheadeng.image.IImage;
import thunderheadeng.util.Sets;

/**
 * An image placed in the model, drawn with some opacity.
 */
public abstract class RasterImage extends NamedMerlinObj implements ICompElement, IRestorable
{
	static final long serialVersionUID = 1L;

	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, MerlinData.VISIBILITY);

	private boolean d_visible = true;
	private float d_opacity = 1f;

	protected RasterImage(String name)
	{ super(name); }

	/** @return the image, or null if it could not be loaded. */
	public abstract IImage getImage();

	/**
	 * @return the transform from image pixel coordinates (x right, y down, origin at the
	 *         top left corner) to model coordinates.
	 */
	public abstract Matrix4d getLWXform();

	/** @return the colour to modulate the image with: white with the opacity as alpha. */
	public Color getColor()
	{ return new Color(1f, 1f, 1f, d_opacity); }

	public float getOpacity()
	{ return d_opacity; }

	public void setOpacity(float opacity)
	{
		d_opacity = opacity;
		changedEvt(MerlinData.OPACITY);
	}

	@Override
	public boolean isVisible()
	{ return d_visible; }

	@Override
	public void setVisible(boolean visible)
	{
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}

	@Override
	public Set<Object> getPropTypes(int flags)
	{ return PROP_TYPES; }

	@Override
	public void restoreFrom(Object obj)
	{
		RasterImage that = (RasterImage)obj;
		setName(that.getName());
		d_visible = that.d_visible;
		d_opacity = that.d_opacity;
		changedEvt();
	}

	@Override
	public Object getRestoreObj()
	{ return clone(); }
}
