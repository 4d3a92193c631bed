/*
 * Makes a behavior step that sends occupants to a point lying on a face of a room, with a circular
 * arrival zone of a set radius. The waypoint keeps the room under it, that face's normal and the
 * point; updateTopo and the findRoom searches fill these by snapping the point onto the closest
 * matching room face. WaypointGeometry packs the state into drawable, editable geometry. Its drag
 * handles build new WaypointGeometry objects, which setGeom writes back through setLocation and
 * setArriveRadius. Destination compares waypoints by value and reports a critical error for
 * components that are not connected to the waypoint.
 */
package merlin.data.egress.scripting;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomLocator;
import merlin.geom.Geometry;
import merlin.geom.PointGeomFinder;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSegRTreeTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.CollResult;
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
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;

public class GotoWaypoint extends NamedMerlinObj implements IBehaviorAction, IEgressObj, IDestinationAction
	{
	static final long serialVersionUID = 1L;

	/**
	 * Property keys. getProperty and setProperty compare keys with ==, so callers must pass these
	 * exact objects and not equal strings.
	 */
	public static final Object PROP_LOC = "WaypointGoal.LOC",
		PROP_ARRIVE_RADIUS = "WaypointGoal.ARRIVE_RADIUS";
	/**
	 * getPropTypes returns this same set whatever mask it is given.
	 */
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(
		new Object[] { MerlinData.VISIBILITY, NamedMerlinObj.NAME, PROP_LOC, PROP_ARRIVE_RADIUS });

	private boolean d_visible = true;
	private Point3d d_location;
	private UnitDouble d_arriveRadius;
	/**
	 * Transient, so default serialization skips it; writeTopology and readTopology carry the room
	 * reference on their own stream.
	 */
	private transient IEgressOccupiable d_room;
	/**
	 * Normal of the room face under the location. It orients the arrival circle, and
	 * disconnectFrom resets it to +Z when the room goes away.
	 */
	private Vector3d d_normal;
	private static final Color BASE_COLOR = Color.RED;

	/**
	 * Arguments are stored as given. A null name is allowed, because getName then builds a label
	 * from the location.
	 */
	public GotoWaypoint(final String name, final Point3d loc, final IEgressOccupiable room,
		final Vector3d n, final UnitDouble arriveRadius)
		{
		super(name);
		d_location = loc;
		d_room = room;
		d_normal = n;
		d_arriveRadius = arriveRadius;
		}

	@Override
	public boolean isTerminal()
		{ return false; }

	@Override
	public String getSetName()
		{ return super.getName(); }

	@Override
	public String getName()
		{
		// A null stored name yields a generated label. With a conversion factor of 1, location
		// (1.26, 2, 0) prints as "Goto (1.3, 2.0, 0.0) " followed by the unit, while getSetName
		// still returns null.
		String name = super.getName();
		if (name == null)
			name = String.format(Intl.intl("Goto %s"), format(d_location));
		return name;
		}

	/**
	 * Converts each coordinate from the geometry length unit to the application's current display
	 * length unit and prints one decimal place.
	 */
	private static String format(final Point3d loc)
		{
		Unit from = Geometry.LENGTH_UNIT;
		Unit to = MerlinApp.getApp().getUnitSystem().getLength();
		return String.format("(%.1f, %.1f, %.1f) %s", Double.valueOf(UnitDouble.convert(loc.x, from, to)),
			Double.valueOf(UnitDouble.convert(loc.y, from, to)), Double.valueOf(UnitDouble.convert(loc.z, from, to)),
			to.toString());
		}

	@Override
	public boolean isVisible()
		{
		 return d_visible;
		}

	@Override
	public void setVisible(final boolean visible)
		{
		if (d_visible != visible)
			{
			d_visible = visible;
			changedEvt(MerlinData.VISIBILITY);
			}
		}

	/**
	 * For path search the waypoint is a single point, so all three A* queries return the location
	 * whatever neighbor or query point is passed.
	 */
	@Override
	public Point3d astarGetTestPoint()
		{
		return d_location;
		}

	@Override
	public Point3d astarProject(final IEgressObj fromMe, final Point3d pt)
		{
		return d_location;
		}

	@Override
	public Point3d astarGetSharedPt(final IEgressObj fromMe)
		{
		return d_location;
		}

	/**
	 * The action can only be placed inside a Behavior composite.
	 */
	public boolean accept(final MerlinData data, final Composite<?> parent)
		{
		return parent instanceof Behavior;
		}

	@Override
	public void writeTopology(final ObjectOutputStream s) throws IOException
		{
		// The room reference is written apart from the field state; readTopology reads exactly one
		// object back in the same position.
		s.writeObject(d_room);
		}

	@Override
	public void readTopology(final ObjectInputStream s) throws IOException, ClassNotFoundException
		{
		d_room = (IEgressOccupiable)s.readObject();
		}

	@Override
	public void connectTo(final IEgressObj obj)
		{
		if (obj instanceof IEgressOccupiable) {}
		}

	@Override
	public void disconnectFrom(final IEgressObj obj)
		{
		// Only the current room can be disconnected. The normal falls back to +Z so the arrival
		// circle lies flat again.
		if (obj == d_room)
			{
			d_room = null;
			d_normal = GeomConstants.VEC3D_ZPOS;
			changedEvt();
			}
		}

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes()
		{
		return new Class[] { IEgressOccupiable.class };
		}

	@Override
	public Collection<? extends IEgressObj> getConnections()
		{
		// Yields an empty list or a one-element list holding the room.
		return d_room == null
			? Collections.EMPTY_LIST
			: Arrays.asList(new IEgressOccupiable[] { d_room });
		}

	@Override
	public boolean hasOpenSpots(final Class<? extends IEgressObj> type)
		{
		// The type is ignored: the single room slot is open exactly while no room is attached.
		return d_room == null;
		}

	@Override
	public boolean updateTopo()
		{
		// Look for a room face crossed by a tiny vertical segment through the location
		FindResult fr = findRoom((MerlinData)getDomain(),
			new Point3d(d_location.x, d_location.y, d_location.z + 1e-6),
			new Point3d(d_location.x, d_location.y, d_location.z - 1e-6), GeomLocator.INCLUDE_INVISIBLE);
		// When no face is hit, the old room, normal and location stay as they were, and the method
		// still reports true.
		if (fr != null)
			{
			d_room = fr.room;
			d_normal = fr.faceNormal;
			d_location = fr.p;
			changedEvt();
			}
		return true;
		}
	
	@Override
	public IDestination getDestination()
		{
		return new Destination();
		}
	
	/**
	 * Collects rooms within 1e-6 of loc, splits their flattened geometry into faces, and
	 * triangulates faces that are not polygons. Squared distances avoid square roots, and the
	 * strict < keeps the first candidate on ties. For example, loc (2,3,0.5) over a floor
	 * containing (2,3) projects to (2,3,0) with d2 0.25. A wall whose projection falls outside its
	 * polygon is rejected. The result is null when nothing qualifies.
	 */
	public static FindResult findRoom(final MerlinData data, final Point3d loc, final int typeMask)
		{
		// Projects the location onto the nearest room face that contains the projected point
		FindResult result = null;
		double d2 = Double.MAX_VALUE;
		final PointGeomFinder<IEgressOccupiable> finder =
			new PointGeomFinder<>(loc, 1e-6, IEgressOccupiable.class);
		data.geomLocation.getLocator().find(finder.test, finder.result, typeMask);
		for (final Map.Entry<IEgressOccupiable, ?> ent: finder.getResults().entrySet())
			for (final IFace f: GeomUtil.explode(ent.getKey().getGeom().flatten().getLocalGeom(), IFace.class))
				for (final IPolygon p: getPolys(f, 0))
					{
					final Point3d pt = p.project(loc);
					double dNew = pt.distanceSquared(loc);
					if (dNew < d2)
						if (p.classify(pt, 1e-6).positive)
							{
							d2 = dNew;
							result = new FindResult(ent.getKey(), p.getNormal(true), pt);
							}
					}
		return result;
		}

	/**
	 * Collects rooms whose geometry the segment p1-p2 touches, intersects the segment with each
	 * face polygon, and keeps the hit nearest p1. From updateTopo the segment spans location z ±
	 * 1e-6, so a floor exactly at z is hit at squared distance 1e-12 from p1.
	 */
	public static FindResult findRoom(final MerlinData data, final Point3d p1,
		final Point3d p2, final int typeMask)
		{
		FindResult result = null;
		double d2 = Double.MAX_VALUE;
		final ITest lsTest = new LineSegRTreeTest(p1, p2);
		final CollResult collResult = new CollResult(IEgressOccupiable.class);
		data.geomLocation.getLocator().find(lsTest, collResult, typeMask);
		for (final IEgressOccupiable room: (Collection<IEgressOccupiable>)(Collection)collResult.coll)
			for (final IFace f: GeomUtil.explode(room.getGeom().flatten().getLocalGeom(), IFace.class))
				for (final IPolygon p: getPolys(f, 0))
					{
					final Point3d pt = getIsect(p, p1, p2);
					if (pt != null)
						{
						double dNew = pt.distanceSquared(p1);
						if (dNew < d2)
							{
							d2 = dNew;
							result = new FindResult(room, p.getNormal(true), pt);
							}
						}
					}
		return result;
		}

	/**
	 * Polygon faces are used as they are; any other face is triangulated by GeomUtil.getTriangles
	 * with maxDist 0.
	 */
	private static Collection<? extends IPolygon> getPolys(final IFace f, final double maxDist)
		{
		if (f instanceof IPolygon)
			return Arrays.asList(new IPolygon[] { (IPolygon)f });
		else
			return GeomUtil.getTriangles(maxDist, f);
		}

	private static Point3d getIsect(final IPolygon p, final Point3d p1, final Point3d p2)
		{
		// Intersects with the polygon's plane at a 1e-6 tolerance, then keeps the point only if
		// classify places it on the polygon; a miss of either test gives null.
		Point3d pt = Inter3D.lineSegPlaneIntersection(p1, p2, p.getPlane(true), 1e-6);
		if (pt == null)
			return null;
		else
			return p.classify(pt, 1e-6).positive ? pt : null;
		}

	@Override
	@SneakyThrows
	public Object getRestoreObj()
		{
		// The snapshot is a clone; @SneakyThrows lets a checked exception from clone pass without
		// being declared.
		return clone();
		}

	@Override
	public void restoreFrom(final Object restoreObj)
		{
		// Snapshots of other types are ignored.
		if (!(restoreObj instanceof GotoWaypoint))	return;
		final GotoWaypoint wayp = (GotoWaypoint)restoreObj;
		// Every field is copied inside one pause/resume pair, so listeners see a single batch; the
		// TOPOLOGY event signals that the room may have changed.
		pauseUpdates();
		super.setName(wayp.getName());
		d_arriveRadius = wayp.d_arriveRadius;
		d_location = wayp.d_location;
		d_room = wayp.d_room;
		d_normal = wayp.d_normal;
		d_visible = wayp.d_visible;
		changedEvt(MerlinData.TOPOLOGY);
		changedEvt();
		resumeUpdates();
		}

	@Override
	public Set<Object> getPropTypes(final int propTypes)
		{
		return PROP_TYPES;
		}

	@Override
	public Object getProperty(final Object propType)
		{
		// An unknown key returns NOT_SUPPORTED and not null.
		if (propType == NamedMerlinObj.NAME)
			return getName();
		else if (propType == MerlinData.VISIBILITY)
			return Boolean.valueOf(isVisible());
		else if (propType == PROP_LOC)
			return getLocation();
		else if (propType == PROP_ARRIVE_RADIUS)
			return getArriveRadius();
		else
			return ICompElement.NOT_SUPPORTED;
		}

	@Override
	public <T> void setProperty(final Object propType, final T value)
		{
		// Each branch casts the value to the type its key expects; a value of the wrong type
		// throws ClassCastException.
		if (propType == NamedMerlinObj.NAME)
			setName((String)value);
		if (propType == MerlinData.VISIBILITY)
			setVisible(((Boolean)value).booleanValue());
		if (propType == PROP_LOC)
			setLocation((Point3d)value);
		if (propType == PROP_ARRIVE_RADIUS)
			setArriveRadius((UnitDouble)value);
		}

	public Point3d getLocation()
		{
		return d_location;
		}

	public void setLocation(final Point3d loc)
		{
		// Events fire only when the new point differs by equals; room and normal are left
		// untouched here.
		if (!d_location.equals(loc))
			{
			pauseUpdates();

			d_location = loc;
			// The TOPOLOGY event and the general change are sent together inside one pause/resume
			// pair.
			changedEvt(MerlinData.TOPOLOGY);
			changedEvt();
			resumeUpdates();
			}
		}

	/**
	 * Location and normal are always overwritten. A room change only updates connections while the
	 * object belongs to a domain: both sides drop the old room, then the new room is asked to
	 * connect.
	 */
	protected void setLocation(final IEgressOccupiable room, final Vector3d n, final Point3d loc)
		{
		d_location = loc;
		d_normal = n;
		if (room != d_room)
			{
			if (getDomain() != null)
				{
				if (d_room != null)
					{ d_room.disconnectFrom(this); disconnectFrom(d_room); }
				if (room != null)
					room.connectTo(this);
				}
			d_room = room;
			}
		changedEvt();
		}

	public IEgressOccupiable getRoom()
		{
		return d_room;
		}
	
	public Vector3d getRoomNorm()
		{
		return d_normal;
		}
	
	public UnitDouble getArriveRadius()
		{
		return d_arriveRadius;
		}
	
	public void setArriveRadius(final UnitDouble arriveRadius)
		{
		// No event fires when the radius is unchanged.
		if (!d_arriveRadius.equals(arriveRadius))
			{
			d_arriveRadius = arriveRadius;
			changedEvt();
			}
		}

	@Override
	public IGeomNode getGeom()
		{
		// A fresh geometry node is built from the current state on each call.
		return GeomNodeUtil.newNode(getWaypointGeom());
		}
	
	public IGeom getWaypointGeom()
		{
		// The radius is handed over as a raw double in the geometry length unit.
		return new WaypointGeometry(d_room, d_normal, d_location, d_arriveRadius.getValue(Geometry.LENGTH_UNIT));
		}
	
	@Override
	public void setGeom(final IGeomNode geom)
		{
		setGeom(geom.flatten().getLocalGeom());
		}
	
	public void setGeom(final IGeom geom)
		{
		// A WaypointGeometry, for example from a handle drag, restores radius, room, normal and
		// location in one batch. A bare Point only moves the location, and any other geometry is
		// ignored.
		if (geom instanceof WaypointGeometry)
			{
			WaypointGeometry wGeom = (WaypointGeometry)geom;
			pauseUpdates();
			setArriveRadius(new UnitDouble(wGeom.arriveRadius, Geometry.LENGTH_UNIT));
			setLocation(wGeom.room, wGeom.normal, wGeom.location);
			resumeUpdates();
			}
		else if (geom instanceof Point)
			setLocation(((Point)geom).loc);
		}
	
	@Override
	public DisplayGeom getDisplayGeom(final IDisplayProps props)
		{
		IGeomNode geom = getGeom();
		PropsBuilder pb = new PropsBuilder();
		// Black stippled edges of width 2, red faces and black vertices of size 8.
		pb.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
		pb.add(new IPrimProps.Face(BASE_COLOR, null, 0));
		pb.add(new IPrimProps.Vertex(Color.BLACK, 8));
		return new DisplayGeom(geom, pb);
		}

	/**
	 * Reads the enclosing waypoint's fields at call time. Two Destinations are therefore equal
	 * when their waypoints share location, radius, normal and a possibly null room, even if the
	 * waypoints are different objects.
	 */
	public class Destination implements IDestination
		{
		public boolean equals(final Object obj)
			{
			return
				obj == this ||
				obj instanceof Destination &&
				((Destination)obj).getWaypoint().d_location.equals(d_location) &&
				((Destination)obj).getWaypoint().d_arriveRadius.equals(d_arriveRadius) &&
				((Destination)obj).getWaypoint().d_normal.equals(d_normal) &&
				Objects.equals(((Destination)obj).getWaypoint().d_room,d_room);
			}

		public int hashCode()
			{ return 0xfa9832f ^ d_location.hashCode() + d_arriveRadius.hashCode() +
					d_normal.hashCode()+ Objects.hashCode(d_room); }

		protected GotoWaypoint getWaypoint()
			{ return GotoWaypoint.this; }

		@Override
		public IUnreachable getUnreachable(final IEgressComp comp)
			{
			// Null means the component is connected to the waypoint. Otherwise the returned object
			// builds a CRITICAL SimError naming the object and pointing at this waypoint.
			if (MerlinUtil.isConnected(comp, GotoWaypoint.this))
				return null;
			else
				return new IUnreachable()
					{
					public SimError getError(final IMerlinObj obj)
						{
						final String name = MerlinUtil.getName(obj);
						return new SimError(SimError.Level.CRITICAL,
							String.format(Intl.intl("\"%s\" cannot reach the next waypoint."), name),
							String.format(Intl.intl("Move \"%s,\" move the next waypoint, or connect their rooms."), name),
							obj,
							GotoWaypoint.this
							);
						}
					};
			}
		
		@Override
		public Collection<? extends IEgressComp> getExitComponents()
			{
			// The destination is the waypoint's room alone, or nothing when no room is set.
			return d_room == null
				? Collections.EMPTY_LIST
				: Arrays.asList(new IEgressOccupiable[] { d_room });
			}
		}

	/**
	 * An immutable snapshot of room, normal, location and radius. Its group children are the
	 * circle shape, an Area copy of it and the location point, in that order.
	 */
	protected static class WaypointGeometry extends GeomGroup
		{
		public final IEgressOccupiable room;
		public final Vector3d normal;
		public final Point3d location;
		public final double arriveRadius;
		
		public WaypointGeometry(IEgressOccupiable room, Vector3d normal, Point3d location, final double arriveRadius)
			{
			super(generateGeoms(location, arriveRadius, normal));
			this.room = room;
			this.location = location;
			this.normal = normal;
			this.arriveRadius = arriveRadius;
			}
		
		private static List<IGeom> generateGeoms(final Point3d location, final double arriveRadius,
			final Vector3d normal)
			{
			ShapeGeom s = generateCircle(location, arriveRadius, normal);
			Area a = new Area(s.shape);
			ShapeGeom s2 = new ShapeGeom(a, s.lwXform);
			Point loc = new Point(location);
			return Arrays.asList(new IGeom[] {s, s2, loc});
			}
		
		private static ShapeGeom generateCircle(final Point3d location, final double arriveRadius, final Vector3d normal)
			{
			// The circle is built around the origin. A translation to location, multiplied by the
			// local-to-world transform of a plane with the given normal, moves it so it is
			// centered on the location and lies in that plane.
			Plane3d p = new Plane3d(normal, new Point3d(0, 0, 0));
			final Ellipse2D.Double circle = ShapeUtil.newCircle(arriveRadius);
			final Matrix4d mat = Util.translateMat(location.x, location.y, location.z);
			mat.mul(Util.getLocalToWorldXform(p));
			return new ShapeGeom(circle, mat);
			}
		
		@Override
		public IGeom transform(final TransformInfo transformInfo, final int flags)
			{
			// The identity transform returns the same object.
			if (transformInfo.isIdentity())
				return this;
			final Matrix4d mat = transformInfo.getMatrix();
			// The new radius is the length of the transformed vector (radius,0,0); for example, a
			// uniform scale of 2 turns 0.5 into 1.0.
			final double newTolerance = Util3D.xform(mat, new Vector3d(arriveRadius, 0, 0)).length();
			
			Point3d xformedLocation = Util3D.xform(mat, location);
			// The transformed point is only looked up, not snapped. With no room found, the
			// geometry gets a null room and a +Z normal.
			FindResult fr = findRoom((MerlinData)MerlinApp.getApp().getData(), xformedLocation, GeomLocator.INCLUDE_INVISIBLE);
			
			return fr == null
				? new WaypointGeometry(null, GeomConstants.VEC3D_ZPOS, xformedLocation, newTolerance)
				: new WaypointGeometry(fr.room, fr.faceNormal, xformedLocation, newTolerance);
			}
		
		public Collection<? extends IHandle> generateManipHandles()
			{
			// The radius handle comes first, then the location handle.
			return Arrays.asList(new IHandle[] {new RadiusHandle(this), new LocationHandle(this)});
			}
		
		/**
		 * Drags the waypoint. Picking snaps only to faces of room objects in filtered two-pass
		 * mode, with no extra constraint.
		 */
		private static class LocationHandle implements IHandle
			{
			private WaypointGeometry d_geom;

			public LocationHandle(WaypointGeometry geom)
				{ d_geom = geom; }
    
			@Override
			public boolean equals(Object obj)
				{ return obj == this || obj instanceof LocationHandle; }
    
			@Override
			public IGeomNode getGeom()
				{ return GeomNodeUtil.newNode(new Point(d_geom.location)); }
    
			public Pair<SnapMode, IIsectFilter> getPickFilter()
				{ return new Pair(SnapMode.FILTERED_TWO_PASS,
					new DefaultFilter(IEgressOccupiable.class, GeomType.FACE)); }
			
			public ISnapConstraint getConstraint(final Point3d startPt)
				{ return null; }
					
			public void begin(final Point3d startPt, final ISnapConstraint constraint) {}
			
			@Override
			public WaypointGeometry modify(final Point3d pt) throws ManipException
				{
				MerlinData data = (MerlinData)MerlinApp.getApp().getData();
				// The read lock on application data is held during the room search and released in
				// finally, even when the drag is rejected.
				data.beginRead();
				try {
					FindResult fr = findRoom((MerlinData)MerlinApp.getApp().getData(), pt, 0);
					// A point over no room face throws ManipException, so the drag refuses
					// positions outside rooms.
					if (fr == null)
						throw new ManipException();
					
					// The location snaps to the face point and the radius is kept; d_geom is
					// updated so end returns the last accepted geometry.
					d_geom = new WaypointGeometry(fr.room, fr.faceNormal, fr.p, d_geom.arriveRadius);
					return d_geom;
					}
					
				finally
					{ data.endRead(); }
					
				}
			
			@Override
			public WaypointGeometry end()
				{ return d_geom; }
		
      }

		/**
		 * Edits the arrival radius. The drag is constrained to the plane through the location that
		 * is perpendicular to the normal.
		 */
		private static class RadiusHandle implements IHandle
			{
			private WaypointGeometry d_geom;

			public RadiusHandle(WaypointGeometry geom)
				{ d_geom = geom; }

			@Override
			public boolean equals(Object obj)
				{ return obj == this || obj instanceof RadiusHandle; }

			@Override
			public IGeomNode getGeom()
				{ return GeomNodeUtil.newNode(WaypointGeometry.generateCircle(d_geom.location, d_geom.arriveRadius,
					d_geom.normal)); }

			public Pair<SnapMode, IIsectFilter> getPickFilter()
				{ return null; }

			public ISnapConstraint getConstraint(final Point3d startPt)
				{ return new PlanarConstraint(new Plane3d(d_geom.normal, d_geom.location)); }

			public void begin(final Point3d startPt, final ISnapConstraint constraint) {}

			@Override
			public WaypointGeometry modify(final Point3d pt) throws ManipException
				{
				// The radius is the distance from the center to the dragged point; for example,
				// location (0,0,0) and pt (3,4,0) give 5. No value is rejected.
				double radius = pt.distance(d_geom.location);
				d_geom = new WaypointGeometry(d_geom.room, d_geom.normal, d_geom.location, radius);
				return d_geom;
				}

			@Override
			public WaypointGeometry end()
				{ return d_geom;}

			}
		}

	/**
	 * Result of findRoom: the matched room, the normal of the matching polygon from
	 * getNormal(true), and the point found on that polygon.
	 */
	public static class FindResult
		{
		public final IEgressOccupiable room;
		public final Vector3d faceNormal;
		public final Point3d p;
		
		public FindResult(final IEgressOccupiable room, final Vector3d faceNormal, 
			final Point3d p)
			{
			this.room = room;
			this.faceNormal = faceNormal;
			this.p = p;
			}
		}
	}
