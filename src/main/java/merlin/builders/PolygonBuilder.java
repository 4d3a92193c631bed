/*
 * Collects vertices on the working plane in order and shows them as a closed outline; once at
 * least three are held, complete hands the geometry to the base builder, clears the points and
 * fires COMPLETED.
 */
package merlin.builders;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;

/**
 * Builds a polygon on the working plane from vertices added in turn.
 */
public class PolygonBuilder extends PlanarGeomBuilder
{
    public static final Object POINT_ADDED = "PolygonBuilder.POINT_ADDED";

    private final List<Point2d> d_points = new ArrayList<>();

    public PolygonBuilder(MerlinData data, WorkingPlane workingPlane, PlanarGeomBuilder.IGeomBuilder builder)
    {
        super(data, workingPlane, builder);
    }

    public void addPoint(Point2d p)
    {
        // When the lock cannot be taken, the point is dropped without notice.
        if (!lock())
            return;
        // Copied so that later changes to the caller's point do not move the vertex.
        d_points.add(new Point2d(p));
        firePropChanged(POINT_ADDED);
        release();
    }

    public List<Point2d> getPoints()
    {
        return Collections.unmodifiableList(d_points);
    }

    @Override
    public Shape getShape()
    {
        Path2D.Double path = new Path2D.Double();
        for (Point2d p : d_points) {
            if (path.getCurrentPoint() == null)
                path.moveTo(p.x, p.y);
            else
                path.lineTo(p.x, p.y);
        }
        // Closing joins the last vertex to the first, so the preview already shows the closing
        // edge.
        if (!d_points.isEmpty())
            path.closePath();
        return path;
    }

    @Override
    public boolean isReadyToBegin()
    {
        return d_points.isEmpty();
    }

    public boolean canComplete()
    {
        return d_points.size() >= 3;
    }

    public void complete(Component invoker)
    {
        assert(canComplete());
        super.addGeom(invoker);
        // Points are cleared only after addGeom has run with them.
        reset();
        firePropChanged(COMPLETED);
    }

    @Override
    protected void reset()
    {
        d_points.clear();
    }
}
