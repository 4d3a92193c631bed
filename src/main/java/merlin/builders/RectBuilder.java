/*
 * Turns the two corner points of the base builder into a rectangle.
 */
package merlin.builders;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;

/**
 * Builds an axis-aligned rectangle on the working plane from two opposite corners.
 */
public class RectBuilder extends ATwoPointBuilder
{
    public RectBuilder(MerlinData data, WorkingPlane workingPlane, PlanarGeomBuilder.IGeomBuilder builder)
    {
        super(data, workingPlane, builder);
    }

    @Override
    public Shape getShape()
    {
        Point2d p1 = getP1(), p2 = getP2();
        // Until both corners are set, the shape is an empty rectangle.
        if (p1 == null || p2 == null)
            return new Rectangle2D.Double();
        // Corners may come in any order: (3,1) and (1,4) give x 1, y 1, width 2, height 3.
        return new Rectangle2D.Double(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y),
                Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y));
    }
}
