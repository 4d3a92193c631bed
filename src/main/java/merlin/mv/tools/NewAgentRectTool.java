/*
 * Lets the user drag a rectangle to place agents, limited to rooms that both corners snapped to.
 * Snapping uses a two-pass filter on occupiable egress geometry. getModel turns the screen
 * rectangle into a camera frustum, projects it onto each face of the rooms found by getValidRooms,
 * and keeps only the part inside each face, building the preview model. After each mouse release
 * the builder is reset so the next rectangle starts fresh.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.ATwoPointBuilder;
import merlin.builders.AgentRectDropper;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.mv.ModelView;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.scene3d.Rectifier;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.LinkedIdentityHashSet;

public class NewAgentRectTool extends NewRectTool<AgentRectDropper>
{
	public NewAgentRectTool(ModelView mv, MerlinData d_data)
	{
		super(mv, new Func());
		
		setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class));
	}

	@Override
	public boolean areGuidesVisible()
	{
		return true;
	}
	
	@Override
	protected boolean showDragGuides()
	{
		return true;
	}

	@Override
	public Model getModel()
	{
		// Corners go to screen space with depth dropped, so the rectangle can be rectified and
		// turned into a view frustum.
		Point3d begin = getView().worldToScreen(getP0().referenceSnap);
		begin.z = 0;
		Point3d end = getView().worldToScreen(getP1().referenceSnap);
		end.z = 0;
		
		Rectifier.rectify(begin, end);
		
		ConvexHull ch = ToolUtil.getCamFrustum(getView(), new Point2d(begin.x, begin.y), new Point2d(end.x, end.y));
		// Each ray below runs from p[i] toward p[i+4], so the code relies on the hull listing
		// matching corners at both ends four apart.
		Point3d[] p = ch.getVerts();
		
		Model out = new Model();
		
		for(IEgressOccupiable eo : getValidRooms())
		{
			for(Face f : (Collection<Face>)(Collection)eo.getModel().getFaces())
			{
				Plane3d plane = f.plane;
				
				// Project the frustum's edge rays onto the face plane
				Point3d any0 = Inter3D.rayPlaneIntersection(p[0], Util3D.vector(p[0], p[4]), plane, 1e-06);
				Point3d any1 = Inter3D.rayPlaneIntersection(p[1], Util3D.vector(p[1], p[5]), plane, 1e-06);
				Point3d any2 = Inter3D.rayPlaneIntersection(p[2], Util3D.vector(p[2], p[6]), plane, 1e-06);
				Point3d any3 = Inter3D.rayPlaneIntersection(p[3], Util3D.vector(p[3], p[7]), plane, 1e-06);
				
				// A ray parallel to the face plane has no hit; such a face is skipped instead of
				// getting a partial quad.
				if(any0 == null || any1 == null || any2 == null || any3 == null)
					continue;
				
				// The hits are flattened into the plane's 2D coordinates so an AWT Area can clip
				// the quad against the face outline.
				Matrix4d wtl = Util.getWorldToLocalXform(plane);
				Point2d u0 = ShapeUtil.invXform2d(wtl, any0);
				Point2d u1 = ShapeUtil.invXform2d(wtl, any1);
				Point2d u2 = ShapeUtil.invXform2d(wtl, any2);
				Point2d u3 = ShapeUtil.invXform2d(wtl, any3);
				
				Area a = new Area(ShapeUtil.toPath(new Point2d[]{u0, u1, u2, u3}));
				
				Area aF = GeomUtil.toArea(f);
				a.intersect(aF);
				
				// No part of the rectangle lands on this face.
				if(a.isEmpty())
					continue;
				
				Matrix4d ltw = Util.getLocalToWorldXform(plane);
				
				ShapeGeom sg = new ShapeGeom(a, ltw);
				
				// The clipped area may split into several pieces, and each becomes its own face in
				// the output model.
				for(IFace sge : (List<IFace>)(List)thunderheadeng.geometry.objs.GeomUtil.explode(sg, IFace.class))
					GeomUtil.addFaceToModel(sge, out, 0, 0.0, 0.0);
			}
		}
		
		return out;
	}

	/**
	 * Rooms hit under both corners, compared by identity; the linked set keeps first-seen order
	 * and drops duplicates, so p0 snapping to A and B and p1 to B and C gives just B. The cast
	 * relies on the snap filter passing only occupiable objects.
	 */
	private Collection<IEgressOccupiable> getValidRooms()
	{
		LinkedIdentityHashSet<IEgressOccupiable> targets = new LinkedIdentityHashSet<IEgressOccupiable>();
		
		Collection<IsectInfo> a0 = getP0().snaps;
		Collection<IsectInfo> a1 = getP1().snaps;
		
		for(IsectInfo ii0 : a0)
		{
			for(IsectInfo ii1 : a1)
			{
				if(ii0.obj == ii1.obj)
					targets.add((IEgressOccupiable)ii0.obj);
			}
		}
		
		return targets;
	}

	protected static class Func extends ANewTwoPointTool.Func<AgentRectDropper>
	{
		@Override
		public void mouseReleased(ANewTwoPointTool tool, MouseEvent e)
		{
			super.mouseReleased(tool, e);
			
			// The reset runs after the base release handling has used the builder.
			if(tool.props() instanceof ATwoPointBuilder)
				((ATwoPointBuilder)tool.props()).reset();
		}
	}
}
