/*
 * Replaces the selection with every object that references a material used by the currently
 * selected objects, and asks which material to match when the selection uses more than one.
 * SelectionObserver refreshes the enabled state whenever ImportedGeom selection changes, and the
 * action is on only while the deep selection holds at least one ImportedGeom. run gathers the
 * materials and the matches under a read lock, then swaps the selection as one undoable step under
 * a write lock, and finally reports the count.
 */
package merlin.actions;

import java.awt.Component;
import java.util.Collection;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.gui.MerlinComboBox;
import merlin.util.Dependencies;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;

public class SelectByMaterial extends AMerlinOp implements IEventObserver {

	public static final UIHook UI_HOOK = new UIHook(new SelectByMaterial(), Intl.intl("Select All by Material..."));

	public SelectByMaterial() {
		// Registering first lets later ImportedGeom selection events re-run update, and the direct
		// call sets the initial enabled state.
		SelectionObserver.add(this, ImportedGeom.class);
		update(null);
	}

	protected Collection<ImportedGeom> getObjs(final MerlinData data) {
		return data.selection.getDeepSelected(ImportedGeom.class);
	}

	@Override
	public void update(final Events events) {
		final MerlinData data = MerlinApp.getApp().getData();
		setEnabled(!getObjs(data).isEmpty());
	}

	@Override
	public void run(final MerlinApp mainApp, final MerlinData data) {
		final Set<Material> materials = new LinkedIdentityHashSet<>();
		final Set<IMerlinObj> matched = new LinkedIdentityHashSet<>();

		data.beginRead();
		try {
			// The first pass collects each material referenced by a selected object; the linked
			// identity set keeps first-seen order and drops repeats of the same instance.
			Dependencies.getObjReferences(data, Material.class, Predicates.alwaysTrue(), (obj, material) -> {
				if (data.selection.isSelected(obj)) {
					materials.add(material);
				}
			});

			final Collection<Material> accepted;
			if (materials.isEmpty()) {
				JOptionPane.showMessageDialog(mainApp.getActiveFrame(), Intl.intl("There are no materials in the selection."),
					Intl.intl("No Materials in Selection"), JOptionPane.INFORMATION_MESSAGE);
				return;
			} else if (materials.size() == 1) {
				accepted = materials;
			} else {
				final guiRadioButton any = new guiRadioButton(Intl.intl("Any"));
				final guiRadioButton selected = new guiRadioButton("");
				new guiButtonGroup(new AbstractButton[] { any, selected });
				// The combo offers only the materials found in the selection, and LinkStatus ties
				// it to the second radio button.
				final MerlinComboBox<Material> combo = new MerlinComboBox<>(data, Material.class, Filters.accept(materials));
				LinkStatus.link(selected, new Component[] { combo });
				final guiPanel panel = new guiPanel();
				final GridBagHelper helper = new GridBagHelper(panel);
				helper.addRow(Intl.intl("The selection contains multiple materials.  Which one should be matched?"), 0);
				helper.indent();
				helper.addRow(any, 0);
				helper.addRow(selected, combo, 0);
				helper.finalizeRows();
				any.setSelected(true);
				// showConfirmDialog returns 0 for OK; Cancel or closing the dialog returns without
				// touching the selection.
				if (0 != JOptionPane.showConfirmDialog(mainApp.getActiveFrame(), panel, Intl.intl("Which Material?"),
					JOptionPane.OK_CANCEL_OPTION)) {
					return;
				}
				accepted = any.isSelected() ? materials
					: Sets.fromArrayIHS(new Material[] { (Material) combo.getSelectedItem() });
			}
			// The second pass matches every object that references an accepted material, whether
			// or not it is selected, so the result can reach beyond the original selection.
			Dependencies.getObjReferences(data, Material.class, Filters.accept(accepted), (obj, material) -> {
				matched.add(obj);
			});
		} finally {
			data.endRead();
		}

		// The assert marks an empty match as unexpected, since the first pass found at least one
		// selected object referencing an accepted material.
		if (matched.isEmpty()) {
			assert (false);
			return;
		}
		data.beginWrite();
		try {
			// Wrapping the change in Undo.begin/end makes it a single undo entry named "Select All
			// by Material".
			Undo.begin(Intl.intl("Select All by Material"));
			data.selection.set(matched);
			Undo.end(data);
		} finally {
			data.endWrite();
		}
		JOptionPane.showMessageDialog(mainApp.getActiveFrame(), String.format(Intl.intl("%d objects selected."), matched.size()),
			Intl.intl("Selected Objects"), JOptionPane.INFORMATION_MESSAGE);
	}
}
