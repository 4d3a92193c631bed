package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;
import merlin.MerlinApp;
import merlin.builders.CorridorUtil;
import merlin.data.AMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.IEgressObj;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.PointGeomFinder;
import merlin.geom.StrutUtil;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.util.Dependencies;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.Rectifier;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/**
 * Connection between egress rooms.
 * A door has 1 connection if it is an "exit" to outside the building,
 * otherwise 2 connections.
 */
public class EgressDoor extends AEgressComp implements IEgressConnector, Serializable {
    static final long serialVersionUID = 1;
    /**
     * The largest angle allowed between matched edges, and of an edge out of the door plane. It is
     * read in radians, about 0.785.
     */
    public static final UnitDouble DEF_MAX_EDGE_ANGLE = new UnitDouble(45, NonSI.DEGREE_ANGLE);

    /**
     * Property identifying the width of a door.
     */
    public static final Object WIDTH = "EgressDoor.WIDTH";

    /**
     * All properties for a door.
     */
    public static final Set<Object> PROP_TYPES = Sets.appendLHS(AEgressComp.PROP_TYPES,
            WIDTH, IEgressConnector.TRAVEL_DIR, IEgressConnector.FLOWRATE, IEgressConnector.STATE);

    /**
     * Set only through restoreFrom, imprintGeometry and setForceAsExit; read when searching for a
     * door.
     */
    private boolean d_forceAsExit;

    /**
     * 1 of the 2 line segments defining this door.
     */
    LineSeg3D d_attachedEdge1, d_attachedEdge2;
    /**
     * Two points for a thin door, four for a thick one: 0–1 is the side on d_comp1 and 2–3 the
     * side on d_comp2.
     */
    Point3d[] d_boundary;

    /**
     * Direction that the door "faces".  Only read when converting the state
     * of older files.
     * @deprecated
     */
    @Deprecated
    private Vector2d d_dirVec;

    /**
     * Egress component on one side of the door.
     */
    private IEgressOccupiable d_comp1;

    /**
     * Can be null in the case this is an exit door.
     */
    private IEgressOccupiable d_comp2;
    private IVariant<EgressConnectorState> d_state;
    private IEgressFlowrate d_flowrate;
    /**
     * Reset to empty in readObject and clone.
     */
    private transient Collection<Pair<IEgressComp, IEgressComp.ConflictType>> d_conflicts;

    /**
     * Plane on which all doors lie.
     */
    private static final Plane3d s_doorPlane = new Plane3d(0, 0, 1, 0);

    /**
     * Transform the world frame to the door plane frame.
     */
    private static final Matrix4d s_doorPlaneWLXform = Geometry.getWorldToLocalXform(s_doorPlane);

    /**
     * Transform the door plane frame to the world frame.
     */
    private static final Matrix4d s_doorPlaneLWXform = Geometry.getLocalToWorldXform(s_doorPlane);
    /**
     * Axes for DoorDist's tie-break and for the winding test in DoorGeom.transform.
     */
    private static final Vector3d s_xDir = new Vector3d(1, 0, 0), s_yDir = new Vector3d(0, 1, 0),
            s_zDir = new Vector3d(0, 0, 1);

    /**
     * Create a new egress door.
     * @param name the name of the door
     * @param forceAsExit not stored by this constructor
     * @param comp1 one of the egress components on either side of the door.
     * @param comp2 the other component on either side of the door.  If you
     *     do not know the other side, leave this as null.
     * @param attachedEdge1 the first edge that the door is attached to
     * @param attachedEdge2 the second edge that the door is attached to
     * @param boundary boundary of the door
     */
    public EgressDoor(String name, boolean forceAsExit,
            IEgressOccupiable comp1, IEgressOccupiable comp2,
            LineSeg3D attachedEdge1, LineSeg3D attachedEdge2, Point3d[] boundary) {
        super(name);
        d_comp1 = comp1;
        d_comp2 = comp2;
        d_attachedEdge1 = attachedEdge1;
        d_attachedEdge2 = attachedEdge2;
        d_boundary = boundary;
        d_conflicts = Collections.EMPTY_LIST;
        d_state = new ConstVariant<EgressConnectorState>(EgressConnectorState.CONNECTOR_OPEN);
    }

    /**
     * Create a new egress door.
     * @param name the name of the door
     * @param forceAsExit not stored by this constructor
     * @param comp1 one of the egress components on either side of the door.
     * @param comp2 the other component on either side of the door.  If you
     *     do not know the other side, leave this as null.
     * @param dg Door geometry
     */
    public EgressDoor(String name, boolean forceAsExit,
            IEgressOccupiable comp1, IEgressOccupiable comp2,
            DoorGeom dg) {
        super(name);
        d_comp1 = comp1;
        d_comp2 = comp2;
        d_conflicts = Collections.EMPTY_LIST;
        d_state = new ConstVariant<EgressConnectorState>(EgressConnectorState.CONNECTOR_OPEN);
        // This must come after d_state is set, because setGeom calls setDirectionVec, which reads
        // the current direction from d_state. Passing false skips the topology-dirty event.
        setGeom(dg, false);
    }

    @Override
    public void restoreFrom(Object o) {
        // Events are held until state and geometry are both restored.
        pauseUpdates();
        super.restoreFrom(o);
        EgressDoor ed = (EgressDoor) o;
        d_forceAsExit = ed.d_forceAsExit;
        // State is copied before setGeom. setGeom passes the other door's direction to
        // setDirectionVec, which then equals the restored state and leaves it untouched.
        d_state = ed.d_state;
        d_flowrate = ed.d_flowrate;
        // Rooms are not copied here. Only the other door's edges, boundary and direction are
        // taken, and the topology is marked dirty.
        setGeom(ed.getDoorGeom(), true);
        resumeUpdates();
    }

    /**
     * This method adjusts the door dir for the door orientation.
     * @param dir door dir
     * @return updated dir
     */
    public Vector2d adjustForDoor(EgressDoorDir dir) {
        // ALL yields null.
        Vector2d out = null;
        if (dir != EgressDoorDir.ALL) {
            Point3d[] bd = getDoorGeom().getBoundary();
            // A thick door is measured along its centre line, from the midpoint of corners 0 and 3
            // to that of corners 1 and 2. For example, (0,0),(1,0),(1,2),(0,2) gives the line
            // (0,1)→(1,1).
            LineSeg ls = (bd.length == 2) ? new LineSeg(bd[0], bd[1]) :
                    new LineSeg(Util3D.getMidPoint(bd[0], bd[3]), Util3D.getMidPoint(bd[1], bd[2]));
            out = dir.adjustForDoor(ls);
        }
        return out;
    }

    /**
     * @param dir Direction in which agents will exit
     */
    public void setDirection(EgressDoorDir dir) {
        setDirectionVec(adjustForDoor(dir));
    }

    /**
     * Set the door dir given a vector of travel
     * @param dir Direction in which agents will exit
     */
    public void setDirectionVec(Vector2d dir) {
        // An unchanged direction returns early, so no change event fires.
        if (theUtil.equal(dir, getDirectionVec()))
            return;
        // The direction goes into the variant's initial value. The first flag is true exactly when
        // dir is null.
        d_state = VariantUtil.setInitialValue(d_state,
                new EgressConnectorState(dir == null, false, dir));
        changedEvt();
    }

    /**
     * Retrieve the direction
     * @return Flow direction
     */
    public EgressDoorDir getDirection() {
        return VariantUtil.getInitialValue(d_state).toDoorDir();
    }

    /**
     * Retrieve the direction vector.
     * @return The direction vector
     */
    public Vector2d getDirectionVec() {
        return VariantUtil.getInitialValue(d_state).openDir;
    }

    @Override
    public Point3d astarGetTestPoint() {
        Point3d[] p3bd = getDoorGeom().getBoundary();
        Point3d out = new Point3d();
        for (Point3d p : p3bd)
            out.add(p);
        // This is the centroid of 2 or 4 points: (0,0),(2,0),(2,1),(0,1) gives (1,0.5).
        out.scale(1.0 / p3bd.length);  // Use centroid
        return out;
    }

    @Override
    public Point3d astarProject(IEgressObj conn, Point3d pt) {
        // pt is not used; an object that is neither room gets the centroid.
        if (d_comp1 != conn && d_comp2 != conn)
            return astarGetTestPoint();
        else
            return astarGetSharedPt(conn);
    }

    /**
     * Get the point on the connector that is considered "connected" from the perspective
     * of the constant argument.
     * @param conn It is assume that this must be one of the connections (comp1
     *     or comp2)
     */
    @Override
    public Point3d astarGetSharedPt(IEgressObj conn) {
        // Return the midpoint of the boundary edge on the side of the given connection
        Point3d[] p3bd = getDoorGeom().getBoundary();
        // A thin door always answers with its one side. On a thick door only d_comp1 gets side 0–1
        // and any other object gets side 2–3, so when both rooms are the same object the answer is
        // side 0–1.
        if (p3bd.length != 2 && conn != d_comp1)
            return Util3D.getMidPoint(p3bd[2], p3bd[3]);
        else
            return Util3D.getMidPoint(p3bd[0], p3bd[1]);
    }

    /**
     * Get 1 of the components that the door is attached to.
     * @return component
     */
    public IEgressOccupiable getRoom1() {
        return d_comp1;
    }

    /**
     * Get the other component that the door is attached to.
     */
    public IEgressOccupiable getRoom2() {
        return d_comp2;
    }

    /**
     * Get 1 of the 2 line segments that define the boundary of the doors.
     */
    public LineSeg3D getEdge1() {
        return d_attachedEdge1;
    }

    /**
     * Get the other line segment that defines the boundary of the door.
     */
    public LineSeg3D getEdge2() {
        return d_attachedEdge2;
    }

    /**
     * @return The polygon boundary for the door.
     */
    public Point3d[] getBoundary() {
        return d_boundary;
    }

    @Override
    public IEgressFlowrate getFlowrate() {
        return d_flowrate;
    }

    @Override
    public void setFlowrate(IEgressFlowrate flowrate) {
        d_flowrate = flowrate;
        changedEvt();
    }

    /**
     * Does nothing.
     */
    @Override
    public void writeTopology(ObjectOutputStream s) throws IOException {}

    /**
     * Does nothing.
     */
    @Override
    public void readTopology(ObjectInputStream s) throws IOException, ClassNotFoundException {}

    /**
     * Makes the second attached edge the same as the first one.
     */
    public void makeGeomValid() {
        d_attachedEdge2 = d_attachedEdge1;
    }

