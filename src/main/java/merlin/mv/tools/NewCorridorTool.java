/*
 * Draws stairs or ramps by setting points on a CorridorBuilder and letting it finish the corridor.
 * In two-point mode a left press stores point 0 and sets d_started, moves and drags keep point 2
 * at the cursor, and a release sets point 2 and finishes the builder if it is valid. A release
 * that stayed within tolerance and still sits on point 0 counts as a click and waits for the next
 * one. In one-point mode the release alone sets point 0 and finishes.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.builders.RampBuilder;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.navtools.AToolFunction;

/**
 * Draws a corridor (a stair or ramp) from one room edge to another: press on the
 * first edge and release on the second, or click each of them. In one-point
 * mode a click on a room edge makes the corridor, which ends where the
 * builder's termination says.
 */
public class NewCorridorTool<T extends CorridorBuilder> extends MerlinTool<T>
{
    /**
     * True from the press that sets point 0 until the release that sets point 2; it stays false in
     * one-point mode.
     */
    private boolean d_started;

    public NewCorridorTool(ModelView mv)
    {
        super(mv, new Func<T>());
    }

    @Override
    public void cancel()
    {
        d_started = false;
        // The builder is cancelled only when one is set; the base cancel runs either way.
        if (props() != null)
            props().cancel();
        super.cancel();
    }

    @Override
    protected String getStatusMessage()
    {
        Point3d p = getP1().referenceSnap;
        String kind = props() instanceof RampBuilder ? Intl.intl("Ramp") : Intl.intl("Stair");
        if (!d_started)
            return String.format(Intl.intl("%1$s - first point: %2$s"), kind, toString(p));
        // The length is measured from point 0 to the snapped cursor; point 0 at (0,0,0) and the
        // cursor at (3,4,0) give 5.
        return String.format(Intl.intl("%1$s - second point: %2$s, length %3$s"), kind, toString(p),
                toString(p.distance(props().getPoint(0))));
    }

    protected static class Func<T extends CorridorBuilder> extends AToolFunction<NewCorridorTool<T>>
    {
        @Override
        public Cursor getCursor(NewCorridorTool<T> tool)
        {
            return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        }

        private static boolean onePoint(NewCorridorTool<?> tool)
        {
            return tool.props().getMode() == CorridorBuilder.Mode.ONE_POINT;
        }

        @Override
        public void mousePressed(NewCorridorTool<T> tool, MouseEvent evt)
        {
            // Nothing happens once a corridor is started, so the press of the second click does
            // not move point 0.
            if (evt.getButton() == MouseEvent.BUTTON1 && !tool.d_started && !onePoint(tool)) {
                tool.props().setPoint(0, tool.getP1().referenceSnap, true);
                tool.d_started = true;
            }
        }

        @Override
        public void mouseReleased(NewCorridorTool<T> tool, MouseEvent evt)
        {
            if (evt.getButton() == MouseEvent.BUTTON1 && onePoint(tool)) {
                tool.props().setPoint(0, tool.getP1().referenceSnap, true);
                if (tool.props().isValid())
                    tool.props().finish(evt.getComponent());
                tool.finish();
                return;
            }
            if (evt.getButton() != MouseEvent.BUTTON1 || !tool.d_started)
                return;
            // On the first click's release the press location matches point 0 and nothing moved
            // past tolerance, so it returns; on the second click's release the press is elsewhere
            // and the corridor is finished.
            if (!tool.aboveTolerance(0) && tool.getP0().referenceSnap.epsilonEquals(tool.props().getPoint(0), 1e-9))
                return; // a click: the second point comes with the next click
            // Index 2 is the end point; this tool never sets point 1.
            tool.props().setPoint(2, tool.getP1().referenceSnap, true);
            if (tool.props().isValid())
                tool.props().finish(evt.getComponent());
            tool.d_started = false;
            tool.finish();
        }

        @Override
        public void mouseMoved(NewCorridorTool<T> tool, MouseEvent evt)
        {
            if (tool.d_started)
                tool.props().setPoint(2, tool.getP1().referenceSnap, false);
        }

        @Override
        public void mouseDragged(NewCorridorTool<T> tool, MouseEvent evt)
        {
            // Drags move point 2 the same way, which gives the press-drag-release path its
            // preview.
            mouseMoved(tool, evt);
        }
    }
}
