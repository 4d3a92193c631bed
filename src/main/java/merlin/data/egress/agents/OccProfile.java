package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.property.Function1dProp;
import merlin.data.property.INamedProp;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/**
 * An occupant profile: the properties (speed, size, shape, priority, door
 * choice factors...) that occupants share.
 * <p>
 * The profiles of the model have no parent. Each occupant holds its own
 * profile whose parent ({@link #getProfParent()}) is one of the model's
 * profiles: a property that is not defined locally on the occupant's profile
 * is taken from the parent, and from the property's default when the parent
 * does not define it either.
 * <p>
 * Distributed properties hold a distribution; the value of an occupant is
 * drawn from it with a seed made from the occupant's seed and the property's
 * own seed, so that it stays the same between draws.
 */
public class OccProfile extends AMerlinObj implements ICompElement, IRestorable, Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	private static final Random s_seeds = new Random();

	/**
	 * A profile property: a key, a default value, a display name, whether a
	 * change alters the occupant's geometry, and the seed used to draw its
	 * value when it is distributed.
	 */
	public static class Prop<T> extends IPropertySet.Prop<T> implements INamedProp<T>, Serializable {
		static final long serialVersionUID = 1L;

		/** a change of the property changes the occupant's geometry or topology */
		public final boolean geometric;
		public final long seed;
		private final String d_displayName;

		public Prop(String key, T defVal, boolean geometric, String displayName) {
			this(key, key.hashCode(), defVal, geometric, displayName);
		}

		public Prop(String key, long seed, T defVal, boolean geometric, String displayName) {
			super(key, defVal);
			this.seed = seed;
			this.geometric = geometric;
			d_displayName = displayName;
		}

		/** @return true if the value is a distribution that each occupant draws from */
		public boolean isDistributed() {
			return defVal instanceof IDistributedVal;
		}

		/** @return a distribution of this property's kind that always gives the value */
		@SuppressWarnings("unchecked")
		public <V> V newDistConstant(Object value) {
			if (defVal instanceof ICurve)
				return (V) new ConstantCurve((UnitDouble) value);
			return (V) new Urn<Object>(value);
		}

		@Override
		public String getDisplayName() {
			return d_displayName;
		}
	}

	/**
	 * A property whose value is a distribution of unit values ({@link ICurve}).
	 */
	public static class CurveProp extends Prop<ICurve> {
		static final long serialVersionUID = 1L;

		public CurveProp(String key, long seed, ICurve defVal, boolean geometric, String displayName) {
			super(key, seed, defVal, geometric, displayName);
		}
	}

	/**
	 * The key under which an occupant's "is the property defined locally"
	 * flag is read and set.
	 */
	public static class IsLocalProp<T> implements Serializable {
		static final long serialVersionUID = 1L;

		public final IPropertySet.Prop<T> prop;

		public IsLocalProp(IPropertySet.Prop<T> prop) {
			this.prop = prop;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof IsLocalProp && ((IsLocalProp<?>) o).prop == prop;
		}

		@Override
		public int hashCode() {
			return 0x51ab3 ^ prop.hashCode();
		}
	}

	/**
	 * The shape of an occupant: a cylinder (shoulder width and height) or a
	 * polygon (a vehicle shape).
	 */
	public static class OccShape implements Serializable {
		static final long serialVersionUID = 1L;

		public final VehicleShape.ShapeType type;
		public VehicleShape vehicleShape;
		public final ICurve shoulderWidth;
		public final ICurve height;

		/**
		 * @param vehicleShape the polygon shape, or {@link VehicleShape#NONE} for a cylinder
		 */
		public OccShape(VehicleShape vehicleShape, ICurve shoulderWidth, ICurve height) {
			this.type = vehicleShape == VehicleShape.NONE ? VehicleShape.ShapeType.CYLINDER
					: VehicleShape.ShapeType.POLYGON;
			this.vehicleShape = vehicleShape;
			this.shoulderWidth = shoulderWidth;
			this.height = height;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof OccShape))
				return false;
			OccShape s = (OccShape) o;
			return type == s.type && vehicleShape == s.vehicleShape && Objects.equals(shoulderWidth, s.shoulderWidth)
					&& Objects.equals(height, s.height);
		}

		@Override
		public int hashCode() {
			return Objects.hash(type, shoulderWidth, height);
		}
	}

	/** How the comfort spacing of an occupant is given. */
	public enum SpacingType {
		COMFORT_DIST(Intl.intl("Comfort Distance")),
		AREA(Intl.intl("Area")),
		DENSITY(Intl.intl("Density"));

		public final String desc;

		private SpacingType(String desc) {
			this.desc = desc;
		}
	}

	/** The spacing occupants keep when queuing: a kind and a distribution of its value. */
	public static class Spacing implements Serializable {
		static final long serialVersionUID = 1L;

		public final SpacingType type;
		public final ICurve val;

		public Spacing(SpacingType type, ICurve val) {
			this.type = type;
			this.val = val;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Spacing && ((Spacing) o).type == type && Objects.equals(((Spacing) o).val, val);
		}

		@Override
		public int hashCode() {
			return Objects.hash(type, val);
		}
	}

	/** A speed-density function on sloped terrain (stairs, ramps). */
	public interface IProfileFunction extends Serializable {
	}

	/** The given speed-density function. */
	public static class ConstProfileFunction implements IProfileFunction {
		static final long serialVersionUID = 1L;

		public final IFunction1d function;

		public ConstProfileFunction(IFunction1d function) {
			this.function = function;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof ConstProfileFunction && Objects.equals(((ConstProfileFunction) o).function, function);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(function);
		}
	}

	/** The speed-density function of level terrain ({@link OccProfile#PROP_FUNDAMENTAL}). */
	public static final class FromLevelFundamental implements IProfileFunction {
		static final long serialVersionUID = 1L;

		public static final FromLevelFundamental INSTANCE = new FromLevelFundamental();

		private FromLevelFundamental() {
		}

		private Object readResolve() {
			return INSTANCE;
		}
	}

	/** A property holding a sloped-terrain speed-density function, edited as <code>fprop</code>. */
	public static class ProfileFunctionProp extends IPropertySet.Prop<IProfileFunction> implements INamedProp<IProfileFunction>, Serializable {
		static final long serialVersionUID = 1L;

		public final Function1dProp fprop;

		public ProfileFunctionProp(String key, IProfileFunction defVal, Function1dProp fprop) {
			super(key, defVal);
			this.fprop = fprop;
		}

		@Override
		public String getDisplayName() {
			return fprop.getDisplayName();
		}
	}

	/**
	 * The components that occupants may use: for each kind of component, all,
	 * none, those of a list (accepted or rejected), or those their behavior
	 * chooses.
	 */
	public static class CompRestrictions implements Serializable {
		static final long serialVersionUID = 1L;

		public enum Mode {
			ALL, NONE, FROM_LIST, FROM_BEHAVIOR
		}

		/** The restriction of one kind of component. */
		public static class CompRestrictionsInfo implements Serializable {
			static final long serialVersionUID = 1L;

			public Mode mode = Mode.ALL;
			/** the listed components are rejected (true) or the only ones accepted (false) */
			public boolean rejected = true;

			@Override
			public boolean equals(Object o) {
				return o instanceof CompRestrictionsInfo && ((CompRestrictionsInfo) o).mode == mode
						&& ((CompRestrictionsInfo) o).rejected == rejected;
			}

			@Override
			public int hashCode() {
				return mode.hashCode() * 2 + (rejected ? 1 : 0);
			}

			boolean accepts(boolean listed) {
				switch (mode) {
				case NONE:
					return false;
				case FROM_LIST:
					return listed != rejected;
				default:
					return true;
				}
			}
		}

		public CompRestrictionsInfo doorInfo = new CompRestrictionsInfo();
		public CompRestrictionsInfo roomInfo = new CompRestrictionsInfo();
		public CompRestrictionsInfo stairInfo = new CompRestrictionsInfo();
		public CompRestrictionsInfo rampInfo = new CompRestrictionsInfo();
		public CompRestrictionsInfo elevatorInfo = new CompRestrictionsInfo();

		private final Set<IMerlinObj> d_objs = new LinkedIdentityHashSet<>();

		/** Adds components to the list. */
		public void addAll(Collection<? extends IMerlinObj> objs) {
			d_objs.addAll(objs);
		}

		/** @return the listed components of the given kind */
		public <T> Set<T> getObjs(Class<T> cls) {
			Set<T> ret = new LinkedIdentityHashSet<>();
			for (IMerlinObj o : d_objs) {
				if (cls.isInstance(o))
					ret.add(cls.cast(o));
			}
			return ret;
		}

		/** @return true if occupants may use the component */
		public boolean isAccepted(Object comp) {
			if (comp instanceof ElevatorRoom) {
				Object elev = ((AMerlinObj) comp).getParent();
				while (elev instanceof AMerlinObj && !(elev instanceof Elevator))
					elev = ((AMerlinObj) elev).getParent();
				return elevatorInfo.accepts(d_objs.contains(elev));
			}
			boolean listed = d_objs.contains(comp);
			if (comp instanceof EgressDoor)
				return doorInfo.accepts(listed);
			if (comp instanceof EgressStair)
				return stairInfo.accepts(listed);
			if (comp instanceof EgressCorridor)
				return rampInfo.accepts(listed);
			if (comp instanceof EgressRoom)
				return roomInfo.accepts(listed);
			return true;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof CompRestrictions))
				return false;
			CompRestrictions r = (CompRestrictions) o;
			return doorInfo.equals(r.doorInfo) && roomInfo.equals(r.roomInfo) && stairInfo.equals(r.stairInfo)
					&& rampInfo.equals(r.rampInfo) && elevatorInfo.equals(r.elevatorInfo) && d_objs.equals(r.d_objs);
		}

		@Override
		public int hashCode() {
			return Objects.hash(doorInfo, roomInfo, stairInfo, rampInfo, elevatorInfo);
		}
	}

	/* ---- speed functions ---- */

	private static final Unit DENSITY = SIUS.unit(UnitSystem.OCC_DENSITY);

	/** fraction of the maximum speed against occupant density, after the SFPE level-terrain relation */
	private static IFunction1d sfpeDensityFunction() {
		return PiecewiseFunction1d.newFunction(DENSITY, Unit.ONE, 0.0, 1.0, 0.55, 1.0, 3.76, 0.0);
	}

	private static final Function1dProp.Var DENSITY_VAR = new Function1dProp.Var(Intl.intl("Density"),
			UnitSystem.OCC_DENSITY);
	private static final Function1dProp.Var SPEED_FRAC_VAR = new Function1dProp.Var(Intl.intl("Speed Fraction"),
			UnitSystem.FACTOR);
	private static final Function1dProp.Var SLOPE_VAR = new Function1dProp.Var(Intl.intl("Slope"),
			UnitSystem.ANGLE);

	/** speed-density function of stairs after SFPE */
	public static final IFunction1d SFPE_STAIR_FUNCTION = sfpeDensityFunction();
	/** speed-density function of ramps after SFPE */
	public static final IFunction1d SFPE_RAMP_FUNCTION = sfpeDensityFunction();

	/** fraction of the level speed on stairs against their slope, after the SFPE stair speeds */
	private static IFunction1d sfpeStairSpeed() {
		return PiecewiseFunction1d.newFunction(NonSI.DEGREE_ANGLE, Unit.ONE, 26.57, 0.9, 28.44, 0.879, 32.47, 0.829,
				36.87, 0.771);
	}

	private static Function1dProp slopeSpeedProp(String key, IFunction1d def, String desc, String longDesc) {
		return new Function1dProp(key, def, desc, longDesc, desc, SLOPE_VAR, SPEED_FRAC_VAR);
	}

	private static Function1dProp fundamentalProp(String key, String desc) {
		return new Function1dProp(key, sfpeDensityFunction(), desc,
				Intl.intl("Fraction of the maximum speed an occupant walks at, against the occupant density around it."),
				desc, DENSITY_VAR, SPEED_FRAC_VAR);
	}

	private static ProfileFunctionProp slopeFundamentalProp(String key, String desc) {
		return new ProfileFunctionProp(key, FromLevelFundamental.INSTANCE, fundamentalProp(key, desc));
	}

	private static ConstantCurve cc(double v, Unit u) {
		return new ConstantCurve(new UnitDouble(v, u));
	}

	private static <T> Urn<T> urn(T v) {
		return new Urn<T>(v);
	}

	private static <T> Prop<T> prop(String key, T def, String name) {
		return new Prop<T>(key, def, false, name);
	}

	/* ---- properties ---- */

	public static final Prop<String> PROP_NAME = prop("OccProfile.NAME", "", Intl.intl("Name"));
	public static final Prop<String> PROP_DESC = prop("OccProfile.DESC", "", Intl.intl("Description"));
	public static final Prop<Point3f> PROP_COLOR = new Prop<>("OccProfile.COLOR", new Point3f(.4f, .4f, 1f), true,
			Intl.intl("Color"));
	public static final Prop<IUrn<IAvatar>> PROP_OCCMODEL = new Prop<IUrn<IAvatar>>("OccProfile.OCCMODEL",
			59846346733L, legacyConvertAvatars(new Urn<String>(new String[] { "BMan0001", "BMan0002", "BWom0001",
					"BWom0002", "CMan0001", "CMan0002", "CWom0001" })),
			true, Intl.intl("3D Model"));
	public static final CurveProp PROP_MAXVEL = new CurveProp("OccProfile.MAXVEL", 160705858904975L,
			cc(1.19, SI.METER.divide(SI.SECOND)), false, Intl.intl("Speed"));
	public static final CurveProp PROP_DIAMETER = new CurveProp("OccProfile.DIAMETER", 70367L, cc(.4558, SI.METER),
			true, Intl.intl("Shoulder Width"));
	public static final CurveProp PROP_HEIGHT = new CurveProp("OccProfile.HEIGHT", 833167L, cc(1.8288, SI.METER), true,
			Intl.intl("Height"));
	public static final Prop<VehicleShape> PROP_VEHICLE_SHAPE = new Prop<>("OccProfile.VEHICLE_SHAPE",
			VehicleShape.NONE, true, Intl.intl("Vehicle Shape"));
	/** the shape, made of {@link #PROP_VEHICLE_SHAPE}, {@link #PROP_DIAMETER} and {@link #PROP_HEIGHT} */
	public static final Prop<OccShape> PROP_SHAPE = new Prop<>("OccProfile.SHAPE",
			new OccShape(VehicleShape.NONE, PROP_DIAMETER.defVal, PROP_HEIGHT.defVal), true, Intl.intl("Shape"));
	public static final CurveProp PROP_INIT_ORIENT = new CurveProp("OccProfile.INIT_ORIENT", 4409243451L,
			cc(0.0, SI.RADIAN), true, Intl.intl("Orientation"));
	public static final Prop<Urn<Integer>> PROP_PRIORITY_LEVEL = new Prop<>("OccProfile.PRIORITY_LEVEL", 28961035L,
			urn(0), false, Intl.intl("Priority"));
	public static final Prop<IUrn<Boolean>> PROP_ASSIST = new Prop<>("OccProfile.ASSIST", 7235561L,
			urn(Boolean.FALSE), false, Intl.intl("Assisted"));
	public static final Prop<IUrn<Boolean>> PROP_REQUIRES_ASSISTANCE = new Prop<>("OccProfile.REQUIRES_ASSISTANCE",
			93320719L, urn(Boolean.FALSE), false, Intl.intl("Requires Assistance to Move"));
	public static final Prop<IUrn<Boolean>> PROP_OBEY_ONEWAY_DOORS = new Prop<>("OccProfile.OBEY_ONEWAY_DOORS",
			1447093L, urn(Boolean.TRUE), false, Intl.intl("Obey One-way Doors"));
	public static final Prop<IUrn<Boolean>> PROP_WALK_ON_ESCALATORS = new Prop<>("OccProfile.WALK_ON_ESCALATORS",
			60285911L, urn(Boolean.FALSE), false, Intl.intl("Walk on Escalators"));
	public static final Prop<IUrn<Boolean>> PROP_PRINT_EXTRA_OUTPUT = new Prop<>("OccProfile.PRINT_EXTRA_OUTPUT",
			3371103L, urn(Boolean.FALSE), false, Intl.intl("Print CSV Data"));
	public static final Prop<CompRestrictions> PROP_RESTRICTED_COMPONENTS = new Prop<>(
			"OccProfile.RESTRICTED_COMPONENTS", new CompRestrictions(), true, Intl.intl("Restricted Components"));
	public static final CurveProp PROP_LOCAL_TRAVEL_TIME_FACTOR = new CurveProp("OccProfile.LOCAL_TRAVEL_TIME_FACTOR", 31411L,
			cc(1.0, Unit.ONE), false, Intl.intl("Current Room Travel Time"));
	public static final CurveProp PROP_LOCAL_QUEUE_TIME_FACTOR = new CurveProp("OccProfile.LOCAL_QUEUE_TIME_FACTOR", 52163L,
			cc(1.0, Unit.ONE), false, Intl.intl("Current Room Queue Time"));
	public static final CurveProp PROP_TAIL_TIME_FACTOR = new CurveProp("OccProfile.TAIL_TIME_FACTOR", 70919L,
			cc(1.0, Unit.ONE), false, Intl.intl("Global Travel Time"));
	public static final CurveProp PROP_ELEVATOR_WAIT_TIME = new CurveProp("OccProfile.ELEVATOR_WAIT_TIME", 91807L,
			cc(90.0, SI.SECOND), false, Intl.intl("Elevator Wait Time"));
	public static final CurveProp PROP_CURR_DOOR_PREF = new CurveProp("OccProfile.CURR_DOOR_PREF", 13327L,
			cc(35.0, NonSI.PERCENT), false, Intl.intl("Current Door Preference"));
	public static final CurveProp PROP_CURRENT_ROOM_DIST_PENALTY = new CurveProp("OccProfile.CURRENT_ROOM_DIST_PENALTY", 44497L,
			cc(0.0, SI.METER), false, Intl.intl("Current Room Distance Penalty"));
	public static final CurveProp PROP_ACCEL_TIME = new CurveProp("OccProfile.ACCEL_TIME", 66359L,
			cc(1.1, SI.SECOND), false, Intl.intl("Acceleration Time"));
	public static final CurveProp PROP_MIN_SQUEEZE_FACTOR = new CurveProp("OccProfile.MIN_SQUEEZE_FACTOR", 82613L,
			cc(0.7, Unit.ONE), false, Intl.intl("Reduction Factor"));
	public static final CurveProp PROP_PERSIST_TIME = new CurveProp("OccProfile.PERSIST_TIME", 27191L,
			cc(1.0, SI.SECOND), false, Intl.intl("Persist Time"));
	public static final CurveProp PROP_COLLISION_RESPONSE_TIME = new CurveProp("OccProfile.COLLISION_RESPONSE_TIME", 58049L,
			cc(1.5, SI.SECOND), false, Intl.intl("Collision Response Time"));
	public static final CurveProp PROP_SLOW_FACTOR = new CurveProp("OccProfile.SLOW_FACTOR", 36523L,
			cc(0.1, Unit.ONE), false, Intl.intl("Slow Factor"));
	public static final CurveProp PROP_BOUNDARY_LAYER = new CurveProp("OccProfile.BOUNDARY_LAYER", 19661L,
			cc(0.1, SI.METER), false, Intl.intl("Wall Boundary Layer"));
	public static final Prop<Spacing> PROP_SPACING = new Prop<>("OccProfile.SPACING", 5188337L,
			new Spacing(SpacingType.COMFORT_DIST, cc(0.08, SI.METER)), false, Intl.intl("Comfort Distance"));

	public static final Function1dProp PROP_FUNDAMENTAL = fundamentalProp("OccProfile.FUNDAMENTAL",
			Intl.intl("Speed Density"));
	public static final Function1dProp PROP_STAIR_SPEED_UP = slopeSpeedProp("OccProfile.STAIR_SPEED_UP",
			sfpeStairSpeed(), Intl.intl("Speed Up"), Intl.intl("Fraction of the level speed when going up stairs, against their slope."));
	public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_UP = slopeFundamentalProp(
			"OccProfile.STAIR_FUNDAMENTAL_UP", Intl.intl("Speed Density Up"));
	public static final Function1dProp PROP_STAIR_SPEED_DOWN = slopeSpeedProp("OccProfile.STAIR_SPEED_DOWN",
			sfpeStairSpeed(), Intl.intl("Speed Down"), Intl.intl("Fraction of the level speed when going down stairs, against their slope."));
	public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_DOWN = slopeFundamentalProp(
			"OccProfile.STAIR_FUNDAMENTAL_DOWN", Intl.intl("Speed Density Down"));
	public static final Function1dProp PROP_RAMP_SPEED_UP = slopeSpeedProp("OccProfile.RAMP_SPEED_UP",
			new ConstFunction1d(new UnitDouble(1.0, Unit.ONE)), Intl.intl("Speed Up"),
			Intl.intl("Fraction of the level speed when going up ramps, against their slope."));
	public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_UP = slopeFundamentalProp(
			"OccProfile.RAMP_FUNDAMENTAL_UP", Intl.intl("Speed Density Up"));
	public static final Function1dProp PROP_RAMP_SPEED_DOWN = slopeSpeedProp("OccProfile.RAMP_SPEED_DOWN",
			new ConstFunction1d(new UnitDouble(1.0, Unit.ONE)), Intl.intl("Speed Down"),
			Intl.intl("Fraction of the level speed when going down ramps, against their slope."));
	public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_DOWN = slopeFundamentalProp(
			"OccProfile.RAMP_FUNDAMENTAL_DOWN", Intl.intl("Speed Density Down"));

	/** the profile that an occupant's profile inherits from */
	public static final Object PROP_PROF_PARENT = "OccProfile.PROF_PARENT";

	/** every stored property */
	public static final List<IPropertySet.Prop<?>> ALL_PROPS = Collections.unmodifiableList(Arrays.asList(PROP_NAME,
			PROP_DESC, PROP_COLOR, PROP_OCCMODEL, PROP_MAXVEL, PROP_DIAMETER, PROP_HEIGHT, PROP_VEHICLE_SHAPE,
			PROP_INIT_ORIENT, PROP_PRIORITY_LEVEL, PROP_ASSIST, PROP_REQUIRES_ASSISTANCE, PROP_OBEY_ONEWAY_DOORS,
			PROP_WALK_ON_ESCALATORS, PROP_PRINT_EXTRA_OUTPUT, PROP_RESTRICTED_COMPONENTS,
			PROP_LOCAL_TRAVEL_TIME_FACTOR, PROP_LOCAL_QUEUE_TIME_FACTOR, PROP_TAIL_TIME_FACTOR,
			PROP_ELEVATOR_WAIT_TIME, PROP_CURR_DOOR_PREF, PROP_CURRENT_ROOM_DIST_PENALTY, PROP_ACCEL_TIME,
			PROP_MIN_SQUEEZE_FACTOR, PROP_PERSIST_TIME, PROP_COLLISION_RESPONSE_TIME, PROP_SLOW_FACTOR,
			PROP_BOUNDARY_LAYER, PROP_SPACING, PROP_FUNDAMENTAL, PROP_STAIR_SPEED_UP, PROP_STAIR_FUNDAMENTAL_UP,
			PROP_STAIR_SPEED_DOWN, PROP_STAIR_FUNDAMENTAL_DOWN, PROP_RAMP_SPEED_UP, PROP_RAMP_FUNDAMENTAL_UP,
			PROP_RAMP_SPEED_DOWN, PROP_RAMP_FUNDAMENTAL_DOWN));

	/** the editable properties: all but the name, with the shape and the parent */
	public static final Set<Object> PROP_TYPES = initPropTypes();

	private static Set<Object> initPropTypes() {
		Set<Object> ret = new LinkedHashSet<>(ALL_PROPS);
		ret.remove(PROP_NAME);
		ret.add(PROP_SHAPE);
		ret.add(PROP_PROF_PARENT);
		return Collections.unmodifiableSet(ret);
	}

	private static final List<IPropertySet.Prop<?>> SHAPE_PARTS = Arrays.asList(PROP_VEHICLE_SHAPE, PROP_DIAMETER,
			PROP_HEIGHT);

	/* ---- state ---- */

	/** locally defined values, by property key */
	private Map<Object, Object> d_data = new LinkedHashMap<>();
	private OccProfile d_parent;

	/** A profile of the model, holding only defaults. */
	public OccProfile() {
		this(null);
	}

	/** An occupant's profile inheriting everything from the given profile. */
	public OccProfile(OccProfile parent) {
		d_parent = parent;
	}

	/** @return a new random seed for an occupant */
	public static long newSeed() {
		synchronized (s_seeds) {
			return s_seeds.nextLong();
		}
	}

	/** Converts the avatar names of old files to the avatars of the model directory. */
	public static IUrn<IAvatar> legacyConvertAvatars(Urn<String> names) {
		List<IAvatar> avatars = new ArrayList<>();
		for (String name : names.getValues())
			avatars.add(new ResourceAvatar(name + ".bea"));
		return new Urn<IAvatar>(avatars.toArray(new IAvatar[avatars.size()]));
	}

	/**
	 * @return the value that an occupant with the given seed draws from the
	 *         distribution, whose own seed is <code>elementSeed</code>
	 */
	public static <T> T getDistVal(IDistributedVal<T> distVal, long elementSeed, Random rnd, long profileSeed) {
		rnd.setSeed(elementSeed * 0x5DEECE66DL + profileSeed);
		return distVal.getValue(rnd);
	}

	/** @return the value that an occupant with the given seed draws for the property */
	public <T> T getDistVal(Prop<? extends IDistributedVal<T>> prop, Random rnd, long seed) {
		return getDistVal(getProperty(prop), prop.seed, rnd, seed);
	}

	/** @return the value that an occupant with the given seed draws for the property */
	@SuppressWarnings("unchecked")
	public UnitDouble getDistVal(CurveProp prop, Random rnd, long seed) {
		return (UnitDouble) getDistVal((IDistributedVal<Object>) getProperty(prop), prop.seed, rnd, seed);
	}

	/** @return the spacing value that an occupant with the given seed draws */
	@SuppressWarnings("unchecked")
	public UnitDouble getSpacingVal(Random rnd, long seed) {
		return (UnitDouble) getDistVal((IDistributedVal<Object>) getProperty(PROP_SPACING).val, PROP_SPACING.seed, rnd,
				seed);
	}

	public OccProfile getProfParent() {
		return d_parent;
	}

	public void setProfParent(OccProfile parent) {
		if (parent == d_parent)
			return;
		d_parent = parent;
		changedEvt(PROP_PROF_PARENT);
	}

	/** @return the value of the property: local, else the parent's, else the default */
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertySet.Prop<T> prop) {
		if (prop == PROP_SHAPE) {
			return (T) new OccShape(getProperty(PROP_VEHICLE_SHAPE), getProperty(PROP_DIAMETER),
					getProperty(PROP_HEIGHT));
		}
		if (d_data.containsKey(prop.key))
			return (T) d_data.get(prop.key);
		return d_parent != null ? d_parent.getProperty(prop) : prop.defVal;
	}

	/** @return true if this profile defines the property itself */
	public boolean isDefinedLocally(IPropertySet.Prop<?> prop) {
		if (prop == PROP_SHAPE) {
			for (IPropertySet.Prop<?> p : SHAPE_PARTS) {
				if (d_data.containsKey(p.key))
					return true;
			}
			return false;
		}
		return d_data.containsKey(prop.key);
	}

	/** @return the number of properties this profile defines itself */
	public int getNumLocal() {
		return d_data.size();
	}

	/** Defines the property locally, unless it equals the value that would be inherited. */
	public <T> void setIfNotDefault(IPropertySet.Prop<? extends T> prop, T value) {
		if (prop == PROP_SHAPE) {
			setShape((OccShape) value, true);
			return;
		}
		T inherited = d_parent != null ? d_parent.getProperty(prop) : prop.defVal;
		if (Objects.equals(value, inherited))
			remove(prop);
		else
			put(prop, value);
	}

	/** Removes the local definition of the property. */
	public void remove(IPropertySet.Prop<?> prop) {
		if (prop == PROP_SHAPE) {
			pauseUpdates();
			for (IPropertySet.Prop<?> p : SHAPE_PARTS)
				remove(p);
			resumeUpdates();
			return;
		}
		if (d_data.containsKey(prop.key)) {
			d_data.remove(prop.key);
			changedEvt(prop);
		}
	}

	private void put(IPropertySet.Prop<?> prop, Object value) {
		if (d_data.containsKey(prop.key) && Objects.equals(d_data.get(prop.key), value))
			return;
		d_data.put(prop.key, value);
		changedEvt(prop);
	}

	private void setShape(OccShape shape, boolean ifNotDefault) {
		pauseUpdates();
		if (ifNotDefault) {
			setIfNotDefault(PROP_VEHICLE_SHAPE, shape.vehicleShape);
			if (shape.shoulderWidth != null)
				setIfNotDefault(PROP_DIAMETER, shape.shoulderWidth);
			if (shape.height != null)
				setIfNotDefault(PROP_HEIGHT, shape.height);
		} else {
			put(PROP_VEHICLE_SHAPE, shape.vehicleShape);
			if (shape.shoulderWidth != null)
				put(PROP_DIAMETER, shape.shoulderWidth);
			if (shape.height != null)
				put(PROP_HEIGHT, shape.height);
		}
		resumeUpdates();
	}

	/* ---- ICompElement ---- */

	@Override
	public String getName() {
		return getProperty(PROP_NAME);
	}

	@Override
	public void setName(String name) {
		put(PROP_NAME, name);
	}

	@Override
	public Set<Object> getPropTypes(int flags) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object key) {
		if (key instanceof IPropertySet.Prop)
			return getProperty((IPropertySet.Prop<?>) key);
		if (key instanceof IsLocalProp)
			return isDefinedLocally(((IsLocalProp<?>) key).prop);
		if (key == PROP_PROF_PARENT)
			return d_parent;
		if (key == NamedMerlinObj.NAME)
			return getName();
		return NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(Object key, T value) {
		if (key == PROP_SHAPE) {
			setShape((OccShape) value, false);
		} else if (key instanceof IPropertySet.Prop) {
			put((IPropertySet.Prop<?>) key, value);
		} else if (key instanceof IsLocalProp) {
			IPropertySet.Prop<?> prop = ((IsLocalProp<?>) key).prop;
			if ((Boolean) value)
				setProperty(prop, getProperty(prop));
			else
				remove(prop);
		} else if (key == PROP_PROF_PARENT) {
			setProfParent((OccProfile) value);
		} else if (key == NamedMerlinObj.NAME) {
			setName((String) value);
		}
	}

	/* ---- IRestorable ---- */

	@Override
	public OccProfile clone() {
		OccProfile ret = (OccProfile) super.clone();
		ret.d_data = new LinkedHashMap<>(d_data);
		return ret;
	}

	@Override
	public Object getRestoreObj() {
		return clone();
	}

	@Override
	public void restoreFrom(Object restoreObj) {
		OccProfile other = (OccProfile) restoreObj;
		d_data = new LinkedHashMap<>(other.d_data);
		d_parent = other.d_parent;
		changedEvt();
	}

	@Override
	public String toString() {
		return getName();
	}
}