    /**
     * If the parameter is 1 of the connections, then returns the door edges
     * shared with it.  A thin door returns its single edge, otherwise the edge
     * on the side of the given room is returned.
     *
     * @param ct the potentially shared room
     */
    @Override
    public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable ct) {
        if (ct != d_comp1 && ct != d_comp2)
            return Collections.EMPTY_LIST;
        Point3d[] p3bd = getDoorGeom().getBoundary();

        // A thin door returns its single side for either room; the list is fixed-size.
        if (p3bd.length == 2) {
            return Arrays.asList(new LineSeg3D[] { new LineSeg3D(p3bd[0], p3bd[1]) });
        } else {
            List<LineSeg3D> out = new ArrayList<LineSeg3D>(2);
            // If both rooms are the same object, a thick door returns both sides.
            if (ct == d_comp1) out.add(new LineSeg3D(p3bd[0], p3bd[1]));
            if (ct == d_comp2) out.add(new LineSeg3D(p3bd[2], p3bd[3]));
            return out;
        }
    }

    /**
     * Does nothing; connecting to an egress object does not change the door's rooms.
     *
     * @param obj object that the door should be connected to
     */
    @Override
    public void connectTo(IEgressObj obj) {
    }

    /**
     * Removes any conflict with the given object and detaches it if it is
     * one of the door's rooms.
     * @see #connectTo(IEgressObj)
     */
    @Override
    public void disconnectFrom(IEgressObj c) {
        // Conflicts are recomputed, against connectors only, just when one was removed.
        if (EgressGeomUtil.removeConflict(d_conflicts, c)) {
            d_conflicts.addAll(computeConflicts(false, true)); // Recompute conflicts
        }

        // A change event fires for any occupiable, whether or not it was one of the rooms.
        if (c instanceof IEgressOccupiable) {
            IEgressOccupiable comp = (IEgressOccupiable) c;
            if (comp == d_comp1) d_comp1 = null;
            if (comp == d_comp2) d_comp2 = null;
            changedEvt();
        }
    }

    @Override
    public boolean propEquals(Object o) {
        if (o == this) return true;
        if (!(o instanceof EgressDoor)) return false;

        EgressDoor ed = (EgressDoor) o;

        // Rooms and conflicts are not part of the comparison.
        return super.propEquals(o)
                && d_attachedEdge1.equals(ed.d_attachedEdge1)
                && d_attachedEdge2.equals(ed.d_attachedEdge2)
                && Arrays.equals(d_boundary, ed.d_boundary)
                && theUtil.equal(d_flowrate, ed.d_flowrate)
                && d_state.equals(ed.d_state);
    }

    /**
     * Clones the door without its rooms and conflicts.
     */
    @Override
    @SneakyThrows
    public Object clone() {
        // Edges are cloned here; d_boundary is not reassigned.
        EgressDoor out = (EgressDoor) super.clone();
        out.d_attachedEdge1 = (LineSeg3D) d_attachedEdge1.clone();
        out.d_attachedEdge2 = (LineSeg3D) d_attachedEdge2.clone();
        // The copy starts with no rooms and an empty conflict list.
        out.d_comp2 = out.d_comp1 = null;
        out.d_conflicts = Collections.EMPTY_LIST;
        return out;
    }

    /**
     * Copies the geometry, rooms, conflicts and state of another door into this one.
     *
     * @param other
     */
    private void imprintGeometry(EgressDoor other) {
        // Takes geometry, rooms, conflicts and state from a freshly built door. d_boundary ends up
        // shared with the other door, not copied.
        d_forceAsExit = other.d_forceAsExit;
        d_attachedEdge1 = (LineSeg3D) other.d_attachedEdge1.clone();
        d_attachedEdge2 = (LineSeg3D) other.d_attachedEdge2.clone();
        d_boundary = other.d_boundary;

        pauseUpdates();
        d_comp2 = d_comp1 = null;
        // hasOpenSpots always returns true for a door, so any non-null room is taken over.
        if (other.d_comp1 != null && hasOpenSpots(other.d_comp1.getClass()))
            d_comp1 = other.d_comp1;
        if (other.d_comp2 != null && hasOpenSpots(other.d_comp2.getClass()))
            d_comp2 = other.d_comp2;
        // A non-empty list is copied into a new ArrayList, so later changes here do not reach the
        // other door. An empty one becomes the shared empty list.
        d_conflicts = other.d_conflicts.isEmpty() ? Collections.EMPTY_LIST : new ArrayList(other.d_conflicts);
        d_state = other.d_state;

        changedEvt();
        resumeUpdates();
    }

    /**
     * A facade method for accessing/setting the door state
     * @param state Door state
     */
    public void setState(IVariant<EgressDoorDir> state) {
        // Directions become vectors through adjustForDoor, so they depend on this door's boundary.
        d_state = EgressConnectorState.getConnectorStateVariant(state, this::adjustForDoor);
        changedEvt();
    }

    /**
     * Query the door state
     */
    public IVariant<EgressDoorDir> getState() {
        return EgressConnectorState.getDoorDirStateVariant(d_state);
    }

    /**
     * This sets the raw state without performing any door direction conversion.
     * @param state Raw state
     */
    public void setRawState(IVariant<EgressConnectorState> state) {
        d_state = state;
        changedEvt();
    }

    /**
     * Query the connector state
     */
    public IVariant<EgressConnectorState> getRawState() {
        return d_state;
    }

    @Override
    public Collection<Pair<IEgressComp, IEgressComp.ConflictType>> getConflicts() {
        return d_conflicts;
    }

    /**
     * Computes the conflicts of this door with other components along its edges.
     */
    protected Collection<Pair<IEgressComp, IEgressComp.ConflictType>> computeConflicts(boolean checkRooms, boolean checkConnectors) {
        // Without a domain or a boundary there are no conflicts.
        if (super.getDomain() == null) return Collections.EMPTY_LIST;

        Point3d[] p3bd = getDoorGeom().getBoundary();

        if (p3bd == null) return Collections.EMPTY_LIST;

        if (p3bd.length == 2) {
            return EgressGeomUtil.computeConflicts((MerlinData) super.getDomain(), Filters.reject(this), checkRooms, checkConnectors,
                    2, new LineSeg(p3bd[0], p3bd[1]));
        } else {
            // Split the 2 edges of the boundary and intersect them

            LineSeg[] lsa = new LineSeg[] { new LineSeg(p3bd[0], p3bd[1]), new LineSeg(p3bd[2], p3bd[3]) };
            // Besides the door itself, side 0–1 ignores d_comp2 and side 2–3 ignores d_comp1.
            Predicate[] strainer = new Predicate[] { Filters.reject((IEgressComp) this, d_comp2), Filters.reject((IEgressComp) this, d_comp1) };

            List<Pair<IEgressComp, IEgressComp.ConflictType>> out = new ArrayList<Pair<IEgressComp, IEgressComp.ConflictType>>(2);

            for (int i = 0; i < 2; i++) {
                out.addAll(EgressGeomUtil.computeConflicts((MerlinData) super.getDomain(),
                        strainer[i], checkRooms, checkConnectors, 1, lsa[i]));
            }
            return out;
        }
    }

    private void markTopoDirty() {
        changedEvt(MerlinData.TOPOLOGY);
    }

    private static LineSeg3D toLineSeg3D(LineSeg ls) {
        return new LineSeg3D(ls.p1, ls.p2);
    }

    /**
     * Ordering for candidate door locations. Nearer comes first, with distances within 1e-6
     * counted as equal. Next comes the longer edge. Last comes the edge whose direction is
     * positive along the first axis it is not perpendicular to (x, then y, then z). This fixes the
     * order of ties such as one wall listed by two rooms in opposite directions.
     */
    private static class DoorDist implements Comparable<DoorDist> {
        private final double d_dist;
        private final LineSeg d_edge;
        private final boolean d_dirPos; // Is the line positively or negatively in the (1,...) direction?

        public DoorDist(double dist, LineSeg edge) {
            d_dist = dist;
            d_edge = edge;

            // For example, a tangent of (0,-2,0) has no x component, so y decides and d_dirPos is
            // false. It then sorts after an otherwise equal edge running along +y.
            Vector3d dv = d_edge.getTangent(0, ICurve.Orient.POSITIVE, false);
            double dp = dv.dot(s_xDir);
            if (dp == 0) {
                dp = dv.dot(s_yDir);
                if (dp == 0) {
                    dp = dv.dot(s_zDir);
                }
            }
            d_dirPos = dp > 0;
        }

        @Override
        public int compareTo(DoorDist o) {
            int out = theUtil.compare(d_dist, o.d_dist, 0.000001);
            if (out != 0) return out;

            // The arguments are swapped on purpose so the longer edge sorts first.
            out = Double.compare(o.d_edge.lengthSq(), d_edge.lengthSq());
            if (out != 0) return out;

            if (d_dirPos != o.d_dirPos)
                return d_dirPos ? -1 : 1;

            return 0;
        }

    }

    /**
     * A point on a room edge. edget is the parameter along edge, kept within [0,1] by
     * getPotentialDoorLocs.
     */
    private static class DoorLoc {
        public final IEgressOccupiable room;
        public final LineSeg edge;
        public final double edget;

        public DoorLoc(IEgressOccupiable room, LineSeg edge, double edget) {
            this.room = room;
            this.edge = edge;
            this.edget = edget;
        }
    }

    /**
     * Costs a pair of door locations against the door's current sides; lower cost sorts first.
     * Both sides index boundary[2] and boundary[3], so this serves only four-point boundaries.
     */
    private Comparator<Pair<DoorLoc, DoorLoc>> getDoorLocComparator(final Point3d[] boundary) {
        return new Comparator<Pair<DoorLoc, DoorLoc>>() {
            private double getCost(DoorLoc dl, IEgressOccupiable room, LineSeg3D edge,
                    Point3d start, Point3d end) {
                // The cost is 0 for the same edge and room as a current side, and 1 for the same
                // edge under another room. Otherwise it is 2 plus 1 minus the width of the overlap
                // interval: an interval [0,0.5] costs 2.5, and no overlap costs Double.MAX_VALUE.
                if (toLineSeg3D(dl.edge).equals(edge)) {
                    if (dl.room == room)
                        return 0;
                    else
                        return 1;
                }

                // Different edge - try to project
                double cost = 2;
                double[] ints = Inter3D.lineSeglineSegOverlap(start, end, dl.edge.p1, dl.edge.p2, 1e-9, 1e-12);

                if (ints == null)
                    return Double.MAX_VALUE;

                cost += 1 - (ints[1] - ints[0]);

                return cost;
            }

            // The pair may match the sides either way round, so the cheaper of the two assignments
            // is used.
            private double getCost(Pair<DoorLoc, DoorLoc> dlp) {
                return Math.min(getCost(dlp.v1, d_comp1, d_attachedEdge1, boundary[0], boundary[1]) +
                        getCost(dlp.v2, d_comp2, d_attachedEdge2, boundary[2], boundary[3]),
                        getCost(dlp.v1, d_comp2, d_attachedEdge2, boundary[2], boundary[3]) +
                        getCost(dlp.v2, d_comp1, d_attachedEdge1, boundary[0], boundary[1]));
            }

            @Override
            public int compare(Pair<DoorLoc, DoorLoc> a, Pair<DoorLoc, DoorLoc> b) {
                double ca = getCost(a);
                double cb = getCost(b);
                // MAX_VALUE minus MAX_VALUE is 0, so two pairs that both fail to overlap compare
                // as equal.
                return (int) Math.signum(ca - cb);
            }
        };
    }

    /**
     * Searches the rooms around the current boundary for a door with the same geometry.
     * @return the found door, or null
     */
    private EgressDoor findDoor() {
        // Three searches run in turn. First comes a corridor match across all four corners. Next
        // comes room edges paired at the two inner corners of a thick door. Last comes a
        // single-edge search along each side.
        Point3d[] bd = getBoundary();
        double maxAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
        Point3d[] corners = bd;
        // A thin door becomes the degenerate quad [a, b, b, a], so the corridor search always
        // receives four corners.
        if (bd.length == 2)
            corners = new Point3d[] { bd[0], bd[1], bd[1], bd[0] };
        int flags = isEnabled() ? 1 : 3;
        DoorSearchResult res = findDoor((MerlinData) getDomain(), corners[0], corners[1], corners[2], corners[3],
                maxAngle, 1e-6, flags);
        if (res != null)
            return res.toDoor(getName(), d_forceAsExit);

        EgressDoor out = null;
        double width = getWidth();
        List<Point3d[]> searchEdges = new ArrayList<Point3d[]>();
        if (bd.length > 2) {
            // Try to match the room edges found at both sides of the thick door
            Collection<DoorLoc> aLocs = findDoorLocs((MerlinData) getDomain(), bd[1], 1e-6, 1, maxAngle);
            Collection<DoorLoc> bLocs = findDoorLocs((MerlinData) getDomain(), bd[2], 1e-6, 1, maxAngle);
            if (!aLocs.isEmpty() && !bLocs.isEmpty()) {
                List<Pair<DoorLoc, DoorLoc>> pairs = new ArrayList<Pair<DoorLoc, DoorLoc>>();
                for (DoorLoc a : aLocs) {
                    for (DoorLoc b : bLocs) {
                        pairs.add(new Pair<DoorLoc, DoorLoc>(a, b));
                    }
                }
                // Pairs are tried cheapest first, measured against the door's current rooms and
                // edges.
                Collections.sort(pairs, getDoorLocComparator(bd));
                for (Pair<DoorLoc, DoorLoc> p : pairs) {
                    DoorLoc a = p.v1;
                    DoorLoc b = p.v2;
                    // endT is where bd[0] falls on a's edge, so the span on that edge runs from
                    // bd[1] (a.edget) to bd[0].
                    double endT = Inter3D.nearestTOnLineSeg(a.edge.p1, a.edge.p2, bd[0]);
                    DoorSearchResult r = findBoundaryDoor(a.room, a.edge, a.edget, endT, b.room, b.edge, width,
                            maxAngle);
                    if (r != null) {
                        out = r.toDoor(getName(), false);
                        break;
                    }
                }
            }
            // Each side is searched from its second point to its first.
            if (out == null) {
                searchEdges.add(new Point3d[] { bd[1], bd[0] });
                searchEdges.add(new Point3d[] { bd[3], bd[2] });
            }
        } else {
            searchEdges.add(new Point3d[] { bd[1], bd[0] });
        }
        for (Point3d[] edge : searchEdges) {
            SearchResult sr = findDoor((MerlinData) getDomain(), edge[0], edge[1], getName(),
                    d_forceAsExit, maxAngle, 1e-6, 1);
            // Internal results are not accepted here.
            if (sr != null && !sr.internal) {
                out = sr.door;
                break;
            }
        }
        return out;
    }

    @Override
    public boolean updateTopo() {
        // Events are held until the rebuilt rooms, state and conflicts are all in place.
        pauseUpdates();
        // First attempt to recompute this door by scanning the rooms around its boundary
        EgressDoor ed = findDoor();

        // If this failed, keep the current geometry without any rooms
        if (ed == null)
            ed = new EgressDoor(getName(), d_forceAsExit, null, null,
                    d_attachedEdge1, d_attachedEdge2, d_boundary);

        // The state is carried over in its door-direction form. Each direction is therefore
        // re-derived from the found door's geometry before imprintGeometry copies the state back.
        ed.setState(getState());
        imprintGeometry(ed);
        // Conflicts are recomputed only after imprintGeometry, because computeConflicts filters by
        // d_comp1 and d_comp2, which imprintGeometry has just replaced.
        d_conflicts = computeConflicts(true, true);
        resumeUpdates();
        return true;
    }

    /**
     * Doors always have open spots.
     */
    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> clz) {
        return true;
    }

    /**
     * Doors will want to be notified of egress components and AEgressDoors.
     */
    @Override
    public Class<? extends IEgressObj>[] getTopoTypes() {
        return new Class[] { IEgressOccupiable.class, EgressDoor.class };
    }

    /**
     * Doors connect to their rooms and to conflicting components.
     */
    @Override
    public Collection<? extends IEgressObj> getConnections() {
        List<IEgressObj> out = new ArrayList<IEgressObj>();
        if (d_comp1 != null) out.add(d_comp1);
        if (d_comp2 != null) out.add(d_comp2);

        // Conflicting components follow the rooms.
        for (Pair<IEgressComp, IEgressComp.ConflictType> conf : d_conflicts)
            out.add(conf.v1);

        return out;
    }

    /**
     * @return array of comps
     */
    @Override
    public IEgressOccupiable[] getConnectedComps() {
        // Either entry may be null.
        return new IEgressOccupiable[] { d_comp1, d_comp2 };
    }

    /**
     * Doors are exits if either component is not set (set being nonnull)
     */
    @Override
    public boolean isExit() {
        return d_comp2 == null || d_comp1 == null;
    }

    public boolean isThin() {
        return getBoundary().length == 2;
    }

    /**
     * @param e set this door to be an exit or not
     */
    public void setForceAsExit(boolean e) {
        if (e == d_forceAsExit)
            return;

        d_forceAsExit = e;

        // With both rooms set, the second side and room are made the same as the first.
        if (d_comp1 != null && d_comp2 != null) {
            //  Make sure that the 2 components both have the same edge and room
            d_attachedEdge2 = d_attachedEdge1;
            d_comp2 = d_comp1;
        }

        markTopoDirty();
        changedEvt();
    }

    @Override
    public void getConnectors(Collection<? super IEgressConnector> arr) {
        arr.add(this);
    }

    @Override
    public UnitDouble getUDWidth() {
        return new UnitDouble(getWidth(), SI.METER);
    }

    public double getWidth() {
        // A thick door reports the wider of its two sides: sides of 0.9 and 1.0 give 1.0.
        if (d_boundary.length == 2)
            return d_boundary[0].distance(d_boundary[1]);
        else {
            assert d_boundary.length == 4;
            return Math.max(d_boundary[0].distance(d_boundary[1]),
                    d_boundary[2].distance(d_boundary[3]));
        }
    }

    public void setWidth(double width) {
        double curWidth = getWidth();
        // A non-positive or unchanged width is ignored. The equality test is exact.
        if ((curWidth == width) || (width <= 0)) {
            return; // nothing to do
        }

        // Recentres each side on its edge. t is the parameter of the side's midpoint, and the new
        // span is t ± width/(2·edge length). On a 4-long edge with the midpoint at t 0.5, a width
        // of 1 gives t 0.375 to 0.625.
        BiFunction<LineSeg3D, Point3d[], double[]> findTs
                = (LineSeg3D es, Point3d[] bd) -> {
                    // Approximately linear relation (assume boundary segment near-linearity)
                    double factor = width / es.length();
                    // Compute param on edge which is midpoint of boundary segment
                    double t = Util3D.tOnLineSeg(es.p1, es.p2, Util3D.getMidPoint(bd[0], bd[1]));
                    return new double[] { t - factor * 0.5, t + factor * 0.5 };
                };
        double[] tsEdgeOne = findTs.apply(d_attachedEdge1, new Point3d[] {d_boundary[0], d_boundary[1]});

        double[] tsEdgeTwo;
        // A thin door uses its one side for both edges.
        if (d_boundary.length == 2) {
            tsEdgeTwo = findTs.apply(d_attachedEdge2, new Point3d[] {d_boundary[0], d_boundary[1]});
        } else {
            tsEdgeTwo = findTs.apply(d_attachedEdge2, new Point3d[] {d_boundary[2], d_boundary[3]});
        }

        Point3d[] newBoundary = StrutUtil.calcStrutBoundaryFull(
                convert(d_attachedEdge1), convert(d_attachedEdge2),
                tsEdgeOne[0], tsEdgeOne[1],
                tsEdgeTwo[0], tsEdgeTwo[1]
        );

        // When no boundary can be built, the width stays as it was.
        if (newBoundary != null) {
            d_boundary = newBoundary;
            markTopoDirty();
            changedEvt(WIDTH);
        }
    }

    /**
     * Converts the Boolean state of older files into a connector state.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // Files older than VER_0125 kept a Boolean variant in d_state and the facing in d_dirVec.
        // Both are turned into a connector-state variant, and the old vector is dropped.
        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0125) && d_state != null) {
            // The cast goes through the raw type because the stored object does not have the
            // field's declared element type.
            @SuppressWarnings("unchecked")
            IVariant<Boolean> state = (IVariant<Boolean>) (IVariant) d_state;
            d_state = EgressDoor.convertState(state, d_dirVec);
            d_dirVec = null;
        }

        // d_conflicts is transient and must be reset after every read. A missing state defaults to
        // open.
        d_conflicts = Collections.EMPTY_LIST;
        if (d_state == null)
            d_state = new ConstVariant<EgressConnectorState>(EgressConnectorState.CONNECTOR_OPEN);
    }

    /**
     * Convert an old door state variant into a new one
     * @param old Old state variant
     * @param dir Door dir
     * @return New state variant
     */
    public static IVariant<EgressConnectorState> convertState(IVariant<Boolean> old, Vector2d dir) {
        if (old == null)
            return new ConstVariant<>(EgressConnectorState.CONNECTOR_OPEN);
        else {
            // true keeps the old facing as a directional state, or open when there was none; false
            // becomes closed. For example, an initial true with dir (1,0) and an entry false at
            // time t give a (1,0) state at first and closed from t.
            BiFunction<Boolean, EgressConnectorState, EgressConnectorState> convertState =
                    (Boolean o, EgressConnectorState p) -> {
                        if (o)
                            return (p != null ? p : EgressConnectorState.CONNECTOR_OPEN);
                        else
                            return EgressConnectorState.CONNECTOR_CLOSED;
                    };

            EgressConnectorState dirVal = (dir != null ? new EgressConnectorState(false, false, dir) : null);

            List<DiscreteVariant.Entry<Boolean>> entries = VariantUtil.getDiscreteValues(old, false);
            List<DiscreteVariant.Entry<EgressConnectorState>> out = new ArrayList<>();
            EgressConnectorState a = convertState.apply(VariantUtil.getInitialValue(old), dirVal);
            // Each discrete entry keeps its time e.t; only its value is converted.
            for (DiscreteVariant.Entry<Boolean> e : entries)
                out.add(new DiscreteVariant.Entry<>(e.t, convertState.apply(e.val, dirVal)));

            return VariantUtil.newVariant(a, out);
        }
    }

    /**
     * Points are never walkable on a door.
     * @param pt Point in question
     * @return Is the point walkable?
     */
    public boolean isWalkable(Point3d pt) {
        return false;
    }

    /**
     * Find the potential door locations on room edges near a point.
     * @param data Data
     * @param dp Door point
     * @return The door locations, nearest first
     */
    private static Collection<DoorLoc> findDoorLocs(MerlinData data, Point3d dp,
            double tolerance, int flags, double maxAngle) {

        PointGeomFinder pgf = new PointGeomFinder<EgressRoom>(dp, tolerance, EgressRoom.class);
        data.geomLocation.getLocator().find(pgf.test, pgf.result, flags);

        return theUtil.map(getPotentialDoorLocs(pgf.getResults().keySet(), dp, tolerance, maxAngle),
                (Pair<DoorDist, DoorLoc> p) -> p.v2);
    }

    /**
     * Create a new door where we have some idea of which edges are involved
     * @param da Door loc A
     * @param db Door loc B
     * @param name Name
     * @param forceAsExit Passed on to the new door
     * @return A new door, or null if no new door can be found
     */
    private static SearchResult doorSearch(DoorLoc da, DoorLoc db, String name, boolean forceAsExit, double maxAngle) {
        DoorSearchResult result = findBoundaryDoor(da.room, da.edge, da.edget, db.room, db.edge, db.edget, maxAngle);
        if (result == null)
            return null;

        // An exit drops the second room.
        IEgressOccupiable r2 = result.isExit ? null : db.room;
        EgressDoor ed = new EgressDoor(name, forceAsExit, da.room, r2, result.dg);
        return new SearchResult(false, ed);
    }

    /**
     * This is very similar to {@link CorridorUtil#findCorr}, except that
     * it produces a {@link DoorGeom} instead of a {@link EgressCorridor.CorridorGeom}.  It
     * also determines whether the door is an "exit".
     * @param data Data
     * @param start1 Start point 1
     * @param end1 End point 1
     * @param start2 Start point 2
     * @param end2 End point 2
     * @param maxAngle Max angle
     * @param tolerance What range the t's have to be in
     * @param flags Geom search flags
     * @return Door search result
     */
    public static DoorSearchResult findDoor(MerlinData data, Point3d start1, Point3d end1,
            Point3d start2, Point3d end2, double maxAngle, double tolerance, int flags) {
        CorridorUtil.SearchResult res = CorridorUtil.findCorr(data, start1, end1, start2, end2, maxAngle, tolerance,
                flags, Predicates.alwaysTrue());

        if (res == null)
            return null;

        // An exit is a match whose two sides are the same edge of the same room.
        boolean isExit = isExit(res.room1, res.geom.edge1, res.room2, res.geom.edge2);
        DoorGeom dg = new DoorGeom(res.room1, res.room2, res.geom.edge1, res.geom.edge2,
                res.geom.boundary, null, true);

        return new DoorSearchResult(dg, isExit);
    }

    private static boolean isExit(IEgressOccupiable room1, LineSeg edge1, IEgressOccupiable room2, LineSeg edge2) {
        if (room1 != room2 || !edge1.equals(edge2, true)) // If not on the same line to begin with, then not "exiting"
            return false;
        return true;
    }

    /**
     * @param data
     * @param da start coordinate for door search
     * @param db end coordinate for door search
     * @param name name to set on new door
     * @param forceAsExit true if this is to be a forced exit
     * @return A new search result
     */
    public static SearchResult findDoor(MerlinData data, Point3d da, Point3d db, String name,
            boolean forceAsExit, double maxAngle, double maxTDist, int flags) {

        // First of all, see if we have 2 conveniently located door "strings"
        // that look nice at each end...

        double tol = maxTDist;

        Collection<DoorLoc> aArr = findDoorLocs(data, da, tol, flags, maxAngle);
        if (aArr.isEmpty())
            return null;
        Collection<DoorLoc> bArr = findDoorLocs(data, db, tol, flags, maxAngle);
        if (bArr.isEmpty())
            return null;

        // Every pairing of locations at the two points is tried, and thin and thick results are
        // ranked separately.
        List<SearchResult> doorLocs = new ArrayList<SearchResult>(aArr.size() * bArr.size()),
                thickDoorLocs = new ArrayList<SearchResult>(aArr.size() * bArr.size());

        for (DoorLoc da2 : aArr) {
            for (DoorLoc db2 : bArr) {
                SearchResult res = doorSearch(da2, db2, name, forceAsExit, maxAngle);

                if (res != null && res.door.isThin())
                    doorLocs.add(res);
                else if (res != null && !res.door.isThin())
                    thickDoorLocs.add(res);
            }
        }
        Collections.sort(doorLocs, getDoorLocComparator(da, db));
        Collections.sort(thickDoorLocs, getDoorLocComparator(da, db));

        SearchResult out = null;
        // Try to pick the more consistent search result based on the cost comparator
        if (!thickDoorLocs.isEmpty() && !doorLocs.isEmpty()) {
            // The thick result wins only when strictly cheaper; a tie goes to the thin one.
            if (getDoorLocComparator(da, db).compare(thickDoorLocs.get(0), doorLocs.get(0)) < 0)
                out = thickDoorLocs.get(0);
            else
                out = doorLocs.get(0);
        }
        if (thickDoorLocs.isEmpty() && !doorLocs.isEmpty())
            out = doorLocs.get(0);
        if (!thickDoorLocs.isEmpty() && doorLocs.isEmpty())
            out = thickDoorLocs.get(0);

        return out;
    }

    /**
     * This comparator takes door candidates and determines which of the 2
     * seems to be better.
     * @param da A point or the left side of the door
     * @param db B point or the right side of the door
     * @return A comparator
     */
    private static Comparator<SearchResult> getDoorLocComparator(final Point3d da, final Point3d db) {
        return new EgressDoorClosure2(da, db);
    }

    /**
     * Helper structure for returning results.
     */
    public static class SearchResult {
        /**
         * true only for doors found by findInternalDoor in the point-based findDoor.
         */
        public final boolean internal;
        public final EgressDoor door;

        public SearchResult(boolean internal, EgressDoor door) {
            this.internal = internal;
            this.door = door;
        }
    }

    /**
     * Find a door by looking at a discrete point on a room.  The point
     * is not necessary inside the room.
     * @param data
     * @param dp Door point
     * @param name What to assign as a default name
     * @param tolerance Edge matching tolerance param
     * @param strutLength Desired strut length
     * @param minDepth Desired strut depth
     * @param maxDepth Maximum strut depth
     * @param flags Geom search flags
     * @return A SearchResult
     */
    public static SearchResult findDoor(MerlinData data, Point3d dp, String name, boolean forceAsExit,
            double tolerance, double strutLength, double minDepth, double maxDepth, double maxAngle,
            int flags) {
        // The search radius is half the maximum depth plus 1e-6, so a maxDepth of 0.4 gives
        // 0.200001.
        double rad = maxDepth * 0.5 + 1e-6;
        PointGeomFinder<EgressRoom> pgf = new PointGeomFinder<EgressRoom>(dp, rad, EgressRoom.class);

        // Search for rooms near the point
        data.geomLocation.getLocator().find(pgf.test, pgf.result, flags);
        if (pgf.getResults().isEmpty())
            return null;

        // Attempts run in this order: locations lying on an edge (within 1e-6), then internal
        // doors between parallel walls, then the remaining nearby edge locations.
        List<Pair<DoorDist, DoorLoc>> potDoorLocs = getPotentialDoorLocs(pgf.getResults().keySet(), dp, rad, maxAngle);

        for (Pair<DoorDist, DoorLoc> poss : potDoorLocs) {
            // The list is sorted by distance, so the first farther entry ends the on-edge pass.
            if (poss.v1.d_dist > 1e-6) break;
            DoorLoc dl = poss.v2;
            SearchResult sr = findDoor(data, dl.room, dl.edge, dl.edget, name, forceAsExit, tolerance, strutLength, minDepth, maxDepth, maxAngle, flags);
            if (sr != null)
                return sr;
        }

        // A test to look for an internal door (2 parallel walls that can make a door)
        for (EgressRoom r : pgf.getResults().keySet()) {
            EgressDoor ed = findInternalDoor(name, r, dp, tolerance, strutLength, minDepth, maxDepth);
            if (ed != null)
                return new SearchResult(true, ed);
        }

        for (Pair<DoorDist, DoorLoc> poss : potDoorLocs) {
            if (poss.v1.d_dist <= 1e-6) continue;
            DoorLoc dl = poss.v2;
            SearchResult sr = findDoor(data, dl.room, dl.edge, dl.edget, name, forceAsExit, tolerance, strutLength, minDepth, maxDepth, maxAngle, flags);
            if (sr != null)
                return sr;
        }

        return null;
    }

    /**
     * Finds a door starting at a location on a room edge.  Unless forced as an
     * exit, a boundary door is searched first.  If no door is found and the
     * minimum depth is zero, a translation strut along the edge is used.
     *
     * @param occupiable
     * @param ls
     * @param edget
     * @param name
     * @param tolerance
     * @param strutLength
     * @param minDepth
     * @param maxDepth
     */
    public static SearchResult findDoor(MerlinData data, IEgressOccupiable occupiable, LineSeg ls, double edget,
            String name, boolean forceAsExit, double tolerance, double strutLength, double minDepth, double maxDepth,
            double maxAngle, int flags) {

        EgressDoor out = null;

        // If forced as exit, skip the boundary door search
        if (!forceAsExit) {
            out = findBoundaryDoor(data, name, occupiable, ls, edget, tolerance, strutLength, minDepth, maxDepth, maxAngle, flags);
        }

        if (out == null) {
            // Fall back to a translation strut
            if (minDepth == 0) {
                // This is a strut of strutLength starting at edget. The door has only this room,
                // so it is an exit, and ls serves as both edges.
                StrutUtil.StrutParam sp = StrutUtil.toStrutParam(ls,
                        Geometry.getEdgeSegment(ls, edget, edget + strutLength / ls.length(), 0, 1, tolerance, true));
                if (sp != null) {
                    LineSeg3D ls1 = convert(ls);
                    Point3d[] boundary = StrutUtil.calcStrutBoundary(convert(ls1), sp);
                    out = new EgressDoor(name, forceAsExit, occupiable, null, ls1, ls1, boundary);
                }
            }
        }

        return out == null ? null : new SearchResult(false, out);
    }

    public static Object[] getPotentialDoorLoc(IEgressOccupiable room, Point3d click, double rad, double maxAngle) {
        Collection<DoorLoc> it = theUtil.map(getPotentialDoorLocs(Arrays.asList(new IEgressOccupiable[] {room}),
                click, rad, maxAngle), (p) -> p.v2);
        if (it.isEmpty()) return null;

        DoorLoc dl = it.iterator().next();
        return new Object[] {dl.edge, dl.edget};
    }

    public static List<Pair<DoorDist, DoorLoc>> getPotentialDoorLocs(Collection<? extends IEgressOccupiable> rooms,
            Point3d click, double rad, double maxAngle) {

        List<Pair<DoorDist, DoorLoc>> doorLocs = new ArrayList<Pair<DoorDist, DoorLoc>>();
        for (IEgressOccupiable r : rooms) {
            for (LineSeg ls : GeomUtil.convertToLineSegs(0, r.getGeom().flatten().getLocalGeom())) {
                // If the 2 points on the line are approximately equal, then ignore the line
                if (ls.p1.epsilonEquals(ls.p2, 1e-6)) continue;

                Vector3d tang = ls.getTangent(0, ICurve.Orient.POSITIVE, false);
                // Edges tilted more than maxAngle out of the door plane are skipped.
                double ang = Util3D.angleWithPlane(s_doorPlane, tang, 1e-6);
                if (theUtil.gt(ang, maxAngle, 1e-6)) continue;

                // Use an "infinite line" that starts on the line seg (p1)
                // and acts in the arbitrary tangent direction
                double t = Inter3D.nearestTOnLine(ls.p1, tang, click);
                t = Util.clampTIfValid(t, 0, 1, 1e-6);  // Ignore it if it is not INSIDE the segment
                if (Double.isNaN(t))
                    continue;

                // Distance is measured from the point at t, so a click half a unit off an edge is
                // kept only when rad exceeds 0.5.
                double dist = Util3D.linePoint(ls.p1, tang, t).distance(click);
                if (dist < rad) {
                    doorLocs.add(new Pair<>(new DoorDist(dist, ls), new DoorLoc(r, ls, t)));
                }
            }
        }

        // Sorted by DoorDist, nearest first.
        Collections.sort(doorLocs, (a, b) -> a.v1.compareTo(b.v1));

        return doorLocs;
    }

    public static EgressDoor findInternalDoor(String name, IEgressOccupiable occ, Point3d check,
            double tolerance, double strutLength, double minDepth, double maxDepth) {
        // Both walls must come within sqrt(maxDepth² + strutLength²) of the point. For example,
        // maxDepth 0.3 and strutLength 1 allow about 1.044.
        double maxDSq = maxDepth * maxDepth + strutLength * strutLength;

        if (!occ.isWalkable(check)) return null;

        // This next section looks for parallelish lines that could form the sides of a door (opposing walls).
        // First task is to find all of the line segments from the room
        List<LineSeg> lsAll = GeomUtil.convertToLineSegs(0, occ.getGeom().flatten().getLocalGeom());

        // Next, we search in pairs for the line segments and try to match each pair of fits that could make
        // a door.
        for (int i = 0; i < lsAll.size(); i++) {
            LineSeg[] startLs = new LineSeg[] { lsAll.get(i) };

            for (LineSeg lsa : startLs) {
                Vector3d tanga = lsa.getTangent(0, ICurve.Orient.POSITIVE, false);
                Vector3d tangaDir = Util3D.normalize(tanga);

                if (theUtil.gt(Inter3D.nearestPointOnLineSeg(lsa.p1, lsa.p2, check).distanceSquared(check),
                        maxDSq, 1e-6))
                    continue;

                // Each unordered pair of edges is tried once, and the first pair that fits is
                // returned.
                for (int j = i + 1; j < lsAll.size(); j++) {
                    LineSeg lsb = lsAll.get(j);

                    if (theUtil.gt(Inter3D.nearestPointOnLineSeg(lsb.p1, lsb.p2, check).distanceSquared(check),
                            maxDSq, 1e-6))
                        continue;

                    Vector3d tangb = lsb.getTangent(0, ICurve.Orient.POSITIVE, false);

                    if (!Util3D.testParallel(tanga, tangb, 1e-6)) continue;
                    // OK - can be parallel

                    // Find the vertical difference btw a point on the B line and the A line.
                    // This creates a "normal"
                    Vector3d vBA = Util3D.vectorN(lsb.p1, lsa.p1);
                    // Cross to create a vector orthogonal to the flow, so that we can check if
                    // this is a "normal" or "vertical" wall.
                    vBA.cross(vBA, tangaDir);

                    // Verify: 1) Only vertical made vectors
                    if (!Util3D.testSameDir(vBA, s_doorPlane.getNormal(), 1e-6)) {
                        continue;
                    }

                    // The gap between the two parallel lines becomes the door width and must lie
                    // within [tolerance, strutLength].
                    Point3d intTanInter = Inter3D.nearestPointOnLine(lsa.p1, tanga, lsb.p1);
                    double dist = intTanInter.distance(lsb.p1);
                    if (!Util.checkRange(tolerance, strutLength, dist, 1e-6)) {
                        continue;
                    }

                    // Find parameters on the a line
                    double aT1 = Inter3D.nearestTOnLineSeg(lsa.p1, lsa.p2, lsb.p1);
                    double aT2 = Inter3D.nearestTOnLineSeg(lsa.p1, lsa.p2, lsb.p2);

                    // Extra validation to stay out of the corners
                    double[] aTs = Util.rectify(new double[] { aT1, aT2 });
                    // Pairs whose overlap on a lies wholly past a's end, or wholly before its
                    // start, are skipped.
                    if (theUtil.ge(aTs[0], 1, 1e-6) || theUtil.le0(aTs[1], 1e-6))
                        continue;

                    Point3d pa0 = lsa.evaluate(aTs[0]);
                    Point3d pa1 = lsa.evaluate(aTs[1]);

                    // Project both points onto the B line
                    Point3d pInta0 = Inter3D.nearestPointOnLineSeg(lsb.p1, lsb.p2, pa0);
                    Point3d pInta1 = Inter3D.nearestPointOnLineSeg(lsb.p1, lsb.p2, pa1);

                    // Depth runs along wall a and must lie within [minDepth, maxDepth]. The point
                    // must also fall inside the quad.
                    if (Util.checkRange(minDepth, maxDepth, pa0.distance(pa1), 1e-6)
                            && Inter3D.pointInPoly(1e-6, check, new Point3d[] {
                                pa0, pInta0, pInta1, pa1})) {

                        // Verify that no other lines cross this boundary
                        if (linesIntersectBoundary(occ, pa0, pInta0, pa1, pInta1, lsa, lsb))
                            continue;

                        LineSeg3D ls1 = new LineSeg3D(pa0, pInta0);
                        LineSeg3D ls2 = new LineSeg3D(pa1, pInta1);
                        Point3d[] boundary = new Point3d[] { pa0, pInta0, pInta1, pa1 };
                        // Both sides belong to the same room; ls1 and ls2 are the crossings
                        // between the two walls.
                        return new EgressDoor(name, false, occ, occ, ls1, ls2, boundary);
                    }
                }
            }
        }

        return null;
    }

    private static boolean linesIntersectBoundary(IEgressOccupiable occ, Point3d p0, Point3d p1,
            Point3d p2, Point3d p3, LineSeg... exclude) {
        List<LineSeg> lsOcc = GeomUtil.convertToLineSegs(0, occ.getGeom().flatten().getLocalGeom());

        for (LineSeg l : lsOcc) {
            search: {
                for (LineSeg eLs : exclude) {
                    if (l.equals(eLs, false)) {
                        break search;
                    }
                }
            }

            double[] results = Inter3D.getLineSegLineSegIntersection(l.p1, l.p2, p0, p1, 1e-6, 1e-6);
            // Touching at a room edge's end, or within 1e-6 of either end of the side, does not
            // count as crossing.
            if (results != null && !theUtil.eq0(results[0], 1e-6) &&
                    !theUtil.eq(results[0], 1, 1e-6) &&
                    results[1] > 1e-6 && results[1] < 1 - 1e-6) {
                return true;
            }

            results = Inter3D.getLineSegLineSegIntersection(l.p1, l.p2, p2, p3, 1e-6, 1e-6);
            if (results != null && !theUtil.eq0(results[0], 1e-6) &&
                    !theUtil.eq(results[0], 1, 1e-6) &&
                    results[1] > 1e-6 && results[1] < 1 - 1e-6) {
                return true;
            }
        }

        return false;
    }

    /**
     * Searches the rooms touching an edge for an opposite edge that forms a door with it.
     * @param occupiable1 Occupiable from which the door line segment originates
     * @param ls Line segment on which the door lies
     * @param edgeT The parameter on the "ls" line segment to search from
     * @param name The name that the door object should receive if the search fruitful
     * @param tolerance The margin of error to accept on a strut
     * @param strutLength The largest length of a strut that is acceptable
     * @param minDepth The minimum strut depth which should be accepted
     * @param maxDepth The maximum strut depth which should be accepted
     */
    public static EgressDoor findBoundaryDoor(MerlinData data, String name, IEgressOccupiable occupiable1,
            LineSeg ls, double edgeT, double tolerance, double strutLength, double minDepth, double maxDepth,
            double maxAngle, int flags) {

        if (data == null) return null;

        Vector3d edgeTan = ls.getTangent(0, ICurve.Orient.POSITIVE, true);
        Point3d startPt = Util3D.linesegPoint(ls.p1, ls.p2, edgeT);

        // First of all, search for geometry which is on the correct side
        // and close to the segment.
        Collection<? extends IEgressOccupiable> terrain = findTouchingRooms(data, startPt, ls, maxDepth, flags);

        List<Pair<Double, DoorGeom>> builtDoors = new ArrayList<Pair<Double, DoorGeom>>();

        // For example, an edge of length 5 with strutLength 1 and edgeT 0.2 gives endT 0.4.
        double endT = edgeT + strutLength / ls.length();

        // Get the parameter on the reference (start) room for which we will look for asymmetric matchings.
        double[] segPs = Geometry.getEdgeSegment(ls, edgeT, endT, 0, 1, tolerance, true);
        if (segPs == null) return null;

        // The strut is centred on the middle of the clamped span.
        double refT = (segPs[0] + segPs[1]) * 0.5;

        Vector3d lsTan = ls.getTangent(0, ICurve.Orient.POSITIVE, false);

        // Every edge of every nearby room, the start room included, is a candidate for the
        // opposite side.
        for (IEgressOccupiable room : terrain) {

            List<LineSeg> allLinesOnRoom = GeomUtil.convertToLineSegs(0, room.getGeom().flatten().getLocalGeom());
            for (LineSeg ols : allLinesOnRoom) {
                // Self-check
                if ((occupiable1 == room && ls.equals(ols, true)) ||
                        (theUtil.eq0(ols.lengthSq(), 1e-9))) {
                    continue;
                }

                // Verify that the 2 edges are compatible
                double ang = Util3D.lineAngle(edgeTan, ols.getTangent(0, ICurve.Orient.POSITIVE, true));
                if (ang > maxAngle) {
                    continue;
                }

                // Try to form a strut
                StrutUtil.StrutParam sp = StrutUtil.calcStrutParam(ls, ols, edgeT, endT, tolerance, true);
                // The strut parameters serve only to reject edges that cannot form a strut.
                if (sp == null) {
                    continue;
                }

                Point3d[] boundary = StrutUtil.calcStrutBoundary(ls, ols, refT, strutLength);
                if (boundary == null || theUtil.lt(
                        boundary[0].distance(boundary[1]), tolerance, 1e-6)) {
                    // The width of this strut is too small (plus small value) to create a real door
                    continue;
                }

                // Thin results keep a depth of 0.
                double dist = 0;
                if (boundary.length == 4) {
                    // The opposite side of the door must be wide enough too
                    if (theUtil.lt(boundary[2].distance(boundary[3]), tolerance, 1e-6)) {
                        continue;
                    }

                    // Strut depth is determined by the tangent line on the "far" edge
                    // and the near edge to that tangent line.
                    dist = Math.sqrt(Math.max(
                            Inter3D.distSqToNearestPtOnLine(ls.p1, lsTan, boundary[2]),
                            Inter3D.distSqToNearestPtOnLine(ls.p1, lsTan, boundary[3])));

                    if (!Util.checkRange(minDepth, maxDepth, dist, 1e-6)) { // Strut is not of the correct depth
                        continue;
                    }
                }

                DoorGeom dg = new DoorGeom(occupiable1, room, ls, ols, boundary, null, false);
                builtDoors.add(new Pair<Double,DoorGeom>(dist, dg));
            }
        }

        // Ok, now we need to sort and find a door that makes the most sense.
        Collections.sort(builtDoors, (Pair<Double, DoorGeom> a, Pair<Double, DoorGeom> b) -> {
            // Doors containing the start point come first, then shallower ones.
            boolean inA = pointInDoor(startPt, a.v2);
            boolean inB = pointInDoor(startPt, b.v2);
            if (inA && !inB) return -1;
            if (!inA && inB) return 1;

            return a.v1.compareTo(b.v1);
        });

        // Sanity check - don't double hit rooms
        Optional<EgressDoor> dgOpt =
                builtDoors.stream()
                .map(p -> p.v2)
                .filter((dg) -> !doorOverlapsRooms(dg, dg.d_room1, dg.d_room2))
                .findFirst()
                .map((dg) -> new EgressDoor(name, false, dg.d_room1, dg.d_room2, dg));

        // A door that overlaps neither of its rooms is preferred. Otherwise the first sorted door
        // is still returned.
        if (dgOpt.isPresent()) {
            return dgOpt.get();
        } else if (!builtDoors.isEmpty()) {
            DoorGeom dg = builtDoors.iterator().next().v2;
            return new EgressDoor(name, false, dg.d_room1, dg.d_room2, dg);
        } else
            return null;
    }

    private static boolean pointInDoor(Point3d startPt, DoorGeom dgeom) {
        // A thick door is tested in XY against triangles 0-1-2 and 0-2-3; z is ignored.
        if (dgeom.d_boundary.length == 2)
            return isBetweenEndpoints(dgeom.d_attachedEdge1, dgeom.d_boundary[0], dgeom.d_boundary[1], startPt);
        else
            return Inter2D.pointInConvexPoly(1e-6, (p) -> p.x, (p) -> p.y, startPt.x, startPt.y, dgeom.d_boundary[0],
                    dgeom.d_boundary[1], dgeom.d_boundary[2])
                    || Inter2D.pointInConvexPoly(1e-6, (p) -> p.x, (p) -> p.y, startPt.x, startPt.y,
                            dgeom.d_boundary[0], dgeom.d_boundary[2], dgeom.d_boundary[3]);
    }

    private static boolean isBetweenEndpoints(LineSeg ls, Point3d p1, Point3d p2, Point3d testPt) {
        Vector3d tan = ls.getTangent(0, ICurve.Orient.POSITIVE, false);
        double t = Inter3D.nearestTOnLine(ls.p1, tan, testPt);
        if (Double.isNaN(Util.clampTIfValid(t, 0, 1, 1e-6)))
            return false;

        // Finally, we check to be sure we are between the 2 line segment end points
        double p1T = Util3D.tOnLine(ls.p1, tan, p1);
        double p2T = Util3D.tOnLine(ls.p1, tan, p2);
        // Ordering p1T and p2T makes the range test work whichever way the boundary runs.
        if (p2T < p1T) {
            double tmp = p2T;
            p2T = p1T;
            p1T = tmp;
        }
        if (Double.isNaN(Util.clampTIfValid(t, p1T, p2T, 1e-6))) {
            return false;
        }

        return true;
    }

    private static String format(LineSeg segs) {
        return String.format("LineSeg: %s -> %s", segs.p1, segs.p2);
    }

    /**
     * Given 2 line segments and t's on each, try to match up the line segments
     * by looking for a door boundary.
     * @param selfRoom
     * @param selfSeg
     * @param tSelf
     * @param targetRoom
     * @param targetSeg
     * @param targetTSelf
     * @return result, or null
     */
    private static DoorSearchResult findBoundaryDoor(IEgressOccupiable selfRoom, LineSeg selfSeg, double tSelf,
            IEgressOccupiable targetRoom, LineSeg targetSeg, double targetTSelf, double maxAngle) {

        // Find the corresponding t's of each given point on the other segment
        double altTTarget = StrutUtil.getCorrespondingT(targetSeg, selfSeg, targetSeg.evaluate(targetTSelf));
        // Each side's starting t is mapped onto the opposite segment, so each segment gets a span
        // from its own t to the image of the other's t. NaN means the point has no counterpart
        // there, and no door is formed.
        if (Double.isNaN(altTTarget))
            return null;

        double altTSelf = StrutUtil.getCorrespondingT(selfSeg, targetSeg, selfSeg.evaluate(tSelf));
        if (Double.isNaN(altTSelf))
            return null;

        // Both spans are clamped to [0,1] before their lengths are compared.
        double selfT0 = Util.clampT(tSelf, 0, 1);
        double selfT1 = Util.clampT(altTTarget, 0, 1);
        double targetT0 = Util.clampT(altTSelf, 0, 1);
        double targetT1 = Util.clampT(targetTSelf, 0, 1);

        // Lengths are signed, so a span running backwards along its segment is negative. The
        // longer span is trimmed at one end to the length of the shorter one. For example, a self
        // span 0.2→0.5 on a 10-long segment (length 3) against a target span 0.1→0.5 on a 5-long
        // segment (length 2) moves selfT1 back by 0.1, to 0.4.
        double lenSelf = (selfT1 - selfT0) * selfSeg.length();
        double lenTarget = (targetT1 - targetT0) * targetSeg.length();

        //Shorten the longer of the 2 segment parts to the length of the shorter one
        if (Math.abs(lenSelf) <= Math.abs(lenTarget)) {
            targetT0 += Math.signum(lenTarget) * (Math.abs(lenTarget) - Math.abs(lenSelf)) / targetSeg.length();
        } else {
            selfT1 -= Math.signum(lenSelf) * (Math.abs(lenSelf) - Math.abs(lenTarget)) / selfSeg.length();
        }

        return findBoundaryDoor(selfRoom, selfSeg, selfT0, selfT1, targetRoom, targetSeg, targetT0, targetT1, maxAngle);
    }

    private static DoorSearchResult findBoundaryDoor(IEgressOccupiable selfRoom, LineSeg selfSeg,
            double selfT0, double selfT1, IEgressOccupiable targetRoom, LineSeg targetSeg, double targetT0, double targetT1) {

        EgressCorridor.CorridorGeom cg = CorridorUtil.findBoundaryCorr(selfRoom, selfSeg, selfT0, selfT1,
                targetRoom, targetSeg, null, null, targetT0, targetT1, true);

        if (cg == null) return null;

        Point3d[] boundary = cg.boundary;

        boolean isExit = isExit(selfRoom, selfSeg, targetRoom, targetSeg);
        DoorGeom dg = new DoorGeom(selfRoom, targetRoom, selfSeg, targetSeg, boundary, null, false);
        return new DoorSearchResult(dg, isExit);
    }

    private static DoorSearchResult findBoundaryDoor(IEgressOccupiable selfRoom, LineSeg selfSeg,
            double selfT0, double selfT1, IEgressOccupiable targetRoom, LineSeg targetSeg, double targetT0,
            double targetT1, double maxAngle) {
        // The 2 edges must be nearly parallel
        if (Util3D.lineAngle(selfSeg.getTangent(0, ICurve.Orient.POSITIVE, true),
                targetSeg.getTangent(0, ICurve.Orient.POSITIVE, true)) > maxAngle)
            return null;

        Point3d[] boundary = StrutUtil.calcStrutBoundaryFull(selfSeg, targetSeg, selfT0, selfT1, targetT0, targetT1);
        if (boundary == null)
            return null;

        boolean isExit = isExit(selfRoom, selfSeg, targetRoom, targetSeg);
        DoorGeom dg = new DoorGeom(selfRoom, targetRoom, selfSeg, targetSeg, boundary, null, false);
        return new DoorSearchResult(dg, isExit);
    }

    /**
     * Checks whether a proposed door overlaps either of its rooms.
     * @param dg Overall geom
     * @param a Room source
     * @param b Room on the target end
     * @return Does the door overlap a room?
     */
    private static boolean doorOverlapsRooms(DoorGeom dg, IEgressOccupiable a, IEgressOccupiable b) {
        if (doorOverlapsRoom(dg, a))
            return true;

        // The same room is only checked once
        if (b == a)
            return false;

        if (doorOverlapsRoom(dg, b))
            return true;

        return false;
    }

    /**
     * Checks to see if a door overlaps a room.  The door model is merged
     * into a copy of the room model, and the door overlaps if any of its
     * faces then belongs to more than one group.
     * @param dg the given door
     * @param room source room on the target end
     * @return True if the door overlaps the room
     */
    private static boolean doorOverlapsRoom(DoorGeom dg, IEgressOccupiable room) {
        if (room == null) return false;

        // A geometry without faces, such as a thin door, never overlaps.
        Model m = dg.asModel();
        if (m.getFaces().isEmpty())
            return false;
        m = (Model) m.clone();
        // Door faces are tagged with group Integer.MAX_VALUE. After merging into a copy of the
        // room model, a tagged face that carries more than one group coincides with a room face.
        // Both models are cloned, so neither original changes.
        final int val = Integer.MAX_VALUE;
        final int groups[] = new int[] { val };
        for (Face f : m.getFaces())
            f.groups = groups;
        Model rm = (Model) room.getModel().clone();

        rm.merge(m);

        for (Face f : rm.getFaces()) {
            if (!f.partOfGroup(val))
                continue;
            if (f.groups.length > 1)
                return true;
        }

        return false;
    }

    private static Collection<? extends IEgressOccupiable> findTouchingRooms(MerlinData data, Point3d startPt,
            LineSeg ls, double maxDepth, int flags) {

        // The identity set keeps each room once, in the order found.
        Collection<EgressRoom> terrain = new LinkedIdentityHashSet<EgressRoom>();
        // The box spans maxDepth+1e-6 on either side of the start point, across the edge within
        // the door plane.
        Vector3d toStartDir = Util3D.cross(ls.getTangent(0, ICurve.Orient.POSITIVE, true), s_doorPlane.getNormal());
        toStartDir.normalize();
        toStartDir = Util3D.scale(toStartDir, maxDepth + 1e-6);
        Point3d min = Util3D.sub(startPt, toStartDir), max = Util3D.add(startPt, toStartDir);
        Rectifier.rectify(min, max);
        // Another 1e-3 on every axis stops the box from being flat in z and along the edge.
        min.x -= 1e-3;
        max.x += 1e-3;
        min.y -= 1e-3;
        max.y += 1e-3;
        min.z -= 1e-3;
        max.z += 1e-3;

        AABox box = new AABox(min, max);
        Box3d b = new Box3d(box);
        data.geomLocation.getLocator().find(b, new CollResult<EgressRoom>(terrain, EgressRoom.class), flags);

        return terrain;
    }

    /**
     * Returns the geometry for a door in the shape of its boundary.
     */
    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getDoorGeom());
    }

    /**
     * Built fresh on each call; the boundary array is shared with this door.
     */
    public DoorGeom getDoorGeom() {
        return new DoorGeom(d_comp1, d_comp2, convert(d_attachedEdge1), convert(d_attachedEdge2),
                d_boundary, getDirectionVec(), getModificationsAllowed());
    }

    @Override
    public void setGeom(IGeomNode geom) {
        // Geometry that is not a DoorGeom is ignored.
        IGeom flat = geom.flatten().getLocalGeom();
        if (!(flat instanceof DoorGeom))
            return;

        setGeom((DoorGeom) flat, true);
    }

    /**
     * Rooms held by geom are not taken.
     */
    public void setGeom(DoorGeom geom, boolean topo) {
        d_attachedEdge1 = convert(geom.d_attachedEdge1);
        d_attachedEdge2 = convert(geom.d_attachedEdge2);
        d_boundary = geom.d_boundary;
        // This fires its own event when the direction changed, before the one below.
        setDirectionVec(geom.d_dirVec);
        if (topo)
            markTopoDirty();
        changedEvt();
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        if (!(props instanceof IMerlinDispProps))
            return DisplayGeom.EMPTY;
        IMerlinDispProps md = (IMerlinDispProps) props;

        DoorGeom doorGeom = getDoorGeom();
        IGeom dg = doorGeom;
        if (dg.getNumPrims(7) == 0)
            return DisplayGeom.EMPTY;

        // Shift the door up slightly so that it is not drawn exactly on the room below it.
        TransformInfo d = TransformUtil.translate(0, 0, 0.001).getInfo();

        dg = dg.transform(d, 0);
        List<IGeom> post = new ArrayList<IGeom>();
        post.add(dg);

        if (dg.equals(EmptyGeom.INSTANCE))
            return DisplayGeom.EMPTY;

        // We draw a bright edge outline surrounding the door using element information
        int numArea = dg.getNumPrims(1);
        int numLink = dg.getNumPrims(2);

        // Props must go in the same order as the pieces placed in post, each with the number of
        // primitives it covers. The order is the door's faces, then its links, then the two side
        // edges, then whatever the arrow call adds through pb.
        PropsBuilder pb = new PropsBuilder();
        if (numArea == 0) { // One line
            assert numLink == 1;

            pb.add(
                    md.getEdgeProps(this, isExit() ? IMerlinDispProps.EgressType.EXIT_DOOR
                            : IMerlinDispProps.EgressType.THIN_DOOR, getOpacity()),
                    1);
        } else { // Shell
            pb.add(md.getFaceProps(this, isExit() ? IMerlinDispProps.EgressType.EXIT_DOOR
                            : IMerlinDispProps.EgressType.THICK_DOOR, getColor(), getOpacity()),
                    numArea);
            pb.add(
                    md.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, getOpacity()),
                    numLink);

            // The sides of a thick door use the exit or thin-door edge style, while the shell's
            // own links use the boundary style.
            IMerlinDispProps.EgressType type = isExit() ? IMerlinDispProps.EgressType.EXIT_DOOR
                    : IMerlinDispProps.EgressType.THIN_DOOR;
            Point3d[] bd = doorGeom.getBoundary();
            // We construct the edges on both sides of the door
            IPrimProps edgeProperties = md.getEdgeProps(this, type, getOpacity());

            // Edge 1
            LineSeg ls = new LineSeg(bd[0], bd[1]);
            post.add(ls.transform(d, 0));

            ls = new LineSeg(bd[2], bd[3]);
            post.add(ls.transform(d, 0));

            pb.add(edgeProperties, 2);
        }

        // Draw an arrow indicating the direction of door travel.
        Vector2d dir = getDirectionVec();
        if (dir != null) {
            IGeom arrow = EgressDoorDir.generateDisplayGeom(this, md, dir, doorGeom.getBoundary(), d_comp1, d_comp2, pb);
            if (arrow != null)
                post.add(arrow);
        }

        IGeom g0 = GeomUtil.group(post);
        return new DisplayGeom(GeomNodeUtil.newNode(g0), pb.finalizeProps());
    }

    private Point3d[] getInfernoDoorVerts() {
        Point3d[] p3bd = getDoorGeom().getBoundary();
        Point3d[] out = p3bd;
        // On a thick door between two different rooms, a side that cannot yield extra geometry
        // answers with its own edge: 0–1 for d_comp1, 2–3 for d_comp2. Otherwise the centre line
        // from the midpoint of 1–2 to that of 3–0 is used, so (0,0),(1,0),(1,2),(0,2) gives
        // (1,1)→(0,1).
        if (p3bd.length == 4) {
            boolean internal =
                    !isExit()
                    && (d_comp1 != null && d_comp2 != null && d_comp1 != d_comp2);

            if (internal) {
                EgressRoom er1 = getExtraGeom(d_comp1);
                EgressRoom er2 = getExtraGeom(d_comp2);
                // Fall back to a shared edge when a side has no extra geometry
                if (er1 == null)
                    return new Point3d[] { p3bd[0], p3bd[1] };
                if (er2 == null)
                    return new Point3d[] { p3bd[2], p3bd[3] };
            }
            // Use the midpoint on each of the intermediate lines
            out = new Point3d[] { Util3D.getMidPoint(p3bd[1], p3bd[2]), Util3D.getMidPoint(p3bd[3], p3bd[0]) };
        }
        return out;
    }

    @Override
    public void getInfernoGeom(List<InfernoGeom> out) {
        Point3d[] p3bd = getInfernoDoorVerts();
        LineSeg g = new LineSeg(p3bd[0], p3bd[1]);
        InfernoType type = isExit() ? InfernoType.EXIT_DOOR : InfernoType.INTERNAL_DOOR;
        out.add(new InfernoGeom(this, type, g));
    }

    /**
     * Create a room from the part of a thick door on the side of the given occupiable.
     * @param occ Occupiable on one side of the door
     * @return The room, or null for a thin door or if no face could be built
     */
    @Override
    public EgressRoom getExtraGeom(IEgressOccupiable occ) {
        Point3d[] p3bd = getDoorGeom().getBoundary();

        if (p3bd.length == 2)
            return null;
        assert occ == d_comp1 || occ == d_comp2;

        // Create a "fake" room
        List<Point3d[]> roomCandidates = new ArrayList<>();
        // For example, with boundary (0,0),(1,0),(1,2),(0,2), d_comp1's half is
        // (0,0),(1,0),(1,1),(0,1) and d_comp2's half is (0,1),(1,1),(1,2),(0,2).
        if (d_comp1 != d_comp2) {
            // Use the half of the door on the side of the given room
            Point3d[] mids = new Point3d[] { Util3D.getMidPoint(p3bd[1], p3bd[2]), Util3D.getMidPoint(p3bd[3], p3bd[0]) };
            if (occ == d_comp1) {
                roomCandidates.add(new Point3d[] { p3bd[0], p3bd[1], mids[0], mids[1] });
            } else {
                roomCandidates.add(new Point3d[] { mids[1], mids[0], p3bd[2], p3bd[3] });
            }

            // For the first room, fall back to the full door
            if (occ == d_comp1)
                roomCandidates.add(p3bd);
        } else {
            // A thick door into the same room - so only do the full displacement
            roomCandidates.add(p3bd);
        }

        for (Point3d[] bd : roomCandidates) {
            IGeom fullRoom = DoorGeom.getGeom(bd, false);
            Model model = new Model();
            for (IFace f : GeomUtil.explode(fullRoom, IFace.class))
                merlin.geom.GeomUtil.addFaceToModel(f, model, 0, 0, 0);
            for (ICurve ls : GeomUtil.explode(fullRoom, ICurve.class))
                merlin.geom.GeomUtil.addCurveToModel(ls, model, 1, 0);

            // Flip the orients of all faces that wind backwards from positive z
            for (Face f : model.getFaces()) {
                // Faces are made to face +z.
                if (f.plane.getNormal().z < 0)
                    f.flipOrient();
            }

            EgressRoom out = new EgressRoom("", model);

            // Only return a room with at least 1 face
            if (!out.getModel().getFaces().isEmpty()) {
                return out;
            }
        }

        return null;
    }

    /**
     * @param prop which property to manipulate
     * @param value value to set to the property
     */
    @Override
    public <T> void setProperty(Object prop, T value) {
        // The value must have the type this property expects, or the cast fails.
        if (prop == WIDTH) {
            setWidth((Double) value);
        } else if (prop == TRAVEL_DIR) {
            setDirection((EgressDoorDir) value);
        } else if (prop == FLOWRATE) {
            setFlowrate((IEgressFlowrate) value);
        } else if (prop == STATE) {
            setState((IVariant<EgressDoorDir>) value);
        }
        // Every property, whether handled here or not, is also passed to the superclass.
        super.setProperty(prop, value);
    }

    /**
     * @param prop which property to return
     */
    @Override
    public Object getProperty(Object prop) {
        if (prop == WIDTH) {
            return getWidth();
        } else if (prop == TRAVEL_DIR) {
            return getDirection();
        } else if (prop == FLOWRATE) {
            return getFlowrate();
        } else if (prop == STATE) {
            return getState();
        } else {
            return super.getProperty(prop);
        }
    }

    @Override
    public Set<Object> getPropTypes(int type) {
        return PROP_TYPES;
    }

    public boolean getModificationsAllowed() {
        return true;
    }

    private static LineSeg3D convert(LineSeg ls) {
        return new LineSeg3D(ls.p1, ls.p2);
    }

    private static LineSeg convert(LineSeg3D ls) {
        return new LineSeg(ls.p1, ls.p2);
    }

    /**
     * Returns the occupant sources that reference this door.
     */
    @Override
    public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData data) {
        List<AMerlinObj> refs = new ArrayList<AMerlinObj>();
        Dependencies.getObjReferences(data, obj -> obj == this, (obj, ref) -> refs.add((AMerlinObj) obj));
        // Only occupant sources are kept, each once, in order of discovery.
        IFilteredCollection sources = theUtil.filter(refs, OccSourceObj.class);
        return new LinkedHashSet<>(sources);
    }

    /**
     * Door geom is where we keep good topological data.  We are a "shell"
     * and we have 1 or 2 rooms as set elements.
     */
    public static class DoorGeom implements IGeom, IManipulatable {
        /**
         * Fields are final, so a changed door is always a new DoorGeom.
         */
        public final IEgressOccupiable d_room1;

        /**
         * Not a required field, in the case of exits.
         * This can be null!
         */
        public final IEgressOccupiable d_room2;

        /**
         * Limiting edge of d_room1
         */
        public final LineSeg d_attachedEdge1;

        /**
         * Limiting edge of d_room2 (we hope!), in the
         * event that this is an exit door, then d_room2 = null
         * and this is just attached to d_room1
         */
        public final LineSeg d_attachedEdge2;

        public final Point3d[] d_boundary;
        public final boolean d_allowManip;
        public final Vector2d d_dirVec;

        /**
         * Two lazily built caches: one for display and modelling, one for search and picking.
         */
        private IGeom d_geom, d_selectableGeom;

        /**
         * Create a new door geom with all the door information.
         *
         * @param d1 One of the 2 rooms
         * @param d2 The other of the 2 rooms, can be null if this is an
         *     exit door.
         * @param attachedEdge1 Line segment attached to d1
         * @param attachedEdge2 Line segment attached to d2
         * @param boundary Door boundary, can be null.
         * @param dirVec The direction of travel through the door. Optional - can be null.
         * @param allowManip allow manipulation of geometry
         */
        public DoorGeom(IEgressOccupiable d1, IEgressOccupiable d2,
                LineSeg attachedEdge1, LineSeg attachedEdge2, Point3d[] boundary, Vector2d dirVec, boolean allowManip) {
            d_room1 = d1;
            d_room2 = d2;
            d_attachedEdge1 = attachedEdge1;
            d_attachedEdge2 = attachedEdge2;
            d_boundary = boundary;
            d_dirVec = dirVec;
            d_allowManip = allowManip;
        }

        /**
         * Sets the door direction and returns a new geometry.
         * If null, an ALL door is assumed.
         * @param dir Door direction, can be null
         * @return A new modified door geometry
         */
        public DoorGeom setDirection(Vector2d dir) {
            // If not specified, just adjust for an ALL door
            Vector2d out = null;
            if (dir != null) {
                Point3d[] bd = getBoundary();
                LineSeg ls = (bd.length == 2) ? new LineSeg(bd[0], bd[1]) :
                        new LineSeg(Util3D.getMidPoint(bd[0], bd[3]), Util3D.getMidPoint(bd[1], bd[2]));
                out = EgressDoorDir.adjustForDoor(dir, ls);
            }
            // Returns this when the fitted direction is unchanged, so callers can test identity.
            if (theUtil.equal(out, d_dirVec))
                return this;
            else
                return new DoorGeom(d_room1, d_room2, d_attachedEdge1, d_attachedEdge2, d_boundary, out, d_allowManip);
        }

        /**
         * @return True if the door boundary could exist as a valid door.
         */
        public boolean isValid() {
            return getBoundary() != null;
        }

        /**
         * @return True if this is a THIN BOUNDARY.
         */
        public boolean isThin() {
            return getBoundary().length == 2;
        }

        public boolean isAxisAlignedBlock(TransformInfo xForm) {
            return false;
        }

        /**
         * @return a valid door is a 2D shell
         */
        public boolean isShell() {
            return true;
        }

        @Override
        public IGeom optimize(IPointOptimizer pto) {
            LineSeg nLine1 = d_attachedEdge1.optimize(pto);
            LineSeg nLine2 = d_attachedEdge2.optimize(pto);

            Point3d[] nbd = new Point3d[d_boundary.length];
            for (int i = 0; i < d_boundary.length; i++) {
                nbd[i] = pto.getExisting(d_boundary[i]);
            }

            // The old array is kept when the points are equal, so an unchanged geometry comes back
            // as this.
            boolean boundUnchanged = Arrays.equals(nbd, d_boundary);
            if (boundUnchanged)
                nbd = d_boundary;

            if (nLine1 == d_attachedEdge1 && nLine2 == d_attachedEdge2 && boundUnchanged)
                return this;
            else
                return new DoorGeom(d_room1, d_room2, nLine1, nLine2, nbd, d_dirVec, d_allowManip);
        }

        @Override
        public int getNumPrims(int type) {
            return getGeom(false).getNumPrims(type);
        }

        public boolean canExplode() {
            return true;
        }

        public Collection<IGeom> explode(Collection<IGeom> out) {
            out.add(getGeom(false));
            return out;
        }

        @Override
        public AABox getBoundingBox(AABox box) {
            return getGeom(false).getBoundingBox(box);
        }

        public IDOF getDOF() {
            return IDOF.INVERTIBLE;
        }

        public IDOF getRetainingDOF() {
            return IDOF.INVERTIBLE;
        }

        @Override
        public IGeom transform(TransformInfo info, int depth) {
            if (info.isIdentity()) {
                return this;
            }

            Matrix4d m = info.getMatrix();

            LineSeg nLine1 = new LineSeg(Util3D.xform(m, d_attachedEdge1.p1),
                    Util3D.xform(m, d_attachedEdge1.p2));
            LineSeg nLine2 = new LineSeg(Util3D.xform(m, d_attachedEdge2.p1),
                    Util3D.xform(m, d_attachedEdge2.p2));
            Vector2d nDir = (d_dirVec != null) ?
                    merlin.geom.GeomUtil.to2d(Util3D.xform(m, merlin.geom.GeomUtil.to3d(d_dirVec, false)), true) : null;
            Point3d[] newPoints = new Point3d[d_boundary.length];
            for (int i = 0; i < d_boundary.length; i++) {
                newPoints[i] = Util3D.xform(m, d_boundary[i]);
            }
            final LineSeg line1 = nLine1, line2 = nLine2;

            // Search to see where our transformed boundary points lie on the updated
            // edges, so that we can rebuild the door.
            Point3d[] nbd = null;
            // Transformed points are measured back onto the transformed edges as t values, and the
            // boundary is rebuilt from those spans. A failed rebuild yields EmptyGeom.
            ToDoubleFunction<Point3d> doorTest1 = (p) -> Util3D.tOnLineSeg(line1.p1, line1.p2, p),
                    doorTest2 = (p) -> Util3D.tOnLineSeg(line2.p1, line2.p2, p);
            // A thin door measures both of its points on both edges.
            if (newPoints.length == 2) {
                // It's a thin door
                nbd = StrutUtil.calcStrutBoundaryFull(nLine1, nLine2, doorTest1.applyAsDouble(newPoints[0]),
                        doorTest1.applyAsDouble(newPoints[1]), doorTest2.applyAsDouble(newPoints[0]),
                        doorTest2.applyAsDouble(newPoints[1]));
            } else {
                // It's a thick door
                nbd = StrutUtil.calcStrutBoundaryFull(nLine1, nLine2,
                        doorTest1.applyAsDouble(newPoints[0]),
                        doorTest1.applyAsDouble(newPoints[1]),
                        doorTest2.applyAsDouble(newPoints[2]),
                        doorTest2.applyAsDouble(newPoints[3]));
            }
            // A mirroring transform can leave the quad facing down. Edges and boundary are then
            // reversed so that the normal of boundary points 0, 1, 2 has a positive z; reversing
            // turns [a,b,c,d] into [d,c,b,a].
            if (nbd != null) {
                // Update the boundary if the orientation is backwards
                if (nbd.length > 2) {

                    Vector3d nm = Util3D.cross(Util3D.vector(nbd[0], nbd[1]), Util3D.vector(nbd[0], nbd[2]));
                    nm.normalize();

                    if (theUtil.lt0(nm.dot(s_zDir), 1e-6)) {
                        nLine1 = new LineSeg(nLine1.p2, nLine1.p1);
                        nLine2 = new LineSeg(nLine2.p2, nLine2.p1);
                        theUtil.reverse(nbd);
                    }
                }

                // Rooms are dropped, so a transformed geometry carries no room references.
                return new DoorGeom(null, null, nLine1, nLine2, nbd, nDir, d_allowManip);
            } else
                return EmptyGeom.INSTANCE;
        }

        @Override
        public void pickBox(Object filterObj, IIsectFilter filter,
                ConvexHull hull, IBoxCollector collector) throws CancelledException {
            getGeom(true).pickBox(filterObj, filter, hull, collector);
        }

        @Override
        public void pickPoints(IIsectCollector result, IIsectFilter filter, Object filterObj,
                Point3d start, Point3d end, Vector3d refPlaneNorm, ITest<AABox> test) {
            getGeom(true).pickPoints(result, filter, filterObj, start, end, refPlaneNorm, test);
        }

        /**
         * Simply looks deeply in the selectable geometry to look for potential intersections.
         */
        @Override
        public void find(ITest<AABox> test, IResult<? super IPrimitive> primResult) {
            getGeom(true).find(test, primResult);
        }

        /**
         * Return all explodable primitives.
         * @param primResult Result search
         */
        @Override
        public void getAll(IResult<? super IPrimitive> primResult) {
            getGeom(true).getAll(primResult);
        }

        /**
         * Gets the cached geometry for this door.
         *
         * @param forSearch True for the geometry used in searches and
         *     selection, which outlines the whole boundary with a polyline.
         * @return the geometry
         */
        private IGeom getGeom(boolean forSearch) {
            if (forSearch) {
                if (d_selectableGeom == null)
                    d_selectableGeom = getGeomUncached(true);
                return d_selectableGeom;
            }
            if (d_geom == null)
                d_geom = getGeomUncached(false);
            return d_geom;
        }

        /**
         * Builds the geometry for this door.
         *
         * @param forSearch True for the geometry used in searches and selection
         * @return the geometry
         */
        private IGeom getGeomUncached(boolean forSearch) {
            return getGeom(getBoundary(), forSearch);
        }

        public static IGeom getGeom(Point3d[] boundary, boolean forSearch) {
            IGeom out = null;
            // A null boundary gives empty geometry.
            if (boundary == null) {
                System.err.println("[EgressDoor.getDisplayGeom()] getBoundary() is null");
                out = EmptyGeom.INSTANCE;
            } else if (boundary.length == 2) {
                out = new LineSeg(boundary[0], boundary[1]);
            } else {
                ArrayList<IGeom> arr = new ArrayList<IGeom>(3);
                Quad quad = new Quad(boundary[0], boundary[1], boundary[2], boundary[3]);

                // If this is a planar shell, then we display a nice shell.  Otherwise, triangulate
                if (Util3D.areCoplanar(1e-12, boundary)) {
                    arr.add(quad);
                } else {
                    arr.add(quad.triangulate(0));
                }
                // Display adds only the end links 1–2 and 3–0, since getDisplayGeom draws sides
                // 0–1 and 2–3 itself. The search variant outlines all four sides as a closed
                // polyline.
                if (!forSearch) {
                    arr.add(new LineSeg(boundary[1], boundary[2]));
                    arr.add(new LineSeg(boundary[3], boundary[0]));
                } else {
                    arr.add(new PolyLine(new Point3d[] { boundary[0], boundary[1], boundary[2], boundary[3],
                            boundary[0] }));
                }
                out = new GeomGroup(arr);
            }

            return out;
        }

        /**
         * @return The polygon boundary for the door.
         * Can return null.
         */
        public Point3d[] getBoundary() {
            return d_boundary;
        }

        public Model asModel() {
            IGeom boundary = getGeom(false);
            Model m = new Model();
            for (IFace f : GeomUtil.explode(boundary, IFace.class))
                merlin.geom.GeomUtil.addFaceToModel(f, m, 0, 0, 0);
            for (ICurve ls : GeomUtil.explode(boundary, ICurve.class))
                merlin.geom.GeomUtil.addCurveToModel(ls, m, 1, 0);
            return m;
        }

        /**
         * @return A copy of the boundary array.
         */
        private Point3d[] copyBoundary() {
            Point3d[] out = new Point3d[d_boundary.length];
            for (int i = 0; i < out.length; i++)
                out[i] = d_boundary[i];
            return out;
        }

        /**
         * Return a door that is reversed - if more than 2 points in the boundary,
         * point 3 becomes first and point 4 becomes second etc.
         *
         * @return reversed door
         */
        protected DoorGeom reverseDoor() {
            DoorGeom geom = this;

            Point3d[] p3bd = geom.getBoundary();
            if (p3bd == null)
                return null;

            if (p3bd.length == 2)
                return geom;

            // [a,b,c,d] becomes [c,d,a,b], and rooms and edges are swapped with it.
            Point3d[] nbd = new Point3d[d_boundary.length];
            nbd[0] = d_boundary[2];
            nbd[1] = d_boundary[3];
            nbd[2] = d_boundary[0];
            nbd[3] = d_boundary[1];

            geom = new DoorGeom(geom.d_room2, geom.d_room1, geom.d_attachedEdge2, geom.d_attachedEdge1, nbd, geom.d_dirVec, geom.d_allowManip);
            return geom;
        }

        public Collection<? extends IHandle> generateManipHandles() {
            if (!d_allowManip)
                return Collections.EMPTY_LIST;

            // A thin door gets the room handle and both end handles of side 1; a thick door also
            // gets those of side 2.
            List<IHandle> out = new ArrayList<IHandle>(6);

            out.add(new RoomHandle(this, true));
            out.add(new EdgeLocHandle(this, true, true));
            out.add(new EdgeLocHandle(this, true, false));
            if (!isThin()) {
                out.add(new RoomHandle(this, false));
                out.add(new EdgeLocHandle(this, false, true));
                out.add(new EdgeLocHandle(this, false, false));
            }

            return out;
        }

        protected static class RoomHandle implements IHandle {
            private final boolean d_edge1;
            private final DoorGeom d_origGeom;
            private DoorGeom d_geom;

            public RoomHandle(DoorGeom geom, boolean edge1) {
                d_geom = geom;
                d_origGeom = geom;
                d_edge1 = edge1;
            }

            @Override
            public boolean equals(Object o) {
                if (o == this) {
                    return true;
                }

                if (!(o instanceof RoomHandle)) {
                    return false;
                }

                RoomHandle h = (RoomHandle) o;
                if (h.d_origGeom.isThin() != d_origGeom.isThin()) {
                    return true;
                }

                return d_edge1 == h.d_edge1;

            }

            public Pair<SnapMode, IIsectFilter> getPickFilter() {
                return new Pair<SnapMode, IIsectFilter>(
                        SnapMode.FILTERED_TWO_PASS,
                        new DefaultFilter(EgressRoom.class, GeomType.FACE_EDGE));
            }

            @Override
            public IGeomNode getGeom() {
                return GeomNodeUtil.newNode(new Point(getLocation()));
            }

            protected Point3d getLocation() {
                Point3d[] bd = d_geom.getBoundary();
                assert d_edge1 || bd.length == 2 || bd.length >= 4;
                // The handle sits at the midpoint of the handled side; a thin door always uses
                // side 0–1.
                return (d_edge1 || (bd.length == 2)) ? Util3D.getMidPoint(bd[0], bd[1]) :
                        Util3D.getMidPoint(bd[2], bd[3]);
            }

            public ISnapConstraint getConstraint(Point3d otherConstraint) {
                return null;
            }

            public void begin(Point3d origin, ISnapConstraint snap) {
            }

            @Override
            public Object modify(Point3d location) throws ManipException {
                // Always starts from the original geometry, so each call is independent of earlier
                // drag positions.
                Point3d[] bd = d_origGeom.getBoundary();
                LineSeg staticLine;
                IEgressOccupiable targetRoom;
                // Dragging side 1 keeps edge 2 and its room fixed and looks for a new room under
                // the cursor. Dragging side 2 does the reverse.
                if (d_edge1) {
                    staticLine = d_origGeom.d_attachedEdge2;
                    targetRoom = d_origGeom.d_room2;
                } else {
                    staticLine = d_origGeom.d_attachedEdge1;
                    targetRoom = d_origGeom.d_room1;
                }

                // For a thin door the indices wrap: with two points, offsets 2 and 3 give bd[0]
                // and bd[1] again, so cn0 and cn1 equal ln0 and ln1.
                int edge1BOff = (d_edge1) ? 0 : 2;

                // Compute the boundary points on the selected edge that should
                // NOT change, but will be used to compute edge lengths
                Point3d ln0 = bd[(edge1BOff + 0) % bd.length];
                Point3d ln1 = bd[(edge1BOff + 1) % bd.length];
                Point3d cn0 = bd[(edge1BOff + 2) % bd.length];
                Point3d cn1 = bd[(edge1BOff + 3) % bd.length];

                double angMax = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);

                // Search for a room at the new location
                MerlinData data = MerlinApp.getApp().getData();
                // The read begun here is ended in the finally block, even when ManipException is
                // thrown.
                data.beginRead();
                try {
                    Collection<? extends DoorLoc> doorLocs =
                            EgressDoor.findDoorLocs(MerlinApp.getApp().getData(), location, 1e-6, 0, angMax);

                    if (doorLocs.isEmpty())
                        throw new ManipException();

                    double maxDepth = Math.max(ln0.distance(ln1), cn0.distance(cn1));

                    // Project the endpoints onto the static line
                    Vector3d tan = staticLine.getTangent(0, ICurve.Orient.POSITIVE, false);
                    double t0 = Inter3D.nearestTOnLine(staticLine.p1, tan, cn0),
                            t1 = Inter3D.nearestTOnLine(staticLine.p1, tan, cn1);

                    for (DoorLoc dl : doorLocs) {
                        DoorSearchResult result =
                            EgressDoor.findBoundaryDoor(
                                targetRoom, staticLine, t0, t1, dl.room, dl.edge, maxDepth, angMax);

                        // We'll just take the first one we can form
                        if (result != null) {
                            DoorGeom newgeom = result.dg;

                            // The search result has the fixed side as its first room. Reversing
                            // puts the dragged side back in the first slot, as in the original
                            // geometry.
                            if (d_edge1)
                                newgeom = newgeom.reverseDoor();

                            // Sanity check
                            if (newgeom == null || newgeom.getBoundary() == null)
                                throw new ManipException();

                            // The original direction is fitted to the new boundary.
                            d_geom = newgeom.setDirection(d_origGeom.d_dirVec);
                            return d_geom;
                        }
                    }
                } finally {
                    data.endRead();
                }

                // Reached only when no door location produced a door.
                throw new ManipException();
            }

            @Override
            public Object end() {
                return d_geom;
            }

        }

        /**
         * Moves one end of one side. Unlike RoomHandle it works from the last result, so
         * successive modify calls build on each other.
         */
        private class EdgeLocHandle implements IHandle {
            private final boolean d_edge1;
            private final boolean d_point1;
            private DoorGeom d_geom;

            public EdgeLocHandle(DoorGeom geom, boolean edge1, boolean point1) {
                d_geom = geom;
                d_edge1 = edge1;
                d_point1 = point1;
            }

            @Override
            public boolean equals(Object o) {
                return o == this ||
                        (o instanceof EdgeLocHandle
                                && (((EdgeLocHandle) o).d_edge1 == d_edge1) &&
                                ((EdgeLocHandle) o).d_point1 == d_point1);
            }

            @Override
            public IGeomNode getGeom() {
                return GeomNodeUtil.newNode(new Point(getLocation()));
            }

            protected Point3d getLocation() {
                Point3d[] bd = d_geom.getBoundary();
                assert d_edge1 || bd.length == 2 || bd.length >= 4;
                return (d_edge1 || (bd.length == 2)) ?
                        (d_point1 ? bd[0] : bd[1]) :
                        (d_point1 ? bd[2] : bd[3]);
            }

            /**
             * Keeps the drag on the line through the handled side.
             */
            public ISnapConstraint getConstraint(Point3d otherConstraint) {
                Point3d p0, p1;

                Point3d[] bd = d_geom.getBoundary();

                if (!d_edge1 && bd.length != 2) {
                    assert bd.length >= 4;
                    // Use the second edge
                    p0 = bd[2];
                    p1 = bd[3];
                } else {
                    // Use the first edge
                    p0 = bd[0];
                    p1 = bd[1];
                }

                // A light line constraint
                return new LineConstraint(p0, Util3D.vectorN(p0, p1));
            }

            public Pair<SnapMode, IIsectFilter> getPickFilter() {
                return new Pair<SnapMode, IIsectFilter>(
                        SnapMode.FILTERED_TWO_PASS,
                        new DefaultFilter(EgressRoom.class, GeomType.FACE_EDGE));
            }

            public void begin(Point3d origin, ISnapConstraint snap) {
            }

            @Override
            public Object modify(Point3d location) throws ManipException {
                Point3d[] bd = d_geom.getBoundary();
                LineSeg staticLine;
                int edge1BOff = 0;
                LineSeg modLine;
                // The handled side's own edge is the line the handle slides along; the other edge
                // is rebuilt to match.
                if (d_edge1) {
                    staticLine = d_geom.d_attachedEdge1;
                    modLine = d_geom.d_attachedEdge2;
                } else {
                    staticLine = d_geom.d_attachedEdge2;
                    modLine = d_geom.d_attachedEdge1;
                    // Offset 2 for the second edge on the boundary for distance computations
                    edge1BOff = 2;
                }

                // Compute the boundary points on the selected edge that should
                // NOT change, but will be used to compute edge lengths
                Point3d ln0 = bd[(edge1BOff + 0) % bd.length];
                Point3d ln1 = bd[(edge1BOff + 1) % bd.length];
                Point3d cn0 = bd[(edge1BOff + 2) % bd.length];
                Point3d cn1 = bd[(edge1BOff + 3) % bd.length];

                // On a thin door the wrapped indices make len1 equal len0.
                double len0 = ln0.distance(ln1),
                        len1 = cn0.distance(cn1);

                // Project our new location onto the edge of the handle
                Vector3d tan = staticLine.getTangent(0, ICurve.Orient.POSITIVE, false);
                Point3d projPoint = Inter3D.nearestPointOnLine(staticLine.p1, tan, location);

                if (bd.length == 2) {
                    // It's a thin door - do a simplistic manipulation here - we
                    // know that we are projecting onto the edge we modify
                    double t0 = 0, t1 = 1;
                    // The static line is stretched to cover both attached edges. For example,
                    // static (0,0)-(4,0) and modLine (-1,0)-(3,0) give t values of -0.25 and 0.75,
                    // so the span runs from t -0.25 to 1, that is from (-1,0) to (4,0).
                    for (double t : new double[] {
                        Util3D.tOnLineSeg(staticLine.p1, staticLine.p2, modLine.p1),
                        Util3D.tOnLineSeg(staticLine.p1, staticLine.p2, modLine.p2) }) {
                        if (t > t1) t1 = t;
                        else if (t < t0) t0 = t;
                    }

                    // Span both attached edges
                    LineSeg ls = new LineSeg(staticLine.evaluate(t0), staticLine.evaluate(t1));
                    tan = ls.getTangent(0, ICurve.Orient.POSITIVE, false);
                    double t = Inter3D.nearestTOnLine(ls.p1, tan, projPoint);

                    // The new span keeps the current width len0 and runs from the handle's
                    // projected point: forward for point 1, backward for point 2.
                    double posDir = d_point1 ? 1 : -1;
                    double t2 = t + posDir * len0 / ls.length();
                    double[] rea = Geometry.getEdgeSegment(ls, t, t2, 0, 1, 0, true);
                    if (rea == null)
                        throw new ManipException();
                    StrutUtil.StrutParam strutParam = StrutUtil.toStrutParam(ls, rea);

                    bd = StrutUtil.calcStrutBoundary(ls, strutParam);
                    DoorGeom newDoor = new DoorGeom(
                            d_geom.d_room1, d_geom.d_room2, ls, ls, bd, d_geom.d_dirVec, d_geom.d_allowManip);

                    // Sanity check
                    if (newDoor.getBoundary() == null)
                        throw new ManipException();

                    d_geom = newDoor;
                } else {
                    // Modify the actual line segment from the egress rooms
                    tan = staticLine.getTangent(0, ICurve.Orient.POSITIVE, false);
                    // The sign here is the reverse of the thin case. The span of length len0 on
                    // the static edge starts at the projected point, and its midpoint tDest is
                    // passed with len0 and len1 to build the boundary.
                    double newEdge1T = Util3D.tOnLine(staticLine.p1, tan, projPoint),
                            posDir = d_point1 ? -1 : 1, newEdge2T;

                    newEdge2T = newEdge1T + posDir * len0 / staticLine.length();
                    double[] rea = Geometry.getEdgeSegment(staticLine, newEdge1T, newEdge2T, 0, 1, 0, true);
                    if (rea == null) {
                        throw new ManipException();
                    }

                    double tDest = (newEdge2T + newEdge1T) * 0.5;
                    Point3d[] boundary = StrutUtil.calcStrutBoundary(staticLine, modLine, tDest, len0, len1);

                    if (boundary == null) {
                        throw new ManipException();
                    }

                    DoorGeom newDoor = new DoorGeom(
                            d_geom.d_room1, d_geom.d_room2, staticLine, modLine, boundary, d_geom.d_dirVec, d_geom.d_allowManip);

                    // If manipulating the end handles, reverse once more because they are
                    // associated with opposite ends
                    if (!d_edge1)
                        newDoor = newDoor.reverseDoor();

                    // Sanity check
                    if (newDoor == null || newDoor.getBoundary() == null)
                        throw new ManipException();

                    d_geom = newDoor;

                }
                return d_geom;
            }

            @Override
            public Object end() {
                return d_geom;
            }

        }

    }

    /**
     * Door geometry found by a search, and whether it is an exit.
     */
    public static class DoorSearchResult {
        public final DoorGeom dg;
        public final boolean isExit;

        public DoorSearchResult(DoorGeom dg, boolean isExit) {
            this.dg = dg;
            this.isExit = isExit;
        }

        public EgressDoor toDoor(String name, boolean forceAsExit) {
            // An exit keeps only its first room.
            IEgressOccupiable room2 = isExit ? null : dg.d_room2;
            return new EgressDoor(name, forceAsExit, dg.d_room1, room2, dg);
        }
    }

}
