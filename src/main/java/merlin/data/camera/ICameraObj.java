package merlin.data.camera;

import merlin.data.ICompElement;
import merlin.geom.IMerlinGeomSrc;

/**
 * A member of the model's list of views: a saved camera or a camera tour.
 */
public interface ICameraObj extends ICompElement, IMerlinGeomSrc
{
}
