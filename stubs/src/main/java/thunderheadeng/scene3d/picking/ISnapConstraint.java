// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.picking library (not available): a constraint on where a dragged handle may go.
package thunderheadeng.scene3d.picking;

/** Restricts a dragged point to a point, a line or a plane (see the implementations for their data). */
public interface ISnapConstraint
{
}
