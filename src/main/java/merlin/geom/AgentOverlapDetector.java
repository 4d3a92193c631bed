package merlin.geom;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

/** AgentOverlapDetector is a class that detects whether a newly-placed agent (or updated agent)
 * overlaps any of the other agents stored in its locator. This detector is used to prevent agents from
 * initially overlapping with other agents in the problem space.  */
public class AgentOverlapDetector {
	
	//////////////////////////////
	//	Fields
	//////////////////////////////
	
	private final GeomLocator d_locator;	//rtree to do bounding box tests on
	/**
	 * Identity set, so an agent is queued at most once whatever its equals() says. Adds and
	 * updates both wait here until a flush writes them into the rtree.
	 */
	private Set<EgressAgent> d_dirtyAgents;	//agents that were changed but not yet reflected in the rtree
	
	//////////////////////////////
	//	Methods
	//////////////////////////////
		
	public AgentOverlapDetector(MerlinData data) {
		d_locator = new GeomLocator(data);
		// Replaces the set rather than clearing it, so the flush loop in updateDirty() never has
		// the set changed under it.
		clearDirty();
	}
	private void clearDirty() { d_dirtyAgents = new LinkedIdentityHashSet(); }
	
	public GeomLocator getLocator() { return d_locator; }
	
	/**
	 * Only queues the agent. It is not searchable until updateDirty() or a detectOverlap call
	 * flushes it; the flush's remove-then-add also works for agents never stored.
	 */
	public void add(EgressAgent occ) { d_dirtyAgents.add(occ); }
	public void update(EgressAgent occ) { d_dirtyAgents.add(occ); }
	/**
	 * Also drops the agent from the queue, so a later flush cannot put a removed agent back into
	 * the rtree.
	 */
	public void remove(EgressAgent occ) { d_locator.remove(occ); d_dirtyAgents.remove(occ); }
	
	/** Reflects all pending add and update operations in the rtree. This is the step that actually
	 * moves changed agents in the rtree, so it must happen before bounding box tests. */
	public void updateDirty() {
		if(d_dirtyAgents.isEmpty()) return;
		for(EgressAgent occ : d_dirtyAgents) { updateDirtyObj(occ); }
		clearDirty();
	}
	/** Updates the dirty agents except for the ignored ones, which stay dirty */
	private void updateDirty(Predicate<EgressAgent> toIgnore) {
		if(d_dirtyAgents.isEmpty()) return;
		// Only a predicate equal to Predicates.alwaysFalse() takes the full flush. Any other
		// predicate goes through the iterator, even one that ignores nothing.
		if(toIgnore.equals(Predicates.alwaysFalse())) {
			updateDirty();
			return;
		}
		for(Iterator<EgressAgent> it = d_dirtyAgents.iterator(); it.hasNext();) {
			EgressAgent occ = it.next();
			// Ignored agents stay queued. The rtree keeps their old bounds, or lacks them if newly
			// added, until a later flush.
			if(toIgnore.test(occ)) continue;
			updateDirtyObj(occ);
			it.remove();
		}
	}
	private void updateDirtyObj(EgressAgent dirty) { d_locator.update(dirty); }
	
	private static double getRadius(EgressAgent ag) {
		return ag.getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5;
	}
	
	/** Finds all agents (if any) that the given agent overlaps. */
	public Collection<EgressAgent> detectOverlap(EgressAgent curOcc) {
		// The agent's own radius is half its shoulder width, as in getRadius().
		// Filters.accept(curOcc) is passed as toIgnore, so agents it accepts are neither flushed
		// nor reported.
		return detectOverlap(
				curOcc.getProfile().getProperty(OccProfile.PROP_SHAPE),
				curOcc.getLocation(),
				curOcc.getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5,
				curOcc.getAngle().getValue(Geometry.ANGLE_UNIT),
				true,
				Filters.accept(curOcc));
	}
	
