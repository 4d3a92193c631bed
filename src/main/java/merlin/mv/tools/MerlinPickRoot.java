/*
 * Supplies the model view's picking system with what can be picked and in what order. beginPicking
 * creates a Session that reads the import-wireframe flag and the main camera once, when the
 * session is created. getPickConfigs returns one unclipped egress pass followed by one or more
 * import passes clipped by visible floors, and find runs once per pass to feed candidates from the
 * shared geometry locator into the result. The egress pass also marks the agent renderer and, when
 * enabled, the grid snapper, while import passes keep only floor-filtered geometry. Visibility,
 * occlusion rules and the class preference used by compare then decide which hit wins.
 */
package merlin.mv.tools;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.Snappers.GridSnapper;
import merlin.mv.displays.AgentRenderer;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickConfig;
import thunderheadeng.scene3d.picking.IPickRoot;
import thunderheadeng.scene3d.picking.IPickSession;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.theUtil;

public class MerlinPickRoot implements IPickRoot
{
	private final MerlinData d_data;
	private final ModelView d_mv;
	private final AgentRenderer d_renderer;
	
	public MerlinPickRoot(MerlinData data, ModelView mv, AgentRenderer renderer)
	{
		d_data = data;
		d_mv = mv;
		d_renderer = renderer;
	}

	public IPickSession beginPicking()
	{
		return new Session();
	}

	/**
	 * Pass for egress objects; an empty plane array gives a hull with no clipping planes.
	 */
	private static class EgressConfig implements IPickConfig
	{
		public ConvexHull getClippingRegion()
		{
			return new ConvexHull(new Plane3d[0]);
		}
	}
	
	/**
	 * Pass for imported scene geometry, limited to the region that a floor's clipping hull keeps.
	 */
	private static class ImportConfig implements IPickConfig
	{
		private final ConvexHull d_clip;
		
		public ImportConfig(ConvexHull clip)
		{
			d_clip = clip;
		}
		
		public ConvexHull getClippingRegion()
		{
			return d_clip;
		}
	}
	
	private class Session implements IPickSession
	{
		/**
		 * Read once per session, so changing the wireframe mode during a pick does not affect this
		 * session.
		 */
		private final boolean d_importWireframe = d_mv.isImportWireframe();
		private final Camera d_camera = d_mv.getMainView().getCamera();
		
		public IPickConfig[] getPickConfigs()
		{
			List<IPickConfig> cl = new ArrayList<IPickConfig>();
			
			// Starts true and is ANDed with each visible floor's acceptsAll, so it stays true when
			// no floor is visible at all.
			boolean anyInf = true;
			List<IPickConfig> clF = new ArrayList<IPickConfig>();
			
			// The egress config is always first in the returned array.
			cl.add(new EgressConfig());
			
			for(Floor f : d_data.floors.getMembers(Floor.class))
			{
				if(!f.isVisible())
					continue;
				
				ConvexHull clip = d_data.floors.getClippingRegion(f);
				// Collected for every visible floor but used only if some hull restricts the
				// region; three visible floors with one clipped give the egress config plus three
				// import configs.
				clF.add(new ImportConfig(clip));
				
				anyInf &= clip.acceptsAll();
			}
			
			// If no visible floor restricts the region, a single unclipped config suffices
			if(anyInf)
				cl.add(new ImportConfig(new ConvexHull(new Plane3d[0])));
			else
				cl.addAll(clF);
			
			return theUtil.toArray(cl, IPickConfig.class);
		}

		public void find(final IPickConfig config, ITest<AABox> test, final IResult<IPickable> baseResult)
		{
			// True for import passes; because the filter below compares against this flag, a given
			// geometry is accepted by one kind of pass only.
			final boolean filterByFloor;
			if(config instanceof EgressConfig)
			{
				filterByFloor = false;
				// Marked as intersecting without any box test; doing it only on the egress pass
				// keeps them from being reported once per floor pass.
				baseResult.mark(d_renderer, Containment.INTERSECTS);
				if(d_mv.getSnappers().getGridSnapper().isEnabled())
					baseResult.mark(d_mv.getSnappers().getGridSnapper(), Containment.INTERSECTS);
			}
			else
				filterByFloor = true;
			
			// Wraps the caller's result: non-pickable geometry is dropped, and the rest goes
			// through only when its floor-filtered status matches this pass's kind.
			IResult<IDisplayableGeomSrc> filteredResult = new IResult<IDisplayableGeomSrc>() {
				public void mark(IDisplayableGeomSrc geom, Containment containment)
				{
					if(	geom instanceof IPickable
						&& filterByFloor == isFloorFilteredGeom(d_data, geom))
					{
						baseResult.mark((IPickable)geom, containment);
					}
				}
			};
			
			// The locator search runs under the data read lock, and the finally block releases it
			// even if the search or a result callback throws.
			d_data.beginRead();
			try
			{
				d_data.geomLocation.getLocator().find(test, filteredResult, 0);
			}
			finally
			{
				d_data.endRead();
			}
		}
		
