package merlin.mv.tools;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;

import javax.vecmath.Point3d;

import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.scene3d.SceneColors;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.units.UnitDouble;

/**
 * A tool of the model view that works through a builder (its properties,
 * shared with the tool's property panel). It reports what it is doing in the
 * view's status line and paints the geometry it would create.
 */
public abstract class MerlinTool<T extends MerlinProps> extends CursorTool
{
    private final ModelView d_mv;
    private T d_props;

    protected MerlinTool(ModelView mv, AToolFunction<? extends CursorTool> func)
    {
        super(mv.getMainView(), func);
        d_mv = mv;
    }

    public ModelView getModelView()
    {
        return d_mv;
    }

    public T props()
    {
        return d_props;
    }

    public void setProps(T props)
    {
        d_props = props;
    }

    /** The text of the status line while the tool is in use: by default the point under the cursor. */
    protected String getStatusMessage()
    {
        // The snapped point may be null, which shows as "-".
        return toString(getP1().referenceSnap);
    }

    /** Switches the tool's alternative behavior (Ctrl). */
    protected void toggleModifier()
    {
    }

    /** The geometry that the tool would create, painted as a preview (null for none). */
    public Model getModel()
    {
        return null;
    }

    /** A point in the units of the current unit system. */
    protected String toString(Point3d p)
    {
        if (p == null)
            return "-";
        return "(" + toString(p.x) + ", " + toString(p.y) + ", " + toString(p.z) + ")";
    }

    /** A length in the units of the current unit system. */
    protected String toString(double length)
    {
        Unit<?> u = d_mv.getData().getUnitSystem().getLength();
        // Lengths are held in Geometry.LENGTH_UNIT and converted to the unit system's length unit
        // with two decimals, e.g. 2 becomes "2.00" followed by the unit symbol.
        return String.format("%.2f %s", new UnitDouble(length, Geometry.LENGTH_UNIT).getValue(u), u);
    }

    private void showStatus()
    {
        d_mv.setStatus(getStatusMessage());
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        // The status is refreshed after the base has handled the event, so it shows the updated
        // cursor point.
        super.mousePressed(e);
        showStatus();
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        super.mouseReleased(e);
        showStatus();
    }

    @Override
    public void mouseDragged(MouseEvent e)
    {
        super.mouseDragged(e);
        showStatus();
    }

    @Override
    public void mouseMoved(MouseEvent e)
    {
        super.mouseMoved(e);
        showStatus();
    }

    @Override
    public void keyPressed(KeyEvent e)
    {
        // The modifier is switched before the base handles the key, so the status shown afterwards
        // already reflects the new mode.
        if (e.getKeyCode() == KeyEvent.VK_CONTROL)
            toggleModifier();
        super.keyPressed(e);
        showStatus();
    }

    @Override
    public void paint(Graphics2D g)
    {
        // getModel is asked only once a builder is set, so subclasses may read props() there
        // without a null check.
        Model model = props() != null ? getModel() : null;
        if (model != null) {
            Color c = getView().getColor(SceneColors.TOOL_COLOR);
            // An alpha of 96 out of 255 fills at about 38% opacity, so the geometry under the
            // preview stays visible.
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 96));
            for (Face f : model.getFaces()) {
                Triangulation t = f.triangulate(0);
                // The triangle list holds vertex indices three per triangle; the i + 2 test keeps
                // a trailing incomplete triple from being read.
                for (int i = 0; i + 2 < t.tris.length; i += 3) {
                    Path2D.Double tri = new Path2D.Double();
                    for (int k = 0; k < 3; k++) {
                        Point3d s = getView().worldToScreen(t.verts[t.tris[i + k]]);
                        if (k == 0)
                            tri.moveTo(s.x, s.y);
                        else
                            tri.lineTo(s.x, s.y);
                    }
                    g.fill(tri);
                }
            }
        }
        // The base tool paints after the preview, so its own marks are drawn on top of the fill.
        super.paint(g);
    }
}
