// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.picking library (not available): something a pick can hit.
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Pair;

public interface IPickable
{
	/** Reports the hits of the ray from start to end (dir is its unit direction); test bounds the region near the ray. */
	void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d start, Point3d end, Vector3d dir, ITest<AABox> test);

	/** Reports what lies inside the hull. */
	void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull hull);

	/** A geometry collector that hands hits on to the collector, with the display properties of the primitive hit. */
	static thunderheadeng.geometry.objs.IIsectCollector convertCollector(IIsectCollector col, IPropsSrc props)
	{
		return new thunderheadeng.geometry.objs.IIsectCollector()
		{
			@Override
			public void addFace(Object srcObj, Point3d point, int primIdx, Supplier<? extends IFace> face, Supplier<Vector3d> normal)
			{
				col.addFace(srcObj, point, face != null ? face::get : null, normal, props.get(primIdx));
			}

			@Override
			public void addNonFace(Object srcObj, Point3d point, GeomType type)
			{
				col.addNonFace(srcObj, point, type);
			}
		};
	}

	/** A geometry box collector that hands what lies in the box on to the collector, with the display properties of the face. */
	static thunderheadeng.geometry.objs.IBoxCollector convertCollector(IBoxCollector col, IPropsSrc props)
	{
		return new thunderheadeng.geometry.objs.IBoxCollector()
		{
			@Override
			public void addNonFace(Object srcObj) throws CancelledException
			{
				col.addNonFace(srcObj);
			}

			@Override
			public void addFace(Object srcObj, int primIdx, Supplier<Pair<Point3d, Vector3d>> pointAndNormal) throws CancelledException
			{
				col.addFace(srcObj, pointAndNormal, props.get(primIdx));
			}
		};
	}
}
