// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): shares equal points.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** Returns one shared instance for equal points. */
public interface IPointOptimizer {
	Point3d getExisting(Point3d p);
}
