/*
 * Changes a floor's working geometry group as an undoable step. The op applies its new group and
 * returns the reverse op, which Undo records so that undo swaps the two groups back.
 */
package merlin.actions;

import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.Floor;

public class SetWorkingGroup {

	private static class ChangeWorkingGroupOp implements Undo.UndoOp {

		private final Floor floor;
		private final GeomComposite<ICompElement> oldGroup;
		private final GeomComposite<ICompElement> newGroup;

		public ChangeWorkingGroupOp(final Floor floor, final GeomComposite<ICompElement> oldGroup,
			final GeomComposite<ICompElement> newGroup) {
			this.floor = floor;
			this.oldGroup = oldGroup;
			this.newGroup = newGroup;
		}

		@Override
		public Undo.UndoOp perform(final MerlinSelectionModel selection) {
			floor.setWorkingGeomGroup(newGroup);
			// The returned op has old and new swapped, so it is its own inverse, and undo and redo
			// alternate between the same two groups.
			return new ChangeWorkingGroupOp(floor, newGroup, oldGroup);
		}
	}

	public static void setWorkingGroup(final MerlinData data, final Floor floor, final GeomComposite<ICompElement> geom) {
		// The old group is read before perform replaces it.
		Undo.insertEntry(data, new ChangeWorkingGroupOp(floor, floor.getWorkingGeomGroup(), geom).perform(data.selection));
	}
}