	/** Finds any agent that overlaps the specified occupant shape, location and orientation.
	 * If @param checkAttachedPositions is true, then the outer points of polygon shapes are used
	 * instead of the body points. */
	public Collection<EgressAgent> detectOverlap(OccProfile.OccShape shape, Point3d loc, double radius,
			double angle, boolean checkAttachedPositions) {
		return detectOverlap(shape, loc, radius, angle, checkAttachedPositions, Predicates.alwaysFalse());
	}

	/** Same as above but ignores the given agents with respect to the overlap check and returns
	 * all other overlapping agents found */
	public Collection<EgressAgent> detectOverlap(OccProfile.OccShape shape, Point3d loc, double radius,
			double angle, boolean checkAttachedPositions, Predicate<EgressAgent> toIgnore) {
		// Flushes before searching so the rtree matches current positions, except for ignored
		// agents.
		updateDirty(toIgnore);
				
		///////////////// Set up the search bounds depending on the shape type
		
		final AABox bounds;
		
		//set up the tree search
		final Point3d[] points;
		if(shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {		
			bounds = new SphereSearch(loc, radius).getBounds();
			points = null;
		} else {
			assert shape.type.equals(VehicleShape.ShapeType.POLYGON);
			// The same outer-or-body choice is applied to each candidate in mark(), so both sides
			// of a polygon test use matching point sets.
			points = checkAttachedPositions ?
					shape.vehicleShape.getOuterPoints(loc, angle) :
					shape.vehicleShape.getBodyPoints(loc, angle);
			bounds = new AABox(points);
		}
		
		/////////////////// Do the test
		
		//find overlapping agents
		final Set<EgressAgent> overlapping = new LinkedIdentityHashSet();
		
		final AABox box = bounds;
		IResult o = new IResult<IDisplayableGeomSrc>() {
			public void mark(IDisplayableGeomSrc isectObj, Containment contain) {
				assert(isectObj instanceof EgressAgent);
				EgressAgent occ = (EgressAgent) isectObj;
				if(toIgnore.test(occ)) return;
				OccProfile.OccShape oShape = occ.getProfile().getProperty(OccProfile.PROP_SHAPE);
				// A candidate's orientation is sampled from its initial-orientation profile with a
				// new Random per candidate, not read from getAngle().
				double oAngle = ((UnitDouble) occ.calcDistributedProfileVal(
						OccProfile.PROP_INIT_ORIENT, new Random())).getValue(Geometry.ANGLE_UNIT);
				boolean overlap;
				
				if(oShape.type.equals(VehicleShape.ShapeType.CYLINDER)) {	
					if(shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {	//cyl cyl
						overlap = Inter3D.sphereSphereIsect(
								loc, radius, occ.getLocation(), getRadius(occ), 1e-06);
					} else {												//cyl poly
						assert shape.type.equals(VehicleShape.ShapeType.POLYGON);
						overlap = Inter2D.circlePolyIsect(occ.getLocation(), getRadius(occ), points);
					}
				} else {
					assert oShape.type.equals(VehicleShape.ShapeType.POLYGON);				
					Point3d[] oPoints = checkAttachedPositions ?
							oShape.vehicleShape.getOuterPoints(occ.getLocation(), oAngle) :
							oShape.vehicleShape.getBodyPoints(occ.getLocation(), oAngle);
					if(shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {	//poly cyl
						overlap = Inter2D.circlePolyIsect(loc, radius, oPoints);
					} else {													//poly poly
						// Both point sets are compared as coplanar polygons with tolerance 1e-06.
						overlap = Inter3D.testCoplanarCPolyCPoly(points, oPoints, 1e-06);
					}
				}
				if(overlap) overlapping.add(occ);
			}
		};
		// Hidden agents still count as obstacles. Disabled agents are filtered out because
		// INCLUDE_DISABLED is not set.
		d_locator.find(box, o, GeomLocator.INCLUDE_INVISIBLE);
		
		// With no overlap, the shared immutable empty list is returned, so callers must not modify
		// the result. Otherwise they get the identity set in discovery order.
		return overlapping.isEmpty() ? Collections.EMPTY_LIST : overlapping;
	}
}
