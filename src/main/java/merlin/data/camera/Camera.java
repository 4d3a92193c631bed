/*
 * Keeps a named camera position as one immutable Data snapshot that is swapped whole on every
 * change. The camera's geometry is a line segment from the eye to the target, and editing that
 * segment builds a new snapshot that keeps the old up vector and field of view. setData fires a
 * general change event, and restoreFrom copies the name, visibility and data while updates are
 * paused.
 */
package merlin.data.camera;

import java.awt.Color;
import java.io.Serializable;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.Sets;

/**
 * A saved view: a named camera position. It is shown as a line from the eye to the
 * point looked at.
 */
public class Camera extends NamedMerlinObj implements ICameraObj, IRestorable
{
	static final long serialVersionUID = 1L;

	/**
	 * Only the name and visibility can be edited through generic property access; the camera state
	 * itself changes through setData.
	 */
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, MerlinData.VISIBILITY);

	private Data d_data;
	private boolean d_visible = true;

	public Camera(String name, Data data)
	{
		super(name);
		d_data = data;
	}

	public Data getData()
	{ return d_data; }

	/**
	 * Stores the reference as given; Data copies its vectors when built, so the stored state
	 * cannot be changed from outside.
	 */
	public void setData(Data data)
	{
		d_data = data;
		changedEvt();
	}

	@Override
	public Set<Object> getPropTypes(int flags)
	{ return PROP_TYPES; }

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
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{ return new DisplayGeom(getGeom(), new IPrimProps.Edge(Color.GREEN, 2.0, IPrimProps.DEF_STIPPLE, 0)); }

	/**
	 * Built afresh on each call from the current snapshot's eye and target.
	 */
	@Override
	public IGeomNode getGeom()
	{ return GeomNodeUtil.newNode(new LineSeg(d_data.loc, d_data.target)); }

	/** Takes the eye and target from a (transformed) line segment. */
	@Override
	public void setGeom(IGeomNode node)
	{
		IGeom g = node.flatten().getLocalGeom();
		// Edits that do not yield a line segment are dropped.
		if (!(g instanceof LineSeg))
			return;
		LineSeg seg = (LineSeg)g;
		// The segment's first point becomes the eye and its second the target.
		setData(new Data(seg.p1, seg.p2, d_data.up, d_data.fov));
	}

	@Override
	public void restoreFrom(Object obj)
	{
		Camera that = (Camera)obj;
		pauseUpdates();
		setName(that.getName());
		// Written straight to the field, so no visibility event fires for it; setData then fires
		// the general change.
		d_visible = that.d_visible;
		setData(that.d_data);
		resumeUpdates();
	}

	@Override
	public Object getRestoreObj()
	{ return clone(); }

	/** An immutable camera state. */
	public static class Data implements Serializable
	{
		static final long serialVersionUID = 1L;

		/** the eye */
		public final Point3d loc;
		/** the point looked at */
		public final Point3d target;
		public final Vector3d up;
		/** vertical field of view in degrees */
		public final double fov;

		/**
		 * Copies the points and the up vector, so later changes to the caller's objects do not
		 * alter this state.
		 */
		public Data(Point3d loc, Point3d target, Vector3d up, double fov)
		{
			this.loc = new Point3d(loc);
			this.target = new Point3d(target);
			this.up = new Vector3d(up);
			this.fov = fov;
		}
	}
}
