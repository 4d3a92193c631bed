package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * A tool to separate disjoint regions from one another.
 */
public class SeparateGeom extends AMerlinOp implements IEventObserver {

	public static final UIHook UI_HOOK = new UIHook(new SeparateGeom(), Intl.intl("Sepa&rate,P,Separate the selected rooms,Separate disjoint rooms from one another."));

	public SeparateGeom() {
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}

	@Override
	public void update(Events events) {
		MerlinApp app = MerlinApp.getApp();
		// Enabled whenever any room is deep-selected.
		setEnabled(!app.getData().selection.isDeepEmpty(EgressRoom.class));
	}

	@Override
	public void run(final MerlinApp app, final MerlinData data) {
		Set<EgressRoom> selection = data.selection.getDeepSelected(EgressRoom.class);
		if(selection.isEmpty())
			return;

		app.beginWaitCursor();
		try {
			data.beginWrite();
			try {
				// collects the added rooms so they can be cleaned up afterwards.
				ArrayList<EgressRoom> updatedRooms = new ArrayList<>();
				// The reparent callback has no use here, so an empty one is passed.
				separate(data, selection, updatedRooms::add, (oldRoom, newRoom) -> {});
				// Added parts are cleaned up while the write lock is still held.
				EgressRoom.cleanup(data, updatedRooms);

			} finally {
				data.endWrite();
			}
		} finally {
			app.endWaitCursor();
		}
	}

	/**
	 * Removes the old selection and inserts the new children
	 * @return a map of the old proxies to the newly created proxies.
	 */
	public static Map<EgressRoom, List<EgressRoom>> separate(MerlinData data, Collection<EgressRoom> selection,
			Consumer<? super EgressRoom> onRoomAdded) {
		// Same as the full overload, but with no reparent callback.
		return separate(data, selection, onRoomAdded, (oldRoom, newRoom) -> {});
	}

	/**
	 * Removes the old selection and inserts the new children.
	 * assumes you have already grabbed the data.
	 *
	 * @return a map of the old proxies to the newly created proxies.
	 */
	public static Map<EgressRoom, List<EgressRoom>> separate(MerlinData data, Collection<EgressRoom> selection,
			Consumer<? super EgressRoom> onRoomAdded, BiConsumer<? super EgressRoom, ? super EgressRoom> onReparented) {

		// The caller must already hold the write lock. The undo step opened here is closed at the
		// end of this method.
		Undo.begin(Intl.intl("Separate"));

		Map<EgressRoom, List<EgressRoom>> originalToChildren = new LinkedIdentityHashMap<>();
		boolean atLeastOnePart = false;
		for(EgressRoom room : selection) {
			// Locked rooms are skipped and do not appear in the returned map.
			if(!room.getModificationsAllowed())
				continue;
			List<EgressRoom> parts = room.separate();
			// A room yielding a single part is still mapped, to a one-element list, but it is
			// neither changed nor deleted.
			originalToChildren.put(room, parts);

			if(parts.size() > 1) {
				RoomUtil.assignSeparatedProps(parts, data.roomNameGen);

				// create the undo entry before the parts are added to the parent.
				Composite parent = (Composite)data.hierarchy.getParent(room);
				// The undo entry is recorded before the parts are added to the parent.
				Undo.insertUndoEntry_delete(data, parent, parts);

				parent.addAll(parts);

				atLeastOnePart = true;

				parts.forEach(onRoomAdded);
				for(EgressRoom p : parts)
					onReparented.accept(room, p);
			}
		}
		{
			// now delete the rooms that were split
			Set<EgressRoom> toDelete = originalToChildren.entrySet().stream().filter((e) -> e.getValue().size() > 1).map((e) -> e.getKey()).collect(Collectors.toSet());

			if(!toDelete.isEmpty()) {
				// Originals are deleted only after all parts are inserted, and only those that
				// split into two or more parts.
				Delete.deleteAll(data, toDelete);
			}

		}
		// atLeastOnePart is true only when some room split into two or more parts.
		Undo.end(data, atLeastOnePart);
		return originalToChildren;
	}


}
