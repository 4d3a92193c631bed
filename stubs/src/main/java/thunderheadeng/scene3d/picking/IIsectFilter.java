// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.picking library (not available): decides which objects and primitives a pick may hit.
package thunderheadeng.scene3d.picking;

public interface IIsectFilter
{
	/** False if no object of this class can be accepted (lets a pickable skip its work). */
	boolean acceptPickObjType(Class<?> type);

	boolean acceptPickObject(Object obj);

	boolean acceptGeomType(Object obj, GeomType type);
}
