/*
 * Builds the simulator's JSON input in one pass over the model. writeInputFile copies the run
 * settings into par, then toJSON builds the navigation meshes, walks the floors and the elevators
 * group, and only afterwards writes the doors, profiles, behaviours and occupants. The identity
 * map d_ids holds the state these steps share: it maps each written room, door, profile and
 * behaviour to its index in its own array, so later sections can refer to earlier ones, and
 * anything not written becomes -1. That order is needed because doors look up room ids, GotoExits
 * actions look up door ids, and occupants look up room, profile and behaviour ids.
 */
package merlin.actions;

import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.egress.Floor;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.io.IOUtil;
import merlin.io.inferno.InfernoGeom;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.LineSeg;

/**
 * Writes the simulator input (JSON, read by the simulator engine): the run's parameters, the floors, the
 * rooms, stairs and elevator cars with their navigation meshes, the doors, the elevators, the profiles, the
 * behaviours and the occupants. Only enabled components are written; each object gets an id (its index in
 * its list) that the others refer to (-1 for none). Lengths are in metres, times in seconds. Rooms and
 * doors carry a label of their floor, groups and name joined by "->", as the result histories name them.
 */
@SuppressWarnings("unchecked")
public class WriteMesh
{
	private static final Unit<?> SPEED = SI.METER.divide(SI.SECOND);
	/**
	 * Per second per metre, the unit in which the specific flow rate is passed to the simulator.
	 */
	private static final Unit<?> SPECIFIC_FLOW = Unit.ONE.divide(SI.SECOND).divide(SI.METER);

	private final MerlinData d_data;
	private final InfernoUtil.KBInfo d_kb;
	/**
	 * Keyed by each mesh's source object; the identity maps compare keys by reference, so distinct
	 * objects that are equal still get separate entries.
	 */
	private final Map<Object, InfernoGeomBuilder> d_meshes = new IdentityHashMap<>();
	/**
	 * Ids start at 0 in each kind's array, so an id only has meaning together with the array it
	 * indexes.
	 */
	private final Map<Object, Integer> d_ids = new IdentityHashMap<>();
	private final Map<IEgressConnector, String> d_doorPaths = new IdentityHashMap<>();
	private final List<IEgressConnector> d_doorList = new ArrayList<>();
	/**
	 * Doors found through rooms and stairs are held here with their group path until doors() runs,
	 * so that a door which is itself a floor member keeps the label it got during the walk.
	 */
	private final Map<IEgressConnector, String> d_compDoorPaths = new IdentityHashMap<>();
	private final List<IEgressConnector> d_compDoors = new ArrayList<>();
	private final JSONArray d_rooms = new JSONArray();
	private final JSONArray d_elevators = new JSONArray();

	private WriteMesh(MerlinData data, InfernoUtil.KBInfo kb)
	{
		d_data = data;
		d_kb = kb;
	}

	/**
	 * Writes the input file; sets the simulation parameters of par from the model (its output file names
	 * are the caller's); adds the counts and the problems found to kb.
	 */
	public static void writeInputFile(MerlinData data, String filename, InfernoUtil.KBInfo kb, Param par)
			throws IOException
	{
		// par is filled before toMap is called below, so the written params include the model's
		// settings.
		setParams(data.simParams, par);
		JSONObject root = new WriteMesh(data, kb).toJSON();
		root.put("params", new JSONObject(par.toMap()));
		// try-with-resources closes the writer even when writing the JSON throws.
		try (PrintWriter out = IOUtil.newPrintWriterUTF8(new File(filename))) {
			root.writeJSONString(out);
		}
	}

	private static void setParams(SimParams sp, Param par)
	{
		par.t_max_enabled = sp.runTimeMaxFlag;
		par.t_max = sp.runTimeMax.getValue(SI.SECOND);
		par.dt_status = sp.dtStatus.getValue(SI.SECOND);
		par.dt_csv = sp.dtCSV.getValue(SI.SECOND);
		par.dt_snapshot = sp.dtSnapshot.getValue(SI.SECOND);
		par.door_boundary_layer = sp.doorBoundaryLayer.getValue(SI.METER);
		// With door queues on, the maximum specific flow rate is used, otherwise the steering
		// value; either is converted to 1/(s·m).
		par.specific_flow = (sp.useDoorQueues ? sp.specificFlowrateMax : sp.specificFlowSteering).getValue(SPECIFIC_FLOW);
		par.min_flow_factor = sp.minFlowrateFactor;
	}