		public boolean isVisible(IPickConfig config, Object pickable)
		{
			// While manipulating, handles and the objects being manipulated are not pickable
			if(	d_mv.getManipMgr().isManipulating()
				&& (pickable instanceof IHandle || d_mv.getManipMgr().isManipulating(pickable)))
				return false;
			
			if(!d_data.isVisible(pickable))
				return false;
			
			return true;
		}
		
		public boolean isWireframe(IPickConfig config, Object pickable)
		{
			// Wireframe applies only to geometry under the imported scene, and only if the view
			// was in wireframe mode when the session began.
			return d_importWireframe && d_data.hierarchy.isDescendent(d_data.sceneGeom, pickable);
		}
		
		/**
		 * Returns false for handles while an agent is being manipulated and for snap constraints;
		 * the grid snapper instead follows the camera, true only for a perspective camera.
		 */
		public boolean isOcclusionTarget(Object target)
		{
			if(target instanceof IHandle)
			{
				if(d_mv.getManipMgr().getCurrentManipObj() instanceof EgressAgent)
					return false;
			}
			else if(target instanceof GridSnapper)
				return d_camera instanceof PerspectiveCamera;
			
			if(target instanceof ISnapConstraint)
				return false;

			return true;
		}
		
		/**
		 * Handles are never treated as occluders.
		 */
		public boolean isOcclusionSource(Object source)
		{
			if(source instanceof IHandle)
				return false;
			
			return true;
		}
		
		/**
		 * Lower preference sorts first, so a handle (0) against a corridor (4) gives -4; values
		 * stay within 0 to 6, so the difference cannot overflow.
		 */
		public int compare(Object o1, Object o2)
		{
			int t1 = getClassPreference(o1);
			int t2 = getClassPreference(o2);
			
			return t1 - t2;
		}
		
		/**
		 * Checks run from most to least specific and the first match wins, so an object that is
		 * both a connector and an egress component gets 3, not 5.
		 */
		private int getClassPreference(Object o)
		{
			if(o instanceof IHandle)
				return 0;
			
			if(o instanceof IBehaviorAction)
				return 1;
			
			if(o instanceof EgressBlockage)
				return 2;
			
			if(o instanceof IEgressConnector)
				return 3;
			
			if(o instanceof EgressCorridor)
				return 4;
			
			if(o instanceof IEgressComp)
				return 5;
			
			return 6;
		}
		
		private double getVolume(Object o)
		{
			if(o instanceof IMerlinGeomSrc)
			{
				AABox bnd = ((IMerlinGeomSrc)o).getBounds();
				if(bnd != null)
					return bnd.volume(2.220446049250313e-16);
			}

			return Double.MAX_VALUE;
		}
		
		/**
		 * Scene geometry that is an IMerlinGeomSrc, or anything under behaviors or elevators,
		 * counts as floor-filtered and is picked only in import passes.
		 */
		public boolean isFloorFilteredGeom(MerlinData data, Object pickable)
		{
			return	(pickable instanceof IMerlinGeomSrc && data.hierarchy.isDescendent(data.sceneGeom, pickable))
					|| data.hierarchy.isDescendent(data.behaviors, pickable)
					|| data.hierarchy.isDescendent(data.elevators, pickable);
		}

		/**
		 * Delegates straight to the pickable; the session adds no filtering at the point and box
		 * stage.
		 */
		public void pickPoints(IPickable pickable, IIsectCollector result, IIsectFilter filter, Point3d org, Point3d end, Vector3d dir, ITest<AABox> test)
		{
			pickable.pickPoints(result, filter, org, end, dir, test);
		}

		public void pickBox(IPickable pickable, IBoxCollector result, IIsectFilter filter, ConvexHull clip)
		{
			pickable.pickBox(result, filter, clip);
		}
	}
}
