// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.picking library (not available): a pick filter by object class and primitive kinds.
package thunderheadeng.scene3d.picking;

import java.util.EnumSet;
import java.util.Set;

/** Accepts objects of one class (any object when the class is null) and the given primitive kinds (all kinds when none are given). */
public class DefaultFilter implements IIsectFilter
{
	private final Class<?> d_type;
	private final Set<GeomType> d_geomTypes;

	public DefaultFilter(Class<?> type, GeomType... geomTypes)
	{
		d_type = type;
		d_geomTypes = geomTypes.length == 0 ? EnumSet.allOf(GeomType.class) : EnumSet.of(geomTypes[0], geomTypes);
	}

	public DefaultFilter(GeomType... geomTypes)
	{
		this(null, geomTypes);
	}

	@Override
	public boolean acceptPickObjType(Class<?> type)
	{
		return d_type == null || d_type.isAssignableFrom(type) || type.isAssignableFrom(d_type);
	}

	@Override
	public boolean acceptPickObject(Object obj)
	{
		return d_type == null || d_type.isInstance(obj);
	}

	@Override
	public boolean acceptGeomType(Object obj, GeomType type)
	{
		return d_geomTypes.contains(type);
	}
}
