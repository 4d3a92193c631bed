// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.nativebuffered renderer (not available): an object of a scene, with a transform, visibility and selection. In this plan-view stand-in an object paints itself
// through {@link #paintPlan}.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Graphics2D;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;

public abstract class Object3D extends ANativelyMirrored implements IDisplayable
{
	private final Matrix4d d_xform = new Matrix4d();
	private boolean d_visible = true;
	private boolean d_selected;

	protected Object3D()
	{
		d_xform.setIdentity();
	}

	public void setTransform(Matrix4d m)
	{
		if (m == null)
			d_xform.setIdentity();
		else
			d_xform.set(m);
		changed();
	}

	public Matrix4d getTransform()
	{
		return new Matrix4d(d_xform);
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (d_visible != visible) {
			d_visible = visible;
			changed();
		}
	}

	public boolean isVisible()
	{
		return d_visible;
	}

	@Override
	public void setSelected(boolean selected)
	{
		if (d_selected != selected) {
			d_selected = selected;
			changed();
		}
	}

	public boolean isSelected()
	{
		return d_selected;
	}

	@Override
	public void writeNativeData(INativeStream out)
	{
		out.writeBoolean(d_visible);
		out.writeBoolean(d_selected);
		float[] m = new float[16];
		for (int i = 0; i < 16; i++)
			m[i] = (float) d_xform.getElement(i / 4, i % 4);
		out.writeFloats(m);
	}

	/**
	 * Paints the object as seen from above; the view maps world to screen coordinates. This base has no geometry of its
	 * own and paints nothing; subclasses paint theirs.
	 */
	protected void paintPlan(Graphics2D g, SceneView view)
	{
	}

	/** World bounds of what the object paints, or null if it paints nothing. */
	public AABox getBounds()
	{
		return null;
	}

	/** The object's state changed: update its mirror and repaint the views. */
	protected void changed()
	{
		markNativeDirty();
		SceneView.repaintAll();
	}
}
