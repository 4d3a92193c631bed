/*
 * Places a door on occupiable egress geometry, either at a single hovered point or across a
 * dragged segment. While hovering, createDoorOnePoint tries each snap hit as the door's first
 * point. While pressing or dragging, createDoorTwoPoint tries pairs of start and end hits until
 * the builder reports a valid door. On release, a short drag falls back to the one-point case, a
 * valid door is added, and the tool finishes.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import merlin.builders.DoorBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.util.MerlinUtil;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IsectInfo;

public class NewDoorTool extends MerlinTool<DoorBuilder>
{
	public NewDoorTool(ModelView mv)
	{
		super(mv, new Func());
		setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class));
	}
	
	@Override
	public void cancel()
	{
		// Clears the second point so the builder holds no span from the last drag after the tool
		// ends.
		props().setP2(null);
		super.cancel();
	}

	@Override
	public void finish()
	{
		props().setP2(null);
		super.finish();
	}
	
	@Override
	protected void toggleModifier()
	{
		props().setMaxWidth(props().getMaxWidth().negate());
	}
	
	private void createDoorOnePoint()
	{
		// Builder updates are paused while candidate points are tried and resumed in finally, even
		// on an early return.
		props().pause();
		try
		{
			props().setP2(null);
			
			for(IsectInfo ii1 : getP1().snaps)
			{
				// The first snap that gives a valid door wins, and later snaps are not tried.
				props().setP1(MerlinUtil.getUPoint3D(ii1.isectPoint));
				if(props().isValidDoor())
					return;
			}
			
			// No snap gave a valid door, so the first point falls back to the cursor's reference
			// snap.
			props().setP1(MerlinUtil.getUPoint3D(getP1().referenceSnap));
		}
		finally
		{
			props().resume();
		}
	}
	
	private void createDoorTwoPoint()
	{
		props().pause();
		try
		{
			Collection<IsectInfo> a0 = getP0().snaps;
			Collection<IsectInfo> a1 = getP1().snaps;
			
			// Nested search: with 2 start hits and 3 end hits, up to 6 pairs are tried in order.
			for(IsectInfo ii0 : a0)
			{
				props().setP1(MerlinUtil.getUPoint3D(ii0.isectPoint));

				for(IsectInfo ii1 : a1)
				{
					props().setP2(MerlinUtil.getUPoint3D(ii1.isectPoint));					
					
					if(props().isValidDoor())
						return;
				}
			}
			
			// With no valid pair, P1 is set from the cursor's reference snap and P2 keeps the last
			// end point tried.
			props().setP1(MerlinUtil.getUPoint3D(getP1().referenceSnap));
		}
		finally
		{
			props().resume();
		}
	}
	
	protected static class Func extends AToolFunction<NewDoorTool>
	{
		@Override
		public Cursor getCursor(NewDoorTool tool)
		{
			return null;
		}
		
		@Override
		public void mouseMoved(NewDoorTool tool, MouseEvent evt)
		{
			if(!tool.isDragging())
				tool.createDoorOnePoint();
		}
		
		@Override
		public void mouseDragged(NewDoorTool tool, MouseEvent evt)
		{
			tool.createDoorTwoPoint();
		}
		
		@Override
		public void mousePressed(NewDoorTool tool, MouseEvent evt)
		{
			tool.createDoorTwoPoint();
		}
		
		@Override
		public void mouseReleased(NewDoorTool tool, MouseEvent evt)
		{
			tool.props().pause();
			
			// Below the drag tolerance the gesture counts as a click, so the door is rebuilt from
			// the single point.
			if(!tool.aboveTolerance(0))
				tool.createDoorOnePoint();

			if(tool.props().isValidDoor())
				tool.props().addDoor(evt.getComponent());
			
			tool.props().resume();
			
			tool.finish();
		}
	}
}
