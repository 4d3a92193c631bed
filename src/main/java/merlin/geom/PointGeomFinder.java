package merlin.geom;

import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;

/** Class will find all geometry near the specified point within a given tolerance.
 * Every found object matching the type and filter is recorded with a vertex
 * intersection at the given point. */
public class PointGeomFinder<T extends IDisplayableGeomSrc> {
	
	public final IResult<IDisplayableGeomSrc> result; //result for the search tree
	/**
	 * Boxes are tested against a sphere of radius tol around loc. Containment decides which boxes
	 * the search descends into.
	 */
	public final ITest<AABox> test; 	//tests boxes against the sphere around the point
	
	public PointGeomFinder(Point3d loc, double tol, Class<T> type) {
		this(loc, tol, type, Filters.acceptAll(type));
	}
	/** Only objects of the given type that are accepted by the filter are collected */
	public PointGeomFinder(final Point3d loc, final double tol, final Class<T> type,
			Predicate<T> filter) {
		super();
		test = new ITest<AABox>() {
			public Containment test(AABox test) {
				return Inter3D.testSphereAABB(loc, tol, test.getMin(), test.getMax());
			}
		};
		result = new Result(loc, type, filter);
	}
	
	////////////////////////
	// Getter
	////////////////////////
	
	public Map<T,IsectInfo> getResults() {
		// Returns the live map, so any later search using this finder adds to it.
		return ((Result) result).d_isects; 
	}
	
	private static class Result<T extends IDisplayableGeomSrc>
	implements IResult<IDisplayableGeomSrc> {

		private final Point3d loc;
		private final Class<T> type; 	//the class to search for, acceptable values
		private final Predicate<T> filter;
		private final Map<T,IsectInfo> d_isects;

		public Result(Point3d loc,
				Class<T> type, Predicate<T> filter) {
			super();
			// Identity map, so equal but distinct objects are kept apart. Marking the same object
			// again replaces its entry.
			this.d_isects = new LinkedIdentityHashMap();
			this.loc = loc;
			this.type = type;
			this.filter = filter;
		}

		public void mark(IDisplayableGeomSrc domInst, Containment contain) {
			// The type check comes before the cast, so the filter only ever sees instances of T.
			if(!type.isInstance(domInst) || !filter.test(type.cast(domInst))) return;
			// No distance check is done here. Every hit is recorded as a vertex at the search
			// point loc, not at a point on the found geometry.
			d_isects.put(type.cast(domInst), new IsectInfo(GeomType.VERTEX,
					domInst, loc, () -> new Point(loc), IPrimProps.DEF, null));
		}
		
	}
	
	
	
}
