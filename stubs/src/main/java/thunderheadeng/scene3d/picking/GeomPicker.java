// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.picking library (not available): runs picks against a pick root.
package thunderheadeng.scene3d.picking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.Pair;

/**
 * Picks through the sessions of an {@link IPickRoot}: for each of the session's configurations it finds the candidate
 * pickables, skips the invisible ones and lets the others report their hits, inside the configuration's clipping region.
 */
public class GeomPicker
{
	/** Hits whose depths differ by less than this are ordered by the session's preference. */
	public static final double DEPTH_BAND = 0.05;

	private final IPickRoot d_root;

	public GeomPicker(IPickRoot root)
	{
		d_root = root;
	}

	/**
	 * The hits within tol of the segment from start to end: nearest the start first, hits at about the same depth in the
	 * session's order of preference. Edges and vertices count if they pass within tol, faces if the segment meets them,
	 * hits on unbounded primitives (reported through {@link IIsectCollector#addInfinite}) wherever they are.
	 */
	public List<IsectInfo> pick(Point3d start, Point3d end, double tol, IIsectFilter filter)
	{
		Vector3d dir = new Vector3d();
		dir.sub(end, start);
		double len = dir.length();
		dir.normalize();
		AABox region = new AABox().add(start).add(end);
		region = new AABox(region.getMinX() - tol, region.getMinY() - tol, region.getMinZ() - tol, region.getMaxX() + tol, region.getMaxY() + tol, region.getMaxZ() + tol);

		IPickSession s = d_root.beginPicking();
		List<Pair<Double, IsectInfo>> hits = new ArrayList<>();
		for (IPickConfig c : s.getPickConfigs()) {
			ConvexHull clip = c.getClippingRegion();
			ITest<AABox> test = both(region, clip);
			for (IPickable p : find(s, c, test)) {
				boolean wire = s.isWireframe(c, p);
				List<IsectInfo> found = new ArrayList<>();
				s.pickPoints(p, new Collector(found), filter, start, end, dir, test);
				for (IsectInfo ii : found) {
					if (wire && ii.type == GeomType.FACE)
						continue;
					Vector3d v = new Vector3d();
					v.sub(ii.isectPoint, start);
					double t = v.dot(dir);
					Vector3d off = new Vector3d(dir);
					off.scaleAdd(-t, v);
					if (!ii.infinite && (t < -tol || t > len + tol || off.length() > tol || !clip.contains(ii.isectPoint)))
						continue;
					hits.add(new Pair<>(t, ii));
				}
			}
		}
		hits.sort((a, b) -> Double.compare(a.v1, b.v1));

		List<IsectInfo> out = new ArrayList<>(hits.size());
		for (int i = 0; i < hits.size();) {
			int j = i + 1;
			while (j < hits.size() && hits.get(j).v1 - hits.get(i).v1 <= DEPTH_BAND)
				j++;
			List<IsectInfo> band = new ArrayList<>();
			for (int k = i; k < j; k++)
				band.add(hits.get(k).v2);
			band.sort((a, b) -> s.compare(a.obj, b.obj));
			out.addAll(band);
			i = j;
		}
		return out;
	}

	/** The objects that have a face, edge or vertex inside the hull. */
	public Set<Object> pickBox(ConvexHull hull, IIsectFilter filter)
	{
		IPickSession s = d_root.beginPicking();
		Set<Object> out = new LinkedHashSet<>();
		for (IPickConfig c : s.getPickConfigs()) {
			ConvexHull clip = c.getClippingRegion();
			ConvexHull region = hull;
			if (!clip.acceptsAll()) {
				List<thunderheadeng.geometry.Plane3d> planes = new ArrayList<>();
				Collections.addAll(planes, hull.getPlanes());
				Collections.addAll(planes, clip.getPlanes());
				region = new ConvexHull(planes.toArray(new thunderheadeng.geometry.Plane3d[0]));
			}
			for (IPickable p : find(s, c, region)) {
				boolean wire = s.isWireframe(c, p);
				s.pickBox(p, new IBoxCollector()
				{
					@Override
					public void addNonFace(Object obj)
					{
						out.add(obj);
					}

					@Override
					public void addFace(Object obj, Supplier<Pair<Point3d, Vector3d>> pointAndNormal, IPrimProps props)
					{
						if (!wire)
							out.add(obj);
					}
				}, filter, region);
			}
		}
		return out;
	}

	private static List<IPickable> find(IPickSession s, IPickConfig c, ITest<AABox> test)
	{
		Set<IPickable> found = Collections.newSetFromMap(new IdentityHashMap<>());
		List<IPickable> out = new ArrayList<>();
		s.find(c, test, (p, containment) -> {
			if (containment != Containment.OUTSIDE && found.add(p) && s.isVisible(c, p))
				out.add(p);
		});
		return out;
	}

	private static ITest<AABox> both(ITest<AABox> a, ITest<AABox> b)
	{
		return box -> {
			Containment ca = a.test(box);
			if (ca == Containment.OUTSIDE)
				return ca;
			Containment cb = b.test(box);
			if (cb == Containment.OUTSIDE)
				return cb;
			return ca == Containment.INSIDE && cb == Containment.INSIDE ? Containment.INSIDE : Containment.INTERSECTS;
		};
	}

	/** Turns reported hits into {@link IsectInfo}s. */
	private static class Collector implements IIsectCollector
	{
		private final List<IsectInfo> d_out;

		Collector(List<IsectInfo> out)
		{
			d_out = out;
		}

		@Override
		public void addNonFace(Object comp, Point3d point, GeomType type)
		{
			d_out.add(new IsectInfo(type, comp, new Point3d(point), null, IPrimProps.DEF, null));
		}

		@Override
		public void addFace(Object comp, Point3d point, Supplier<IFace> faceSupplier, Supplier<Vector3d> normalSupplier, IPrimProps properties)
		{
			d_out.add(new IsectInfo(GeomType.FACE, comp, new Point3d(point), faceSupplier, properties != null ? properties : IPrimProps.DEF, normalSupplier));
		}

		@Override
		public void addInfinite(Object comp, Point3d point, GeomType type, IPrimitive primitive)
		{
			d_out.add(new IsectInfo(type, comp, new Point3d(point), () -> primitive, IPrimProps.DEF, null, true));
		}
	}
}
