/*
 * Draws a goto waypoint in plan view. The base display paints its geometry, then the waypoint's
 * name is drawn as a label at its location with the text renderer passed in.
 */
package merlin.mv.displays;

import java.awt.Graphics2D;

import merlin.data.egress.scripting.GotoWaypoint;
import merlin.util.MerlinUtil;

import thunderheadeng.scene3d.nativebuffered.SceneView;
import thunderheadeng.scene3d.nativebuffered.TextRenderer;

/**
 * Display of a waypoint of a behavior: its geometry, labelled with its name.
 */
public class GotoDisplay extends GeomDispMgr.Display
{
    private final GotoWaypoint d_waypoint;
    private final TextRenderer d_text;

    public GotoDisplay(MerlinDispProps props, GotoWaypoint waypoint, TextRenderer text)
    {
        super(props, waypoint);
        d_waypoint = waypoint;
        d_text = text;
    }

    @Override
    protected void paintPlan(Graphics2D g, SceneView view)
    {
        // The base painting runs first so that the label is drawn over the geometry.
        super.paintPlan(g, view);
        d_text.drawLabel(g, view, d_waypoint.getLocation(), MerlinUtil.getName(d_waypoint));
    }
}
