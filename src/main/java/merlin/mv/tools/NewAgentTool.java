/*
 * Places occupants one at a time with a preview that tracks the cursor. Each mouse move or drag
 * calls follow, which sets the dropper's location from the first snap hit (or the reference snap
 * when there is none) and adds the preview display to the scene. A left-button release follows
 * once more, then creates the occupant if the dropper allows it. The tool and the preview share
 * one dropper, and cancel removes the preview before the base cancel runs.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.AgentDropper;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.mv.displays.AgentDropperDisplay;
import merlin.mv.displays.AgentRenderer;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitPoint3D;

/**
 * Places single occupants: the occupant to be placed follows the cursor over
 * the rooms; a click adds it.
 */
public class NewAgentTool extends MerlinTool<AgentDropper>
{
    private final AgentDropperDisplay d_preview;

    public NewAgentTool(ModelView mv, AgentRenderer renderer)
    {
        super(mv, new Func());
        d_preview = new AgentDropperDisplay(mv.getMainView(), renderer);
        // Snap hits pass through a filter built on IEgressOccupiable, in the two-pass filtered
        // snap mode.
        setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class));
    }

    @Override
    public void setProps(AgentDropper props)
    {
        super.setProps(props);
        // The preview draws from the same dropper, so it must receive the props whenever the tool
        // does.
        d_preview.setProps(props);
    }

    @Override
    public void cancel()
    {
        // Removing the preview first keeps the floating occupant out of the scene once the tool
        // stops.
        d_preview.removeFromScene();
        super.cancel();
    }

    @Override
    protected String getStatusMessage()
    {
        return String.format(Intl.intl("Occupant: %s"), toString(getP1().referenceSnap));
    }

    /** Moves the occupant to be placed to the room point under the cursor. */
    private void follow()
    {
        Point3d at = getP1().referenceSnap;
        // The loop breaks after its first pass, so only the first snap counts; with no snaps the
        // reference snap stays the location.
        for (IsectInfo ii : getP1().snaps) {
            at = ii.isectPoint;
            break;
        }
        props().setLocation(new UnitPoint3D(at, Geometry.LENGTH_UNIT));
        d_preview.addToScene();
    }

    protected static class Func extends AToolFunction<NewAgentTool>
    {
        @Override
        public Cursor getCursor(NewAgentTool tool)
        {
            return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        }

        @Override
        public void mousePressed(NewAgentTool tool, MouseEvent evt)
        {
        }

        @Override
        public void mouseReleased(NewAgentTool tool, MouseEvent evt)
        {
            if (evt.getButton() != MouseEvent.BUTTON1)
                return;
            // Following again on release places the occupant where the button came up, even if no
            // move event arrived since the press.
            tool.follow();
            if (tool.props().canCreate())
                tool.props().createAndAddAgent(evt.getComponent());
        }

        @Override
        public void mouseMoved(NewAgentTool tool, MouseEvent evt)
        {
            tool.follow();
        }

        @Override
        public void mouseDragged(NewAgentTool tool, MouseEvent evt)
        {
            tool.follow();
        }
    }
}
