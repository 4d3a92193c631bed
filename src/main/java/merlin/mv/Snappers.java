package merlin.mv;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;

/**
 * What the cursor of the model view can snap to besides the model's geometry.
 */
public class Snappers
{
    private final GridSnapper d_grid;

    public Snappers(ModelView mv)
    {
        d_grid = new GridSnapper(mv);
    }

    public GridSnapper getGridSnapper()
    {
        return d_grid;
    }

    /**
     * The points of a square grid on the working plane: a pick reports the grid
     * point nearest to where the pick ray crosses the plane.
     */
    public static class GridSnapper implements IPickable
    {
        private final ModelView d_mv;
        /** Distance between grid points, in the model's length unit. */
        private double d_spacing = 0.5;
        private boolean d_enabled = false;

        public GridSnapper(ModelView mv)
        {
            d_mv = mv;
        }

        public boolean isEnabled()
        {
            return d_enabled;
        }

        public void setEnabled(boolean enabled)
        {
            d_enabled = enabled;
        }

        @Override
        public void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d p, Point3d q, Vector3d dir,
                               ITest<AABox> boxTest)
        {
            // A ray with almost no z component runs parallel to the working plane and never
            // crosses it. The 1e-12 bound also keeps the division below from blowing up.
            if (!d_enabled || Math.abs(dir.z) < 1e-12 || !filter.acceptPickObject(this)
                || !filter.acceptGeomType(this, GeomType.VERTEX))
                return;
            double z = d_mv.getMainView().getWorkingZ();
            // This is the ray parameter where the ray meets the plane. For example, p.z = 10,
            // dir.z = -2 and z = 0 give t = 5.
            double t = (z - p.z) / dir.z;
            // A negative t means the plane lies behind the ray's start, so nothing in front of the
            // ray can snap.
            if (t < 0)
                return;
            double x = p.x + t * dir.x, y = p.y + t * dir.y;
            // Each coordinate goes to the nearest multiple of the spacing. With spacing 0.5, x =
            // 1.3 gives round(2.6) = 3, so 1.5. Halves round up: x = 1.25 gives round(2.5) = 3, so
            // 1.5.
            Point3d snap = new Point3d(Math.round(x / d_spacing) * d_spacing, Math.round(y / d_spacing) * d_spacing, z);
            collector.addInfinite(this, snap, GeomType.VERTEX, new thunderheadeng.geometry.objs.Point(snap));
        }

        @Override
        public void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull hull)
        {
            // the grid is not an object that a box can select
        }

        @Override
        public String toString()
        {
            return String.format("grid %.3f %s", d_spacing, Geometry.LENGTH_UNIT);
        }
    }
}