	private JSONObject toJSON()
	{
		// Problems found while building the meshes go into kb.errors; rooms without a built mesh
		// get an empty triangle list later.
		for (InfernoGeomBuilder b : InfernoUtil.constructMeshes(d_data, InfernoUtil.collectInfernoGeom(d_data),
				d_kb.errors))
			d_meshes.put(b.getSource().source, b);

		JSONArray floors = new JSONArray();
		for (Floor floor : d_data.floors.getMembers(Floor.class)) {
			// The floor is appended before its components are walked, so floors.size() - 1 is this
			// floor's id.
			floors.add(obj("id", floors.size(), "name", floor.getName(), "z", floor.getWorkingZ().getValue(SI.METER)));
			addComps(floor, floor.getName(), floors.size() - 1);
		}
		// Components of the elevators group belong to no floor, so they get floor -1.
		addComps(d_data.elevators, d_data.elevators.getName(), -1);
		// This count includes stairs and elevator cars, because all of them go into d_rooms.
		d_kb.rooms = d_rooms.size();
		// The error is recorded, but writing goes on and still produces a file.
		if (d_rooms.isEmpty())
			d_kb.errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("The model has no rooms."),
					Intl.intl("Draw or extract the rooms of the model.")));

		JSONObject root = new JSONObject();
		root.put("floors", floors);
		root.put("rooms", d_rooms);
		root.put("doors", doors());
		root.put("elevators", d_elevators);
		JSONArray profiles = new JSONArray();
		for (OccProfile p : d_data.profiles.getDeepMembers(OccProfile.class)) {
			// Profile ids are registered here, before occupants() needs them.
			d_ids.put(p, profiles.size());
			profiles.add(obj("id", profiles.size(), "name", p.getName()));
		}
		root.put("profiles", profiles);
		root.put("behaviors", behaviors());
		root.put("occupants", occupants());
		return root;
	}

	/** Adds the rooms, stairs and elevator cars of the group and notes its doors. */
	private void addComps(Composite<?> group, String path, int floor)
	{
		for (ICompElement e : group.getMembers()) {
			// The label is built from the parent path and this member's name; for a nested group
			// it becomes the path of its members.
			String label = path + "->" + e.getName();
			// A disabled component is skipped whole, so nothing nested under it is written.
			if (e instanceof IEgressComp && !((IEgressComp)e).isEnabled())
				continue;
			if (e instanceof IEgressOccupiable) {
				d_ids.put(e, d_rooms.size());
				String kind = e instanceof EgressCorridor ? "stair" : e instanceof ElevatorRoom ? "elevator" : "room";
				d_rooms.add(obj("id", d_rooms.size(), "name", e.getName(), "label", label, "floor", floor, "kind", kind,
						"tris", triangles(d_meshes.get(e))));
				// These doors are only noted here, under the group path rather than the room
				// label; they are added in doors() unless a floor member already added them.
				List<IEgressConnector> doors = new ArrayList<>();
				((IEgressComp)e).getConnectors(doors); // a stair's doors
				if (e instanceof EgressRoom)
					doors.addAll(((EgressRoom)e).getDoors()); // with an elevator car's doors
				for (IEgressConnector d : doors) {
					d_compDoors.add(d);
					d_compDoorPaths.put(d, path);
				}
			} else if (e instanceof IEgressConnector) {
				addDoor((IEgressConnector)e, path);
			} else if (e instanceof Composite) {
				// The recursion runs first, so by the time the car list is built, every enabled
				// car already has an id.
				addComps((Composite<?>)e, label, floor);
				if (e instanceof Elevator) {
					JSONArray cars = new JSONArray();
					for (ElevatorRoom car : ((Elevator)e).getMembers(ElevatorRoom.class)) {
						// Cars that were not written are left out, e.g. an elevator with three
						// cars, one of them disabled, lists two room ids.
						if (d_ids.containsKey(car))
							cars.add(d_ids.get(car));
					}
					d_elevators.add(obj("id", d_elevators.size(), "name", e.getName(), "rooms", cars));
				}
			}
		}
	}

	private void addDoor(IEgressConnector door, String path)
	{
		// The first path a door is reached by gives its label; later calls for the same door
		// change nothing.
		if (door.isEnabled() && !d_doorPaths.containsKey(door)) {
			d_doorPaths.put(door, path + "->" + door.getName());
			d_doorList.add(door);
		}
	}

	private JSONArray doors()
	{
		// the doors of the rooms and stairs that are not members of a floor (stair ends, elevator doors)
		for (IEgressConnector door : d_compDoors)
			addDoor(door, d_compDoorPaths.get(door));
		JSONArray doors = new JSONArray();
		for (IEgressConnector door : d_doorList) {
			// Door ids follow d_doorList order: members found during the walk come first, then the
			// deferred doors of rooms and stairs.
			d_ids.put(door, doors.size());
			JSONArray rooms = new JSONArray();
			for (IEgressOccupiable r : door.getConnectedComps())
				rooms.add(r != null && d_ids.containsKey(r) ? d_ids.get(r) : -1);
			Point3d[] ends = ends(door);
			doors.add(obj("id", doors.size(), "name", door.getName(), "label", d_doorPaths.get(door), "width",
					door.getUDWidth().getValue(SI.METER), "exit", door.isExit(), "rooms", rooms, "p1", point(ends[0]),
					"p2", point(ends[1])));
			if (door.isExit())
				d_kb.exits++;
		}
		d_kb.doors = doors.size();
		// Only a warning: a model without exits is still written.
		if (d_kb.exits == 0)
			d_kb.errors.add(new SimError(SimError.Level.MODERATE, Intl.intl("The model has no exits."),
					Intl.intl("Add a door on the outside edge of a room.")));
		return doors;
	}

	/** @return the ends of the door's line across the opening */
	private Point3d[] ends(IEgressConnector door)
	{
		List<InfernoGeom> geoms = new ArrayList<>();
		door.getInfernoGeom(geoms);
		for (InfernoGeom g : geoms) {
			// The first geometry that yields any line segment decides the ends.
			List<LineSeg> segs = GeomUtil.convertToLineSegs(d_data.simParams.edgeError, g.geom);
			if (!segs.isEmpty())
				return new Point3d[] { segs.get(0).p1, segs.get(0).p2 };
		}
		// With no segment, the opposite corners of the door's bounding box are used instead.
		return new Point3d[] { door.getBounds().getMin(), door.getBounds().getMax() };
	}

	private JSONArray behaviors()
	{
		JSONArray behaviors = new JSONArray();
		for (Behavior b : d_data.behaviors.getDeepMembers(Behavior.class)) {
			// The behaviour's id is registered before its actions are built, so occupants can
			// refer to it.
			d_ids.put(b, behaviors.size());
			JSONArray actions = new JSONArray();
			for (IBehaviorAction a : b.getDeepMembers(IBehaviorAction.class)) {
				// The action type is the simple class name, e.g. GotoExits.
				JSONObject action = obj("type", a.getClass().getSimpleName(), "name", a.getName(), "terminal",
						a.isTerminal());
				if (a instanceof GotoExits) {
					JSONArray exits = new JSONArray(); // none: any exit
					for (EgressDoor d : ((GotoExits)a).get(GotoExits.PROP_EXITS)) {
						// Exits that were not written have no id and are left out of the list.
						if (d_ids.containsKey(d))
							exits.add(d_ids.get(d));
					}
					action.put("exits", exits);
				}
				actions.add(action);
			}
			behaviors.add(obj("id", behaviors.size(), "name", b.getName(), "actions", actions));
		}
		return behaviors;
	}

	private JSONArray occupants()
	{
		JSONArray occs = new JSONArray();
		for (EgressAgent a : d_data.agents.getDeepMembers(EgressAgent.class)) {
			// Disabled occupants are dropped silently; only enabled ones outside a written room
			// are reported.
			if (!a.isEnabled())
				continue;
			if (a.getRoom() == null || !d_ids.containsKey(a.getRoom())) {
				d_kb.errors.add(new SimError(SimError.Level.MODERATE,
						String.format(Intl.intl("Occupant %s is not in an enabled room and is left out."), a.getName()),
						Intl.intl("Move the occupant into a room."), a));
				continue;
			}
			// When the profile has a parent, the occupant refers to the parent, which is one of
			// the written profiles.
			OccProfile prof = a.getProfile().getProfParent() != null ? a.getProfile().getProfParent() : a.getProfile();
			Behavior beh = a.getBehavior();
			// An occupant without a behaviour starts with no delay.
			double delay = beh == null ? 0 : beh.getDelayVal(new Random(), a.getProfileSeed()).getValue(SI.SECOND);
			occs.add(obj("id", occs.size(), "name", a.getName(), "pos", point(a.getLocation()), "room",
					d_ids.get(a.getRoom()), "profile", id(prof), "behavior", id(beh), "speed",
					a.calcDistributedProfileVal(OccProfile.PROP_MAXVEL, new Random()).getValue(SPEED), "diameter",
					a.getShoulderWidth().getValue(SI.METER), "delay", delay));
		}
		// Counts only the occupants actually written.
		d_kb.occupants = occs.size();
		return occs;
	}

	private int id(Object o)
	{
		// Both null and an object that was never written map to -1.
		Integer id = o == null ? null : d_ids.get(o);
		return id == null ? -1 : id;
	}

	/** @return the triangles of the mesh, 9 coordinates each */
	private static JSONArray triangles(InfernoGeomBuilder mesh)
	{
		JSONArray tris = new JSONArray();
		// A room with no built mesh gets an empty list.
		if (mesh == null)
			return tris;
		List<Point3d> pts = mesh.getPoints();
		for (InfernoGeomBuilder.NavTriangle t : mesh.getTriangles()) {
			// Each triangle's three vertex indices expand to 9 numbers, so two triangles give 18.
			for (int i : new int[] { t.i1, t.i2, t.i3 })
				tris.addAll(point(pts.get(i)));
		}
		return tris;
	}

	/**
	 * Also used by WriteViews for camera vectors.
	 */
	static JSONArray point(Tuple3d p)
	{
		JSONArray a = new JSONArray();
		a.add(p.x);
		a.add(p.y);
		a.add(p.z);
		return a;
	}

	private static JSONObject obj(Object... keyValues)
	{
		JSONObject o = new JSONObject();
		// Arguments alternate key, value; json-simple's JSONObject is a HashMap, so the written
		// key order need not follow the argument order.
		for (int i = 0; i < keyValues.length; i += 2)
			o.put(keyValues[i], keyValues[i + 1]);
		return o;
	}
}
