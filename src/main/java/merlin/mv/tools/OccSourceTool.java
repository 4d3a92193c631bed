/*
 * Defines an occupant source in one of three ways, chosen by the builder's state. In rectangle
 * mode, mouse events go to a plain two-point rectangle function. In room or door mode, a
 * left-button release takes the first egress component among the current snaps and hands it to the
 * builder. Other events in those modes are ignored.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.mv.ModelView;
import merlin.util.OccSourceProps;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;

public class OccSourceTool extends NewRectTool<OccSourceProps>
{
	public OccSourceTool(ModelView view)
	{
		super(view, new OccSourceToolFunc());
	}
	
	/**
	 * Selector whose filter lets through only EgressDoor objects.
	 */
	protected static class DoorSelector extends Merlin3DSelector
	{
		public DoorSelector(GeomPicker picker)
		{
			super(picker);
		}

		@Override
		protected IIsectFilter getSelectionFilter(CursorTool tool)
		{
			return new DefaultFilter(EgressDoor.class);
		}
	}
	
	protected static class OccSourceToolFunc extends ANewTwoPointTool.Func<OccSourceProps>
	{
		/**
		 * A separate plain rectangle handler, so rectangle mode can reuse the default behavior
		 * while this class's overrides switch on the state.
		 */
		private ANewTwoPointTool.Func<OccSourceProps> funcRect;

		public OccSourceToolFunc()
		{
			funcRect = new ANewTwoPointTool.Func<OccSourceProps>();
		}
		
		@Override
		public Cursor getCursor(ANewTwoPointTool<OccSourceProps> tool)
		{
			return null;
		}
		
		@Override
		public void mousePressed(ANewTwoPointTool<OccSourceProps> tool, MouseEvent evt)
		{
			switch(tool.props().state)
			{
				case FROM_RECTANGLE:
					funcRect.mousePressed(tool, evt);
					break;
					
				default:
					break;
			}
		}
		
		@Override
		public void mouseReleased(ANewTwoPointTool<OccSourceProps> tool, MouseEvent evt)
		{
			switch(tool.props().state)
			{
				case FROM_RECTANGLE:
					funcRect.mouseReleased(tool, evt);
					break;
					
				case FROM_ROOM:
					//fall through
				case FROM_DOOR:
					select(tool, evt);
					break;
					
				default:
					break;
			}
		}
		
		public void select(ANewTwoPointTool<OccSourceProps> tool, MouseEvent evt)
		{
			// Only the left button selects.
			if(evt.getButton() != MouseEvent.BUTTON1)
				return;
			
			Collection<IsectInfo> snaps = tool.getP1().snaps;
			
			if(snaps.isEmpty())
				return;
			
			// Snaps are walked in order and the first egress component is kept; if none matches,
			// the builder is left unchanged.
			for(IsectInfo ii : snaps)
			{
				Object obj = ii.obj;
				
				if(obj instanceof IEgressComp)
				{
					tool.props().setComp((IEgressComp)obj);
					return;
				}
			}
		}
		
		@Override
		public void mouseDragged(ANewTwoPointTool<OccSourceProps> tool, MouseEvent evt)
		{
			switch(tool.props().state)
			{
				case FROM_RECTANGLE:
					funcRect.mouseDragged(tool, evt);
					break;
					
				default:
					break;
			}
		}
		
		@Override
		public void mouseMoved(ANewTwoPointTool<OccSourceProps> tool, MouseEvent evt)
		{
			switch(tool.props().state)
			{
				case FROM_RECTANGLE:
					funcRect.mouseMoved(tool, evt);
					break;
					
				default:
					break;
			}
		}
	}
}
