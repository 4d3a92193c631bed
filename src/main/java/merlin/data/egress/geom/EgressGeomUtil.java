package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.geom.GeomLocator;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * Conflict checks shared by the connecting components (doors, stairs, ramps).
 */
public class EgressGeomUtil {
	private static final double TOL = 1e-6;

	/**
	 * Finds the components that conflict with the given edges of a connecting
	 * component.
	 *
	 * @param data the model
	 * @param filter accepts the components to check (rejects the component itself)
	 * @param checkRooms if true, the rooms whose boundary overlaps an edge are
	 *            conflicts when there are more than <code>maxRooms</code> of them
	 * @param checkConnectors if true, the doors, stairs and ramps with an edge
	 *            that overlaps an edge are conflicts
	 * @param maxRooms the number of rooms an edge may lie on
	 * @param edges the edges of the connecting component
	 * @return the conflicts (a list that may be added to)
	 */
	public static List<Pair<IEgressComp, IEgressComp.ConflictType>> computeConflicts(MerlinData data,
			Predicate<? super IEgressComp> filter, boolean checkRooms, boolean checkConnectors, int maxRooms,
			LineSeg... edges) {
		List<Pair<IEgressComp, IEgressComp.ConflictType>> ret = new ArrayList<>();
		for (LineSeg edge : edges) {
			Collection<IEgressComp> near = findNear(data, filter, edge);
			if (checkRooms) {
				List<IEgressComp> rooms = new ArrayList<>();
				for (IEgressComp c : near) {
					if (c instanceof EgressRoom && overlapsBoundary((EgressRoom) c, edge))
						rooms.add(c);
				}
				if (rooms.size() > maxRooms) {
					for (IEgressComp r : rooms)
						ret.add(new Pair<IEgressComp, IEgressComp.ConflictType>(r, IEgressComp.ConflictType.ROOM_OVERLAP));
				}
			}
			if (checkConnectors) {
				for (IEgressComp c : near) {
					if (overlapsConnector(c, edge))
						ret.add(new Pair<IEgressComp, IEgressComp.ConflictType>(c,
								IEgressComp.ConflictType.CONNECTOR_OVERLAP));
				}
			}
		}
		return ret;
	}

	/**
	 * Removes the conflicts with the given object.
	 *
	 * @return true if there was one
	 */
	public static boolean removeConflict(Collection<Pair<IEgressComp, IEgressComp.ConflictType>> conflicts,
			IEgressObj obj) {
		return conflicts.removeIf(p -> p.v1 == obj);
	}

	private static Collection<IEgressComp> findNear(MerlinData data, final Predicate<? super IEgressComp> filter,
			LineSeg edge) {
		final Set<IEgressComp> ret = new LinkedIdentityHashSet<>();
		IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
			@Override
			public void mark(IDisplayableGeomSrc obj, Containment c) {
				if (obj instanceof IEgressComp && filter.test((IEgressComp) obj))
					ret.add((IEgressComp) obj);
			}
		};
		data.geomLocation.getLocator().find(new AABoxTest(new AABox(edge.p1, edge.p2), TOL), result,
				GeomLocator.INCLUDE_INVISIBLE);
		return ret;
	}

	/** @return true if a boundary edge of the room lies along a part of the edge */
	private static boolean overlapsBoundary(EgressRoom room, LineSeg edge) {
		AABoxTest test = new AABoxTest(new AABox(edge.p1, edge.p2), TOL);
		for (ICurve c : RoomUtil.findBoundaries(room, test)) {
			if (c instanceof LineSeg && overlaps(edge, ((LineSeg) c).p1, ((LineSeg) c).p2))
				return true;
		}
		return false;
	}

	/** @return true if a door edge of the door, stair or ramp lies along a part of the edge */
	private static boolean overlapsConnector(IEgressComp comp, LineSeg edge) {
		Point3d[] b;
		if (comp instanceof EgressDoor)
			b = ((EgressDoor) comp).getBoundary();
		else if (comp instanceof EgressCorridor)
			b = ((EgressCorridor) comp).getBoundary();
		else
			return false;
		if (b == null)
			return false;
		for (int i = 0; i + 1 < b.length; i += 2) {
			if (overlaps(edge, b[i], b[i + 1]))
				return true;
		}
		return false;
	}

	private static boolean overlaps(LineSeg edge, Point3d p1, Point3d p2) {
		double[] t = Inter3D.lineSeglineSegOverlap(edge.p1, edge.p2, p1, p2, TOL, TOL * TOL);
		return t != null && (t[1] - t[0]) * edge.length() > TOL;
	}
}
