/*
 * Finds the selected rooms whose modifications are allowed and computes a cleaned model for each
 * under the read lock. It then replaces the geometry of every changed room inside one undo step
 * under the write lock. Finally it reports the number of vertices dropped on the UI thread. The
 * progress monitor can cancel the work between rooms and once more before anything is written.
 */
package merlin.actions.geomops;

import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CancelledException;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressModelGeom;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

/**
 * Removes extra vertices from the selected rooms.
 */
public class CleanupRooms extends AMerlinOp implements IEventObserver {

	public static final UIHook UI_HOOK = new UIHook(new CleanupRooms(), Intl.intl("Remove extra vertices...,-,Remove extra vertices on unused edges."));

	public CleanupRooms() {
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}

	/**
	 * ASSUMES READ LOCK
	 */
	protected Set<EgressRoom> getValidRooms(MerlinData data) {
		// Narrower than the enabling test in update, which only checks that the selection is
		// exclusively rooms; locked rooms are filtered out here.
		return theUtil.filter(data.selection.getDeepSelected(EgressRoom.class), EgressRoom::getModificationsAllowed);
	}

	@Override
	public void update(Events events) {
		MerlinApp app = MerlinApp.getApp();
		setEnabled(app.getData().selection.isExclusive(EgressRoom.class));
	}

	@Override
	public void run(final MerlinApp app, final MerlinData data) {
		final TaskProgress progress = new TaskProgress();
		final guiProgressMonitor monitor = new guiProgressMonitor(app.getMainFrame(), Intl.intl("Removing Extra Vertices"), true, progress);
		monitor.begin();
		try {
			// Changes are collected first so the read pass never mutates data; keyed by identity,
			// in visiting order.
			final Map<EgressRoom, Model> newModels= new LinkedIdentityHashMap<>();
			int nVertsRemoved = 0;
			data.beginRead();
			try {
				for(EgressRoom room : getValidRooms(data)) {
					checkCancelled(progress);
					Model oldM = room.getModel();
					Model newM = room.cleanup(oldM);
					// Only a model returned as a different object counts as a change.
					if(newM != oldM) {
						// A changed model with the same or more vertices is still applied but adds
						// nothing to the count.
						if(newM.getVerts().size() < oldM.getVerts().size()) {
							nVertsRemoved += oldM.getVerts().size() - newM.getVerts().size();
						}
						newModels.put(room, newM);
					}
				}
			} finally {
				data.endRead();
			}
			// A cancel during the read pass stops here, before the write lock, so no room is
			// modified.
			checkCancelled(progress);
			if(!newModels.isEmpty()) {
				data.beginWrite();
				try {
					Undo.begin(Intl.intl("Remove Extra Vertices"));
					for(Map.Entry<EgressRoom, Model> e : newModels.entrySet()) {
						EgressRoom room = e.getKey();
						Model newM = e.getValue();
						// Records each room's state before setGeom replaces it, so one undo
						// restores every room.
						Undo.insertUndoEntry_restore(data, room);
						room.setGeom(new EgressModelGeom(newM));
					}
					Undo.end(data);
				} finally {
					data.endWrite();
				}
			}
			// Copied into an effectively final local for the lambda; the dialog shows even when
			// the count is zero.
			int n = nVertsRemoved;
			data.uiLater(() -> JOptionPane.showMessageDialog(app.getActiveFrame(),
					String.format(Intl.intl("Vertices removed: %d"), n),
					Intl.intl("Removed Vertices"), JOptionPane.INFORMATION_MESSAGE));
		} catch (CancelledException ce) {
			// A cancel skips the dialog, and finally still closes the monitor.
			return;
		} finally {
			monitor.end();
		}
	}
}
