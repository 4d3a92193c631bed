// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): a single primitive.
package thunderheadeng.geometry.objs;

/** A primitive: a face, a curve or a point. */
public interface IPrimitive extends IGeom {
}
