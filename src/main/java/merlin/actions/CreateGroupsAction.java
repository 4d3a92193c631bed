/*
 * Splits the selected occupants into consecutive movement groups of a size chosen in a dialog, and
 * can set up each group from a group template, all as one undoable command. The selection and the
 * template list are copied under the read lock. The dialog runs with no lock held. The groups are
 * then built and added under the write lock. The command is enabled only while some occupant is
 * found deep in the selection.
 */
package merlin.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.scripting.Behavior;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.IntVR;

/**
 * The operation that splits the selected occupants, in selection order, into
 * movement groups of a chosen size, optionally set up from a movement group
 * template.
 */
public class CreateGroupsAction extends AMerlinOp implements IEventObserver
{
    /**
     * Used both as the undo entry's name and as the dialog title.
     */
    public static final String actionName = Intl.intl("New Movement Groups");
    public static final UIHook UI_HOOK = new UIHook(new CreateGroupsAction(),
            Intl.intl("New Movement Groups from Selection...,-,Split the selected occupants into movement groups"));

    public CreateGroupsAction()
    {
        // Rechecks whether the command is enabled when the selection of occupants changes.
        SelectionObserver.add(this, EgressAgent.class);
        update(null);
    }

    @Override
    public void update(Events e)
    {
        setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(EgressAgent.class));
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        md.beginRead();
        // Copied under the read lock so the list stays usable after the lock is released.
        List<EgressAgent> agents = new ArrayList<>(md.selection.getDeepSelected(EgressAgent.class));
        List<Object> templates = new ArrayList<>();
        // The first choice is a plain string, which getTemplate turns into null, meaning no
        // template.
        templates.add(Intl.intl("<none>"));
        templates.addAll(md.occGroupTypes.flatten(OccGroupTypeObj.class));
        md.endRead();
        // Occupants with different behaviors stop the command before the dialog opens.
        if (!verifySingleBehavior(agents, app))
            return;

        GroupsDlg dlg = md.ui(() -> new GroupsDlg(app.getActiveFrame(), agents.size(), templates.toArray()));
        // Any result other than 1 from doModal ends the command without changing the model.
        if (md.ui(() -> dlg.doModal()) != 1)
            return;
        int size = dlg.getGroupSize();
        OccGroupTypeObj template = dlg.getTemplate();

        md.beginWrite();
        try
        {
            Undo.begin(actionName);
            List<OccGroupObj> groups = new ArrayList<>();
            // Takes the occupants in consecutive chunks of size; for example, 7 occupants with
            // size 3 give groups of 3, 3 and 1, so the last group holds the remainder.
            for (int i = 0; i < agents.size(); i += size)
            {
                // Copied so that the group does not keep a view onto the shared agents list.
                List<EgressAgent> members = new ArrayList<>(agents.subList(i, Math.min(i + size, agents.size())));
                // Without a template the group's colour is null; with one, it is the template's
                // colour property.
                OccGroupObj group = OccGroupObj.newGroup(md.occGroupNameGen.nextName(), members,
                        template == null ? null : template.getProperty(OccGroupObj.PROP_COLOR), null);
                if (template != null)
                    group.loadTemplate(template, members);
                groups.add(group);
            }
            // Appends the groups after the existing ones, records the undo entry and selects the
            // new groups.
            AddObject.add(md, md.occGroups, md.occGroups.getMembers().size(), groups);
            Undo.end(md);
        }
        finally
        {
            md.endWrite();
        }
    }

    /**
     * The members of a movement group move together, so they must share one
     * behavior: tells the user and returns false if they do not.
     */
    public static boolean verifySingleBehavior(Collection<EgressAgent> agents, MerlinApp app)
    {
        // An empty list returns false with no message.
        if (agents.isEmpty())
            return false;
        // Behaviors are compared by identity, so two distinct behavior objects count as different
        // even if they are equal.
        Set<Behavior> behaviors = new IdentityHashSet<>();
        for (EgressAgent agent : agents)
            behaviors.add(agent.getBehavior());
        if (behaviors.size() == 1)
            return true;
        // The warning is queued on the event thread because run works off it; the method returns
        // false without waiting.
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(app.getActiveFrame(),
                Intl.intl("All occupants of a movement group must have the same behavior."),
                Intl.intl("Different Behaviors"), JOptionPane.WARNING_MESSAGE));
        return false;
    }

    private static class GroupsDlg extends guiDialog
    {
        private final ValueField<Integer> d_sizeFld;
        private final guiComboBox<Object> d_templateCB;

        GroupsDlg(Window parent, int numAgents, Object[] templates)
        {
            super(parent, actionName, 9);
            // Defaults to 2, or 1 when there is only one occupant; the range is 1 to the number of
            // occupants inclusive, so the group size is never zero and the splitting loop always
            // advances.
            d_sizeFld = ValueFields.intFld(Math.min(2, numAgents), IntVR.between(1, numAgents, true, true));
            d_templateCB = new guiComboBox<>(templates);
            GridBagHelper gbh = new GridBagHelper(getDialogPane());
            gbh.addRow(Intl.intl("Occupants per group:"), d_sizeFld, 1.0);
            gbh.addRow(Intl.intl("Template:"), d_templateCB, 1.0);
            gbh.finalizeRows();
        }

        int getGroupSize()
        {
            return d_sizeFld.getValue();
        }

        OccGroupTypeObj getTemplate()
        {
            Object t = d_templateCB.getSelectedItem();
            return (t instanceof OccGroupTypeObj) ? (OccGroupTypeObj)t : null;
        }
    }
}
