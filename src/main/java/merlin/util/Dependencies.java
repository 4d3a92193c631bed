/*
 * Finds which model objects reference which others, for example agents referencing behaviors and
 * profiles, or imported geometry referencing materials. Each ReferencingType constant pairs a
 * source class with a way to pull its sources from MerlinData, a GetDeps lambda that reports each
 * outgoing reference to a callback, and the target classes it can produce. The getObjReferences
 * overloads turn a class, a Type bitmask or a class predicate into one class filter plus a target
 * predicate. They all end in the collection-level overload, whose callback drops null or filtered
 * ends and passes each accepted source–target pair to the consumer.
 */
package merlin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.material.Material;

import org.jscience.physics.units.NonSI;

import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class Dependencies {
	/**
	 * Matches a class that is a subtype or a supertype of any listed class, so a filter class and
	 * a declared target class match whichever of them is broader; an empty list matches nothing.
	 */
	private static final class ClassTest<T> implements Predicate<Class<? extends T>> {
		private final Class<? extends T>[] types;
		
		public ClassTest (final Class<? extends T>... types) {
			this.types = types;
		}
		
		@Override
		public boolean test (final Class<? extends T> type2) {
			for (final Class<? extends T> type1 : types) {
				if (type1.isAssignableFrom(type2) || type2.isAssignableFrom(type1)) { return true; }
			}
			return false;
		}
	}
	
	/**
	 * Reports every reference held by one source object through the callback, one addRef or
	 * addRefs call per reference or group.
	 */
	private interface GetDeps<SrcType extends IMerlinObj> {
		public void get (SrcType obj, IGetDepsCallback srcCallback);
	}
	
	/**
	 * A false return from addRef asks the reporting code to stop; only the code that checks the
	 * result actually stops.
	 */
	private interface IGetDepsCallback {
		public abstract boolean addRef (IMerlinObj src, IMerlinObj target);
		
		/**
		 * Stops at the first target whose addRef returns false and returns false; an empty
		 * collection returns true.
		 */
		default public boolean addRefs (final IMerlinObj src, final Collection<? extends IMerlinObj> targets) {
			for (final IMerlinObj target : targets) {
				if ( !addRef(src, target)) return false;
			}
			return true;
		}
		
		public abstract <TargetT extends IMerlinObj> boolean addRefs (IMerlinObj src, Class<TargetT> tclass,
		        Collection<? extends TargetT> targets);
	}
	
	/**
	 * Each constant lists the source class, how to gather sources from MerlinData, how to report
	 * their references, and the target classes used to skip constants whose targets the class
	 * filter rejects.
	 */
	private enum ReferencingType {
		/**
		 * References the behavior, the parent profile and a locally defined vehicle shape.
		 */
		AGENTS(EgressAgent.class, data -> data.agents.getMembers(), (obj, callback) -> {
			callback.addRef(obj, obj.getBehavior());
			callback.addRef(obj, obj.getProfile().getProfParent());
			// The vehicle shape is reported only when the agent's own profile defines it locally.
			if (obj.getProfile().isDefinedLocally(OccProfile.PROP_SHAPE)) {
				callback.addRef(obj, ((OccProfile.OccShape) obj.getProfile().getProperty(OccProfile.PROP_SHAPE)).vehicleShape);
			}
		}, Behavior.class, OccProfile.class, VehicleShape.class),
		/**
		 * References profiles (including those of the group templates), behaviors and the component.
		 */
		OCC_SOURCES(OccSourceObj.class, data -> data.occSources.getMembers(), (obj, callback) -> {
			// Profiles go into a LinkedIdentityHashSet so that template profiles added below that
			// are already present by identity are reported once.
			final Set<OccProfile> profiles = obj.get(OccSourceObj.PROP_PROFILE_DIST).getUnique(LinkedIdentityHashSet.class);
			// Group templates are considered only when theUtil.gt0 accepts the group proportion,
			// read in percent.
			if (theUtil.gt0(obj.get(OccSourceObj.PROP_GROUP_PROPORTION).getValue(NonSI.PERCENT), 0)) {
				final List<OccGroupTypeObj> occGroupTemplates = obj.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST).getUnique(ArrayList.class);
				for (final OccGroupTypeObj groupTemplate : occGroupTemplates) {
					// Only templates that specify their own profiles add profiles, taken from the
					// keys of their profile data.
					if (groupTemplate.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES).booleanValue()) {
						profiles.addAll(groupTemplate.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA).keySet());
					}
				}
			}
			final List<Behavior> behaviors = obj.get(OccSourceObj.PROP_BEHAVIOR_DIST).getUnique(ArrayList.class);
			// The boolean results are not checked here, so a stop request ends only the current
			// collection, and the behaviors and component are still reported.
			callback.addRefs(obj, profiles);
			callback.addRefs(obj, behaviors);
			callback.addRef(obj, obj.getComponent());
		}, Behavior.class, OccProfile.class, IEgressConnector.class, IEgressOccupiable.class),
		/**
		 * References the vehicle shape.
		 */
		OCC_PROFILES(OccProfile.class, data -> data.profiles.getMembers(), (obj, callback) -> {
			final OccProfile.OccShape shape = obj.getProperty(OccProfile.PROP_SHAPE);
			callback.addRef(obj, shape.vehicleShape);
		}, VehicleShape.class),
		/**
		 * References the exit doors.
		 */
		GOTO_EXITS(GotoExits.class, data -> data.behaviors.flatten(GotoExits.class), (obj, callback) -> {
			callback.addRefs(obj, obj.get(GotoExits.PROP_EXITS));
		}, EgressDoor.class),
		/**
		 * References the elevators.
		 */
		GOTO_ELEVATORS(GotoElevators.class, data -> data.behaviors.flatten(GotoElevators.class), (obj, callback) -> {
			callback.addRefs(obj, obj.getElevators());
		}, Elevator.class),
		/**
		 * References the rooms.
		 */
		GOTO_ROOMS(GotoRooms.class, data -> data.behaviors.flatten(GotoRooms.class), (obj, callback) -> {
			callback.addRefs(obj, obj.getRooms());
		}, IEgressOccupiable.class),
		/**
		 * Reports every assisted evacuation team the behavior waits for.
		 */
		WAIT_FOR_ASSISTANCE(WaitForAssistance.class, data -> data.behaviors.flatten(WaitForAssistance.class),
				(obj, callback) -> {
					callback.addRefs(obj, obj.get(WaitForAssistance.TEAMS));
				}, AssistedEvacTeam.class),
		/**
		 * Reports the single team that performs the assistance.
		 */
		ASSIST_OCCUPANTS(AssistOccupants.class, data -> data.behaviors.flatten(AssistOccupants.class), (obj, callback) -> {
			callback.addRef(obj, obj.get(AssistOccupants.TEAM));
		}, AssistedEvacTeam.class),
		/**
		 * Reports the occupant group to join.
		 */
		JOIN_OCCUPANT_GROUP(JoinOccGroup.class, data -> data.behaviors.flatten(JoinOccGroup.class), (obj, callback) -> {
			callback.addRef(obj, obj.getGroup());
		}, OccGroupObj.class),
		IMPORTED_GEOM(ImportedGeom.class, data -> data.sceneGeom.getMembers(), (obj, callback) -> {
			// Number of geometry primitives whose display properties are walked below.
			final int numPrims = obj.getGeom().getNumPrims(7);
			final IPropsSrc displayProps = obj.getDisplayProps();
			// walk runs of primitives sharing the same display properties
			for (int prim = 0; prim < numPrims;) {
				// Reports the material of the first primitive in each run and abandons the walk as
				// soon as the callback asks to stop.
				if ( !callback.addRef(obj, (Material) displayProps.get(prim).getMaterial())) return;
				// Skips the rest of the run. For example, 10 primitives in runs of 4 and 6: prim 0
				// is reported, then prim 4, and the loop ends at 10.
				prim += displayProps.getUniformCount(prim, numPrims - prim);
			}
		}, Material.class),
		/**
		 * Reports the agents listed in the team's assist order.
		 */
		AE_TEAMS(AssistedEvacTeam.class, data -> data.assistedEvacTeams.getMembers(), (obj, callback) -> {
			callback.addRefs(obj, obj.getProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER));
		}, EgressAgent.class),
		OCC_GROUP_TYPES(OccGroupTypeObj.class, data -> data.occGroupTypes.getMembers(), (obj, callback) -> {
			// Profiles are reported only when the group type specifies its own profiles.
			if (obj.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES).booleanValue()) {
				for (final OccProfile profile : obj.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA).keySet()) {
					callback.addRef(obj, profile);
				}
			}
		}, OccProfile.class),
		/**
		 * Reports the object each proxy stands for.
		 */
		PROXIES(Proxy.class, data -> data.proxies.getAllProxies(), (obj, callback) -> {
			callback.addRef(obj, obj.getObj());
		}, ICompElement.class);
		public final Class<? extends IMerlinObj> srcType;
		/**
		 * Wraps the typed lambda in an unchecked cast to SrcType, so callers must pass only
		 * srcType instances, as the collection overload does by flattening to srcType.
		 */
		public final GetDeps<IMerlinObj> getDeps; // java doesn't like varying the captured type.
		public final Function<MerlinData, Collection<? extends ICompElement>> getSources;
		/**
		 * Used only to decide whether this constant can yield any target the class filter accepts.
		 */
		public final Class<? extends IMerlinObj>[] targetTypes;
		
		@SuppressWarnings ("unchecked")
		<SrcType extends IMerlinObj> ReferencingType (final Class<SrcType> srcType,
		        final Function<MerlinData, Collection<? extends ICompElement>> getSources, final GetDeps<SrcType> deps,
		        final Class<? extends IMerlinObj>... targetTypes) {
			this.srcType = srcType;
			getDeps = (obj, callback) -> deps.get((SrcType) obj, callback);
			this.getSources = getSources;
			this.targetTypes = targetTypes;
		}
		
		public boolean testTypes (final Predicate<Class<? extends IMerlinObj>> test) {
			return testAny(test, targetTypes);
		}
	}
	
	public enum Type {
		TYPE_ELEVATOR(Elevator.class), TYPE_ROOM(IEgressOccupiable.class), TYPE_PROFILE(OccProfile.class),
		TYPE_BEHAVIOR(Behavior.class), TYPE_MATERIAL(Material.class), TYPE_VEHICLE_SHAPE(VehicleShape.class),
		TYPE_AE_TEAM(AssistedEvacTeam.class), TYPE_DOOR(IEgressConnector.class), TYPE_AGENTS(EgressAgent.class);
		/**
		 * One bit per constant: TYPE_ELEVATOR 1, TYPE_ROOM 2, TYPE_PROFILE 4, up to TYPE_AGENTS
		 * 256, so reordering constants changes every mask.
		 */
		public final int flag = 1 << ordinal();
		public final Class<? extends IMerlinObj> mtype;
		
		Type (final Class<? extends IMerlinObj> type) {
			mtype = type;
		}
	}
	
	private static boolean test (final Predicate<Class<? extends IMerlinObj>> test, final Class<? extends IMerlinObj> type) {
		return test.test(type);
	}
	
	/**
	 * Requires every bit of property; for types 5, property 4 passes but property 6 fails, while
	 * testAny with 6 passes.
	 */
	private static boolean test (final int types, final int property) {
		return (types & property) == property;
	}
	
	private static boolean testAny (final int types, final int properties) {
		return (types & properties) != 0;
	}
	
	private static boolean testAny (final Predicate<Class<? extends IMerlinObj>> test,
	        final Class<? extends IMerlinObj>... types) {
		for (final Class<? extends IMerlinObj> type : types) {
			if (test(test, type)) return true;
		}
		return false;
	}
	
	/**
	 * Builds a ClassTest over the mtype of each Type whose flag is set in the mask; a mask of 0
	 * gives a test that rejects every class, so nothing is reported.
	 */
	private static Pair<Predicate<Class<? extends IMerlinObj>>, Predicate<? super IMerlinObj>> finalizePredicates (
	        final int types, final Predicate<? super IMerlinObj> referencedTest) {
		final List<Class<? extends IMerlinObj>> typesArray = new ArrayList<>();
		for (final Type type : Type.values()) {
			if (test(types, type.flag)) {
				typesArray.add(type.mtype);
			}
		}
		return new Pair<>(new ClassTest<IMerlinObj>(theUtil.toArray(typesArray, Class.class)), referencedTest);
	}
	
	/**
	 * Collects referenced objects once each by identity, in first-seen order. The class filter is
	 * one-way: a target class passes only if it is filterToClass or a subtype of it, unlike the
	 * two-way ClassTest.
	 */
	public static <T extends IMerlinObj> LinkedIdentityHashSet<T> getObjReferences (final MerlinData data,
	        final Class<T> filterToClass, final Predicate<? super T> referencedTest) {
		final LinkedIdentityHashSet<T> out = new LinkedIdentityHashSet<>();
		getObjReferences(data, type -> filterToClass.isAssignableFrom(type), obj -> referencedTest.test((T) obj),
		        (src, obj) -> out.add((T) obj));
		return out;
	}
	
	/**
	 * Same one-way class filter, but each accepted target is handed to the consumer with its
	 * referencing source instead of being collected.
	 */
	public static <T> void getObjReferences (final MerlinData data,
	        final Class<T> filterToClass, final Predicate<? super T> referencedTest,
	        final BiConsumer<? super IMerlinObj, ? super T> onReferenced) {
		Dependencies
		        .getObjReferences(data, type -> filterToClass.isAssignableFrom(type),
		                filterByOriginType -> referencedTest.test((T) filterByOriginType),
		                (filterByOriginType, filteredByReference) -> onReferenced.accept(filterByOriginType,
		                        (T) filteredByReference));
	}
	
	/**
	 * The Type bitmask selects target classes, for example TYPE_PROFILE | TYPE_BEHAVIOR gives 4 |
	 * 8 = 12.
	 */
	public static void getObjReferences (final MerlinData data, final int filterToTypes,
	        final Predicate<? super IMerlinObj> referencedTest,
	        final BiConsumer<? super IMerlinObj, ? super IMerlinObj> onReferenced) {
		final Pair<Predicate<Class<? extends IMerlinObj>>, Predicate<? super IMerlinObj>> pair = finalizePredicates(filterToTypes, referencedTest);
		getObjReferences(data, pair.v1, pair.v2, onReferenced);
	}
	
	public static void getObjReferences (final MerlinData data,
	        final Predicate<? super IMerlinObj> referencedPredicate,
	        final BiConsumer<? super IMerlinObj, ? super IMerlinObj> sendMsgReferenced) {
		// With the always-true class filter, every referencing kind runs and only
		// referencedPredicate limits the results.
		getObjReferences(data, Predicates.alwaysTrue(), referencedPredicate, sendMsgReferenced);
	}
	
	/**
	 * Works on a given collection instead of a whole MerlinData, using the same one-way class
	 * filter as the typed data overload.
	 */
	public static <T extends IMerlinObj> void getObjReferences (final Collection<? extends IMerlinObj> objects,
	        final Class<T> filterToClass, final Predicate<? super T> referencedTest,
	        final BiConsumer<? super IMerlinObj, ? super T> onReferenced) {
		getObjReferences(objects, type -> filterToClass.isAssignableFrom(type), obj -> referencedTest.test((T) obj),
		        (src, obj) -> onReferenced.accept(src, (T) obj));
	}
	
	public static void getObjReferences (final Collection<? extends IMerlinObj> objects,
	        final Predicate<Class<? extends IMerlinObj>> filterToTypes,
	        final Predicate<? super IMerlinObj> referencedPredicate,
	        final BiConsumer<? super IMerlinObj, ? super IMerlinObj> shouldKeepGoing) {
		// Keeps no state beyond the captured filters and consumer, so one instance serves every
		// source.
		class MyGetDepsCallback implements IGetDepsCallback {
			@Override
			public boolean addRef (IMerlinObj origin, IMerlinObj target) {
				// A missing source or target is skipped, and reporting continues.
				if (origin == null || target == null) return true;
				// Tests the target's runtime class, so a target passes only by its actual class
				// and not by the class declared in targetTypes.
				if ( !filterToTypes.test(target.getClass())) return true;
				if (referencedPredicate.test(target)) {
					// The false result stops only a GetDeps lambda that checks it, such as the
					// addRefs loop or the imported-geometry walk.
					if (shouldKeepGoing == null) return false; // for validating that references exist.
					shouldKeepGoing.accept(origin, target);
				}
				return true;
			}
			
			@Override
			public <TargetT extends IMerlinObj> boolean addRefs (final IMerlinObj src, final Class<TargetT> tclass,
			        final Collection<? extends TargetT> targets) {
				// Rejects the whole collection by its declared class and returns true so that
				// reporting continues.
				return filterToTypes.test(tclass) ? addRefs(src, targets) : true;
			}
		}
		final MyGetDepsCallback msg = new MyGetDepsCallback();
		// Each kind whose declared targets can pass the filter runs over the members that
		// MerlinUtil.flatten extracts from objects for its source class.
		for (final ReferencingType type0 : ReferencingType.values()) {
			if (type0.testTypes(filterToTypes)) {
				final Collection<? extends IMerlinObj> sources = MerlinUtil.flatten(objects, type0.srcType);
				for (final IMerlinObj source : sources) {
					type0.getDeps.get(source, msg);
				}
			}
		}
	}
	
	public static void getObjReferences (final MerlinData data,
	        final Predicate<Class<? extends IMerlinObj>> filterToTypes,
	        final Predicate<? super IMerlinObj> referencedPredicate,
	        final BiConsumer<? super IMerlinObj, ? super IMerlinObj> shouldKeepGoing) {
		for (final ReferencingType type0 : ReferencingType.values()) {
			// Checks the targets first, so only kinds that can yield an accepted target fetch
			// their sources from the data.
			if (testAny(filterToTypes, type0.targetTypes)) {
				final Collection<? extends ICompElement> sources = type0.getSources.apply(data);
				// The collection overload then runs every kind that passes the filter over these
				// sources, and each kind keeps only members of its own source class.
				getObjReferences(sources, filterToTypes, referencedPredicate, shouldKeepGoing);
			}
		}
	}
}
