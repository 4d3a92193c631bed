// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.nativebuffered renderer (not available): a set of displayed objects drawn together, with one transform and one set of render options.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;

/** The plan view paints the scene's {@link Object3D}s, lowest first; other objects are kept but have nothing to paint. */
public class ModelScene
{
	private final Set<Object> d_objs = new LinkedHashSet<>();
	private final Matrix4d d_xform = new Matrix4d();
	private SceneRenderOptions d_drawProps = new SceneRenderOptions();
	private ConvexHull[] d_clip;

	public ModelScene()
	{
		d_xform.setIdentity();
	}

	public synchronized void addObjects(Collection<?> objs)
	{
		d_objs.addAll(objs);
		SceneView.repaintAll();
	}

	public synchronized void removeObjects(Collection<?> objs)
	{
		d_objs.removeAll(objs);
		SceneView.repaintAll();
	}

	public synchronized void removeAllObjects()
	{
		d_objs.clear();
		SceneView.repaintAll();
	}

	public synchronized List<Object> getObjects()
	{
		return new ArrayList<>(d_objs);
	}

	/** Transform applied to every object of the scene. */
	public synchronized void setTransform(Matrix4d m)
	{
		if (m == null)
			d_xform.setIdentity();
		else
			d_xform.set(m);
		SceneView.repaintAll();
	}

	public synchronized Matrix4d getTransform()
	{
		return new Matrix4d(d_xform);
	}

	/** Shows only what lies in one of the regions (null: everything). */
	public synchronized void setClipRegions(ConvexHull[] regions)
	{
		d_clip = regions != null ? regions.clone() : null;
		SceneView.repaintAll();
	}

	public synchronized ConvexHull[] getClipRegions()
	{
		return d_clip;
	}

	public void setDrawProps(SceneRenderOptions props)
	{
		d_drawProps = props;
		SceneView.repaintAll();
	}

	public SceneRenderOptions getDrawProps()
	{
		return d_drawProps;
	}

	/** Bounds of the visible objects, untransformed. */
	AABox getBounds()
	{
		AABox box = new AABox();
		for (Object o : getObjects()) {
			if (o instanceof Object3D && ((Object3D) o).isVisible())
				box.add(((Object3D) o).getBounds());
		}
		return box;
	}

	void paintPlan(Graphics2D g, SceneView view)
	{
		List<Object3D> objs = new ArrayList<>();
		for (Object o : getObjects()) {
			if (o instanceof Object3D && ((Object3D) o).isVisible())
				objs.add((Object3D) o);
		}
		objs.sort(Comparator.comparingDouble(ModelScene::topZ));
		for (Object3D o : objs)
			o.paintPlan(g, view);
	}

	private static double topZ(Object3D o)
	{
		AABox b = o.getBounds();
		return b != null && b.isValid() ? b.getMaxZ() : Double.NEGATIVE_INFINITY;
	}
}
