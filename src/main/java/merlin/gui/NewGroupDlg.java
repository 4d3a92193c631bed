/*
 * Dialog that asks for a parent group node and a name for a new group node. The constructor picks
 * an initial parent, builds a NodeComboModel over the supplied roots and filter, and ties the name
 * field to whichever parent is chosen. Callers read the result through getParentGroup and
 * getNewGroupName, while validateData blocks an empty name.
 */
package merlin.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.function.Predicate;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.MerlinData;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

public class NewGroupDlg<T extends Composite> extends guiDialog
{
	private MerlinData d_mediator;
	private NodeComboBox<T> d_group;
	private guiTextField d_newGroupFld;

	public NewGroupDlg(JFrame parent, MerlinData mediator, final Collection<? extends T> roots, T selGroup, Class<T> type, final Predicate<? super T> filter, String name)
	{
		super(parent, Intl.intl("Create Group Node"), 9);
		d_mediator = mediator;
		d_newGroupFld = new guiTextField(name);

		// initial value 
		if(selGroup == null)
		{
			// With no parent given, the first node in iteration order of the selection (children
			// included) of the requested type is used; an empty result leaves no parent
			// preselected.
			Collection<T> hierarchyGroups = d_mediator.selection.getSelectedWithChildren(type);
			if(!hierarchyGroups.isEmpty())
				selGroup = hierarchyGroups.iterator().next();
		}

		// includeRoot returns true, so the supplied roots appear as depth 0 entries instead of
		// only their children.
		NodeComboModel<T> model = new NodeComboModel<>(d_mediator, type,
				new NodeComboModel.RootFinder<T>()
				{
			@Override
			public Collection<? extends T> getRoots(MerlinData mediator)
			{
				return roots;
			}

			@Override
			public boolean includeRoot()
			{
				return true;
			}

			@Override
			public Predicate<? super T> getFilter(MerlinData mediator)
			{
				return filter;
			}
				});

		d_group = new NodeComboBox<>(model);
		// Every selection change overwrites the name field with the new parent's suggested name,
		// replacing anything the user typed.
		d_group.addActionListener(event -> {
			T composite = d_group.getSelectedNode();
			if (composite != null)
				d_newGroupFld.setText(composite.getNewGroupName());
		});

		// If selGroup is not in the list, setSelectedNode leaves the model's default selection,
		// yet the name field still gets selGroup's suggested name.
		if (selGroup != null)
		{
			d_group.setSelectedNode(selGroup);
			d_newGroupFld.setText(selGroup.getNewGroupName());
		}
		guiPanel dialogPane = getDialogPane();
		dialogPane.setLayout(new GridBagLayout());
		int yParent = 0;
		GridBagUtil.add(dialogPane, new guiLabel(Intl.intl("Parent Group Node")+":"), 0, yParent, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
		// yParent advances after the first row, so the parent row sits at y 0 and the name row at
		// y 1.
		GridBagUtil.add(dialogPane, d_group, 1, yParent++, 1, 1, 0, 6, 0, 0, 1, 1.0, 1.0, GridBagConstraints.WEST);
		GridBagUtil.add(dialogPane, new guiLabel(Intl.intl("Group Node Name")+":"), 0, yParent, 1, 1, 6, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(dialogPane, d_newGroupFld, 1, yParent, 1, 1, 6, 6, 0, 0, 1, 1.0, 1.0, GridBagConstraints.WEST);
	}

	public T getParentGroup()
	{
		// Null when the combo list has no entries.
		return d_group.getSelectedNode();
	}

	public String getNewGroupName()
	{
		return d_newGroupFld.getText();
	}

	@Override
	public boolean validateData(boolean beep, boolean showMessage)
	{
		if(!super.validateData(beep, showMessage))
			return false;

		// The base checks run first, and only the exactly empty string is rejected, so a name made
		// of spaces passes.
		if(getNewGroupName().equals(""))
		{
			showMessageBox(Intl.intl("Error: Please enter a name for the group node."));
			requestFocusHack();
			return false;
		}
		return true;
	}
}
