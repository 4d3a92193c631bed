// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.picking library (not available): one hit of a pick.
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.geom.IPrimProps;

/** A hit: the object picked, where, which kind of primitive, the primitive itself (on demand), its display properties and normal (on demand, may be null). */
public class IsectInfo
{
	public final GeomType type;
	public final Object obj;
	public final Point3d isectPoint;
	public final Supplier<?> primitive;
	public final IPrimProps props;
	public final Supplier<Vector3d> normal;
	/** True for a hit on an unbounded primitive (such as a grid), which may lie anywhere near the pick. */
	public final boolean infinite;

	public IsectInfo(GeomType type, Object obj, Point3d isectPoint, Supplier<?> primitive, IPrimProps props, Supplier<Vector3d> normal)
	{
		this(type, obj, isectPoint, primitive, props, normal, false);
	}

	public IsectInfo(GeomType type, Object obj, Point3d isectPoint, Supplier<?> primitive, IPrimProps props, Supplier<Vector3d> normal, boolean infinite)
	{
		this.infinite = infinite;
		this.type = type;
		this.obj = obj;
		this.isectPoint = isectPoint;
		this.primitive = primitive;
		this.props = props;
		this.normal = normal;
	}

	@Override
	public String toString()
	{
		return type + " " + obj + " at " + isectPoint;
	}
}
