/*
 * Converts the one selected egress room into a multi-level elevator. run shows a reused dialog
 * and, under a read lock, calls getNewElevatorInfo to build a plan: shaft solids swept along the
 * travel direction, the rooms they cut, and the objects they remove. After the user confirms, it
 * applies the plan under a write lock inside one undo step through createElevator. createElevator
 * reshapes and deletes first, then searches the changed geometry for floor connections, builds one
 * ElevatorRoom per connection and registers the Elevator. The static dialog keeps its last
 * settings between runs, and getLastTimingModel reads its timing model.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.elevators.ITimingModel;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoExits;
import merlin.geom.GeomLocator;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.NewElevatorDlg;
import merlin.util.Dependencies;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class CreateElevator extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new CreateElevator(), Intl.intl("Create Elevator...,-,Create an Elevator based on the selected room."));

	/**
	 * Created on the first run and reused afterwards, so the dialog keeps its values between runs;
	 * while it is null, getLastTimingModel returns ITimingModel.DEF_MODEL.
	 */
	private static NewElevatorDlg s_elevatorDlg = null;

	/**
	 * Plan computed under the read lock and applied later under the write lock. extrudeVecs holds
	 * the from and to translations, roomFilter picks which rooms count as floor geometry, and
	 * toClean lists the rooms whose geometry the shafts cut.
	 */
	private static class NewElevatorInfo {
		public final List<Pair<EgressRoom, IGeomNode>> roomChanges;
		public final Set<IMerlinObj> deletes;
		public final Vector3d[] extrudeVecs;
		public final Predicate<EgressRoom> roomFilter;
		public final Collection<EgressRoom> toClean;

		public NewElevatorInfo(List<Pair<EgressRoom, IGeomNode>> roomChanges, Set<IMerlinObj> deletes, Vector3d[] extrudeVecs, Predicate<EgressRoom> roomFilter,
			Collection<EgressRoom> toClean) {
			this.roomChanges = roomChanges;
			this.deletes = deletes;
			this.extrudeVecs = extrudeVecs;
			this.roomFilter = roomFilter;
			this.toClean = toClean;
		}
	}

	/**
	 * Registering for EgressRoom selection changes and calling update(null) at once makes the
	 * enabled state correct before any selection event arrives.
	 */
	public CreateElevator() {
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}

	@Override
	public void update(Events events) {
		MerlinData md = MerlinApp.getApp().getData();
		// Enabled only when exactly one EgressRoom is selected, nothing else is selected, and that
		// room is not already an ElevatorRoom.
		setEnabled(md.selection.isExclusive(EgressRoom.class) && !md.selection.isExclusive(ElevatorRoom.class) && md.selection.getSelectionCount(EgressRoom.class) == 1);
	}

	public static ITimingModel getLastTimingModel() {
		if (s_elevatorDlg == null)
			return ITimingModel.DEF_MODEL;

		return s_elevatorDlg.getTimingModel();
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		Set<EgressRoom> toConvert = md.selection.getSelected(EgressRoom.class);
		// Repeats the enable test, since run may be reached while the selection differs from the
		// last update.
		if (toConvert.size() != 1 || (toConvert.iterator().next() instanceof ElevatorRoom))
			return;

		NewElevatorInfo neInfo = null;
		Set<IMerlinObj> exits = new LinkedIdentityHashSet<>();
		boolean deleteObjs = false;
		// The dialog and all planning run under the read lock; the write lock is taken only after
		// endRead, and each early return still releases the read lock in finally.
		md.beginRead();
		try {
			if (s_elevatorDlg == null) {
				s_elevatorDlg = new NewElevatorDlg(app.getActiveFrame(), md);
			}

			EgressRoom baseRoom = toConvert.iterator().next();
			// getCurrentName only peeks at the generated name; nextName is called after a
			// successful create, so a cancelled dialog uses up no name.
			s_elevatorDlg.load(md, md.elevators.getNameGen().getCurrentName(), baseRoom);
			if (s_elevatorDlg.doModal() != 1)
				return;

			// Read back because the dialog may change which room is the base.
			baseRoom = s_elevatorDlg.getBaseRoom();

			neInfo = getNewElevatorInfo(md, baseRoom, s_elevatorDlg.getTravelDir(), s_elevatorDlg.getFloorBounds());

			// Among references to doors marked for deletion, each one held by a GotoExits script
			// adds the referenced door r to exits; such exits block creation.
			Dependencies.getObjReferences(md, Filters.<IMerlinObj>accept(neInfo.deletes).and(o -> o instanceof EgressDoor), (o, r) -> {
				if (o instanceof GotoExits)
					exits.add(r);
			});

			if (!exits.isEmpty()) {
				String msg = String.format(Intl.intl("The resulting elevator shaft passes through %d referenced exits.\n" + "The exits must be manually deleted before creating the elevator.\n"
					+ "Click OK to cancel the elevator and highlight the exits."), exits.size());
				// OK does not return; it falls through to the write phase, which selects the exits
				// instead of building anything.
				if (JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.intl("Exits in Elevator Shaft"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE) != JOptionPane.OK_OPTION)
					return;
			} else if (neInfo.deletes.size() - 1 - baseRoom.getDoors().size() > 0) {
				String msg = String.format(Intl.intl("Creation of the elevator shaft requires %d objects to be deleted.\n" + "Would you like to continue (Click No to highlight the deletion objects)?"),
					neInfo.deletes.size());
				int res = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.intl("Delete Objects in Elevator Shaft?"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				// No means highlight the objects to delete instead of creating; Cancel or closing
				// the dialog aborts.
				if (res == JOptionPane.NO_OPTION) {
					deleteObjs = true;
				} else if (res != JOptionPane.YES_OPTION) {
					return;
				}
			}
		} finally {
			md.endRead();
		}

		// The failure is kept and reported only after the write lock is released.
		Exception ex = null;
		md.beginWrite();
		try {
			if (!exits.isEmpty()) {
				md.selection.set(exits);
			} else if (deleteObjs) {
				md.selection.set(neInfo.deletes);
			} else {
				// Every change below, including room reshaping and deletion, falls in one undo
				// step; Undo.end receives false when createElevator throws.
				Undo.begin(Intl.intl("Create Elevator"));
				boolean success = false;
				try {
					NewElevatorInfo info = neInfo;
					createElevator(md, s_elevatorDlg.getName(), s_elevatorDlg.getNominalLoad(), info, s_elevatorDlg.getBaseRoom(), s_elevatorDlg.getTimingModel(),
						s_elevatorDlg.getCallDistance(), s_elevatorDlg.isDoubleDeck());
					md.elevators.getNameGen().nextName();

					// Runs after creation, on the rooms whose geometry the shafts cut.
					EgressRoom.cleanup(md, info.toClean);
					success = (ex == null);
				} catch (Exception e) {
					ex = e;
				} finally {
					Undo.end(md, success);
				}
			}
		} finally {
			md.endWrite();
		}

		if (ex != null) {
			ex.printStackTrace();
			app.error(Intl.intl("Elevator Create Error"), String.format(Intl.intl("The elevator could not be created:%n%s"), ex.getLocalizedMessage()));
		}
	}

	/**
	 * Builds the plan: extrusion vectors, shaft solids, then the shafts subtracted from every room
	 * the filter accepts. A missing floor bound becomes an infinite z limit, so the filter then
	 * accepts all floors in that direction.
	 */
	public static NewElevatorInfo getNewElevatorInfo(MerlinData md, EgressRoom baseRoom, Vector3d travelDir, Floor[] floorBounds) {
		Vector3d[] extrudeVecs = getExtrusionVecs(md, baseRoom, travelDir, floorBounds);
		Model[] shafts = getElevatorShafts(md, baseRoom, extrudeVecs[0], extrudeVecs[1]);

		UnitDouble minz = floorBounds[0] != null ? floorBounds[0].getWorkingZ() : new UnitDouble(Double.NEGATIVE_INFINITY, SI.METER);
		UnitDouble maxz = floorBounds[1] != null ? floorBounds[1].getWorkingZ() : new UnitDouble(Double.POSITIVE_INFINITY, SI.METER);

		Set<IMerlinObj> deletes = new LinkedIdentityHashSet<>();
		Predicate<EgressRoom> roomFilter = new Predicate<EgressRoom>() {
			@Override
			public boolean test(EgressRoom r) {
				// Elevator rooms and the base room are never cut or connected; other rooms pass
				// only if their floor's working z lies within [minz, maxz], both ends included.
				if (r instanceof ElevatorRoom || r == baseRoom)
					return false;

				UnitDouble z = ElevatorUtil.getFloor(md, r).getWorkingZ();
				return z.compareTo(minz) >= 0 && z.compareTo(maxz) <= 0;
			}
		};

		List<Pair<EgressRoom, IGeomNode>> roomChanges = new ArrayList<>();
		List<EgressRoom> toClean = new ArrayList<>();
		for (Model shaft : shafts) {
			subtractShaft(md, shaft, roomFilter, roomChanges, deletes, toClean::add);
		}

		Set<IEgressConnector> doorsToDelete = baseRoom.getDoors();
		deletes.add(baseRoom);
		deletes.addAll(doorsToDelete);
		// Objects that depend on the planned deletions are added to the same identity set, so an
		// object already listed is not added twice.
		deletes.addAll(Delete.collectObjs(md, deletes));

		return new NewElevatorInfo(roomChanges, deletes, extrudeVecs, roomFilter, toClean);
	}

	/**
	 * Order matters: rooms are reshaped and objects deleted first, so the connection search in
	 * findConnectionOffsets sees the geometry the shaft leaves behind. Throws when no floor
	 * geometry connects, which the caller turns into a failed undo step.
	 */
	public static void createElevator(MerlinData md, String name, UnitDouble nominalLoad, NewElevatorInfo info, EgressRoom baseRoom, ITimingModel timeModel, UnitDouble callDistance, boolean isDoubleDeck)
		throws Exception {
		for (Pair<EgressRoom, IGeomNode> roomChng : info.roomChanges) {
			// An undo restore entry is recorded before each room's geometry is replaced.
			Undo.insertUndoEntry_restore(md, roomChng.v1);
			roomChng.v1.setGeom(roomChng.v2);
		}

		Delete.deleteAll(md, info.deletes);

		List<Vector3d> offsets = findConnectionOffsets(md, baseRoom, info.extrudeVecs[0], info.extrudeVecs[1], info.roomFilter);
		List<ElevatorRoom> elevRooms = createElevatorRooms(baseRoom, offsets);
		if (elevRooms.isEmpty()) {
			throw new Exception(Intl.intl("Resulting elevator did not connect to any floor geometry."));
		}

		assert elevRooms.size() == offsets.size();

		Elevator elevator = new Elevator(name);
		elevator.addAll(elevRooms);
		elevator.setDoubleDeck(isDoubleDeck);

		// Offsets come sorted by ascending z, so the lowest level is the discharge room unless one
		// offset has zero length.
		ElevatorRoom dischargeRoom = elevRooms.get(0);
		for (int i = 0; i < offsets.size(); i++) {
			Vector3d offset = offsets.get(i);
			ElevatorRoom room = elevRooms.get(i);

			double dist = offset.length();
			// A zero-length offset (within 1e-6) marks the copy at the base room's own position,
			// which becomes the discharge and initial room.
			if (theUtil.eq0(dist, 1.0e-6)) {
				dischargeRoom = room;
			}

			room.setName(null);

			// Travel time comes from the straight-line offset length. Example: an offset of 3.5 m
			// gets timeModel.getTime(3.5) seconds, stored as both travel times with zero delay.
			double time = timeModel.getTime(dist);
			UnitDouble travelTime = new UnitDouble(time, SI.SECOND);
			Elevator.LevelData ld = new Elevator.LevelData(new UnitDouble(timeModel.getOpenCloseTimes()[0], SI.SECOND), new UnitDouble(timeModel.getOpenCloseTimes()[1], SI.SECOND), travelTime, travelTime,
				new UnitDouble(0.0, SI.SECOND));
			elevator.setLevelData(elevRooms.get(i), ld);
		}

		elevator.setDischargeRoom(dischargeRoom);
		elevator.setInitRoom(dischargeRoom);
		elevator.setNominalLoad(nominalLoad);
		elevator.setCallDistance(callDistance);

		// Appended after the existing elevators.
		AddObject.add(md, md.elevators, md.elevators.getMembers().size(), new Elevator[] { elevator });
	}

	/**
	 * Returns the from and to translations that move the base room's lower bounding corner along
	 * travelDir onto two horizontal planes. Z comes from the bounds of the chosen floors, or of
	 * all floors when either bound is missing.
	 */
	private static Vector3d[] getExtrusionVecs(MerlinData md, EgressRoom baseRoom, Vector3d travelDir, Floor[] fBounds) {
		AABox allFloorsBB = (fBounds[0] == null || fBounds[1] == null ? getBounds(md.floors) : null);

		AABox baseRoomBB = baseRoom.getBounds();

		AABox floor1BB = fBounds[0] != null ? getBounds(fBounds[0]) : allFloorsBB;
		AABox floor2BB = fBounds[1] != null ? getBounds(fBounds[1]) : allFloorsBB;

		double topZ = floor1BB.getMinZ() - baseRoomBB.getHeight();
		double botZ = floor2BB.getMaxZ();

		// When the lower floor's geometry reaches above its working z, botZ is capped 6 inches
		// below the next floor up. If that cap falls under the lower floor, the midpoint is used.
		// Example: floors at 3.0 m and 3.1 m give lim 2.9476 < 3.0, so lim becomes 3.05.
		if (fBounds[1] != null && botZ > fBounds[1].getWorkingZ().getValue(Geometry.LENGTH_UNIT)) {
			Floor bottomFloor = fBounds[1];

			Floor nextFloor = getNextFloorUp(md, bottomFloor);
			if (nextFloor != null) {
				double bottomZ = bottomFloor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
				double nextFloorZ = nextFloor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);

				double nextFloorVariance = UnitDouble.convert(6.0, NonSI.INCH, Geometry.LENGTH_UNIT);
				double lim = nextFloorZ - nextFloorVariance;

				if (lim < bottomZ) {
					lim = (bottomZ + nextFloorZ) * 0.5;
				}

				if (botZ > lim) {
					botZ = lim;
				}
			}
		}

		// Plane (0,0,1,-d) is z = d; scaling travelDir by each intersection parameter gives the
		// translation. Example: travelDir (0,0,1), corner z 4 and botZ 10 give t = 6 and the
		// vector (0,0,6).
		double toT = Inter3D.linePlaneIntersectionT(baseRoomBB.getMin(), travelDir, new Plane3d(0.0, 0.0, 1.0, -botZ), 1.0e-6);
		double fromT = Inter3D.linePlaneIntersectionT(baseRoomBB.getMin(), travelDir, new Plane3d(0.0, 0.0, 1.0, -topZ), 1.0e-6);

		return new Vector3d[] { Util3D.scale(travelDir, fromT), Util3D.scale(travelDir, toT) };
	}

	/**
	 * Picks the floor with the smallest working z strictly above this one (by more than 1e-6); it
	 * returns null when none is higher, and ties keep the first found.
	 */
	private static Floor getNextFloorUp(MerlinData md, final Floor floor) {
		final UnitDouble baseZ = floor.getWorkingZ();

		Floor nextFloor = null;
		UnitDouble bestDeltaZ = new UnitDouble(Double.POSITIVE_INFINITY, SI.METER);
		for (Floor nf : md.floors.getDeepMembers(Floor.class)) {
			if (nf == floor)
				continue;

			final UnitDouble floorZ = nf.getWorkingZ();

			UnitDouble deltaZ = floorZ.sub(baseZ);
			if (theUtil.gt0(deltaZ.getValueNoUnit(), 1.0e-6) && deltaZ.compareTo(bestDeltaZ) < 0) {
				nextFloor = nf;
				bestDeltaZ = deltaZ;
			}
		}

		return nextFloor;
	}

	/**
	 * A door whose two sides lead to the same component is internal; shafts and connections skip
	 * it.
	 */
	private static boolean isInternalDoor(IEgressConnector ec) {
		IEgressOccupiable[] comps = ec.getConnectedComps();
		return comps[0] == comps[1];
	}

	/**
	 * Builds one closed prism per source outline: the base room model plus each external, non-thin
	 * door's geometry, each swept from fromVec to toVec. Door edges are tagged group 1 so that the
	 * side walls are built only from those edges.
	 */
	private static Model[] getElevatorShafts(MerlinData md, EgressRoom baseRoom, Vector3d fromVec, Vector3d toVec) {
		List<Model> shafts = new ArrayList<>();

		shafts.add((Model) baseRoom.getModel().clone());

		for (IEgressConnector ec : baseRoom.getDoors()) {
			if (isInternalDoor(ec))
				continue;

			if (!(ec instanceof EgressDoor))
				continue;

			EgressDoor ed = (EgressDoor) ec;
			if (ed.isThin())
				continue;

			Model shaft = ed.getDoorGeom().asModel();

			int[] groups = new int[] { 1 };
			for (Edge e : shaft.getEdges()) {
				e.groups = groups;
			}

			shafts.add(shaft);
		}

		TransformInfo tiFrom = TransformUtil.translate(fromVec.x, fromVec.y, fromVec.z).getInfo();
		TransformInfo tiTo = TransformUtil.translate(toVec.x, toVec.y, toVec.z).getInfo();

		List<Model> ret = new ArrayList<>(shafts.size());

		for (Model shaft : shafts) {
			// shaft1 is the same object as shaft, not a copy, so shaft itself becomes the from
			// cap; shaft2 is the to cap.
			Model shaft1 = shaft;
			Model shaft2 = (Model) shaft.clone();
			shaft1.transform(tiFrom.xform, tiFrom.getMatrix());
			shaft2.transform(tiTo.xform, tiTo.getMatrix());

			List<IParametric3D> curves = new ArrayList<>();
			// The edges are read after the from translation, so adding the from-to difference
			// below places each wall's far edge on the to cap.
			for (final Face f : shaft.getFaces()) {
				for (FaceLoop loop : f.edgeLoops) {
					for (EdgeUse eUse : loop.edges) {
						if (eUse.edge.partOfGroup(1)) {
							if (!f.isInternalEdge(eUse.edge)) {
								curves.add(eUse.edge.curve);
							}
						}
					}
				}
			}

			// A model with no edges in group 1 is dropped from the result.
			if (curves.isEmpty()) {
				continue;
			}

			Vector3d extrudeVec = Util3D.sub(toVec, fromVec);

			for (IParametric3D c : curves) {
				Point3d c0 = c.get(0.0);
				Point3d c1 = c.get(1.0);
				Point3d cOff1 = Util3D.add(c1, extrudeVec);
				Point3d cOff0 = Util3D.add(c0, extrudeVec);
				// Each boundary edge becomes a quad wall in group 0; the to cap is merged in
				// afterwards to close the prism.
				Plane3d plane = new Plane3d(true, new Point3d[] { c0, c1, cOff1, cOff0 });

				List<LineSeg3D> edges = Arrays.asList(new LineSeg3D(c0, c1), new LineSeg3D(c1, cOff1), new LineSeg3D(cOff1, cOff0), new LineSeg3D(cOff0, c0));

				if (!shaft.addFace(0, plane, edges)) {
				}
			}

			shaft.merge(shaft2);
			ret.add(shaft);
		}

		return ret.toArray(new Model[ret.size()]);
	}

	/**
	 * Union of the bounds of all nested geometry sources; an empty composite yields a freshly
	 * constructed box.
	 */
	private static AABox getBounds(Composite<?> c) {
		AABox res = new AABox();

		for (IMerlinGeomSrc mgs : c.getDeepMembers(IMerlinGeomSrc.class)) {
			res.add(mgs.getBounds());
		}

		return res;
	}

	private static <T extends IEgressObj> List<T> findObjs(MerlinData md, AABox bb, Class<T> clazz, Predicate<EgressRoom> roomFilter) {
		return findObjs(md, new AABoxTest(bb, 1.0e-6), clazz, roomFilter);
	}

	/**
	 * Runs the spatial test over the geometry locator, including invisible objects, and keeps
	 * matches of clazz. Rooms the filter rejects are dropped even when clazz is broader than
	 * EgressRoom.
	 */
	private static <T extends IEgressObj> List<T> findObjs(MerlinData md, final ITest<AABox> test, final Class<T> clazz, final Predicate<EgressRoom> roomFilter) {
		final List<T> objs = new ArrayList<>();
		IResult res = new IResult<IDisplayableGeomSrc>() {
			@Override
			public void mark(IDisplayableGeomSrc obj, Containment type) {
				if (obj instanceof EgressRoom) {
					if (!roomFilter.test((EgressRoom) obj))
						return;
				}

				if (clazz.isInstance(obj)) {
					objs.add(clazz.cast(obj));
				}
			}
		};

		md.geomLocation.getLocator().find(test, res, GeomLocator.INCLUDE_INVISIBLE);
		// Agents sit in a separate locator, searched only when clazz could hold an EgressAgent
		// (for example IEgressObj), so room-only queries skip it.
		if (clazz.isAssignableFrom(EgressAgent.class))
			md.agentOverlapDetector.getLocator().find(test, res, GeomLocator.INCLUDE_INVISIBLE);

		return objs;
	}

	/**
	 * Sorts every object near the shaft's bounding box into a reshaped room, a deletion, or no
	 * change. It tests containment with sample points: door edge midpoints, corridor end door
	 * midpoints, and agent locations.
	 */
	private static void subtractShaft(MerlinData md, Model shaft, Predicate<EgressRoom> roomFilter, List<Pair<EgressRoom, IGeomNode>> roomChanges, Collection<? super IEgressObj> objsToDelete,
		Consumer<EgressRoom> notMerged) {
		List<IEgressObj> objs = findObjs(md, shaft.getBoundingBox(), IEgressObj.class, roomFilter);
		for (IEgressObj o : objs) {
			if (o instanceof EgressRoom) {
				EgressRoom r = (EgressRoom) o;
				EgressRoom newR = r.clone();

				// A room is left untouched when subVolume reports false; a room with no faces left
				// is deleted whole instead of reshaped.
				if (!newR.subVolume(shaft)) {
					continue;
				}

				if (newR.getModel().getFaces().isEmpty()) {
					objsToDelete.add(r);
					continue;
				}

				roomChanges.add(new Pair<>(r, newR.getGeom()));
				notMerged.accept(r);
			} else if (o instanceof EgressDoor) {
				EgressDoor ed = (EgressDoor) o;
				Point3d[] edPoints = ed.getDoorGeom().getBoundary();
				// For a 4-point door boundary both side edges are checked, and the door goes if
				// either midpoint lies inside the shaft.
				if (shaft.contains(Util3D.getMidPoint(edPoints[0], edPoints[1]))
					|| (edPoints.length == 4 && shaft.contains(Util3D.getMidPoint(edPoints[2], edPoints[3])))) {
					objsToDelete.add(ed);
				}
			} else if (o instanceof EgressCorridor) {
				EgressCorridor c = (EgressCorridor) o;
				if (shaft.contains(c.getDoor1().getEdge().evaluate(0.5)) || shaft.contains(c.getDoor2().getEdge().evaluate(0.5))) {
					objsToDelete.add(c);
				}
			} else if (o instanceof EgressAgent) {
				Point3d loc = ((EgressAgent) o).getLocation();
				if (shaft.contains(loc)) {
					objsToDelete.add(o);
				}
			}
		}
	}

	/**
	 * Finds one translation per floor the elevator can open onto. Each external door edge is swept
	 * into a flat quad (group Integer.MAX_VALUE), and the quad is intersected with every filtered
	 * room near it. The TreeSet orders the offsets by z and treats any within 1e-3 of one already
	 * found as duplicates, keeping the first.
	 */
	private static List<Vector3d> findConnectionOffsets(MerlinData md, EgressRoom baseRoom, Vector3d fromVec, Vector3d toVec, Predicate<EgressRoom> roomFilter) {
		Set<Vector3d> res = new TreeSet<>(new Comparator<Vector3d>() {
			@Override
			public int compare(Vector3d a, Vector3d b) {
				return theUtil.compare(a.z, b.z, 1.0e-3);
			}
		});

		// fromVec can be zero when a bound sits at the base room itself; toVec then supplies the
		// direction.
		Vector3d travelDir = fromVec.lengthSquared() == 0.0 ? toVec : fromVec;
		for (IEgressConnector ec : baseRoom.getDoors()) {
			if (isInternalDoor(ec))
				continue;

			if (!(ec instanceof EgressDoor))
				continue;

			EgressDoor ed = (EgressDoor) ec;
			Point3d[] edPoints = ed.getDoorGeom().getBoundary();

			LineSeg3D doorSeg;
			if (edPoints.length == 2) {
				doorSeg = new LineSeg3D(edPoints[0], edPoints[1]);
			} else if (ec.getConnectedComps()[0] != baseRoom) {
				doorSeg = new LineSeg3D(edPoints[0], edPoints[1]);
			} else {
				doorSeg = new LineSeg3D(edPoints[2], edPoints[3]);
			}

			LineSeg3D fromSeg = doorSeg.transform(Util.translateMat(fromVec.x, fromVec.y, fromVec.z));
			LineSeg3D toSeg = doorSeg.transform(Util.translateMat(toVec.x, toVec.y, toVec.z));

			LineSeg3D sideSeg1 = new LineSeg3D(fromSeg.p1, toSeg.p1);
			LineSeg3D sideSeg2 = new LineSeg3D(fromSeg.p2, toSeg.p2);

			Model shaft = new Model();
			Plane3d shaftPlane = new Plane3d(true, new Point3d[] { fromSeg.p1, fromSeg.p2, toSeg.p2, toSeg.p1 });
			shaft.addFace(Integer.MAX_VALUE, shaftPlane, Arrays.asList(fromSeg, sideSeg2, toSeg, sideSeg1));

			List<EgressRoom> rooms = findObjs(md, shaft.getBoundingBox(), EgressRoom.class, roomFilter);
			for (EgressRoom r : rooms) {
				LineSeg3D sideSeg = findIntersectEdge(r.getModel(), shaft);

				// The room counts as a landing only when its cut edge matches the full door width,
				// comparing squared lengths within 1e-12.
				if (sideSeg == null || !theUtil.eq(sideSeg.lengthSq(), fromSeg.lengthSq(), 1.0e-12))
					continue;

				double dist1 = Inter3D.distSqToNearestPtOnLine(doorSeg.p1, travelDir, sideSeg.p1);
				double dist2 = Inter3D.distSqToNearestPtOnLine(doorSeg.p1, travelDir, sideSeg.p2);

				// The endpoint nearest the line through doorSeg.p1 along the travel direction
				// pairs with p1, so the offset moves the door onto that floor's edge.
				Point3d toPt = dist1 < dist2 ? sideSeg.p1 : sideSeg.p2;
				res.add(Util3D.vector(doorSeg.p1, toPt));
			}
		}

		return new ArrayList<>(res);
	}

	/**
	 * Works on clones so neither model is changed. Edges shared by more than one group that
	 * include the quad's group are intersection edges, and exactly one must exist, else null.
	 */
	private static LineSeg3D findIntersectEdge(Model m1, Model m2) {
		m1 = (Model) m1.clone();
		m1.merge((Model) m2.clone());

		List<LineSeg3D> intersectEdges = new ArrayList<>();
		for (Edge e : m1.getEdges()) {
			if (e.groups.length > 1 && e.partOfGroup(Integer.MAX_VALUE)) {
				intersectEdges.add(new LineSeg3D(e.curve.get(0.0), e.curve.get(1.0)));
			}
		}

		return intersectEdges.size() == 1 ? intersectEdges.get(0) : null;
	}

	/**
	 * Produces one translated copy of the base room per offset, in offset order, which
	 * createElevator relies on to pair rooms with offsets. Every EgressDoor is copied, internal
	 * ones included.
	 */
	private static List<ElevatorRoom> createElevatorRooms(EgressRoom baseRoom, List<Vector3d> offsets) {
		Set<IEgressConnector> doors = baseRoom.getDoors();
		List<ElevatorRoom> res = new ArrayList<>(offsets.size());
		for (Vector3d offset : offsets) {
			TransformInfo ti = TransformUtil.translate(offset.x, offset.y, offset.z).getInfo();
			List<ElevatorDoor> eDoors = new ArrayList<>(doors.size());
			for (IEgressConnector ec : doors) {
				if (!(ec instanceof EgressDoor))
					continue;

				ElevatorDoor eDoor = new ElevatorDoor((EgressDoor) ec);
				eDoor.transform(ti);
				eDoors.add(eDoor);
			}

			ElevatorRoom eRoom = new ElevatorRoom(baseRoom, eDoors);
			eRoom.transform(ti);
			res.add(eRoom);
		}

		return res;
	}

	/**
	 * Recomputes open, close and travel times for every level from the timing model, keeping each
	 * level's existing delay, after an undo entry for the level-data property. Distance is
	 * straight-line between bounding-box minimum corners, not only vertical. Example: a room 3.5 m
	 * above the discharge room gets getTime(3.5).
	 */
	public static void distributeFloorTimes(MerlinData md, Elevator e, ITimingModel timeModel) {
		Undo.insertUndoEntry_propRestore(md, Arrays.asList(e), Elevator.PROP_LEVEL_DATA);

		Point3d min = e.getDischargeRoom().getBounds().getMin();
		for (ElevatorRoom r : e.getDeepMembers(ElevatorRoom.class)) {
			Point3d rMin = r.getBounds().getMin();

			double dist = rMin.distance(min);
			UnitDouble travelTime = new UnitDouble(timeModel.getTime(dist), SI.SECOND);
			Elevator.LevelData oldLd = e.getLevelData(r);
			Elevator.LevelData ld = new Elevator.LevelData(new UnitDouble(timeModel.getOpenCloseTimes()[0], SI.SECOND), new UnitDouble(timeModel.getOpenCloseTimes()[1], SI.SECOND), travelTime, travelTime,
				oldLd.delay);
			e.setLevelData(r, ld);
		}
	}
}
