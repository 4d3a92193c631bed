package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.ATwoPointBuilder;
import merlin.mv.ModelView;

/**
 * A tool that draws a shape from two points on the working plane: press and
 * drag from the first to the second point, or click each of them.
 */
public abstract class ANewTwoPointTool<T extends ATwoPointBuilder> extends NewPlanarGeomTool<T>
{
    public ANewTwoPointTool(ModelView view)
    {
        this(view, new Func<T>());
    }

    public ANewTwoPointTool(ModelView view, Func<T> func)
    {
        super(view, func);
    }

    /** Status text once the first point is known. */
    protected abstract String getOnePointMessage(Point3d p0);

    /** Status text while the second point is chosen. */
    protected abstract String getTwoPointMessage(Point3d p0, Point3d p1);

    /** Whether the last press was dragged beyond the tolerance of the mode (see aboveTolerance). */
    public boolean dragAboveTolerance(int mode)
    {
        return aboveTolerance(mode);
    }

    @Override
    protected boolean showDragGuides()
    {
        return true;
    }

    @Override
    protected String getStatusMessage()
    {
        Point2d p1 = props().getP1();
        if (p1 == null)
            return super.getStatusMessage();
        Point3d p0 = getLoc(p1);
        Point3d cur = getAddLoc();
        if (cur == null || cur.epsilonEquals(p0, 1e-9))
            return getOnePointMessage(p0);
        return getTwoPointMessage(p0, cur);
    }

    @Override
    public void cancel()
    {
        super.cancel();
        getView().repaint();
    }

    /** Press-drag-release or click-click. */
    protected static class Func<T extends ATwoPointBuilder> extends NewPlanarGeomTool.Func<T, ANewTwoPointTool<T>>
    {
        @Override
        public Cursor getCursor(ANewTwoPointTool<T> tool)
        {
            return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        }

        @Override
        public void mousePressed(ANewTwoPointTool<T> tool, MouseEvent evt)
        {
            if (evt.getButton() != MouseEvent.BUTTON1)
                return;
            Point2d p = tool.getPlanarAddLoc();
            if (p != null && !tool.props().isP1Committed())
                tool.props().setP1(p, false);
        }

        @Override
        public void mouseDragged(ANewTwoPointTool<T> tool, MouseEvent evt)
        {
            Point2d p = tool.getPlanarAddLoc();
            if (p != null && tool.props().getP1() != null)
                tool.props().setP2(p, false);
        }

        @Override
        public void mouseMoved(ANewTwoPointTool<T> tool, MouseEvent evt)
        {
            Point2d p = tool.getPlanarAddLoc();
            if (p != null && tool.props().isP1Committed())
                tool.props().setP2(p, false);
        }

        @Override
        public void mouseReleased(ANewTwoPointTool<T> tool, MouseEvent evt)
        {
            if (evt.getButton() != MouseEvent.BUTTON1)
                return;
            T b = tool.props();
            Point2d p = tool.getPlanarAddLoc();
            if (p == null || b.getP1() == null)
                return;
            if (!b.isP1Committed() && !tool.aboveTolerance(tool.getTolMode())) {
                // a click: the first point; the second comes with the next click
                b.commitP1(true);
                return;
            }
            b.pause();
            b.commitP1(true);
            b.setP2(p, true);
            b.resume();
            if (b.canComplete())
                b.complete(evt.getComponent());
            else
                b.cancel();
            tool.finish();
        }
    }
}
