/*
 * Models a corridor as a strip with four corners. Corners 0 and 1 lie on the edge at door 1 and
 * corners 2 and 3 lie on the edge at door 2, and a DoorInfo record for each end holds that end's
 * edge, optional width limit, state, flow rate and connected region. Geometry is exchanged as an
 * immutable CorridorGeom: setGeom copies its edges, widths, direction and corners into the
 * corridor, and getCorrGeom builds a fresh one from that state for display, picking and export.
 * updateTopo searches the model through CorridorUtil for the regions at both ends and recomputes
 * conflicts, batching change events between pauseUpdates and resumeUpdates. Door records become
 * EgressDoor connectors only on request, and CorridorGeom supplies softly cached primitives plus
 * drag handles that rebuild the geometry under a read lock on the application data.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.CorridorUtil;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.StrutUtil;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.APrimitive;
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
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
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
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/**
 * A corridor joining two occupiable regions, entered and left through a door
 * at each end.
 */

public class EgressCorridor
  extends AEgressComp
  implements Serializable, IEgressOccupiable
{
  static final long serialVersionUID = 1;

  /**
   * Property keys are matched by identity in setProperty and getProperty, so callers must pass
   * these exact objects rather than equal strings.
   */
  public static final Object WIDTH = "Corridor.WIDTH";
  public static final Object DOOR1 = "Corridor.DOOR1";
  public static final Object DOOR2 = "Corridor.DOOR2";
  public static final Object TOP_DOOR = "Corridor.TOP_DOOR";
  public static final Object BOTTOM_DOOR = "Corridor.BOTTOM_DOOR";
  public static final Object LENGTH = "Corridor.LENGTH";
  public static final Object SLOPE = "Corridor.SLOPE";
  /**
   * LENGTH and SLOPE are listed but only readable: getProperty derives them from the corners,
   * while setProperty has no branch for them and hands them to the superclass.
   */
  public static final Set<Object> PROP_TYPES = Sets.appendLHS
      (AEgressComp.PROP_TYPES,
       new Object[] {WIDTH, LENGTH, SLOPE, DOOR1, DOOR2, TOP_DOOR, BOTTOM_DOOR,
                     IEgressConnector.TRAVEL_DIR, SPEED_MODIFIER, TAGS});

  /**
   * NaN-valued sentinel meaning no explicit door width. DoorInfo.getWidth hands it out when the
   * width is null, and DoorInfo.setWidth turns it back into null by reference comparison, so only
   * this very instance is recognised.
   */
  public static final UnitDouble DOOR_STAIR_WIDTH = new UnitDouble(Double.NaN, SI.METER);

  /**
   * Door 1 pairs with corners 0 and 1 and door 2 with corners 2 and 3. Several methods tell the
   * ends apart by comparing a DoorInfo against these fields by reference, and setDoor1, setDoor2
   * and setGeom update the records in place rather than replacing them.
   */
  private DoorInfo d_door1;
  private DoorInfo d_door2;
  /** The travel direction vector of this corridor; null when travel is unrestricted */
  private Vector2d d_dirVec;
  // these two fields are rebuilt after deserialization and restored through readTopology
  private transient Set<IEgressObj> d_containedObjs;
  /**
   * Conflicts with other components as (component, type) pairs; updateTopo replaces the list as a
   * whole and getConnections reports each component in it.
   */
  private transient Collection<Pair<IEgressComp, IEgressComp.ConflictType>> d_conflicts;
  /** The corner points; [0] and [1] lie at door 1, [2] and [3] at door 2 */
  private Point3d[] d_boundary;
  /**
   * Starts as SpeedModifier.DEFAULT; only setSpeedModifier changes it, and propEquals leaves it
   * out of the comparison.
   */
  private SpeedModifier d_speedModifier;
  private Set<String> d_tags;
  /**
   * Defaults to a constant count of 50 with the limit switched off. readObject applies both again
   * before reading the stream because field initializers do not run during deserialization, so a
   * stream without these fields still ends up with them.
   */
  private IOccCount d_capacity = new ConstOccCount(50);
  private boolean d_capacityEnabled = false;

  /**
   * Both doors start with no width limit, so DoorInfo.getWidth reports DOOR_STAIR_WIDTH and
   * getActualWidth falls back to the corner spacing; their state is a constant true variant. The
   * boundary array is kept by reference, so the caller must not modify it afterwards.
   */
  public EgressCorridor(String name, IEgressOccupiable r1, IEgressOccupiable r2,
             LineSeg l1, LineSeg l2, double startAngle, UnitDouble length,
             Point3d[] boundary)
  {
    super(name);
    d_door1 = new DoorInfo(this, l1, null, new ConstVariant<Boolean>(true), null, r1);
    d_door2 = new DoorInfo(this, l2, null, new ConstVariant<Boolean>(true), null, r2);
    d_containedObjs = new LinkedIdentityHashSet();
    d_conflicts = Collections.emptyList();
    d_speedModifier = SpeedModifier.DEFAULT;
    d_tags = Collections.emptySet();
    d_boundary = boundary;
  }

  /**
   * The door records must exist before setGeom runs, because setGeom writes their edges and
   * widths; passing false skips the TOPOLOGY event. setGeom also sets the boundary, which the last
   * line assigns again from the same geometry.
   */
  public EgressCorridor(String name, IEgressOccupiable r1, IEgressOccupiable r2,
             CorridorGeom corrGeom)
  {
    super(name);
    d_door1 = new DoorInfo(this, null, null, new ConstVariant<Boolean>(true), null, r1);
    d_door2 = new DoorInfo(this, null, null, new ConstVariant<Boolean>(true), null, r2);
    setGeom(corrGeom, false);
    d_containedObjs = new LinkedIdentityHashSet();
    d_conflicts = Collections.emptyList();
    d_speedModifier = SpeedModifier.DEFAULT;
    d_tags = Collections.emptySet();
    d_boundary = corrGeom.boundary;
  }

  /**
   * Door records compare only their attached edges (see DoorInfo.equals), and speed modifier,
   * capacity and the capacity flag are not compared, so corridors differing only in those count as
   * equal here.
   */
  public boolean propEquals(Object o)
  {
    if (o == this) return true;
    if ( !(o instanceof EgressCorridor)) return false;
    EgressCorridor other = (EgressCorridor) o;
    return
        super.propEquals(other) &&
        d_door1.equals(other.d_door1) &&
        d_door2.equals(other.d_door2) &&
        Arrays.equals(d_boundary, other.d_boundary) &&
        theUtil.equal(d_dirVec, other.d_dirVec) &&
        d_containedObjs.equals(other.d_containedObjs) &&
        d_tags.equals(other.d_tags);
  }

  private void readObject(ObjectInputStream s)
      throws IOException, ClassNotFoundException
  {
    d_capacity = new ConstOccCount(50);
    d_capacityEnabled = false;
    s.defaultReadObject();
    // The contained objects and conflicts are transient, so they are recreated empty; the real
    // contents arrive later through readTopology.
    d_containedObjs = new LinkedIdentityHashSet();
    d_conflicts = Collections.emptyList();
  }

  @Override
  public void restoreFrom(Object obj)
  {
    // Updates are paused so the events from setGeom and the capacity setters are batched. Tags are
    // taken over by reference without an event, and the direction arrives inside the copied
    // geometry; because the IGeomNode overload of setGeom is used, topology is also marked dirty
    // when the node flattens to a corridor geometry.
    pauseUpdates();
    super.restoreFrom(obj);
    EgressCorridor other = (EgressCorridor) obj;
    setGeom(other.getGeom());
    d_tags = other.d_tags;
    setCapacity(other.getCapacity());
    setCapacityEnabled(other.getCapacityEnabled());
    resumeUpdates();
  }

  @Override
  public void writeTopology(ObjectOutputStream s)
      throws IOException
  {
    // Writes the contained set, then door 1's region, then door 2's region; readTopology reads
    // them back in exactly this order, so the two methods must change together.
    s.writeObject(d_containedObjs);
    s.writeObject(d_door1.conn);
    s.writeObject(d_door2.conn);
  }

  @Override
  public void readTopology(ObjectInputStream s)
      throws IOException, ClassNotFoundException
  {
    // Must mirror writeTopology's order: contained set, door 1 region, door 2 region. The
    // deserialized set replaces the empty one created by readObject.
    d_containedObjs = (Set<IEgressObj>) s.readObject();
    d_door1.conn = (IEgressOccupiable) s.readObject();
    d_door2.conn = (IEgressOccupiable) s.readObject();
  }

  public Set<String> getTags()
  {
    // Returns the stored set itself, so callers should replace it through setTags instead of
    // editing it.
    return d_tags;
  }

  public void setTags(Set<String> tags)
  {
    // tags must be non-null; an equal set is ignored without an event.
    if (tags.equals(d_tags)) return;
    d_tags = tags;
    changedEvt(TAGS);
  }

  public void setDirection(EgressDoorDir dir)
  {
    // For any direction other than ALL, the enum becomes a vector relative to a segment from the
    // midpoint of side 0-3 to the midpoint of side 1-2, a line across the middle of the corridor
    // treated like a door edge. ALL stores null, meaning unrestricted travel, and an event fires
    // only when the resulting vector differs.
    Vector2d dirVec = null;
    if (dir != EgressDoorDir.ALL) {
      Point3d[] bounds = getBoundary();
      LineSeg seg = new LineSeg(
          Util3D.getMidPoint(bounds[0], bounds[3]),
          Util3D.getMidPoint(bounds[1], bounds[2]));
      dirVec = dir.adjustForDoor(seg);
    }
    if (theUtil.equal(dirVec, d_dirVec)) return;
    d_dirVec = dirVec;
    changedEvt();
  }

  public EgressDoorDir getDirection()
  {
    // Derived from the stored vector on each call rather than kept as a field of its own.
    return EgressDoorDir.toDir(d_dirVec);
  }

  public Vector2d getDirectionVec()
  {
    return d_dirVec;
  }

  public void setDirectionVec(Vector2d d)
  {
    // Stores the vector as given, without the door-edge adjustment that setDirection applies.
    if (theUtil.equal(d, d_dirVec)) return;
    d_dirVec = d;
    changedEvt();
  }

  public Point3d astarGetTestPoint()
  {
    // Vertex average: corners (0,0,0), (2,0,0), (2,4,0) and (0,4,0) give (1,2,0). For a
    // non-rectangular strip this mean can differ from the area centroid.
    Point3d[] boundary = getBoundary();
    Point3d testPoint = new Point3d();
    for (Point3d point : boundary) testPoint.add(point);
    testPoint.scale(1.0 / boundary.length);
    return testPoint;
  }

  public Point3d astarProject(IEgressObj obj, Point3d pos)
  {
    // Objects already inside the corridor resolve to their shared point. Anything else is
    // projected onto the nearer of the two door edges (corners 0-1 and 2-3), so a position halfway
    // along the corridor snaps to a door, not to the centre.
    if (d_containedObjs.contains(obj)) return astarGetSharedPt(obj);

    Point3d[] boundary = getBoundary();
    LineSeg[] walls = new LineSeg[] {
        new LineSeg(boundary[0], boundary[1]), new LineSeg(boundary[2], boundary[3])
    };
    Point3d projPoint = null;
    double minDSq = Double.POSITIVE_INFINITY;
    for (LineSeg wallSeg : walls) {
      Point3d cur = Inter3D.nearestPointOnLineSeg(wallSeg.p1, wallSeg.p2, pos);
      double dSq = cur.distanceSquared(pos);
      if (dSq < minDSq) {
        minDSq = dSq;
        projPoint = cur;
      }
    }
    // projPoint stays null only when no distance compares below infinity, for instance with NaN
    // coordinates, and then the corner average is used.
    if (projPoint == null) projPoint = astarGetTestPoint();
    return projPoint;
  }

  public Point3d astarGetSharedPt(IEgressObj other)
  {
    // Objects that are not occupiable regions supply the shared point themselves, so the call is
    // handed back to them.
    if ( !(other instanceof IEgressOccupiable))
      return other.astarGetSharedPt(this);

    Point3d[] boundary = getBoundary();
    // Door 1's region gets the midpoint of corners 0-1; every other occupiable, including one
    // connected at neither end, gets the door-2 midpoint of corners 2-3.
    if (other == d_door1.conn)
      return Util3D.getMidPoint(boundary[0], boundary[1]);
    else
      return Util3D.getMidPoint(boundary[2], boundary[3]);
  }

  // IEgressOccupiable methods
  public boolean getOccupantsAllowed() { return true; }

  public SpeedModifier getSpeedModifier() { return d_speedModifier; }
  public void setSpeedModifier(SpeedModifier sm) {
    // Equal modifiers are ignored; the change event carries Boolean.FALSE as its argument, unlike
    // the plain events of the other setters.
    if (theUtil.equal(d_speedModifier, sm)) return;
    d_speedModifier = sm;
    changedEvt(Boolean.FALSE);
  }

    public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable r1)
    {
        // A region connected at neither end shares nothing, and a region connected at both ends
        // gets both door edges.
        if (r1 != d_door1.conn && r1 != d_door2.conn) return Collections.emptyList();
        Point3d[] boundary = getBoundary();
        List coll = new ArrayList(2);
        if (r1 == d_door1.conn)
          coll.add(new LineSeg3D(boundary[0], boundary[1]));
        if (r1 == d_door2.conn)
          coll.add(new LineSeg3D(boundary[2], boundary[3]));
        return coll;
    }


  /**
   * Adds <CODE>obj</CODE> to the objects contained in this corridor, unless it
   * is an <CODE>IEgressComp</CODE>.
   */
  public void connectTo(IEgressObj obj)
  {
    if (obj instanceof IEgressComp) return; // only non-component objects are held as contained objects
    d_containedObjs.add(obj);
    changedEvt(MerlinData.CONNECTION);
  }
  public void disconnectFrom(IEgressObj obj)
  {
      // When obj was among the recorded conflicts, connector conflicts are recomputed (rooms are
      // not rechecked) and appended to the list.
      if (EgressGeomUtil.removeConflict(d_conflicts, obj)) d_conflicts.addAll(computeConflicts(false, true));
	  // Regions are detached from whichever door held them, which changes topology; other objects
	  // only leave the contained set and fire a CONNECTION event.
	  if (obj instanceof IEgressOccupiable) {
      IEgressOccupiable conn = (IEgressOccupiable) obj;
		  if (conn == d_door1.conn)
        d_door1.conn = null;
      else if (conn == d_door2.conn)
        d_door2.conn = null;
      markTopoDirty();
      changedEvt();
	  }
		else {
			d_containedObjs.remove(obj);
      changedEvt(MerlinData.CONNECTION);
		}
  }

  public boolean hasOpenSpots(Class<? extends IEgressObj> clazz)
  {
      return true;
  }

  public Collection<Pair<IEgressComp, ConflictType>> getConflicts() { return d_conflicts; }

  public DoorInfo getDoor1() { return d_door1; }
  /**
   * Door records are updated in place through restoreFrom, so reference identity against d_door1
   * and d_door2 survives; the incoming record's connected region is not copied.
   */
  public void setDoor1(DoorInfo door1Info) { d_door1.restoreFrom(door1Info); }
  public DoorInfo getDoor2() { return d_door2; }
  public void setDoor2(DoorInfo door2Info) { d_door2.restoreFrom(door2Info); }
  /**
   * Chooses by the height of each door edge's first point: with door 1 at z=0 and door 2 at z=3,
   * door 2 is the top door. At equal heights door 1 counts as the bottom, so door 2 is the top.
   */
  public DoorInfo getTopDoor() { return isDoor1Bottom() ? d_door2 : d_door1; }
  public void setTopDoor(DoorInfo topDoorInfo) {
    if (isDoor1Bottom())
      setDoor2(topDoorInfo);
    else
      setDoor1(topDoorInfo);
  }
  public DoorInfo getBottomDoor() { return isDoor1Bottom() ? d_door1 : d_door2; }
  public void setBottomDoor(DoorInfo bottomDoorInfo) {
    if (isDoor1Bottom())
      setDoor1(bottomDoorInfo);
    else
      setDoor2(bottomDoorInfo);
  }
  protected boolean isDoor1Bottom() {
    // Both attached edges must be set, or this dereferences null.
    Point3d p1 = d_door1.attachedEdge.p1, p2 = d_door2.attachedEdge.p1;
    return isDoor1Bottom(p1, p2);
  }
  private static boolean isDoor1Bottom(Point3d p1, Point3d p2)
  {
    // door 1 is the bottom door when its edge starts no higher than door 2's edge
    return p1.z <= p2.z;
  }

  public Set<EgressAgent> getOccupants()
  {
    // Agents and waypoints share the contained set and are separated by type on each call.
    return MerlinUtil.filter(d_containedObjs, EgressAgent.class);
  }

  public Occupancy getOccupancy()
  {
    return new Occupancy(this);
  }

  public Set<GotoWaypoint> getWaypoints()
  {
      return MerlinUtil.filter(d_containedObjs, GotoWaypoint.class);
  }


  public void getConnectors(Collection<? super IEgressConnector> dest)
  {
    // Each call builds two new EgressDoor objects, so changes made to them do not reach the
    // corridor. Their names use the pattern passed through Intl.intl, filled with the corridor
    // name.
    String name1 = String.format(Intl.intl("%s door 1"), getName());
    String name2 = String.format(Intl.intl("%s door 2"), getName());
    dest.add(d_door1.convertToDoor(this, name1));
    dest.add(d_door2.convertToDoor(this, name2));
  }

  public Point3d[] getBoundary() { return d_boundary; }

  private static LineSeg3D convert(LineSeg seg) {
    return new LineSeg3D(seg.p1, seg.p2);
  }

  @SneakyThrows
  public Object clone()
  {
    EgressCorridor clone;
    // The copy gets its own empty contained set and conflict list and door records rebound to it
    // with their regions cleared, so it starts unconnected.
    clone = (EgressCorridor) super.clone();
    clone.d_containedObjs = new LinkedIdentityHashSet();
    clone.d_door1 = d_door1.clone(clone);
    clone.d_door2 = d_door2.clone(clone);
    clone.d_conflicts = Collections.emptyList();
    return clone;
  }

  protected void markTopoDirty()
  {
    // Topology changes are signalled as a TOPOLOGY event; subclasses may override this hook.
    changedEvt(MerlinData.TOPOLOGY);
  }

  protected CorridorUtil.IBoundaryGen getBoundaryGen()
  {
    // The local copy shadows the field. t is where the door-1 corner midpoint falls on door 1's
    // edge, and the slope is measured from that point to where door 2's edge line crosses the
    // plane normal to door 1's edge (see the static getSlope).
    Point3d[] d_boundary = this.d_boundary;
    double t = Util3D.tOnLineSeg(d_door1.attachedEdge.p1, d_door1.attachedEdge.p2,
        Util3D.getMidPoint(d_boundary[0], d_boundary[1]));
    double slope = getSlope(d_door1.attachedEdge, t, d_door2.attachedEdge);
    return new CorridorUtil.SlopedBoundaryGen(slope);
  }

  private CorridorUtil.SearchResult refindCorr()
  {
    Point3d[] d_boundary = this.d_boundary;
    // The search runs in three stages, and each stage accepts only four-corner results. The first
    // uses all four corners; the second uses the door-1 corners with each door-2 corner as origin;
    // the third uses the door-2 corners with each door-1 corner. The first success wins.
    double maxAngleRad = CorridorUtil.DEF_MAX_EDGE_ANGLE.get(SI.RADIAN);
    Predicate<CorridorUtil.SearchResult> filter = new Predicate<CorridorUtil.SearchResult>() {
      public boolean test(CorridorUtil.SearchResult result) { return result.geom.boundary.length == 4; }
    };
    CorridorUtil.SearchResult searchResult = CorridorUtil.findCorr((MerlinData) getDomain(),
        d_boundary[0], d_boundary[1], d_boundary[2], d_boundary[3],
        maxAngleRad, 1e-06, 3, filter);

    if (searchResult != null) return searchResult;
    // search failed, try just finding the other side of corridor
    for (int i = 0; i < 2; i++) {
      Point3d origin = d_boundary[i + 2];
      searchResult = CorridorUtil.findCorr((MerlinData) getDomain(), d_boundary[0], d_boundary[1], origin,
          maxAngleRad, 1e-06, false, 3, filter);
      if (searchResult != null) return searchResult;
    }

    for (int i = 0; i < 2; i++) {
      Point3d origin = d_boundary[i];
      searchResult = CorridorUtil.findCorr((MerlinData) getDomain(), d_boundary[2], d_boundary[3], origin,
          maxAngleRad, 1e-06, false, 1, filter);
      if (searchResult != null) return searchResult;
    }

    return null; // all search attempts failed
  }

  public boolean updateTopo()
  {
    pauseUpdates();
    try {
      Point3d[] d_boundary = this.d_boundary;
      // refindCorr reads the current corners, so it must run before setGeom replaces them.
      CorridorUtil.SearchResult searchResult = refindCorr();
      if (searchResult != null) {
        // Door widths are saved here because setGeom overwrites them from the found geometry, and
        // they are put back afterwards. The current direction vector is fitted to the new corners
        // through setDirection.
        UnitDouble door1Width = d_door1.width, door2Width = d_door2.width;
        IEgressOccupiable room1 = searchResult.room1, room2 = searchResult.room2;
        CorridorGeom corrGeom = searchResult.geom;
        d_door1.conn = room1;
        d_door2.conn = room2;
        setGeom(corrGeom.setDirection(d_dirVec), false);
        d_door1.width = door1Width;
        d_door2.width = door2Width;
        return true;
      }

      // fall back to connecting only one end of the corridor
      Collection<CorridorUtil.EdgeSeg> segs = CorridorUtil.getValidStartingSegs((MerlinData) getDomain(),
          d_boundary[0], d_boundary[1], 1e-06, 3);
      // When only door 1's corners find a valid starting edge, door 1 connects to the first region
      // found and door 2 is cleared; the next block does the same for door 2 alone.
      if (!segs.isEmpty()) {
        CorridorUtil.EdgeSeg segNode = segs.iterator().next();
        d_door1.conn = segNode.room;
        d_door2.conn = null;
        changedEvt();
        return true;
      }

      segs = CorridorUtil.getValidStartingSegs((MerlinData) getDomain(), d_boundary[2], d_boundary[3],
          1e-06, 3);
      if ( !segs.isEmpty()) {
        CorridorUtil.EdgeSeg segNode = segs.iterator().next();
        d_door1.conn = null;
        d_door2.conn = segNode.room;
        changedEvt();
        return true;
      }

      // When nothing is found, the connections stay as they were; every exit that finishes
      // normally reports true.
      return true;
    } finally {
      // The finally block recomputes room and connector conflicts on every exit, including
      // exceptions, and then resumes the paused updates.
      d_conflicts = computeConflicts(true, true);
      resumeUpdates();
    }
  }

  private Collection<Pair<IEgressComp, ConflictType>> computeConflicts(boolean checkRooms, boolean checkConnectors)
  {
    MerlinData data = (MerlinData) getDomain();
    // Without a domain or corners there is nothing to test against. Otherwise every component
    // except this corridor is checked against the two door edges, 0-1 and 2-3.
    if (data == null) return Collections.emptyList();
    Point3d[] boundary = getBoundary();
    if (boundary == null) return Collections.emptyList();
    return EgressGeomUtil.computeConflicts(data, Filters.reject(this), checkRooms, checkConnectors, 1,
        new LineSeg(boundary[0], boundary[1]), new LineSeg(boundary[2], boundary[3]));
  }


  public Class<? extends IEgressObj>[] getTopoTypes()
  {
    // Types whose links to this corridor are part of its topology.
    return new Class[] {EgressAgent.class, GotoWaypoint.class, IEgressOccupiable.class, EgressDoor.class};
  }

  public Collection<? extends IEgressObj> getConnections()
  {
    // Order: door 1 region and door 2 region (each only if set), contained objects, then the
    // component of each conflict. A component in several conflicts appears once per conflict.
    List<IEgressObj> conns = new ArrayList<IEgressObj>(d_containedObjs.size() + 2);
    if (d_door1.conn != null) conns.add(d_door1.conn);
    if (d_door2.conn != null) conns.add(d_door2.conn);
    conns.addAll(d_containedObjs);
    for (Iterator i = d_conflicts.iterator(); i.hasNext(); ) {
      Pair<IEgressComp, ConflictType> pr = (Pair<IEgressComp, ConflictType>) i.next();
      conns.add(pr.v1);
    }
    return conns;
  }

  public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData data)
  {
    // Occupants plus every OccSourceObj among the references that Dependencies reports for objects
    // matching this corridor.
    Collection<AMerlinObj> coll = new ArrayList();
    coll.addAll(getOccupants());
    ArrayList refs = new ArrayList();
    Dependencies.getObjReferences(data, obj -> obj == this, (ref, referer) -> refs.add((AMerlinObj) ref));
    coll.addAll(theUtil.filter(refs, OccSourceObj.class));
    return coll;
  }

  /**
   * Returns the property types for this <CODE>EgressCorridor</CODE>
   */
  public Set<Object> getPropTypes(int i)
  {
    return PROP_TYPES;
  }

  public <T> void setProperty(Object propType, T value)
  {
    // Keys are compared by identity, and unknown keys fall through to the superclass. Door values
    // are copied into the existing records, and TOP_DOOR and BOTTOM_DOOR pick a record by door
    // height at the time of the call.
    if (propType == WIDTH) {
      setWidth( (UnitDouble) value);
    }
    else if (propType == DOOR1) {
      setDoor1( (DoorInfo) value);
    }
    else if (propType == DOOR2) {
      setDoor2( (DoorInfo) value);
    }
    else if (propType == TOP_DOOR) {
      setTopDoor( (DoorInfo) value);
    }
    else if (propType == BOTTOM_DOOR) {
      setBottomDoor( (DoorInfo) value);
    }
    else if (propType == IEgressConnector.TRAVEL_DIR) {
      setDirection( (EgressDoorDir) value);
    }
    else if (propType == SPEED_MODIFIER) {
      setSpeedModifier( (SpeedModifier) value);
    }
    else if (propType == TAGS) {
      setTags( (Set<String>) value);
    }
    else if (propType == PROP_CAPACITY) {
      setCapacity( (IOccCount) value);
    }
    else if (propType == PROP_CAPACITY_ENABLED) {
      setCapacityEnabled( ((Boolean) value).booleanValue());
    }
    else {
      super.setProperty(propType, value);
    }
  }

  /**
   * Returns the value of the specified property type for this <CODE>EgressCorridor</CODE>
   * @param propType the property type to read.
   * @return the current value of the specified property.
   */
  public Object getProperty(Object propType)
  {
    // Door properties come back as detached clones with no corridor and no region, so edits to
    // them take effect only when passed back through setProperty. LENGTH, SLOPE, AREA and
    // OCC_COUNT are computed on each call.
    if (propType == WIDTH) {
      return getWidth();
    }
    else if (propType == DOOR1) {
      return getDoor1().clone();
    }
    else if (propType == DOOR2) {
      return getDoor2().clone();
    }
    else if (propType == TOP_DOOR) {
      return getTopDoor().clone();
    }
    else if (propType == BOTTOM_DOOR) {
      return getBottomDoor().clone();
    }
    else if (propType == LENGTH) {
      return getLength();
    }
    else if (propType == SLOPE) {
      return getSlope();
    }
    else if (propType == AREA) {
      return getArea();
    }
    else if (propType == OCC_COUNT) {
      return Integer.valueOf(getOccupants().size());
    }
    else if (propType == IEgressConnector.TRAVEL_DIR) {
      return getDirection();
    }
    else if (propType == SPEED_MODIFIER) {
      return getSpeedModifier();
    }
    else if (propType == TAGS) {
      return getTags();
    }
    else if (propType == PROP_CAPACITY) {
      return getCapacity();
    }
    else if (propType == PROP_CAPACITY_ENABLED) {
      return Boolean.valueOf(getCapacityEnabled());
    }
    return super.getProperty(propType);
  }

  @Override
  public IOccCount getCapacity()
  {
    return d_capacity;
  }

  @Override
  public void setCapacity(IOccCount occCount)
  {
    // Compared by reference, so an equal but distinct count still replaces the old one and fires
    // an event.
    if (d_capacity != occCount) {
      d_capacity = occCount;
      changedEvt();
    }
  }

  @Override
  public boolean getCapacityEnabled()
  {
    return d_capacityEnabled;
  }

  @Override
  public void setCapacityEnabled(boolean enabled)
  {
    if (d_capacityEnabled != enabled) {
      d_capacityEnabled = enabled;
      changedEvt();
    }
  }
  
  public UnitDouble getLength()
  {
    // The width here is the larger door span, so for a non-rectangular strip this is an effective
    // length. An area of 12 m² with width 2 m gives 6 m, while doors of 2 m and 4 m on a trapezoid
    // of area 15 m² give 3.75 m. The area is read in the square of the width's unit so the units
    // agree.
    UnitDouble areaUD = getArea();
    UnitDouble widthUD = getWidth();
    double length = (areaUD.getValue(widthUD.getUnit().pow(2)) / widthUD.getValue(widthUD.getUnit()));
    return new UnitDouble( length, widthUD.getUnit() );
  }

  public double getSlope()
  {
    // Rise over horizontal run between the door midpoints: midpoints (0,0,0) and (3,4,2) give a
    // run of 5 and a slope of 0.4. Vertically aligned midpoints give an infinite or NaN result,
    // and no corners gives NaN.
    Point3d[] boundary = getBoundary();
    if (boundary == null) return Double.NaN;
    Vector3d slopeVec = Util3D.vector(Util3D.getMidPoint(boundary[0], boundary[1]),
                                      Util3D.getMidPoint(boundary[2], boundary[3]));
    return slopeVec.z / Math.sqrt(slopeVec.x * slopeVec.x + slopeVec.y * slopeVec.y);
  }

  public void setWidth(UnitDouble ud)
  {
    double widthEps = 1e-06;
    // Requests within 1e-06 of the current width, or of zero or negative width, are ignored
    // without an event.
    if (getWidth().epsilonEquals(ud, widthEps) || ud.getValueNoUnit() <= 0) return;
    Function<DoorInfo, double[]> calc = new Function<DoorInfo, double[]>() {
      public double[] apply(DoorInfo doorInfo) {
        // For each door, the new width becomes a fraction of that door's edge length, centred
        // where the current corner midpoint lies. On an edge 10 long with the midpoint at t=0.5,
        // width 2 gives t from 0.4 to 0.6. Door 1 is matched by reference to use corners 0-1; the
        // other door uses 2-3.
        double ratio = ud.getValue(Geometry.LENGTH_UNIT) / doorInfo.attachedEdge.length();
        int baseIdx = (doorInfo == d_door1) ? 0 : 2;
        double tMid = Util3D.tOnLineSeg(doorInfo.attachedEdge.p1, doorInfo.attachedEdge.p2,
            Util3D.getMidPoint(d_boundary[baseIdx], d_boundary[baseIdx + 1]));
        return new double[] {tMid - 0.5 * ratio, tMid + 0.5 * ratio};
      }
    };
    double[] tDoor1 = calc.apply(d_door1), tDoor2 = calc.apply(d_door2);
    Point3d[] newBoundary = StrutUtil.calcStrutBoundaryFull(d_door1.attachedEdge, d_door2.attachedEdge,
        tDoor1[0], tDoor1[1], tDoor2[0], tDoor2[1]);
    // When no strut boundary fits the requested spans, the corners stay unchanged and no event
    // fires.
    if (newBoundary != null) {
      d_boundary = newBoundary;
      markTopoDirty();
      changedEvt(WIDTH);
    }
  }

  public UnitDouble getWidth()
  {
    // Larger of the two door spans: spans of 1.8 and 2.0 give 2.0.
    return new UnitDouble(Math.max(d_boundary[0].distance(d_boundary[1]),
                                   d_boundary[2].distance(d_boundary[3])),
                          SI.METER);
  }

  public boolean isWalkable(Point3d from)
  {
      return false;
  }

  /**
   * Corridors are not split.
   * @return an empty list
   */
    public Collection<IEgressComp> split(Point3d origin, Point3d target)
    {
	  return new ArrayList<IEgressComp>(0);
    }

    /**
     * Not supported.
     * @return false
     * @param husk the component to be absorbed
     */
    public boolean add(IEgressComp husk)
    {
	return false;
    }

    /**
     * Not supported.
     * @param husk the component to be subtracted.
     * @return false
     */
    public boolean sub(IEgressComp husk)
    {
	return false;
    }

    /**
     * Builds a model from the faces and curves of the corridor geometry.
     * @return the model
     */
    public Model getModel()
    {
        // Faces are added first with one set of arguments and edges second with another; both come
        // from exploding the snapshot returned by getCorrGeom.
        final Model rv = new Model();
        CorridorGeom cg = getCorrGeom();

        List<IFace> faces = GeomUtil.explode(cg, IFace.class);
        int nFaces = faces.size();
        for (int i = 0; i < nFaces; i++) {
            merlin.geom.GeomUtil.addFaceToModel(faces.get(i), rv, 0, 0.0, 0.0);
        }
        List<ICurve> curves = GeomUtil.explode(cg, ICurve.class);
        int nEdges = curves.size();
        for (int j = 0; j < nEdges; j++) {
            merlin.geom.GeomUtil.addCurveToModel(curves.get(j), rv, 1, 0);
        }
        return rv;
    }

    public DisplayGeom getDisplayGeom(IDisplayProps props)
    {
        // Only IMerlinDispProps carry corridor drawing options, so anything else draws nothing.
        // Bit value 2 of those options turns on the direction arrow.
        if ( !(props instanceof IMerlinDispProps)) return DisplayGeom.EMPTY;
        IMerlinDispProps egProps = (IMerlinDispProps) props;
        int opts = egProps.getCorridorDrawOptions();
        DispCorridorGeom corrGeom = new DispCorridorGeom(getCorrGeom(), (opts & 2) != 0);
        if (GeomUtil.isEmpty(corrGeom.getGeom(false))) return DisplayGeom.EMPTY;

        // Child order follows constructGeom: faces at 0, border at 1, then the arrow if present.
        // Props must be added to the builder in that same order, because each add covers the
        // primitives of the next child.
        GeomGroup group = (GeomGroup) corrGeom.getGeom(false);
        assert group.children.size() >= 2;
        PropsBuilder builder = new PropsBuilder();

        IGeom geom = group.children.get(0);
        IGeom edgeGeom = group.children.get(1);
        IPrimProps fillProps = egProps.getFaceProps(this, IMerlinDispProps.EgressType.CORRIDOR, getColor(), getOpacity());
        IPrimProps boundaryProps = egProps.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, getOpacity());
        builder.add(fillProps, geom.getNumPrims(1));
        builder.add(boundaryProps, edgeGeom.getNumPrims(2));

        int idx = 2;
        IPrimProps arrowProps = egProps.getEdgeProps(this, IMerlinDispProps.EgressType.CORRIDOR, getOpacity());
        if (corrGeom.dirArrow) {
          IGeom arrowGeom = group.children.get(idx++);
          IPrimProps normalProps = new IPrimProps.GenericProps(arrowProps.getColor(),
              null, 2.0, IPrimProps.DEF_STIPPLE,
              1.0, 0);
          builder.add(normalProps, arrowGeom.getNumPrims(7));
        }

        // The one-way marker, if any, is grouped on top and may add its own props to the builder,
        // so it comes after the fixed children.
        IGeom onewayGeom = appendOnewayGeom(egProps, corrGeom, builder, corrGeom);
        IGeomNode node = GeomNodeUtil.newNode(onewayGeom);
        return new DisplayGeom(node, builder.finalizeProps());
    }

  protected IGeom appendOnewayGeom(IMerlinDispProps egProps, IGeom onewayGeom,
      PropsBuilder builder, CorridorGeom corrGeom)
  {
    // Only corridors with a direction vector get a marker, and a null result from the generator
    // leaves the geometry as it was.
    if (getDirectionVec() != null) {
      Point3d[] boundsPoints = corrGeom.getBoundary();
      IGeom oneway = EgressDoorDir.generateDisplayGeom(this, egProps,
          getDirectionVec(), boundsPoints, getDoor1().getRoom(), getDoor2().getRoom(), builder);
      if (oneway != null) onewayGeom = GeomUtil.group(onewayGeom, oneway);
    }
    return onewayGeom;
  }

    /**
     * Appends an {@link merlin.io.inferno.InfernoType#STAIR} geometry built
     * from the boundary, an {@link merlin.io.inferno.InfernoType#BOUNDARY}
     * outline, and the inferno geometry of both door connectors.
     *
     * @param list list to append the geometries to.
     */
    public void getInfernoGeom(List<InfernoGeom> list)
    {
        final Point3d[] pts = this.d_boundary;
        assert pts != null;

        List<IGeom> prims = new ArrayList<IGeom>(3);
        // Coplanar corners make one quad; otherwise the strip is split along the diagonal 0-2 into
        // two triangles, as constructGeom does.
        if (Util3D.areCoplanar(1e-06, pts)) {
            prims.add(new Quad(pts[0], pts[1], pts[2], pts[3]));
        }
        else {
            prims.add(new Triangle(pts[0], pts[1], pts[2]));
            prims.add(new Triangle(pts[0], pts[2], pts[3]));
        }
        IGeom geom = GeomUtil.group(prims);

        list.add(new InfernoGeom(this, InfernoType.STAIR, geom));
        // The outline repeats corner 0 at the end to close the loop.
        PolyLine line = new PolyLine(new Point3d[] {pts[0], pts[1], pts[2], pts[3], pts[0]});
        list.add(new InfernoGeom(this, InfernoType.BOUNDARY, line));

        List<IEgressConnector> conns = new ArrayList<IEgressConnector>();
        // Connectors are built fresh through getConnectors, so their geometry reflects the current
        // corners and door widths.
        getConnectors(conns);
        for (IEgressConnector egressConn : conns) egressConn.getInfernoGeom(list);
    }

    public IGeomNode getGeom()
    {
        return GeomNodeUtil.newNode(getCorrGeom());
    }

    public CorridorGeom getCorrGeom()
    {
        // Built anew on each call. Widths are converted to Geometry.LENGTH_UNIT and a null width
        // stays null, while the edges, direction vector and corner array are passed by reference.
        return new CorridorGeom(d_door1.attachedEdge, d_door2.attachedEdge,
            d_door1.width != null ? Double.valueOf(d_door1.width.getValue(Geometry.LENGTH_UNIT)) : null,
            d_door2.width != null ? Double.valueOf(d_door2.width.getValue(Geometry.LENGTH_UNIT)) : null,
            d_dirVec, d_boundary);
    }

    public void setGeom(IGeomNode gNode)
    {
        // Geometry of any other type is ignored silently; a corridor geometry is applied with
        // topology marked dirty.
        IGeom g = gNode.flatten().getLocalGeom();
        if (! (g instanceof CorridorGeom) ) return;
        setGeom((CorridorGeom) g, true);
    }

    public void setGeom(CorridorGeom corrGeom, boolean markTopoDirty)
    {
        // Widths keep the unit the door already uses (see newLenVal), and the corner array
        // replaces the old one by reference. markTopoDirty is wanted when the change may alter
        // which regions the doors touch.
        d_door1.attachedEdge = corrGeom.edge1;
        d_door2.attachedEdge = corrGeom.edge2;
        d_door1.width = newLenVal(d_door1.width, corrGeom.door1Width);
        d_door2.width = newLenVal(d_door2.width, corrGeom.door2Width);
        d_dirVec = corrGeom.dirVec;
        d_boundary = corrGeom.boundary;
        if (markTopoDirty) markTopoDirty();
        changedEvt();
    }

    private static UnitDouble newLenVal(UnitDouble existing, Double value)
    {
      // A null value clears the explicit width. With an existing width, the new value is converted
      // from Geometry.LENGTH_UNIT into the existing unit, so a chosen unit survives geometry
      // updates.
      if (value == null) return null; // no value
      if (existing == null) return new UnitDouble(value.doubleValue(), Geometry.LENGTH_UNIT);
      return UnitDouble.from(value.doubleValue(), Geometry.LENGTH_UNIT, existing.getUnit());
    }

    /**
     * Corridors cannot be separated.
     *
     * @return an empty collection
     */
    public Collection<IEgressComp> separate() {
        return Collections.emptyList();
    }

    public Collection<? extends IEgressComp> addBoundary(Point3d newPt1, Point3d newPt2, double d)
    {
        // Boundary edits leave the corridor as it is; the result holds only this corridor.
        return Arrays.asList(this);
    }

    public UnitDouble getArea()
    {
        Point3d[] boundary = getBoundary();
        // Polygon area of the corners; a missing boundary gives zero.
        double area = boundary == null ? 0.0 : Util3D.simplePolygonArea(Arrays.asList(boundary));
        return new UnitDouble(area, Geometry.AREA_UNIT);
    }

  public static double getSlope(LineSeg edgeSeg1, double t, LineSeg edgeSeg2)
  {
    // A plane through the point at t on edge 1, perpendicular to edge 1, is intersected with the
    // line through edge 2. With edge 1 along x at z=0, the point (5,0,0) and edge 2's line through
    // (0,6,3) along x, the crossing is (5,6,3): run 6, rise 3, slope 0.5. When edge 2 runs
    // parallel to the plane there is no crossing and the slope is 0.
    Vector3d edgeSeg1Normal =
        Util3D.vectorN(edgeSeg1.p1, edgeSeg1.p2);
    Point3d edgePt1 = edgeSeg1.evaluate(t);
    Plane3d edgePlane = new Plane3d(edgeSeg1Normal, edgePt1);
    Vector3d edgeSeg2Tangent = edgeSeg2.getTangent(0, ICurve.Orient.POSITIVE, false);
    Point3d plungePt = Inter3D.linePlaneIntersection(
        edgeSeg2.p1, edgeSeg2Tangent, edgePlane, 1e-06);
    if (plungePt == null) return 0.0;

    Vector3d slopeVec = Util3D.vector(edgePt1, plungePt);
    return slopeVec.z / Math.sqrt(slopeVec.x * slopeVec.x + slopeVec.y * slopeVec.y);
  }

  private static double getMaxWidth(Point3d[] boundary)
  {
    // Larger door span; a two-point boundary has only one span. RoomHandle uses this as the width
    // cap for its search.
    double maxWidth = boundary[0].distance(boundary[1]);
    if (boundary.length > 2)
      maxWidth = Math.max(maxWidth, boundary[2].distance(boundary[3]));
    return maxWidth;
  }

  public static class DoorInfo extends NamedMerlinObj implements Serializable, ICompElement, Cloneable
  {
    /**
     * Per-end door record. It forwards its change events to the owning corridor, so a detached
     * clone with no corridor reports no change.
     */
    static final long serialVersionUID = 1;

    public static final Object WIDTH = "DoorInfo.WIDTH";
    /**
     * EgressDoor.WIDTH is a read-only key for the effective width, while DoorInfo.WIDTH is the
     * configured limit.
     */
    public static final Set<Object> PROP_TYPES =
        Sets.fromArrayLHS(new Object[] {EgressDoor.WIDTH, WIDTH, IEgressConnector.STATE, IEgressConnector.FLOWRATE});

    private EgressCorridor corridor;
    private LineSeg attachedEdge;
    /**
     * Explicit width limit; null means the door is as wide as the corner span at its end.
     */
    private UnitDouble width;
    private IVariant<Boolean> state;
    private IEgressFlowrate flowrate;
    /**
     * Region at this end; restoreFrom does not copy it and clone clears it.
     */
    private IEgressOccupiable conn;

    public DoorInfo(EgressCorridor corridor, LineSeg attachedEdge,
                    UnitDouble width, IVariant<Boolean> state,
                    IEgressFlowrate flowrate, IEgressOccupiable conn)
    {
      this.corridor = corridor;
      this.attachedEdge = attachedEdge;
      this.width = width;
      this.state = state;
      this.flowrate = flowrate;
      this.conn = conn;
    }

    public boolean equals(Object o)
    {
      // Equality rests on the attached edge alone, so width, state, flow rate and region are not
      // compared.
      return o instanceof DoorInfo && ((DoorInfo) o).attachedEdge.equals(attachedEdge);
    }

    @Override
    public boolean changedEvt(Object... eventArgs)
    {
      // Returns false when the record is detached from any corridor.
      return corridor != null ? corridor.changedEvt(eventArgs) : false;
    }

    public void restoreFrom(DoorInfo other)
    {
      // Copies edge, width, state and flow rate but keeps this record's corridor and region.
      attachedEdge = other.attachedEdge;
      width = other.width;
      state = other.state;
      flowrate = other.flowrate;
      changedEvt();
    }

    public DoorInfo clone()
    {
      // Detached copy: with no corridor its events go nowhere, and it has no region.
      return clone(null);
    }

    @SneakyThrows
    public DoorInfo clone(EgressCorridor corridor)
    {
      DoorInfo clone;
      clone = (DoorInfo) super.clone();
      // The copy is bound to the given corridor and starts without a region.
      clone.corridor = corridor;
      clone.conn = null;
      return clone;
    }

    public Set<Object> getPropTypes(int flags) { return PROP_TYPES; }
    public UnitDouble getWidth() {
      // A null width is reported as the shared NaN sentinel.
      return width == null ? DOOR_STAIR_WIDTH : width;
    }

    public void setWidth(UnitDouble width) {
      // Reference comparison to the sentinel, so only the instance from getWidth clears the limit.
      // An event fires even when nothing changed.
      this.width = (width == DOOR_STAIR_WIDTH) ? null : width;
      changedEvt();
    }

    public void setState(IVariant<Boolean> state) {
      // state must be non-null; an equal variant is ignored.
      if (state.equals(this.state)) return;
      this.state = state;
      changedEvt();
    }

    public IVariant<Boolean> getState() { return state; }

    public LineSeg getEdge() {
      return attachedEdge;
    }

    public IEgressFlowrate getFlowrate() { return flowrate; }

    public void setFlowrate(IEgressFlowrate flowrate) {
      if (theUtil.equal(flowrate, this.flowrate)) return;
      this.flowrate = flowrate;
      changedEvt();
    }

    public IEgressOccupiable getRoom() { return conn; }

    public EgressDoor convertToDoor(EgressCorridor corridor, String name)
    {
      LineSeg seg;
      // The corners for this end are chosen by matching the record against the corridor's door 1
      // by reference. The door strut is centred (0.5) on that edge with the effective width, and
      // the edge segment is passed twice to the door.
      if (this == corridor.d_door1) {
        seg = new LineSeg(corridor.d_boundary[0], corridor.d_boundary[1]);
      }
      else {
        seg = new LineSeg(corridor.d_boundary[2], corridor.d_boundary[3]);
      }
      UnitDouble actualWidth = getActualWidth(corridor);
      StrutUtil.StrutParam strutParam = new StrutUtil.StrutParam(0.5, actualWidth.get(Geometry.LENGTH_UNIT));
      Point3d[] boundary = StrutUtil.calcStrutBoundary(seg, strutParam);
      EgressDoor door = new EgressDoor(name, false, conn, corridor,
          convert(seg), convert(seg), boundary);
      // The state is converted first so that applyDirVec can rewrite its open entries with the
      // corridor's direction, adjusted to this door edge.
      door.setRawState(EgressDoor.convertState(state, null));
      applyDirVec(door, EgressDoorDir.adjustForDoor(corridor.getDirectionVec(), seg));
      door.setFlowrate(flowrate);
      return door;
    }

    private void applyDirVec(EgressDoor door, Vector2d vec)
    {
      // Without a direction, the converted state is kept as it is.
      if (vec == null) return;
      List<DiscreteVariant.Entry<EgressConnectorState>> entries = VariantUtil.getDiscreteValues(door.getRawState(), true);
      List<DiscreteVariant.Entry<EgressConnectorState>> newEntries = new ArrayList<>(entries.size());
      for (DiscreteVariant.Entry<EgressConnectorState> entry : entries) {
        DiscreteVariant.Entry<EgressConnectorState> newEntry = entry;
        // Only entries whose value is the CONNECTOR_OPEN instance, compared by reference, are
        // replaced by a state carrying the direction vector. Their times stay the same, and all
        // other entries pass through unchanged.
        if (entry.val == EgressConnectorState.CONNECTOR_OPEN) {
          newEntry = new DiscreteVariant.Entry<>(entry.t, new EgressConnectorState(false, false, vec));
        }
        newEntries.add(newEntry);
      }
      door.setRawState(VariantUtil.newVariant(newEntries));
    }

    public UnitDouble getActualWidth()
    {
      return getActualWidth(corridor);
    }

    public UnitDouble getActualWidth(EgressCorridor corridor)
    {
      double actualWidth;
      // The effective width is the corner span at this end capped by the explicit limit: a span of
      // 1.5 with a limit of 1.2 gives 1.2, and with no limit gives 1.5.
      if (this == corridor.d_door1) {
        actualWidth = corridor.d_boundary[0].distance(corridor.d_boundary[1]);
      }
      else {
        actualWidth = corridor.d_boundary[2].distance(corridor.d_boundary[3]);
      }
      UnitDouble actualWidthUD = new UnitDouble(actualWidth, Geometry.LENGTH_UNIT);
      return width == null ? actualWidthUD : UnitDouble.min(actualWidthUD, width);
    }

    public <T> void setProperty(Object propType, T value)
    {
      // Unknown keys are ignored, including EgressDoor.WIDTH, which is read-only.
      if (propType == WIDTH) {
        setWidth((UnitDouble) value);
      }
      else if (propType == IEgressConnector.STATE) {
        setState((IVariant<Boolean>) value);
      }
      else if (propType == IEgressConnector.FLOWRATE) {
        setFlowrate((IEgressFlowrate) value);
      }
    }

    public Object getProperty(Object propType)
    {
      // WIDTH gives the configured limit or the sentinel; EgressDoor.WIDTH gives the effective
      // width.
      if (propType == WIDTH) {
        return getWidth();
      }
      else if (propType == EgressDoor.WIDTH) {
        return getActualWidth();
      }
      else if (propType == IEgressConnector.STATE) {
        return state;
      }
      else if (propType == IEgressConnector.FLOWRATE) {
        return getFlowrate();
      }
      return ICompElement.NOT_SUPPORTED;
    }
  }

  public static class CorridorGeom implements IGeom, Serializable, IManipulatable
  {
    /**
     * Immutable corridor geometry: its fields are final and changes produce new instances. The
     * primitive caches are transient soft references, so they are empty after deserialization, may
     * be dropped under memory pressure, and are rebuilt on demand.
     */
    static final long serialVersionUID = 1;

    public final LineSeg edge1, edge2;
    public final Double door1Width, door2Width;
    public final Vector2d dirVec;
    public final Point3d[] boundary;

    private transient SoftReference<IGeom> d_geom;
    private transient SoftReference<IGeom> d_selectableGeom;

    /**
     * Arrow head length and full width used by generateArrow.
     */
    public static final double ARROW_LENGTH = 0.5;
    public static final double ARROW_WIDTH = 0.2;

    public CorridorGeom(LineSeg edge1, LineSeg edge2, Double door1Width, Double door2Width, Vector2d dirVec, Point3d[] boundary)
    {
      this.edge1 = edge1;
      this.edge2 = edge2;
      this.door1Width = door1Width;
      this.door2Width = door2Width;
      this.dirVec = dirVec;
      this.boundary = boundary;
      this.d_geom = null;
      this.d_selectableGeom = null;
    }

    public boolean isValid() { return getBoundary() != null; }

    public CorridorGeom optimize(IPointOptimizer optimizer)
    {
      // Edges and corners are swapped for the optimizer's existing instances. If the edges are
      // unchanged and the corners compare equal, this same object is returned, so callers can
      // detect no change by identity.
      LineSeg optEdge1 = edge1.optimize(optimizer);
      LineSeg optEdge2 = edge2.optimize(optimizer);
      Point3d[] optBoundary = new Point3d[boundary.length];
      for (int i = 0; i < boundary.length; i++)
        optBoundary[i] = (Point3d) optimizer.getExisting(boundary[i]);

      if (optEdge1 == edge1 && optEdge2 == edge2 && Arrays.equals(boundary, optBoundary)) return this;
      return new CorridorGeom(optEdge1, optEdge2, door1Width, door2Width, dirVec, optBoundary);
    }

    public CorridorGeom setDirection(Vector2d vec)
    {
      // A two-corner boundary uses its single edge as the reference; four corners use the segment
      // across the middle, as EgressCorridor.setDirection does. An unchanged result returns this.
      Vector2d adjusted = null;
      if (vec != null) {
        Point3d[] boundary = getBoundary();
        LineSeg doorEdge = boundary.length == 2 ? new LineSeg(boundary[0], boundary[1]) :
            new LineSeg(Util3D.getMidPoint(boundary[0], boundary[3]),
                        Util3D.getMidPoint(boundary[1], boundary[2]));
        adjusted = EgressDoorDir.adjustForDoor(vec, doorEdge);
      }
      if (theUtil.equal(adjusted, dirVec)) return this;
      return new CorridorGeom(edge1, edge2, door1Width, door2Width, adjusted, boundary);
    }

    /**
     * Bounding box, counts and explode use the cached display geometry, while picking and search
     * use the selectable form.
     */
    @Override
    public AABox getBoundingBox(AABox box)
    {
      return getGeom(false).getBoundingBox(box);
    }

    public boolean isAxisAlignedBlock(TransformInfo txInfo) { return false; }

    public boolean isShell() { return true; }

    @Override
    public int getNumPrims(int dim)
    {
      return getGeom(false).getNumPrims(dim);
    }

    public boolean canExplode() { return true; }

    public Collection<IGeom> explode(Collection<IGeom> dest)
    {
      dest.add(getGeom(false));
      return dest;
    }

    public IDOF getDOF() { return IDOF.INVERTIBLE; }

    public IDOF getRetainingDOF() { return IDOF.INVERTIBLE; }

    @Override
    public IGeom transform(TransformInfo info, int graftPriority)
    {
      // Identity transforms return the same object.
      if (info.isIdentity()) return this;

      Matrix4d matrix = info.getMatrix();
      Double door1Width = this.door1Width, door2Width = this.door2Width;

      LineSeg edge1 = this.edge1;
      double oldEdge1Len = edge1.p1.distance(edge1.p2);
      edge1 = new LineSeg(Util3D.xform(matrix, edge1.p1), Util3D.xform(matrix, edge1.p2));
      LineSeg edge2 = this.edge2;
      edge2 = new LineSeg(Util3D.xform(matrix, edge2.p1), Util3D.xform(matrix, edge2.p2));
      double newEdge1Len = edge1.p1.distance(edge1.p2);

      Point3d[] boundary = new Point3d[this.boundary.length];
      for (int i = 0; i < this.boundary.length; i++) {
        boundary[i] = Util3D.xform(matrix, this.boundary[i]);
      }

      // When the transformed corners' normal (0→1 crossed with 0→2) points downward, both edges
      // are reversed so their direction keeps matching the corner order.
      Vector3d boundNorm = Util3D.cross(
          Util3D.vector(boundary[0], boundary[1]), Util3D.vector(boundary[0], boundary[2]));
      boundNorm.normalize();
      if (theUtil.lt0(boundNorm.dot(GeomConstants.VEC3D_ZPOS), 1e-06)) {
        edge1 = new LineSeg(edge1.p2, edge1.p1);
        edge2 = new LineSeg(edge2.p2, edge2.p1);
      }

      // Door widths scale with their edge's length change: width 1 on an edge 4 long that becomes
      // 8 long turns into 2.
      if (this.door1Width != null) {
        door1Width = (this.door1Width / oldEdge1Len) * newEdge1Len;
      }
      if (this.door2Width != null) {
        door2Width = (this.door2Width / this.edge2.p1.distance(this.edge2.p2)) * edge2.p1.distance(edge2.p2);
      }

      // The direction vector goes through the same matrix as a 3D vector and is brought back to
      // 2D.
      Vector2d dirVec = this.dirVec != null ? merlin.geom.GeomUtil.to2d(Util3D.xform(
          matrix, merlin.geom.GeomUtil.to3d(this.dirVec, false)), true) : null;
      return new CorridorGeom(edge1, edge2, door1Width, door2Width, dirVec, boundary);
    }

    @Override
    public void pickBox(Object o, IIsectFilter iIsectFilter, ConvexHull convexHull, IBoxCollector iBoxCollector) throws CancelledException {
        getGeom(true).pickBox(o, iIsectFilter, convexHull, iBoxCollector);
    }

    @Override
    public void pickPoints(IIsectCollector iIsectCollector, IIsectFilter iIsectFilter, Object o, Point3d point3d, Point3d point3d1, Vector3d vector3d, ITest<AABox> iTestAABox) {
      getGeom(true).pickPoints(iIsectCollector, iIsectFilter, o, point3d, point3d1, vector3d, iTestAABox);
    }

    @Override
    public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
      getGeom(true).find(test, result);
    }

    @Override
    public void getAll(IResult<? super IPrimitive> result) {
        getGeom(true).getAll(result);
    }

    public Point3d[] getBoundary() { return boundary; }

    public IGeom getGeom(boolean selectable)
    {
      // Display and selectable forms have separate caches, and each is rebuilt whenever its soft
      // reference has been cleared.
      IGeom geom;
      if (!selectable) {
        geom = d_geom != null ? d_geom.get() : null;
        if (geom == null) {
          geom = constructGeom(selectable);
          d_geom = new SoftReference<IGeom>(geom);
        }
      }
      else {
        geom = d_selectableGeom != null ? d_selectableGeom.get() : null;
        if (geom == null) {
          geom = constructGeom(selectable);
          d_selectableGeom = new SoftReference<IGeom>(geom);
        }
      }
      return geom;
    }

    /**
     * Hooks for subclasses: the base shape draws faces and border but no arrow, and
     * DispCorridorGeom switches the arrow on.
     */
    protected boolean includeDirArrow() { return false; }
    protected boolean includeFaces() { return true; }
    protected boolean includeBorder() { return true; }

    protected IGeom constructGeom(boolean selectable)
    {
      boolean includeFaces = includeFaces(), includeBorder = includeBorder(), includeDirArrow = includeDirArrow();
      Point3d[] boundary = getBoundary();
      // No corners means no primitives.
      if (boundary == null) return EmptyGeom.INSTANCE;

      ArrayList<IGeom> components = new ArrayList<IGeom>(3);
      if (includeFaces) {
        // Non-coplanar corners are split along the diagonal 0-2 into two triangles.
        if (Util3D.areCoplanar(1e-06, boundary)) {
          components.add(new Quad(boundary[0], boundary[1], boundary[2], boundary[3]));
        }
        else {
          components.add(new GeomGroup(Arrays.asList(new Triangle[] {
            new Triangle(boundary[0], boundary[1], boundary[2]), new Triangle(boundary[0], boundary[2], boundary[3])
          })));
        }
      }
      if (includeBorder) {
        // Picking gets a closed outline of all four sides; display draws only the side walls 1-2
        // and 0-3 and leaves the door edges undrawn.
        if (selectable) {
          components.add(new PolyLine(new Point3d[] {boundary[0], boundary[1], boundary[2], boundary[3], boundary[0]}));
        }
        else {
          components.add(new GeomGroup(Arrays.asList(new LineSeg[] {
            new LineSeg(boundary[1], boundary[2]), new LineSeg(boundary[0], boundary[3])
          })));
        }
      }
      // The arrow is added last, as child index 2, which is where getDisplayGeom expects it.
      if (includeDirArrow) components.add(generateArrow(edge1, edge2, boundary));

      components.trimToSize();
      return new GeomGroup(components);
    }

    protected static IGeom generateArrow(LineSeg edge1, LineSeg edge2, Point3d[] boundary)
    {
      // A side wall shrunk to a point gives no arrow.
      if (boundary[0].epsilonEquals(boundary[3], 1e-06) ||
          boundary[1].epsilonEquals(boundary[2], 1e-06))
        return EmptyGeom.INSTANCE;

      Point3d p1 = Util3D.getMidPoint(boundary[0], boundary[1]);
      Point3d p2 = Util3D.getMidPoint(boundary[2], boundary[3]);
      // The arrow points from the lower door to the higher one, swapping the midpoints when door 1
      // is on top. Midpoints (0,0,0) and (0,5,0) give a tip at (0,5,0), a base at (0,4.5,0), and
      // corners 0.1 to either side along the 3→2 direction.
      if ( !isDoor1Bottom(edge1.p1, edge2.p1)) {
        Point3d tmp = p1;
        p1 = p2;
        p2 = tmp;
      }

      LineSeg centerSeg = new LineSeg(p1, p2);
      Vector3d centerDir = centerSeg.getTangent(0.0, ICurve.Orient.POSITIVE, true);
      centerDir.scale(ARROW_LENGTH);
      Point3d arrowBase = Util3D.sub(p2, centerDir);
      Vector3d tangent = Util3D.vectorN(boundary[3], boundary[2]);
      tangent.scale(ARROW_WIDTH / 2);
      Point3d p3 = Util3D.sub(arrowBase, tangent), p4 = Util3D.add(arrowBase, tangent);

      Triangle arrow = new Triangle(p3, p4, p2);
      // Both arrow parts are offset 0.01 upward in z, off the face they are drawn on.
      TransformInfo offset = TransformUtil.translate(0.0, 0.0, 0.01).getInfo();
      arrow = (Triangle) arrow.transform(offset, 0);
      centerSeg = centerSeg.transform(offset, 0);
      return new GeomGroup(new ArrayList<APrimitive>(Arrays.asList(arrow, centerSeg)));
    }

    protected CorridorGeom reverse()
    {
      // Rebuilds the geometry with the ends swapped: each edge's corner parameters are measured
      // and the boundary search is rerun starting from edge 2. It returns null when the search
      // fails or finds only two corners, and otherwise fits the direction vector to the new
      // corners. The application's data is read-locked during the search and released in finally.
      MerlinData data = MerlinApp.getApp().getData();
      data.beginRead();
      try {
        CorridorGeom oldGeom = this;
        Point3d[] boundary = oldGeom.getBoundary();
        LineSeg edge2 = oldGeom.edge2;
        double t1 = Util3D.tOnLineSeg(edge2.p1, edge2.p2, boundary[2]);
        double t2 = Util3D.tOnLineSeg(edge2.p1, edge2.p2, boundary[3]);
        LineSeg edge1 = oldGeom.edge1;
        double t3 = Util3D.tOnLineSeg(edge1.p1, edge1.p2, boundary[0]);
        double t4 = Util3D.tOnLineSeg(edge1.p1, edge1.p2, boundary[1]);
        CorridorGeom corrGeom = CorridorUtil.findBoundaryCorr(
            null, oldGeom.edge2, t1, t2, null, oldGeom.edge1, t3, t4, oldGeom.door1Width, oldGeom.door2Width, Double.MAX_VALUE, false);
        if (corrGeom == null || corrGeom.boundary.length == 2) return null;
        return corrGeom.setDirection(dirVec);
      }
      finally {
        data.endRead();
      }
    }

    public Collection<? extends IHandle> generateManipHandles()
    {
      // One room handle per end and one corner handle per corner; for corner handles, the first
      // flag picks the edge and the second picks the corner on it.
      return Arrays.asList(new IHandle[] {
          new RoomHandle(this, true), new RoomHandle(this, false),
          new EdgeLocHandle(this, true, true), new EdgeLocHandle(this, true, false),
          new EdgeLocHandle(this, false, true), new EdgeLocHandle(this, false, false)
      });
    }

    protected class RoomHandle implements IHandle
    {
      /**
       * Drags one end onto another region's edge while the opposite end keeps its edge and corner
       * span. With d_edge1Fixed true, the handle sits at the door-2 midpoint and moves that end.
       */
      private CorridorGeom d_geom;
      private final boolean d_edge1Fixed;

      public RoomHandle(CorridorGeom geom, boolean edge1Fixed)
      {
        this.d_geom = geom;
        this.d_edge1Fixed = edge1Fixed;
      }

      public boolean equals(Object o)
      {
        // Equality ignores the geometry, so handles for the same end count as equal across drag
        // steps.
        return o == this || (o instanceof RoomHandle && ((RoomHandle) o).d_edge1Fixed == d_edge1Fixed);
      }

      public IGeomNode getGeom()
      {
        return GeomNodeUtil.newNode(new Point(getLocation()));
      }

      protected Point3d getLocation()
      {
        Point3d[] boundary = d_geom.getBoundary();
        if (d_edge1Fixed) return Util3D.getMidPoint(boundary[2], boundary[3]);
        else return Util3D.getMidPoint(boundary[0], boundary[1]);
      }

      public ISnapConstraint getConstraint(Point3d basis)
      {
        return null;
      }

      public Pair<SnapMode, IIsectFilter> getPickFilter()
      {
        return new Pair<SnapMode,IIsectFilter>(
            SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE_EDGE));
      }

      public void begin(Point3d basis, ISnapConstraint constraint) { }

      public Object modify(Point3d newLoc) throws ManipException
      {
        MerlinData data = MerlinApp.getApp().getData();
        data.beginRead();
        try {
          // t1 and t2 are where the fixed end's corners fall on its edge, so the fixed span stays
          // where it is during the search.
          Point3d[] boundary = d_geom.getBoundary();
          LineSeg fixed = d_edge1Fixed ? d_geom.edge1 : d_geom.edge2;
          int base = d_edge1Fixed ? 0 : 2;
          Point3d refPt1 = boundary[base], refPt2 = boundary[(base + 1) % 4];
          double t1 = Inter3D.nearestTOnLineSeg(fixed.p1, fixed.p2, refPt1);
          double t2 = Inter3D.nearestTOnLineSeg(fixed.p1, fixed.p2, refPt2);

          CorridorGeom corrGeom = null;
          double maxEdgeAngle = CorridorUtil.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
          Collection<CorridorUtil.EdgeLoc> edgeLocs = CorridorUtil.getPotentialEdgeLocs(
              MerlinApp.getApp().getData(), newLoc, 1e-06,
              CorridorUtil.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN), 0);
          // The first candidate edge near newLoc that yields four corners wins, capped at the
          // current widest span. With none, a ManipException rejects the move and d_geom keeps the
          // last accepted shape.
          if ( !edgeLocs.isEmpty()) {
            for (CorridorUtil.EdgeLoc edgeLoc : edgeLocs) {
              corrGeom = CorridorUtil.findBoundaryCorr(
                  null, fixed, t1, t2, edgeLoc.room, edgeLoc.edge, d_geom.door1Width, d_geom.door2Width,
                  EgressCorridor.getMaxWidth(d_geom.boundary), maxEdgeAngle, false);
              if (corrGeom != null && corrGeom.boundary.length == 4) break;
              corrGeom = null;
            }
          }
          if (corrGeom == null) throw new ManipException();

          // The search always puts the fixed edge first, so when edge 2 was fixed the result is
          // reversed to restore the door-1/door-2 order.
          if ( !d_edge1Fixed) {
            corrGeom = corrGeom.reverse();
            if (corrGeom == null) throw new ManipException();
          }

          // The direction is fitted from the geometry that created the handles, not from the
          // latest drag step.
          d_geom = corrGeom.setDirection(CorridorGeom.this.dirVec);
          return d_geom;
        }
        finally {
          data.endRead();
        }
      }

      public Object end()
      {
        // Returns the last accepted geometry, or the starting one if no drag step succeeded.
        return d_geom;
      }
    }

    protected class EdgeLocHandle implements IHandle
    {
      /**
       * Slides one corner along its door edge while keeping that end's width. d_edge1 selects edge
       * 1 (corners 0, 1) or edge 2 (corners 2, 3), and d_point1 selects the first or second
       * corner.
       */
      private CorridorGeom d_geom;
      private final boolean d_edge1, d_point1;

      public EdgeLocHandle(CorridorGeom geom, boolean edge1, boolean point1)
      {
        this.d_geom = geom;
        this.d_edge1 = edge1;
        this.d_point1 = point1;
      }

      public boolean equals(Object o)
      {
        return o == this || (o instanceof EdgeLocHandle && ((EdgeLocHandle) o).d_edge1 == d_edge1 &&
                             ((EdgeLocHandle) o).d_point1 == d_point1);
      }

      public IGeomNode getGeom()
      {
        return GeomNodeUtil.newNode(new Point(getLocation()));
      }

      protected Point3d getLocation()
      {
        Point3d[] boundary = d_geom.getBoundary();
        if (d_edge1) return d_point1 ? boundary[0] : boundary[1];
        else return d_point1 ? boundary[2] : boundary[3];
      }

      public ISnapConstraint getConstraint(Point3d basis)
      {
        // Dragging is constrained to the line of the chosen edge.
        if (d_edge1) return new LineConstraint(
            d_geom.edge1.p1, d_geom.edge1.getTangent(0.0, ICurve.Orient.POSITIVE, true));
        return new LineConstraint(
            d_geom.edge2.p1, d_geom.edge2.getTangent(0.0, ICurve.Orient.POSITIVE, true));
      }

      public Pair<SnapMode, IIsectFilter> getPickFilter()
      {
        return new Pair<SnapMode,IIsectFilter>(
            SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE_EDGE));
      }

      public void begin(Point3d basis, ISnapConstraint constraint) { }

      public Object modify(Point3d newPos) throws ManipException
      {
        MerlinData data = MerlinApp.getApp().getData();
        data.beginRead();
        try {
          // matchEdge holds the dragged corner and changeEdge is the opposite end; the swap below
          // makes this hold for either edge, together with the spans.
          LineSeg matchEdge = d_geom.edge1;
          LineSeg changeEdge = d_geom.edge2;
          double matchWidth = d_geom.boundary[0].distance(d_geom.boundary[1]);
          double changeWidth = d_geom.boundary[2].distance(d_geom.boundary[3]);
          if ( !d_edge1) {
            LineSeg tmpEdge = matchEdge;
            matchEdge = changeEdge;
            changeEdge = tmpEdge;
            double tmpDist = matchWidth;
            matchWidth = changeWidth;
            changeWidth = tmpDist;
          }

          // The drop point is projected onto the dragged edge's line to find t, and the end's
          // other corner is placed the current width away, toward lower t for a first corner. On
          // an edge 10 long with width 2 and t=0.3, the pair is 0.3 and 0.1.
          Point3d nearestMatchEdgePt = Inter3D.nearestPointOnLine(matchEdge.p1,
              matchEdge.getTangent(0.0, ICurve.Orient.POSITIVE, false), newPos);
          double t = Util3D.tOnLine(matchEdge.p1, matchEdge.getTangent(0.0, ICurve.Orient.POSITIVE, false), nearestMatchEdgePt);
          double sign = d_point1 ? -1.0 : 1.0;
          double maxChangeT = t + sign * (matchWidth / matchEdge.length());
          double[] widthTs = Geometry.getEdgeSegment(matchEdge, t, maxChangeT, 0.0, 1.0, 0.0, true);
          // A null result from Geometry.getEdgeSegment, given limits 0 and 1, rejects the move.
          if (widthTs == null) throw new ManipException();
          double minChangeT = widthTs[0];
          maxChangeT = widthTs[1];

          CorridorGeom corrGeom = CorridorUtil.findBoundaryCorr(
              null, matchEdge, minChangeT, maxChangeT, null, changeEdge, d_geom.door1Width, d_geom.door2Width,
              matchWidth, changeWidth, Double.MAX_VALUE, true);
          // The opposite end is searched to match both current spans, and anything other than four
          // corners rejects the move.
          if (corrGeom == null || corrGeom.boundary.length != 4) throw new ManipException();

          // The search puts the dragged edge first, so a drag on edge 2 is reversed back into the
          // door-1/door-2 order.
          if ( !d_edge1) {
            corrGeom = corrGeom.reverse();
            if (corrGeom == null) throw new ManipException();
          }

          d_geom = corrGeom.setDirection(CorridorGeom.this.dirVec);
          return d_geom;
        }
        finally {
          data.endRead();
        }
      }

      public Object end()
      {
        return d_geom;
      }
    }
  }

  public static class DispCorridorGeom extends CorridorGeom
  {
    /**
     * Display variant whose only difference is this flag, which decides whether constructGeom
     * builds the direction arrow.
     */
    public final boolean dirArrow;

    public DispCorridorGeom(CorridorGeom corrGeom, boolean dirArrow)
    {
      super(corrGeom.edge1, corrGeom.edge2, corrGeom.door1Width, corrGeom.door2Width, corrGeom.dirVec, corrGeom.boundary);
      this.dirArrow = dirArrow;
    }

    @Override
    protected boolean includeDirArrow()
    {
      return dirArrow;
    }
  }
}
