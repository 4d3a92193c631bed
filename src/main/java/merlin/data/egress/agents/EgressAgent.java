package merlin.data.egress.agents;

import inferno.geom.Inter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.geom.Geometry;
import merlin.geom.Inter2D;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class EgressAgent
	extends AMerlinObj
	implements Serializable, IEgressObj
{
	/**
	 * Fixed so saved files stay readable; changing it breaks loading of existing data.
	 */
	static final long serialVersionUID = 1L;
	
	public static final UnitDouble AVG_SHOULDER_WIDTH = new UnitDouble(.4558, SI.METER);

	// Public Properties
	public static final Object NAME = NamedMerlinObj.NAME;
	public static final Object LOC = "Agent.LOC";
	public static final Object ORIENT = "Agent.ORIENT";
	public static final Object PROFILE = "Agent.Profile";
	public static final Object BEHAVIOR = "Agent.Behavior";
	/**
	 * Advertised through getPropTypes: all profile properties plus the agent's own.
	 */
	private static final Set<Object> s_propTypes = Sets.appendLHS(OccProfile.PROP_TYPES, 
			new Object[]{LOC, NAME, PROFILE, BEHAVIOR, MerlinData.VISIBILITY,MerlinData.ENABLED});
	
	// Properties
	private String d_name;
	private OccProfile d_profile;
	private long d_profileSeed;
	private long d_orientSeed;
	private OccLocation d_location = new OccLocation(new Point3d());
	private Behavior d_behavior;
	private boolean d_visible = true;
	private boolean d_enabled = true;
	
	/**
	 * Filled only when old files are read. The getAndClear methods consume it.
	 */
	private Object d_exit = null; // pre-version 17 for saving
	
	public EgressAgent(OccProfile profile, Behavior behavior)
	{
		this(profile, behavior, OccProfile.newSeed());
	}
	
	public EgressAgent(OccProfile profile, Behavior behavior, long profileSeed)
	{
		// Requires a profile that has a parent profile.
		assert(profile.getProfParent() != null);
		d_profile = profile;
		d_behavior = behavior;
		d_profileSeed = profileSeed;
		// Both seeds start equal, which gives the same draws as files saved before the orientation
		// seed existed.
		d_orientSeed = d_profileSeed; // best be the same
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		// Set before defaultReadObject because field initializers do not run on deserialization. A
		// stream without this field leaves it untouched, so older files load as enabled.
		d_enabled = true; // itz not ary false

		ois.defaultReadObject();
		
		// default prof might not've had ref passed in XYZ
		if(d_profile == null)
			d_profile = new OccProfile(); // default parent isa global, XYZ: not great, iun wurk with local prof data
		
		// Files before VER_0004 carry no profile seed, so a fresh one is drawn. This must come
		// before the VER_0123 check, which copies the profile seed into the orientation seed.
		if(MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0004))
		{
			d_profileSeed = OccProfile.newSeed();
		}
		
		if(MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0123))
			d_orientSeed = d_profileSeed;
	}
	
	public void writeTopology(ObjectOutputStream oos) throws IOException
	{
		d_location.writeTopology(oos);
	}	
	
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		d_location.readTopology(ois);
	}	
	
	
	@SneakyThrows
	public EgressAgent clone()
	{
		// The profile is cloned separately so later edits to this agent's profile do not reach the
		// snapshot that getRestoreObj keeps.
		EgressAgent ret = (EgressAgent)super.clone();
		ret.d_profile     = d_profile.clone();
		return ret;
	}
	
	public Predicate<IEgressOccupiable> getRoomFilter()
	{
		return getRoomFilter(d_profile);
	}
	
	/**
	 * Returns a room filter from the Profile
	 */
	@SuppressWarnings("unchecked") // correct cast because of the same filters used to cast.
	public static Predicate<IEgressOccupiable> getRoomFilter(OccProfile profile)
	{
		// by default only accept occupiable -- Do we need this?
		Predicate<IEgressOccupiable> ret =  Filters.acceptAll(IEgressOccupiable.class);
		
		if ((MerlinData)profile.getDomain() == null)
			return ret;
		
		final OccProfile.CompRestrictions restr = 
			(OccProfile.CompRestrictions)profile.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
		{
			Predicate<IEgressOccupiable> component = (comp) ->
			{
				return restr.isAccepted(comp);
			};
			
			ret = Predicates.and(ret, component);
		}

		
		return ret;
	}
	
	public Object getRestoreObj()
	{
		return this.clone();
	}
	
	public void restoreFrom(Object obj)
	{
		assert(obj instanceof EgressAgent);
		EgressAgent other = (EgressAgent)obj;
		
		// Updates are paused so the setters below send their change events as one batch.
		this.pauseUpdates();
		
		this.d_name = other.d_name;
		// setProfile also attaches the restored profile to this agent's domain.
		setProfile(other.d_profile);
		this.d_behavior = other.d_behavior;
		this.d_profileSeed = other.d_profileSeed;
		this.d_orientSeed = other.d_orientSeed;
		this.d_visible = other.d_visible;
		this.d_enabled = other.d_enabled;
		// Only the point of the snapshot's location is applied (see setLocation). Room and
		// overlaps are refreshed through the topology update it requests.
		setLocation(other.d_location);
		changedEvt();
		
		this.resumeUpdates();
	}
	
	/** Is this agent something that can offer assistance (if not, send an alert-- it can assit but cant be passed by) */
	public boolean getAssistanceOffered()
	{
		// True when the behavior contains any AssistOccupants step.
		return !getBehavior().flatten(AssistOccupants.class).isEmpty();
	}
	
	/** Is this agent something that should be assisted (if not, send an alert-- it needs assistance but can't get it)) */
	public boolean getAssistanceDesired()
	{
		// Agents with no vehicle shape never count as needing assistance, whatever the profile or
		// behavior says.
		if( ((VehicleShape)getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE)) == VehicleShape.NONE)
			return false; // by geometry alone can't be assisted
		
		if((Boolean)calcDistributedProfileVal(OccProfile.PROP_REQUIRES_ASSISTANCE, new Random()))
			return true; // is *designed* to be assisted

		return !getBehavior().flatten(WaitForAssistance.class).isEmpty();
	}
	
	/** 
	 * Update the topo.
	 * @return always true
	 */
	public boolean updateTopo()
	{
		// Rebuilds the whole location from the current point, shape, width and angle. This is the
		// step that refreshes room, overlaps and flags after setLocation.
		d_location =  ((MerlinData)getDomain()).findValidOccLocation(
				getProfile().getProperty(OccProfile.PROP_SHAPE),  
				d_location.point,
				getShoulderWidth(),
				getAngle().getValue(Geometry.ANGLE_UNIT),
				0,
				getRoomFilter(), Filters.accept(this));
		changedEvt();
		
		return true;
	}
	
	public boolean hasOpenSpots(Class<? extends IEgressObj> pass)
	{
		// True only while the agent is outside every room.
		return getRoom() == null;
	}
	
	private void markTopoDirty()
	{
		changedEvt(MerlinData.TOPOLOGY);
	}
	
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() 
	{
		return new Class[] { IEgressOccupiable.class, EgressAgent.class };
	}
	
	@Override
	public Collection<? extends IEgressObj> getConnections()
	{
		// Sized for one room plus each overlapping agent.
		ArrayList<IEgressObj> ret = new ArrayList<IEgressObj>(1 + d_location.getOverlappingAgents().size());
		
		if(d_location.room != null)
			ret.add(d_location.room);
		
		ret.addAll(d_location.getOverlappingAgents());
			
		return ret;
	}
	
	@Override
	public void connectTo(IEgressObj other)
	{
		if(other instanceof EgressAgent)
		{
			boolean changed = d_location.add((EgressAgent)other); 
			if(changed)
				changedEvt(MerlinData.CONNECTION);
		}
	}
	
	@Override
	public void disconnectFrom(IEgressObj other)
	{
		if(other instanceof IEgressOccupiable)
		{
			// Only the room is cleared. The point, overlaps and flags are kept.
			if(d_location.room == other)
			{
				d_location = new OccLocation(null, d_location.getOverlappingAgents(), 
						d_location.overlapsWalls, d_location.failsFilter, d_location.point);
				changedEvt(MerlinData.CONNECTION);
			}
		}
		else if(other instanceof EgressAgent)
		{
			if(d_location.remove((EgressAgent)other))
				changedEvt(MerlinData.CONNECTION);
		}
	}
	
	@Override
	protected void addToDomain(MerlinData domain, IMerlinObj parent)
	{
		// Joins the domain first, then registers for overlap checks and gives the profile the
		// domain so room restrictions apply. Removal runs in reverse order.
		super.addToDomain(domain, parent);
		domain.agentOverlapDetector.add(this);
		d_profile.setDomain(domain);
	}
	
	@Override
	protected void removeFromDomain(MerlinData domain, IMerlinObj parent)
	{
		d_profile.setDomain(null);
		domain.agentOverlapDetector.remove(this);
		super.removeFromDomain(domain, parent);
	}

	@Override
	public Point3d astarGetTestPoint()
	{
		return d_location.point;
	}

	@Override
	public Point3d astarProject(IEgressObj last, Point3d lastLoc)
	{
		return d_location.point;
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj curr)
	{
		return d_location.point;
	}
	
	private void markOverlapDirty()
	{
		if(getDomain() != null)
			((MerlinData)getDomain()).agentOverlapDetector.update(this);
	}
	public boolean isEnabled()
	{
		return d_enabled;
	}
	
	public void setEnabled(boolean enabled)
	{
		if(enabled != d_enabled)
		{
			d_enabled = enabled;
			// VISIBILITY is sent too, because isVisible depends on the enabled flag.
			changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
		}
	}
	
	public boolean isVisible()
	{
		// A disabled agent never reports as visible.
		return d_visible && d_enabled;
	}
	
	public void setVisible(boolean visible)
	{
		if(visible != d_visible)
		{
			d_visible = visible;
			changedEvt(MerlinData.VISIBILITY);
		}
	}
	
	
	public void setName(String name)
	{
		d_name = name;
		changedEvt(NAME);
	}
	
	public String getName()
	{
		return d_name;
	}
	
	public UnitDouble getShoulderWidth()
	{
		return calcDistributedProfileVal(OccProfile.PROP_DIAMETER, new Random());
	}
	
	public UnitDouble getMaxShoulderWidth()
	{
		return ((ICurve<UnitDouble>)d_profile.getProperty(OccProfile.PROP_DIAMETER)).getMax();
	}
	
	public UnitDouble getAngle()
	{
		return calcDistributedProfileVal(OccProfile.PROP_INIT_ORIENT, new Random());
	}
	
	public UnitDouble getMaxSpeed()
	{
		return ((ICurve<UnitDouble>)d_profile.getProperty(OccProfile.PROP_MAXVEL)).getMax();
	}
	
	/** Get the avatar for this agent. */
	public IAvatar getAvatar()
	{
		// Drawn with the profile seed, not the orientation seed.
		return d_profile.getDistVal(OccProfile.PROP_OCCMODEL, new Random(), d_profileSeed);
	}
	
	public long getProfileSeed()
	{
		return d_profileSeed;
	}
	
	public void newProfileSeed()
	{
		setProfileSeed(OccProfile.newSeed());
	}
	
	public void setProfileSeed(long newSeed)
	{	
		// An unchanged seed returns early and sends no events.
		if(d_profileSeed == newSeed)
			return;
		
		d_profileSeed = newSeed;
		updateProps();
	}
	
	public long getOrientSeed()
	{
		return d_orientSeed;
	}
	
	public void setOrientSeed(long newSeed)
	{	
		if(d_orientSeed == newSeed)
			return;
		
		d_orientSeed = newSeed;
		updateProps();
	}
	
	/**
	 * Only the point is taken from the argument. Room, overlapping agents and the wall and filter
	 * flags are kept from the current location until topology is recomputed, which markTopoDirty
	 * requests.
	 */
	public void setLocation(OccLocation location)
	{
		if(d_location.equals(location))
			return;
		
		d_location = new OccLocation(d_location.room, d_location.getOverlappingAgents(),
				d_location.overlapsWalls, d_location.failsFilter, location.point);
		
		markTopoDirty(); // location changed and so proj does as well
		markOverlapDirty();
		changedEvt(LOC);
	}
	
	/**
	 * Compared with the current effective orientation after normalizing, so 0 and 2π count as no
	 * change. A real change replaces the orientation distribution with a constant, which fixes the
	 * angle whatever the orientation seed is.
	 */
	public void setOrient(double dir)
	{
		UnitDouble profOrient = (UnitDouble) getProfileProp(OccProfile.PROP_INIT_ORIENT);
		final UnitDouble newOrient = new UnitDouble(dir, Geometry.ANGLE_UNIT);

		if(!equalAngles(profOrient, newOrient, 1e-9))
		{
			setConstantProfileProp(OccProfile.PROP_INIT_ORIENT, new ConstantCurve(newOrient));
			markTopoDirty(); // location changed and so proj does as well
			markOverlapDirty();
			changedEvt(ORIENT);
		}
	}
	
	/**
	 * Maps any angle onto [0, 2π) so that whole turns compare equal. For -π/2 the ratio is -0.25,
	 * its floor is -1, the fraction left is 0.75, and 0.75 × 2π gives 3π/2.
	 */
	private static double toCompareAngle(UnitDouble value)
	{
		// Multiple of zerotwopi allowed, doesn't indicate a different position.

		final double ZTPI = 2.0*Math.PI;
		double angle = value.get(SI.RADIAN)/ZTPI;
		angle = angle - Math.floor(angle);
		angle *= ZTPI;
		return angle;
	}

	private static boolean equalAngles(UnitDouble a1, UnitDouble a2, double tol)
	{
		return theUtil.eq(toCompareAngle(a1), toCompareAngle(a2), tol);
	}
	
	public IEgressOccupiable getRoom()
	{
		return d_location.room;
	}
	
	public Point3d getLocation()
	{
		return d_location.point;
	}
	
	public OccLocation getLocInfo()
	{
		return d_location;
	}
	
	@Override
	public IGeomNode getGeom()
	{
		// The geometry radius is half the sampled shoulder width: 0.4558 m gives 0.2279 m.
		// AgentGeom.transform and both handles double it back to a width.
		return GeomNodeUtil.newNode(new AgentGeom(getProfile().getProperty(OccProfile.PROP_SHAPE),  
				d_location, 
				getShoulderWidth().getValue(Geometry.LENGTH_UNIT)*.5,
				getAngle().getValue(Geometry.ANGLE_UNIT),
				getRoomFilter(),
				true));
	}

	@Override
	public void setGeom(IGeomNode geomNode)
	{
		IGeom geom = geomNode.flatten().getLocalGeom();
		
		if(geom instanceof AgentGeom)
		{
			AgentGeom endAgentGeom = (AgentGeom)geom;
			// Note: all locations must have a non-null room.
			{
				setLocation(endAgentGeom.location); // room cannot be null, so outside action to prevent
			}
			setOrient(endAgentGeom.angle);
		}
		else if(geom instanceof Point)
		{
			setLocation(new OccLocation(((Point)geom).loc));
		}
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		// no need to populate display with agents from here. instead MDisp will draw them
		//  this is b/c AgentGeom is actually clickable. If we did that from here,
		//  it would clutter up the database as the time changes.
		return DisplayGeom.EMPTY;
	}
	
	@Override
	public void getAll(Consumer<Object> sink, IIsectFilter f)
	{
		return; // no children
	}
	
	@Override
	public void pickBox(IBoxCollector sink, IIsectFilter f, ConvexHull hull)
	{
		// no need to populate display with agents from here. instead MDisp will draw them
		//  this is b/c AgentGeom is actually clickable. If we did that from here,
		//  it would clutter up the database as the time changes.
	}

	
	public void pickPoints(IIsectCollector sink, IIsectFilter f, Point3d pt1, Point3d pt2, 
			Vector3d viewVec, ITest<AABox> scrollTest)
	{
		return; //no children
	}
	
	@Override
	public String toString()
	{
		return "name="+d_name+" loc="+getLocation();
	}
	
	public OccProfile getProfile()
	{
		return d_profile;
	}
	
	public void setProfile(OccProfile newProfile)
	{
		d_profile = newProfile;
		// The new profile gets this agent's domain so its room restrictions take effect in
		// getRoomFilter.
		d_profile.setDomain(getDomain());
		pauseUpdates(); // pause updates to prevent sending multiple changedEvts
		markTopoDirty(); // for possibly new shape
		changedEvt(PROFILE);
		resumeUpdates();
	}
	
	public void setProfileParent(OccProfile newProf)
	{
		pauseUpdates(); // pause updates to prevent sending multiple changedEvts
		d_profile.setProfParent(newProf);
		markTopoDirty(); // for possibly new shape & new target
		changedEvt(PROFILE);
		resumeUpdates();
	}
	
	/**
	 * Clears d_exit after reading it, so only the first call sees the value.
	 */
	public Object getAndClearPre9ExitObj()
	{
		Object ret = d_exit;
		d_exit = null;
		return ret;
	}
	
	/**
	 * Data saved before version 17 holds no exit, one door, or a set of doors in d_exit. The field
	 * is cleared in finally, so the exits are handed out once and later calls return an empty set.
	 */
	@SuppressWarnings("unchecked")
	public Set<EgressDoor> getAndClearPre17Exits()
	{
		try
		{
			if(d_exit == null)
				return Collections.emptySet();
			else if(d_exit instanceof EgressDoor)
				return Sets.fromArrayIHS((EgressDoor)d_exit);
			else
				return (Set<EgressDoor>)d_exit;
		}
		finally
		{
			d_exit = null;
		}
	}
	
	public Behavior getBehavior()
	{
		return d_behavior;
	}
	
	public void setBehavior(Behavior behavior)
	{
		d_behavior = behavior;
		pauseUpdates();
		markOverlapDirty(); // new comps might overlap our agent
		markTopoDirty(); // new comps might contain us
		changedEvt();
		resumeUpdates();
	}
	
	@Override
	public Set<Object> getPropTypes(int flags)
	{
		return s_propTypes;
	}
	
	@Override
	public Object getProperty(Object type)
	{
		if(type == MerlinData.VISIBILITY)
			return isVisible();
		else if(type == MerlinData.ENABLED)
			return isEnabled();
		else if(type == LOC)
			return getLocation();
		else if(type == NAME)
			return d_name;
		else if(type == PROFILE)
			return d_profile;
		else if(type == BEHAVIOR)
			return getBehavior();
		else if(type instanceof IPropertySet.Prop) // these are profile properties
			return getProfileProp((IPropertySet.Prop)type);
		else if(type instanceof OccProfile.IsLocalProp) // these are profile properties
			return getProfile().getProperty(type);
		else if(type == OccProfile.PROP_PROF_PARENT)
			return getProfile().getProfParent();
		else
			return NOT_SUPPORTED;
	}
	
	@Override
	public <T> void setProperty(Object type, T value)
	{
		if(type == MerlinData.VISIBILITY)
			setVisible((Boolean)value);
		else if(type == MerlinData.ENABLED)
			setEnabled((Boolean)value);
		else if(type == NAME)
		{
			d_name = (String) value;
			changedEvt(type);
		}
		else if(type == PROFILE)
			setProfile((OccProfile)value);
		else if(type == BEHAVIOR)
			setBehavior((Behavior)value);
		else if(type instanceof IPropertySet.Prop) 
			setProfileProp((IPropertySet.Prop)type, value);
		else if(type instanceof OccProfile.IsLocalProp)
		{
			// False drops the local override, so the parent profile's value applies again. True
			// copies the current effective value in. For a distributed property that is the
			// sampled value, which setProfileProp then stores as a constant.
			OccProfile.IsLocalProp lp = (OccProfile.IsLocalProp)type;
			if(!(Boolean)value)
				removeProfileProp(lp.prop);
			else
			{
				Object def = getProfileProp(lp.prop);
				setProfileProp(lp.prop, def);
			}
		}
		else if(type == OccProfile.PROP_PROF_PARENT)
			setProfileParent((OccProfile)value);
		else
			assert(false) : "Unsupported Operation: <EgressAgent>.setProperty("+type+")";
	}
	
	/** Return profile property value or 'created' (for distributed values or spacing) */
	@SuppressWarnings("unchecked")
	public Object getProfileProp(IPropertySet.Prop<?> prop)
	{
		// Spacing and shape are returned with their sizes already sampled for this agent, wrapped
		// as constant curves.
		if(prop == OccProfile.PROP_SPACING)
		{
			OccProfile.Spacing spacing = (OccProfile.Spacing)getProfile().getProperty(OccProfile.PROP_SPACING);
			UnitDouble spaceSize = getProfile().getSpacingVal(new Random(), getProfileSeed());
			return new OccProfile.Spacing(spacing.type, new ConstantCurve(spaceSize));
		}
		else if(prop == OccProfile.PROP_SHAPE)
		{
			UnitDouble size = calcDistributedProfileVal(OccProfile.PROP_DIAMETER, new Random());
			UnitDouble elevation = calcDistributedProfileVal(OccProfile.PROP_HEIGHT, new Random());
			VehicleShape vehicleShape = (VehicleShape)getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
			return new OccProfile.OccShape(vehicleShape, new ConstantCurve(size), new ConstantCurve(elevation));
		}
		else if(prop instanceof OccProfile.Prop && ((OccProfile.Prop)prop).isDistributed())
		{
			// Other distributed properties return this agent's sampled value, not the
			// distribution.
			return calcDistributedProfileVal((OccProfile.Prop)prop, new Random());
		}
		else
			return getProfile().getProperty(prop);
	}
	
	/** Return value for distributed profile property value */
	public <T> T calcDistributedProfileVal(OccProfile.Prop<? extends IDistributedVal<T>> prop, Random rnd)
	{
		assert(prop.isDistributed());
		// Initial orientation draws from its own seed, so changing the orientation seed re-rolls
		// only the facing angle. Every other distributed property uses the profile seed.
		final long globalSeed = (Object) prop ==  OccProfile.PROP_INIT_ORIENT ?
				getOrientSeed() : getProfileSeed();
		return getProfile().getDistVal(prop, rnd, globalSeed);
	}
	
	/** Return value for a distributed unit-value profile property */
	public UnitDouble calcDistributedProfileVal(OccProfile.CurveProp prop, Random rnd)
	{
		return getProfile().getDistVal(prop, rnd, prop == OccProfile.PROP_INIT_ORIENT ? getOrientSeed() : getProfileSeed());
	}
	
	/** Return value for distributed property value in this profile */
	public <T> T calcDistributedVal(IDistributedVal<T> distVal, long elementSeed, Random rnd)
	{
		return OccProfile.getDistVal(distVal, elementSeed, rnd, getProfileSeed());
	}
	
	/** Set profile property value (distributed or spacing supported) */
	@SuppressWarnings("unchecked")
	public void setProfileProp(IPropertySet.Prop type, Object value)
	{
		if(type instanceof OccProfile.Prop && ((OccProfile.Prop)type).isDistributed()
				)
			setDistributedProfileProp((OccProfile.Prop)type, value);
		else
			setConstantProfileProp(type, value);
	}
	
	private <T> void setConstantProfileProp(IPropertySet.Prop<T> type, T value)
	{
		pauseUpdates(); // pause updates to prevent sending multiple changedEvts
		getProfile().setProperty(type, value);
		propChanged(type);
		resumeUpdates();
	}
	
	/** Assign profile property (distributed or spacing supported) */
	public <T> void setDistributedProfileProp(OccProfile.Prop<? extends IDistributedVal<T>> type, T value)
	{
		assert(type.isDistributed());
		setConstantProfileProp(type, type.newDistConstant(value));
	}

	public void removeProfileProp(IPropertySet.Prop<?> type)
	{
		pauseUpdates(); // pause updates to prevent sending multiple changedEvts
		getProfile().remove(type);
		propChanged(type);
		resumeUpdates();
	}
	
	/**
	 * Geometric properties need topology recomputed. Only diameter and shape change the footprint
	 * used for overlap detection.
	 */
	protected void propChanged(IPropertySet.Prop<?> type)
	{
		if(type instanceof OccProfile.Prop && ((OccProfile.Prop)type).geometric)
			markTopoDirty(); // geometries might have changed
		if(type == OccProfile.PROP_DIAMETER || type == OccProfile.PROP_SHAPE)
			markOverlapDirty();
		changedEvt(PROFILE);
	}
	
	public void updateProps()
	{
		markTopoDirty(); // could be a new geometry
		markOverlapDirty(); // might be a new max diameter
		changedEvt(PROFILE);
	}
	
	
	/**
	 * Manipulatable geometry holding an agent's location and orientation.
	 */
	protected static class AgentGeom implements IGeom,  IManipulatable
	{

		private final OccProfile.OccShape shape;
		private final OccLocation location;
		private final double radius;
		private final Predicate<IEgressOccupiable> roomFilter;
		private final double angle;
		private final boolean includeAttachedPositions;
	
		/**
		 * Create an AgentGeom object. 
		 * @param includeAttachedPositions Is this is occupant uses a cart should we use the cart size for manip.
		 */
		public AgentGeom(OccProfile.OccShape shape, OccLocation location, double radius, 
				double angle, Predicate<IEgressOccupiable> roomFilter,
				boolean includeAttachedPositions)
		{
			this.shape = shape;
			this.location = location;
			this.radius = radius;
			this.angle = angle;
			this.roomFilter = roomFilter;
			this.includeAttachedPositions = includeAttachedPositions;
		}
		
		public IGeom optimize(IPointOptimizer opt)
		{
			return this; //doesn't have any points to optimize
		}

		public AABox getBoundingBox(AABox bbox)
		{
			AABox myBox;
			Point3d pt = location.point;
			// Polygons are bounded by their outer points when includeAttachedPositions is set, and
			// by the body alone when it is not. Other shapes are bounded by a cube of side
			// 2·radius around the point, including z.
			switch(shape.type)
			{
				case POLYGON:
				{

					Point3d[] points = 
						includeAttachedPositions ?
								shape.vehicleShape.getOuterPoints(pt, angle) :
									shape.vehicleShape.getBodyPoints(pt, angle);
					myBox = new AABox(points);
					break;
				}
				default: // includes CIRCLE
				{
					Point3d lo = new Point3d(pt.x-radius, pt.y-radius, pt.z-radius);
					Point3d hi = new Point3d(pt.x+radius, pt.y+radius, pt.z+radius);
					myBox = new AABox(lo, hi);
				}
			}
			// The result is merged into the caller's box, and that same box is returned.
			bbox.add(myBox);
			return bbox;
		}
	
		public IDOF getDOF()
		{
			return IDOF.INVERTIBLE;
		}
	
		public IDOF getRetainingDOF()
		{
			return IDOF.INVERTIBLE;
		}
		
		/**
		 * Facing is carried by rotating a unit +X vector and transforming it. vecmath applies only
		 * the 3x3 part of the matrix to a Vector3d, so translation does not alter the angle. The
		 * new angle is then measured in the XY plane from +X about +Z.
		 */
		public IGeom transform(TransformInfo info, int flags)
		{
			//Ensure the result does not overlap any walls, is within the
			//same room.
			//If it cannot, navigate out to a valid position.
			
			//Quick return
			if(info.isIdentity())
				return this;
			
			Matrix4d m = info.getMatrix();
			Point3d newPt = Util3D.xform(m, location.point);
			
			Vector3d dir2 = new Vector3d(1,0,0);
			Inter.rotateTuple2D(dir2, angle, GeomConstants.VEC3D_ZPOS);
			m.transform(dir2);
			double newAngle = Util3D.angle0To2PI(GeomConstants.VEC3D_XPOS, new Vector3d(dir2.x, dir2.y, 0), GeomConstants.VEC3D_ZPOS);
			// The moved point is run through findValidOccLocation again. The result is used
			// without the room, wall and filter checks that the handles apply.
			MerlinData data = MerlinApp.getApp().getData();
			OccLocation newLoc = data.findValidOccLocation(
					shape, newPt, new UnitDouble(2.0 * radius, Geometry.LENGTH_UNIT),
					newAngle, 0, roomFilter);
			
			return new AgentGeom(shape, newLoc, radius, newAngle, roomFilter, includeAttachedPositions);
		}
		
		public boolean isAxisAlignedBlock(TransformInfo info)
		{
			return false;
		}
		
		public boolean isShell()
		{
			return false;
		}
		
		public int getNumPrims(int flags)
		{
			return 0; //AgentGeom contains no point coordinates at this time.
		}
		
		public boolean canExplode()
		{	
			//Leave the manip box as a single piece for simplicity.
			return false;
		}
		
		public Collection<IGeom> explode(Collection<IGeom> dest)
		{
			return dest;
		}
		
		public void pickPoints(IIsectCollector sink, IIsectFilter f, Object src, Point3d pt1, Point3d pt2, 
				Vector3d viewVec, ITest<AABox> scrollTest)
		{
			return; //AgentGeom contains no point coordinates at this time.
		}
		
		public void pickBox(Object src, IIsectFilter f, ConvexHull hull,
				thunderheadeng.geometry.objs.IBoxCollector sink) throws CancelledException
		{
			return; //AgentGeom can't be selected as such, but is manipped in a separate fashion.
		}
		
		public void find(ITest<AABox> t, IResult<? super IPrimitive> sink)
		{
			return; //doesn't contain any points
		}
		
		/** 
		 * Gets all the primitives making up this geom. 
		 * @see IGeom#find(ITest, IResult)
		 */
		public void getAll(IResult<? super IPrimitive> result)
		{
			return; //doesn't contain any points
		}
		
		public Collection<? extends IHandle> generateManipHandles()
		{
			List<IHandle> ret = new ArrayList<IHandle>(2);
			ret.add(new LocHandle(this));
			ret.add(new OrientHandle(this));
			return ret;
		}
	
		protected static class OrientHandle implements IHandle
		{
			private AgentGeom d_geom;
			private final double handleLength;

			public OrientHandle(AgentGeom geom)
			{
				d_geom = geom;
				
				// Handle length is the distance from the body polygon's centroid to its nearest
				// edge, so the tip sits near the body outline. Circles use the radius instead.
				double len;
				if(d_geom.shape.type == VehicleShape.ShapeType.POLYGON && d_geom.shape.vehicleShape != null)
				{
					Point3d[] points = d_geom.shape.vehicleShape.getBodyPoints();
					Point3d polycent = Util3D.simplePolygonCentroid(points);
					double minDistSq = Double.MAX_VALUE;
					for(int ii=0; ii < points.length; ++ii) // find min distance between polygon segments and centroid.
					{
						Point3d a = points[ii];
						Point3d b = points[(ii+1) % points.length];
						double distSq = Inter3D.distSqToNearestPtOnLineSeg(a, b, polycent);
						if(distSq < minDistSq)
							minDistSq = distSq;
					}
					
					if(minDistSq == Double.MAX_VALUE) // this better not happen
						len = 1; // 1 is more than likely to be shorter than any human occ shape, but probably better to leave long (keep clickable)
					else
						len = Math.sqrt(minDistSq); // distance needs to be sqrted
				}
				else
					len = d_geom.radius;
				
				// Example: a 0.6 x 0.4 body centred on its centroid gives 0.2 to the nearest edge,
				// which is raised to 0.5.
				handleLength = Math.max(len, .5); // make it at least .5m long in case polygon is too smol to manip at orient
			}

			/**
			 * Every OrientHandle equals every other, so a set of handles holds at most one
			 * orientation handle.
			 */
			@Override
			public boolean equals(Object other)
			{
				// TODO: transform-gizmo stoopid enuf to compare obj identity for deterministic results.
				return other == this || other instanceof OrientHandle;
			}

			@Override
			public IGeomNode getGeom()
			{
				Vector3d dir = new Vector3d(1,0,0);
				// Rotates +X by the agent's angle, scales it to handleLength, then offsets it from
				// the agent's point to get the tip.
				Inter.rotateTuple2D(dir, d_geom.angle, new Point3d(0,0,0));
				dir.scale(handleLength);
				dir.add(d_geom.location.point);
				Point3d handlePt = new Point3d(dir);
				return GeomNodeUtil.newNode(new LineSeg(d_geom.location.point, handlePt));
			}

			public Pair<SnapMode, IIsectFilter> getPickFilter()
			{
				return new Pair<SnapMode, IIsectFilter>(SnapMode.ANY, null);
			}

			public ISnapConstraint getConstraint(Point3d pt)
			{
				// Keeps the drag in the horizontal plane through the agent's point.
				return new PlanarConstraint(new Plane3d(GeomConstants.VEC3D_ZPOS, d_geom.location.point));
			}

			public void begin(Point3d manipStartPt, ISnapConstraint constraint) { return; }

			@Override
			public AgentGeom modify(Point3d target) throws ManipException
			{
				Point3d center = d_geom.location.point;
				Point3d axis = new Point3d(center);
				axis.add(new Point3d(1,0,0));
				// Angle measured at the agent's point from +X toward the cursor. The point itself
				// does not move, only the facing.
				double newAngle = Inter2D.getAngle(center, axis, target);
				OccLocation newLoc = MerlinApp.getApp().getData().findValidOccLocation(
						d_geom.shape, d_geom.location.point, new UnitDouble(2.0*d_geom.radius, Geometry.LENGTH_UNIT),
						newAngle, 0, d_geom.roomFilter);
				// On rejection d_geom stays at the last accepted state, so end() returns a valid
				// placement.
				if(newLoc.room == null || newLoc.overlapsWalls || newLoc.failsFilter) // filter should not be failing?!
					throw new ManipException();
				else
				{
					d_geom = new AgentGeom(d_geom.shape, newLoc, d_geom.radius, newAngle, d_geom.roomFilter, d_geom.includeAttachedPositions);
					return d_geom;
				}
			}

			@Override
			public Object end()
			{
				return d_geom;
			}
		}
	
	
		/**
		 * An IHandle to modify the location point of an EgressAgent.
		 */
		protected static class LocHandle
			implements IHandle
		{
			protected AgentGeom d_geom;
		
			public LocHandle(AgentGeom geom)
			{
				d_geom = geom;
			}
			
			@Override
			public boolean equals(Object other)
			{
				// set should't grouth handles willynilly. better be one handle to deterministically return
				return other == this || other instanceof LocHandle;
			}
		
			public IGeomNode getGeom()
			{
				return GeomNodeUtil.newNode(new Point(d_geom.location.point));
			}
		
			public Pair<SnapMode, IIsectFilter> getPickFilter()
			{
				// Snaps only onto faces of occupiable objects that allow occupants, so a drag can
				// only land on surfaces an agent may stand on.
				DefaultFilter filter = new DefaultFilter(IEgressOccupiable.class, GeomType.FACE) 
				{
					@Override
					public boolean acceptPickObject(Object o)
					{
						return super.acceptPickObject(o) && 
								((IEgressOccupiable)o).getOccupantsAllowed();
					}
				};
				return new Pair<SnapMode, IIsectFilter>(SnapMode.FILTERED_TWO_PASS, 
						filter);
			}
		
			public ISnapConstraint getConstraint(Point3d pt)
			{
				//FIXME At some point, when ortho-angle alignment is required
				// this might be changed to use an OrientedPlaneConstraint.
				// This should be parametrized to determine whether this appropriate.
				
				return null;
			}
		
			public void begin(Point3d manipStartPt, ISnapConstraint constraint)
			{
			}
		
			public AgentGeom modify(Point3d target) throws ManipException
			{
				// The dragged-to point is kept only if a valid location is found there. Otherwise
				// ManipException is thrown and the previous geometry stays.
				OccLocation newLoc = MerlinApp.getApp().getData().findValidOccLocation(
						d_geom.shape, target, new UnitDouble(2.0*d_geom.radius, Geometry.LENGTH_UNIT),
						d_geom.angle, 0, d_geom.roomFilter);
				if(newLoc.room == null || newLoc.overlapsWalls || newLoc.failsFilter) // filter should not be failing?!
					throw new ManipException();
				else
				{
					d_geom = new AgentGeom(d_geom.shape, newLoc, d_geom.radius, d_geom.angle, d_geom.roomFilter, d_geom.includeAttachedPositions);
					return d_geom;
				}
			}
		
			public AgentGeom end()
			{
				return d_geom;
			}
		}//end inner class LocHandle
	}//end inner class AgentGeom
}
