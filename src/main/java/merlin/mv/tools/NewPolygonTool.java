/*
 * Builds a polygon from clicked vertices kept in a PolygonBuilder. Each single left release on the
 * plane adds a vertex; a double click or a release within snap distance of the first vertex
 * completes the builder, or cancels it when it cannot complete, and then finishes the tool. paint
 * draws the vertices so far plus a line to the cursor beneath the base class drawing.
 */
package merlin.mv.tools;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.PolygonBuilder;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.SceneColors;

/**
 * Draws a polygon on the working plane: click each vertex; click the first
 * vertex again or double-click to finish.
 */
public class NewPolygonTool extends NewPlanarGeomTool<PolygonBuilder>
{
    public NewPolygonTool(ModelView view)
    {
        super(view, new Func());
    }

    @Override
    protected String getShapeName()
    {
        return Intl.intl("Polygon");
    }

    /** Whether p is the first vertex, within the snapping distance. */
    private boolean isFirstPoint(Point2d p)
    {
        // The radius is in world units: with 5 snap pixels at 0.02 units per pixel, points within
        // 0.1 of the first vertex count.
        return !props().getPoints().isEmpty()
                && p.distance(props().getPoints().get(0)) <= SNAP_PIXELS * getView().getPixelSize();
    }

    @Override
    public void paint(Graphics2D g)
    {
        if (props() != null && !props().getPoints().isEmpty()) {
            Path2D.Double path = new Path2D.Double();
            for (Point2d p : props().getPoints()) {
                Point3d s = getView().worldToScreen(getLoc(p));
                // The first vertex starts the path and each later one adds a segment, so three
                // vertices give two edges; the closing edge is not drawn.
                if (path.getCurrentPoint() == null)
                    path.moveTo(s.x, s.y);
                else
                    path.lineTo(s.x, s.y);
            }
            // The open end runs to the cursor location when there is one, previewing the next
            // edge.
            Point3d cur = getAddLoc();
            if (cur != null) {
                Point3d s = getView().worldToScreen(cur);
                path.lineTo(s.x, s.y);
            }
            g.setColor(getView().getColor(SceneColors.TOOL_COLOR));
            g.setStroke(new BasicStroke(1.5f));
            g.draw(path);
        }
        super.paint(g);
    }

    private static class Func extends NewPlanarGeomTool.Func<PolygonBuilder, NewPolygonTool>
    {
        @Override
        public Cursor getCursor(NewPolygonTool tool)
        {
            return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        }

        @Override
        public void mouseReleased(NewPolygonTool tool, MouseEvent evt)
        {
            Point2d p = tool.getPlanarAddLoc();
            if (evt.getButton() != MouseEvent.BUTTON1 || p == null)
                return;
            PolygonBuilder b = tool.props();
            // The first release of a double click has a click count of 1 and adds its vertex; the
            // second has 2 and completes, so no vertex is added twice.
            if (evt.getClickCount() < 2 && !tool.isFirstPoint(p)) {
                b.addPoint(p);
                return;
            }
            if (b.canComplete())
                b.complete(evt.getComponent());
            else
                b.cancel();
            tool.finish();
        }
    }
}
