/*
 * Manager dialog that lists, creates, renames and deletes movement group template objects. Editing
 * is handed to an OccGroupsPanel wrapped as an IEditor. The constructor builds the new, rename and
 * delete actions, then init supplies the data and composite manager and can preselect a template.
 * updateActions enables the editor only while an item is selected and enables delete only after a
 * manager is set.
 */
package merlin.gui;

import java.util.Observer;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.EditObjects;
import merlin.actions.NewObject;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiPanel;

public class OccGroupTypesDlg extends ManagerDlg<OccGroupTypeObj, ManagerDlg.IManager<OccGroupTypeObj>>
{
	private EditObjects.CompositeManager d_mgr;
	private WrapperEditor   d_editor;

	public OccGroupTypesDlg(JFrame parent, final UnitSystem unitSystem)
	{
		super(parent, Intl.intl("Edit Movement Group Templates"), OccGroupTypeObj.class);

		d_editor = new WrapperEditor(new OccGroupsPanel(parent, true));

		String kName = Intl.intl("New Movement Group Template");

		// Order matters because updateActions addresses delete as index 2.
		d_actions = new Action[]
				{
						newAction(new NewActionListener<>(                       // New
						new NewObject<>(OccGroupTypeObj.class, m -> m.occGroupTypes,
								m -> m.occGroupTypeNameGen,
								(owner, name) -> {
									// The create callback opens a fresh dialog of this class on
									// the main frame and passes the callback's second argument as
									// the template to select before showing it with doModal.
									OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
									dlg.init(MerlinApp.getApp().getData(), owner, name);
									dlg.doModal();
								},
								kName,
								OccGroupTypeObj.PROP_NAME, OccGroupTypeObj.OccGroupTypeComp.class,
								m -> new OccGroupTypeObj())
								)),

						new RenameAction(OccGroupTypeObj.PROP_NAME, kName, m -> m.occGroupTypes),

						new DeleteAction()  // Delete
				};

		// Runs before init, while d_mgr is still null, so delete starts disabled.
		updateActions();
	}

	public void init(MerlinData md, EditObjects.CompositeManager<?> mgr, OccGroupTypeObj occ)
	{
		// Assigned before the calls below so that updateActions sees the manager.
		d_mgr = mgr;

		super.init(md, mgr, d_editor, d_actions);

		updateActions();

		if(occ != null)
		{
			getList().select(occ);
		}
	}

	@Override public void updateActions()
	{
		// getSelectedIx is -1 when nothing is selected.
		d_editor.setEnabled(getList().getSelectedIx() > -1);
		super.updateActions();

		// Runs after the base update so its result for the delete action is the one kept; delete
		// needs a manager from init and a selected item.
		d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1 && getList().getNumItems() >= 1);
	}

	/**
	 * Adapts OccGroupsPanel to IEditor by forwarding each call; commit casts the panel's result
	 * back to OccGroupTypeObj.
	 */
	private static class WrapperEditor implements IEditor<OccGroupTypeObj>
	{
		private final OccGroupsPanel occGroupsPanel;

		public WrapperEditor(OccGroupsPanel occGroupsPanel)
		{
			this.occGroupsPanel = occGroupsPanel;
		}

		@Override
		public void init(OccGroupTypeObj object)
		{
			occGroupsPanel.init(object);
		}

		@Override
		public boolean isModified()
		{
			return occGroupsPanel.isModified();
		}

		@Override
		public OccGroupTypeObj commit(OccGroupTypeObj object)
		{
			return (OccGroupTypeObj) occGroupsPanel.commit(object);
		}

		@Override
		public guiPanel getEditorPanel()
		{
			return occGroupsPanel.getEditorPanel();
		}

		@Override
		public void addObserver(final Observer observer)
		{
			occGroupsPanel.addObserver(observer);
		}

		@Override
		public void removeObserver(final Observer observer)
		{
			occGroupsPanel.removeObserver(observer);
		}

		public void setEnabled(boolean enabled)
		{
			occGroupsPanel.setEnabled(enabled);
		}
	}
}
