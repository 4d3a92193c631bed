/*
 * Moves, rotates, scales in plan or copies the selected model objects. A static block keeps the
 * menu action enabled only while getValidObjs finds something in the selection. run reads the
 * selection and its bounding box under a read lock, asks for the values in a modal dialog, builds
 * one TransformInfo per copy, then calls transform inside an undo group under the write lock.
 * transformImpl either transforms the objects in place or deep-copies them once per TransformInfo,
 * adds each copy beside its original and points references between the copies at clones. It then
 * reassigns floors, runs room subtraction and selects the new objects. Rooms whose caches must be
 * refreshed are handed to a caller-supplied consumer.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.MerlinUDF;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.objs.transform.Xform;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

public class TransformAction extends AMerlinOp {

	public static final UIHook UI_HOOK = new UIHook(new TransformAction(),
			Intl.intl("Move/Copy...,-,Move rotate scale or copy the selected objects"));

	static {
		// Static initializers run in textual order, so UI_HOOK is already set when this lambda
		// first runs below. The call with null sets the initial enabled state before any selection
		// event arrives.
		IEventObserver enabler = events -> UI_HOOK.getOp().setEnabled(!getValidObjs(MerlinApp.getApp().getData()).isEmpty());
		SelectionObserver.add(enabler, IMerlinGeomSrc.class);
		enabler.update(null);
	}

	/**
	 * Asks for an offset, a rotation about Z and a scale in plan (both about the centre of the
	 * selection) and the number of copies; moves the selection, or makes each copy that far from
	 * the one before.
	 */
	@Override
	public void run(MerlinApp app, MerlinData data) {
		// The read lock covers only gathering the objects and their bounds, and is released before
		// the modal dialog opens, so it is not held while the user edits.
		data.beginRead();
		final Set<IMerlinObj> objs = getValidObjs(data);
		final AABox box = new AABox();
		for (IMerlinGeomSrc g : getGeom(objs))
			box.add(g.getBounds());
		data.endRead();
		// Tested after endRead so the lock is released on the early return too.
		if (objs.isEmpty())
			return;
		MerlinUDF[] offset = { new MerlinUDF(0), new MerlinUDF(0), new MerlinUDF(0) };
		// Scale defaults to 1, which leaves sizes unchanged. Copies defaults to 0, which means
		// move instead of copy.
		guiDoubleField angle = new guiDoubleField(0), scale = new guiDoubleField(1, DoubleVR.above(0, false));
		guiIntField copies = new guiIntField(0, IntVR.above(0, true));
		guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Move/Copy"), 9);
		GridBagHelper h = new GridBagHelper(dlg.getDialogPane());
		h.addRow(Intl.intl("Offset X:"), offset[0], Intl.intl("Y:"), offset[1], Intl.intl("Z:"), offset[2]);
		h.addRow(Intl.intl("Rotation (degrees):"), angle);
		h.addRow(Intl.intl("Scale in plan:"), scale);
		h.addRow(Intl.intl("Copies:"), copies);
		h.finalizeRows();
		// Any result other than 1 leaves the model untouched.
		if (dlg.doModal() != 1)
			return;
		// The centre of the bounding box of all geometry under the selection is the pivot for both
		// the rotation and the scaling.
		Point3d c = box.getCenter();
		double s = (Double) scale.getValue();
		// Offsets are converted to model length units. The rotation is about the Z axis through
		// the centre, converted from degrees to radians, and the scale uses 1 for Z, so heights
		// are kept.
		Xform step = TransformUtil.translate(length(offset[0]), length(offset[1]), length(offset[2]))
				.concatenate(TransformUtil.rotate(c.x, c.y, c.z, new Vector3d(0, 0, 1), Math.toRadians((Double) angle.getValue())))
				.concatenate(TransformUtil.translate(c.x, c.y, c.z)).concatenate(TransformUtil.scale(s, s, 1))
				.concatenate(TransformUtil.translate(-c.x, -c.y, -c.z));
		// info[0] is step and each later entry is step composed once more, so copy k lies k steps
		// from the original. For example, with offset X = 2, no rotation and n = 3, the copies sit
		// at +2, +4 and +6. With n = 0 the single entry is used to move.
		int n = (Integer) copies.getValue();
		TransformInfo[] info = new TransformInfo[Math.max(1, n)];
		Xform x = step;
		for (int i = 0; i < info.length; i++, x = step.concatenate(x))
			info[i] = x.getInfo();
		data.beginWrite();
		try {
			Undo.begin(n == 0 ? Intl.intl("Move") : Intl.intl("Copy"));
			// Receives every room passed to the invalidateCache consumer, so that cleanup can
			// process them after all transforms are done.
			List<EgressRoom> rooms = new ArrayList<>();
			transform(app, data, rooms::add, objs, n, info);
			EgressRoom.cleanup(data, rooms);
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}

	/**
	 * Reads the unit-carrying value in Geometry.LENGTH_UNIT, so the offset matches model
	 * coordinates whatever unit is shown in the field.
	 */
	private static double length(MerlinUDF field) {
		return ((UnitDouble) field.getValue()).getValue(Geometry.LENGTH_UNIT);
	}

	/**
	 * Collects every geometry source in the collection, including those nested inside composites.
	 */
	public static Collection<IMerlinGeomSrc> getGeom(Collection<? extends IMerlinObj> objs ) {
		return MerlinUtil.flatten(objs, IMerlinGeomSrc.class);
	}

	/**
	 * Starts from the selection, replaces floors and top-level composites with their members,
	 * drops elevator doors and rooms, and keeps only geometry sources and composites holding
	 * geometry at any depth. Both the enabler and run use it.
	 */
	public static Set<IMerlinObj> getValidObjs(MerlinData data) {
		Set<IMerlinObj> objs = data.selection.getSelected(IMerlinObj.class);
		flattenRoots(data, objs);
		modifySelElevatorComponents(data, objs);
		objs = MerlinUtil.filter(objs, new Predicate<IMerlinObj>() {
			@Override
			public boolean test(IMerlinObj value) {
				if (value instanceof Composite<?>) {
					return !(((Composite<?>)value).
							getDeepMembers(IMerlinGeomSrc.class).isEmpty());
				} else
					return value instanceof IMerlinGeomSrc;
			}
		});
		return objs;
	}

	@SuppressWarnings("unused")
	private static Collection<? extends IMerlinObj> promoteSelection(MerlinData data,
		Set<IMerlinObj> objs) {
		// Repeatedly replaces a group of objects with their parent when every child of that parent
		// is in objs and neither the parent nor an ancestor of it is. The loop stops after a pass
		// promotes nothing. objs is changed in place and also returned.
		Set<IMerlinObj> inspectedSet = new LinkedIdentityHashSet<>();
		List<IMerlinObj> promoteList = new ArrayList<>();
		Set<IMerlinObj> newParents = new LinkedIdentityHashSet<>();
		while (true) {
			for (IMerlinObj o : objs) {
				if (! inspectedSet.contains(o)) {
					Object p = data.hierarchy.getParent(o);
					if (p instanceof IMerlinObj) {
						newParents.add((IMerlinObj) p);
					}
				}
			}
			for (IMerlinObj p : newParents) {
				// The check starts at p itself, so a parent that is already selected, or lies
				// under a selected ancestor, is not promoted again.
				boolean parentValid = ! containsAncestor(
					inspectedSet, objs, data, p);
				if (parentValid && objs.containsAll(data.hierarchy.getChildren(p))) {
					inspectedSet.add(p);
					promoteList.addAll((Collection) data.hierarchy.getChildren(p));
				}
			}
			if (inspectedSet.isEmpty() && promoteList.isEmpty()) {
				break;
			}
			objs.removeAll(promoteList);
			objs.addAll(inspectedSet);
			inspectedSet.clear();
			promoteList.clear();
			newParents.clear();
		}
		return objs;
	}

	private static boolean containsAncestor(Set<IMerlinObj> objs1, Set<IMerlinObj> objs2,
		MerlinData data, Object o) {
		// Walks upward through parents, testing each level against both sets, and stops at the
		// first parent that is not an IMerlinObj.
		while (o instanceof IMerlinObj) {
			if (objs1.contains(o) || objs2.contains(o)) {
				return true;
			}
			o = data.hierarchy.getParent(o);
		}
		return false;
	}

	/**
	 * Removals and additions are collected and applied after the loop, so the set is not modified
	 * while it is being iterated.
	 */
	private static void flattenRoots(MerlinData data, Set<IMerlinObj> objs) {
		ArrayList<IMerlinObj> newObjs = new ArrayList<>();
		List<IMerlinObj> removeObjs = new ArrayList<>();
		for (IMerlinObj o : objs) {
			flattenRoots(data, o, newObjs, removeObjs);
		}
		objs.removeAll(removeObjs);
		objs.addAll(newObjs);	
	}

	private static boolean flattenRoots(MerlinData data, IMerlinObj o, 
		List<IMerlinObj> newObjs, List<IMerlinObj> removeObjs) {
		// Returns true only when o was dissolved into its members. The caller then skips adding
		// o's own child itself, so a nested root contributes its members instead. For example, a
		// selected Floor holding rooms R1 and R2 leaves R1 and R2 in the set and removes the
		// Floor.
		if (! (o instanceof Composite<?>)) {
			return false;
		}
		Composite<?> root = (Composite<?>) o;
		if (isDuplicateRoot(data, root)) {
			removeObjs.add(root);
			for (IMerlinObj child : root.getMembers()) {
				if (! flattenRoots(data, child, newObjs, removeObjs)) {
					newObjs.add(child);
				}
			}
			return true;
		}
		return false;
	}

	private static boolean isDuplicateRoot(MerlinData data, Composite<?> c) {
		// A root is either a Floor or a direct child of the model data.
		return c instanceof Floor || data.getChildren().contains(c);
	}

	private static void modifySelElevatorComponents(MerlinData data, Set<IMerlinObj> objs) {
		// Remove elevator doors and rooms from the set.
		List<IMerlinObj> removeObjs = new ArrayList<>();
		// An elevator's rooms are reached only through their Elevator: copyElevator clones and
		// transforms them from the elevator's members.
		removeObjs.addAll(theUtil.filter(objs, ElevatorDoor.class));
		removeObjs.addAll(theUtil.filter(objs, ElevatorRoom.class));
		objs.removeAll(removeObjs);
	}
	
	public static List<List<IMerlinObj>> transform(MerlinApp app, MerlinData data, Consumer<? super EgressRoom> invalidateCache, Collection<? extends IMerlinObj> selected, int copies, TransformInfo... info) {
		// Returns one list of new top-level objects per copy, or an empty list when moving (copies
		// == 0).
		return transformImpl(app, data, invalidateCache, selected, copies, info);
	}
	private static List<List<IMerlinObj>> transformImpl(MerlinApp app, MerlinData data, Consumer<? super EgressRoom> invalidateCache, Collection<? extends IMerlinObj> selected, int copies, TransformInfo... info) {
		// Precondition: a move needs exactly one TransformInfo, and a copy needs one per copy. run
		// meets this through Math.max(1, n).
		assert (copies == 0 && info.length == 1) || info.length == copies;
		
		int flags = 0;
		// True only if no TransformInfo contains a scaling part. In that case the
		// exclude-subtract-components option is passed to every subtract call.
		boolean noScaling = Stream.of(info).map(t -> t.xform).allMatch(t -> TransformUtil.findTransformLastToFirst(t, TransformUtil.SCALING_FILTER) == null);
		if (noScaling) {
			flags |= SubtractAction.OPT_EXCLUDE_SUBTRACT_COMPONENTS;
		}

		if (copies == 0) {
			// The restore entry is inserted before any geometry changes, so it captures each
			// restorable object's state as it was before the move.
			Undo.insertUndoEntry_restore(data,
				MerlinUtil.flatten(selected, IRestorable.class));
			TransformInfo t = info[0];
			List<EgressRoom> changedRooms = new ArrayList<>();
			for (IMerlinGeomSrc o : TransformAction.getGeom(selected)) {
				o.transform(t);
				if (o instanceof EgressRoom) {
					changedRooms.add((EgressRoom) o);
				}
			}
			SubtractAction.subtract(app, data, flags, invalidateCache, changedRooms);
			// Floor membership is recomputed after the geometry has moved.
			FloorSortActions.updateComponentFloors(data, FloorSortActions.getSortableObjs(data, selected));
			return Collections.emptyList();
		}
		
		// A working copy of the selection, because modifyCopyObjs adds behaviors to it and removes
		// their members.
		Set<IMerlinObj> objs = new LinkedIdentityHashSet<>((Collection<IMerlinObj>)selected);
		Predicate<IMerlinObj> transformFilter = modifyCopyObjs(data, objs);
		
		// Copy Components
		List<List<IMerlinObj>> newObjs = new ArrayList<>(copies);
		int j = 0;
		for (TransformInfo t : info) {
			// A fresh cloneMap for each copy, so fixRefs points references in copy k only at
			// clones made for copy k.
			LinkedIdentityHashMap<IMerlinObj, IMerlinObj> cloneMap = new LinkedIdentityHashMap<>();
			List<IMerlinObj> newComps = new ArrayList<>(selected.size());
			newObjs.add(newComps);
			j++;
			// Gives copy j names ending in "_j", for example "_2" for the second copy.
			String nameSuffix = String.format(Intl.intl("_%s"), j);
			
			for (IMerlinObj o : objs) {
				IMerlinObj newObj = copy(data, cloneMap, t, transformFilter, o);
				if (newObj != o) {
					String suffix;
					if (newObj instanceof INamed) {
						suffix = ((INamed) newObj).getName() + nameSuffix;
						((INamed)newObj).setName(suffix);
					}
					// The new object goes under the same parent as its original, which must be a
					// Composite. The delete entry lets undo remove it again.
					Composite<ICompElement> parent = (Composite<ICompElement>) data.hierarchy.getParent(o);
					Undo.insertUndoEntry_delete(data, parent,
						newObj);
					parent.add((ICompElement) newObj);
					newComps.add(newObj);
				}
			}
			// Runs after every object of this copy is cloned, so cloneMap is complete when
			// references are rewritten.
			fixRefs(objs, cloneMap);
			for (EgressRoom r : MerlinUtil.flatten(newComps, EgressRoom.class)) {
				r.setColor(theUtil.newRandomColor());
			}
		}
		
		List<IMerlinObj> newObjs2 = new ArrayList<>();
		// Floors for all copies are updated in one call, after every copy exists.
		for (List<IMerlinObj> o : newObjs) {
			newObjs2.addAll(FloorSortActions.getSortableObjs(data, o));
		}
		FloorSortActions.updateComponentFloors(data, newObjs2);
		
		// Subtract Rooms
		for (int i = 0; i < newObjs.size(); i++) {
			// Pass i covers rooms from copy i and all later copies. With three copies, pass 0
			// handles copies 0 to 2, pass 1 handles 1 and 2, and pass 2 handles 2 alone. Each
			// room's cache is invalidated before subtract runs.
			List<IMerlinObj> objsList = new ArrayList<>(newObjs.get(i));
			for (int k = i+1; k < newObjs.size(); k++) {
				objsList.addAll(newObjs.get(k));
			}
			Collection<EgressRoom> c = MerlinUtil.flatten(objsList, EgressRoom.class);
			c.forEach(invalidateCache);
			SubtractAction.subtract(app, data, flags, invalidateCache, c);
		}
		
		data.selection.clear();
		for (List<IMerlinObj> list : newObjs) {
			for (IMerlinObj o : list) {
				// New objects without a parent at this point are left out of the new selection.
				if (data.hierarchy.getParent(o) != null) {
					data.selection.select(o);
				}
			}
		}
		return newObjs;
	}
	
	/**
	 * Lets a checked exception from clone propagate without being declared.
	 */
	@SneakyThrows
	private static IMerlinObj copy(MerlinData data, Map<IMerlinObj, IMerlinObj> cloneMap, TransformInfo t, Predicate<IMerlinObj> transformFilter, IMerlinObj o)
	{		
		IMerlinObj newObj;
		if (o instanceof Elevator) {
			// Every original, nested members included, is recorded in cloneMap against its copy.
			// fixRefs relies on these entries.
			newObj = copyElevator((Elevator) o, t, cloneMap);
		} else if (o instanceof Composite<?>) {
			Composite<?> oldObj = (Composite<?>) o;
			Composite<ICompElement> oldObjCopy = (Composite<ICompElement>) oldObj.clone();
			// The clone is emptied and then refilled with recursive copies of the original's
			// members.
			oldObjCopy.clear();
			for (ICompElement c : ((Composite<ICompElement>)oldObj).getMembers()) {
				IMerlinObj childCopy = copy(data, cloneMap, t, transformFilter, c);
				oldObjCopy.add((ICompElement) childCopy);
			}
			newObj = oldObjCopy;
		} else if (o instanceof IMerlinGeomSrc) {
			IMerlinGeomSrc geomCopy = (IMerlinGeomSrc) ((IMerlinGeomSrc) o).clone();
			// Geometry rejected by the filter is cloned but left at its original position.
			if (transformFilter.test(o)) {
				geomCopy.transform(t);
			}
			newObj = (IMerlinObj)geomCopy;
		} else {
			newObj = (IMerlinObj) o.clone();
		}
		cloneMap.put(o, newObj);
		return newObj;
	}
	
	/**
	 * Clones an elevator and maps elevator rooms to the new clones.
	 * Adds the room clones to the elevator clone.
	 */
	private static Elevator copyElevator(Elevator o, TransformInfo t, Map<IMerlinObj, IMerlinObj> cloneMap) {
		// Each room is cloned, then it and its elevator doors are transformed. The room's level
		// data is re-keyed to the new room.
		Elevator elevClone = (Elevator) o.clone();
		Map<ElevatorRoom, ElevatorRoom> elevCloneMap = new LinkedIdentityHashMap<>();
		for (ElevatorRoom r : o.getMembers(ElevatorRoom.class)) {
			ElevatorRoom newRoom = r.clone(true, true, cloneMap);
			newRoom.transform(t);
			for (ElevatorDoor d : MerlinUtil.filter(newRoom.getDoors(), ElevatorDoor.class)) {
				d.transform(t);
			}
			elevCloneMap.put(r, newRoom);
			cloneMap.put(r, newRoom);
			elevClone.add(newRoom);
			elevClone.setLevelData(newRoom, o.getLevelData(r));
		}
		
		// The discharge room and the level-priority list are remapped from original rooms to their
		// clones. An empty priority list is left as cloned.
		elevClone.setDischargeRoom(elevCloneMap.get(o.getDischargeRoom()));
		if (! o.getLevelPriority().isEmpty()) {
			List<ElevatorRoom> levelPriority = o.getLevelPriority();
			List<ElevatorRoom> newPriority = new ArrayList<>(levelPriority.size());
			for (ElevatorRoom r : levelPriority) {
				newPriority.add(elevCloneMap.get(r));
			}
			elevClone.setLevelPriority(newPriority);
		}
		
		return elevClone;
	}
	
	private static Predicate<IMerlinObj> modifyCopyObjs(MerlinData data, final Set<IMerlinObj> objs) {
		// Finds behaviors that reference the selection. It keeps a behavior only if it is itself
		// selected or targets selected objects. Each kept behavior replaces its own members in
		// objs, so it is copied as a whole. Its geometric actions that are not selected go into
		// excludeObjs, and the returned predicate, made from them, is what copy tests before
		// transforming geometry.
		IdentityHashSet<IMerlinObj> excludeObjs = new IdentityHashSet<>();
		Set<Behavior> behaviors = new LinkedIdentityHashSet<>();
		Dependencies.getObjReferences(objs, Behavior.class, Predicates.alwaysTrue(), (x, b) -> {
			behaviors.add(b);
		});
		if (! behaviors.isEmpty()) {
			// Flattened, so that membership tests also see selected objects nested in composites.
			LinkedIdentityHashSet<IMerlinObj> picked = new LinkedIdentityHashSet<>(MerlinUtil.flatten(objs, IMerlinObj.class));
			for (Iterator<Behavior> i = behaviors.iterator(); i.hasNext();) {
				Behavior b = i.next();
				if (getCopyBehavior(b, picked)) {
					getExcludeCopyObjs(b, picked, excludeObjs);
				} else {
					i.remove();
				}
			}
			for (Behavior b : behaviors) {
				// Removing the members keeps them from being copied twice, once alone and once
				// inside the behavior's copy.
				objs.removeAll(b.getDeepMembers(IMerlinObj.class));
			}
			objs.addAll(behaviors);
		}
		return Filters.<IMerlinObj>reject(excludeObjs);
	}

	private static boolean getCopyBehavior(Behavior b, final Set<? extends IMerlinObj> objs) {
		// A behavior counts if it is selected itself, or if any of its goto actions targets a
		// selected elevator, room or exit, or if any of its geometric actions is selected.
		if (objs.contains(b)) {
			return true;
		}
		for (IBehaviorAction action : b.getDeepMembers(IBehaviorAction.class)) {
			if (action instanceof GotoElevators) {
				for (Elevator e : ((GotoElevators) action).getElevators()) {
					if (objs.contains(e)) {
						return true;
					}
				}
			} else if (action instanceof GotoRooms) {
				for (IEgressOccupiable r : ((GotoRooms) action).getRooms()) {
					if (objs.contains(r)) {
						return true;
					}
				}
			} else if (action instanceof GotoExits) {
				for (EgressDoor d : ((GotoExits) action).get(GotoExits.PROP_EXITS)) {
					if (objs.contains(d)) {
						return true;
					}
				}
			} else if (action instanceof IMerlinGeomSrc){
				if (objs.contains(action)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void getExcludeCopyObjs(Behavior b,
			final Set<? extends IMerlinObj> objs, Set<IMerlinObj> excludeObjs) {
		// Collects the behavior's geometric actions that are outside the selection; copies of them
		// keep their original position.
		for (IBehaviorAction action : b.getDeepMembers(IBehaviorAction.class)) {
			if (action instanceof IMerlinGeomSrc) {
				if (!objs.contains(action)) {
					excludeObjs.add(action);
				}
			}
		}
	}

	private static void fixRefs(Collection<? extends IMerlinObj> origObjs, Map<IMerlinObj, IMerlinObj> cloneMap) {
		// Visits every original, nested ones included. Originals without a clone are skipped, and
		// each clone's own references are redirected to clones from the same copy.
		for (IMerlinObj o : MerlinUtil.flatten(origObjs, IMerlinObj.class)) {
			IMerlinObj o2 = cloneMap.get(o);
			if (o2 == null) { continue; }
			else if (o2 instanceof EgressAgent) {
				EgressAgent a2 = (EgressAgent) o2;
				fixRefs(cloneMap, a2);
			} else if (o2 instanceof Behavior) {
				fixRefs(cloneMap, (Behavior) o2);
			} else if (o2 instanceof OccSourceObj) {
				fixRefs(cloneMap, (OccSourceObj) o2);
			}
		}
	}
	
	private static void fixRefs(Map<IMerlinObj, IMerlinObj> cloneMap, OccSourceObj o2) {
		IEgressComp c = o2.getComponent();
		if (c != null) {
			// The component is replaced only when its clone is an IEgressComp.
			IMerlinObj s = cloneMap.get(c);
			if (s instanceof IEgressComp) {
				o2.set(OccSourceObj.PROP_COMPONENT, (IEgressComp) s);
			}
		}
		Map<Behavior, Double> w = o2.get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights();
		// The weight map is copied only once some behavior in it has a clone. For example, {B1:
		// 0.3, B2: 0.7} with B1 cloned to B1' becomes {B2: 0.7, B1': 0.3}, and a new urn is built
		// from it.
		Map<Behavior, Double> wClone = null;
		for (Map.Entry<Behavior, Double> e : w.entrySet()) {
			IMerlinObj s = cloneMap.get(e.getKey());
			if (s instanceof Behavior) {
				if (wClone == null) {
					wClone = new LinkedIdentityHashMap<>(w);
				}
				wClone.remove(e.getKey());
				wClone.put((Behavior) s, e.getValue());
			}
		}
		if (wClone != null) {
			o2.set(OccSourceObj.PROP_BEHAVIOR_DIST, UrnUtil.newUrn(wClone));
		}
	}

	private static void fixRefs(Map<IMerlinObj, IMerlinObj> cloneMap, EgressAgent a2) {
		// The agent switches to the cloned behavior only if its behavior was copied too.
		IMerlinObj s = cloneMap.get(a2.getBehavior());
		if (s instanceof Behavior) {
			a2.setBehavior((Behavior) s);
		}
	}

	@SuppressWarnings("unchecked")
	private static void fixRefs(Map<IMerlinObj, IMerlinObj> cloneMap, Behavior b2) {
		for (IBehaviorAction a3 : b2.getDeepMembers(IBehaviorAction.class)) {
			// Checked apart from the else-if chain below, so an action matching GotoExits is also
			// tested as GotoElevators or GotoRooms.
			if (a3 instanceof GotoExits) {
				GotoExits g = (GotoExits) a3;
				Set<EgressDoor> s = fixSetRefs(cloneMap, (Set<EgressDoor>)g.get(GotoExits.PROP_EXITS), EgressDoor.class);
				g.set(GotoExits.PROP_EXITS, s);
			}
			if (a3 instanceof GotoElevators) {
				GotoElevators g = (GotoElevators) a3;
				g.setElevators(fixSetRefs(cloneMap, g.getElevators(), Elevator.class));
			} else if (a3 instanceof GotoRooms) {
				GotoRooms g = (GotoRooms) a3;
				g.setRooms(fixSetRefs(cloneMap, g.getRooms(), IEgressOccupiable.class));
			}
		}
	}
	
	private static <T> Set<T> fixSetRefs(Map<IMerlinObj, IMerlinObj> cloneMap, Set<T> set, Class<T> clazz) {
		// A new set is built only when some element has a clone. Elements whose clone is not of
		// clazz are kept as they are. Otherwise the same set instance is returned.
		if (containsAny(cloneMap.keySet(), set)) {
			Set<T> setClone = new LinkedIdentityHashSet<>(set.size());
			for (T e : set) {
				IMerlinObj s = cloneMap.get(e);
				if (clazz.isInstance(s)) {
					e = clazz.cast(s);
				}
				setClone.add(e);
			}
			return setClone;
		} else {
			return set;
		}
	}
	
	private static <T> boolean containsAny(Set<T> set, Collection<?> c) {
		// An empty key set returns false without iterating c.
		if (set.isEmpty()) {
			return false;
		}
		for (Object o : c) {
			if (set.contains(o)) {
				return true;
			}
		}
		return false;
	}
}
