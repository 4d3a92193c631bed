package merlin.mv.tools;

import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.units.UnitPoint3D;

/**
 * Hears of the points picked in the model view while it is choosing points.
 */
public interface ZPickListener
{
    /**
     * @param src the object picked (null if the point lies on the working plane)
     * @param pick the point picked
     */
    void pointPicked(IMerlinGeomSrc src, UnitPoint3D pick);

    /** The view stopped choosing points. */
    void stopPicking();
}
