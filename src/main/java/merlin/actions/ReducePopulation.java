/*
 * Deletes some of the selected occupants so that a chosen number remains. Selected agents and the
 * occupants of selected occupiable spaces are gathered into one list. A dialog then asks for the
 * new count, from 0 up to the current count, and for which occupants to keep. The surplus is
 * passed to Delete.uiDelete. The action is enabled only while that gathered collection is
 * non-empty, and this is re-checked on each selection change.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

public class ReducePopulation extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new ReducePopulation(), Intl.intl("Reduce Population..."));

    /**
     * A fixed seed makes random choices repeat in the same order each session. The generator is
     * static, so all instances share it.
     */
    private static final Random s_rand = new Random(4204460082L);

    public ReducePopulation()
    {
        SelectionObserver.add(this, IMerlinObj.class);
        update(null);
    }

    @Override
    public void update(Events events)
    {
        MerlinData md = MerlinApp.getApp().getData();
        setEnabled(!getSelection(md).isEmpty());
    }

    /**
     * The TypeFilter keeps only agents and occupiable spaces from the flattened selection. A
     * selected agent maps to itself and a selected space expands to its occupants.
     */
    private Collection<EgressAgent> getSelection(MerlinData md)
    {
        return theUtil.flatMap(
                md.selection.flatten(IMerlinObj.class,
                        new TypeFilter(EgressAgent.class, IEgressOccupiable.class)), sel -> {
                            if (sel instanceof EgressAgent)
                                return Collections.singleton((EgressAgent)sel);
                            else
                                return ((IEgressOccupiable)sel).getOccupants();
                        });
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        List<EgressAgent> selAgents;
        // The selection is copied under the read lock. The early return inside try still reaches
        // endRead through finally.
        md.beginRead();
        try
        {
            Collection<EgressAgent> sel = getSelection(md);
            if (sel.isEmpty())
                return;
            selAgents = new ArrayList<>(sel);
        }
        finally
        {
            md.endRead();
        }

        // The dialog is built and shown inside md.ui. A cancelled dialog yields null, which ends
        // the operation.
        Pair<Integer, NewCountDlg.Position> answer = md.ui(() -> {
            NewCountDlg dlg = new NewCountDlg(app.getActiveFrame(), selAgents.size());
            if (dlg.doModal() != 1)
                return null;
            return new Pair<>(dlg.getCount(), dlg.getPosition());
        });
        if (answer == null)
            return;

        // Example: 10 selected and a new count of 3 gives 7 to delete; a new count of 10 gives 0,
        // so nothing happens.
        int numToDelete = selAgents.size() - answer.v1;
        if (numToDelete == 0)
            return;

        // Each case takes a subList view of the local copy, so only the chosen agents are passed
        // to delete.
        List<EgressAgent> toDelete;
        // If numToDelete == selAgents.size(), then the position doesn't matter
        // and the other cases don't need to be considered.
        if (numToDelete == selAgents.size())
            toDelete = selAgents;
        else
        {
            switch (answer.v2)
            {
            case RANDOM:
                // The shuffle reorders only the local copy. The first numToDelete shuffled agents
                // are deleted and the rest are kept.
                Collections.shuffle(selAgents, s_rand);
                toDelete = selAgents.subList(0, numToDelete);
                break;
            case FRONT:
                // Keeping the first items means deleting the tail. With 10 agents and a count of
                // 3, indices 3 to 9 are deleted.
                toDelete = selAgents.subList(selAgents.size() - numToDelete, selAgents.size());
                break;
            case BACK:
                // Keeping the last items means deleting the head. With 10 agents and a count of 3,
                // indices 0 to 6 are deleted.
                toDelete = selAgents.subList(0, numToDelete);
                break;
            default:
                // The three constants are all handled above, so this only runs if a constant is
                // added. The empty list then deletes nothing.
                assert (false);
                toDelete = Collections.emptyList();
                break;
            }
        }

        Delete.uiDelete(app, md, toDelete);
    }

    private static class NewCountDlg extends guiDialog
    {
        private final ValueField<Integer> countFld;
        private final guiComboBox<Position> positionCB;

        public NewCountDlg(Window parent, int curNum)
        {
            super(parent, Intl.intl("Occupant Count"), 9);

            // The count is limited to 0 through the current count inclusive, so the dialog can
            // never raise the population.
            countFld = ValueFields.intFld(curNum, IntVR.between(0, curNum, true, true));

            positionCB = new guiComboBox<>(Position.values());
            // Shows each option's translated desc instead of the enum constant name.
            positionCB.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                        boolean isSelected, boolean cellHasFocus)
                {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    setText(((Position)value).desc);
                    return this;
                }
            });

            GridBagHelper gbh = new GridBagHelper(getDialogPane());
            gbh.addRow(Intl.intl("New occupant count:"), countFld, 1.0);
            gbh.addRow(Intl.intl("Occupants to keep:"), positionCB, 1.0);
            gbh.finalizeRows();
        }

        public int getCount()
        {
            return countFld.getValue();
        }

        public Position getPosition()
        {
            // Always a Position, because the combo box is filled only with Position.values().
            return (Position)positionCB.getSelectedItem();
        }

        private static enum Position
        {
            RANDOM(Intl.intl("Random")),
            FRONT(Intl.intl("First items in selection")),
            BACK(Intl.intl("Last items in selection"));

            public final String desc;

            private Position(String desc)
            {
                this.desc = desc;
            }
        }
    }
}
