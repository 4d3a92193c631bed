package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.SelectionObserver;
import merlin.actions.Undo;
import merlin.builders.NewCompUtil;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Common base class for boolean operations on occupiable geometry
 */
public abstract class ANewGeomBoolOp extends AMerlinOp implements IEventObserver {

    public ANewGeomBoolOp() {
        SelectionObserver.add(this, IEgressOccupiable.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinApp app = MerlinApp.getApp();
        setEnabled(app.getData().selection.getDeepSelected(IEgressOccupiable.class).size() >= 2);
    }

    @Override
    public void run(final MerlinApp app, final MerlinData data) {
        LinkedIdentityHashSet<IEgressComp> newComps = new LinkedIdentityHashSet<>();
        Set<IEgressOccupiable> removed = new LinkedIdentityHashSet<>();
        List<EgressRoom> updatedRooms = new ArrayList<>();

        data.beginRead();
        try {
            final Set<IEgressOccupiable> selected = data.selection.getDeepSelected(IEgressOccupiable.class);
            if(selected.size() < 2)
                return;

            // Ask before converting ramps and stairs to rooms.
            if(!data.selection.isDeepEmpty(EgressCorridor.class)) {
                String msg = Intl.intl("Merged stairs and ramps will be converted to rooms.\n" +
                        "Would you like to continue?");
                if(JOptionPane.showConfirmDialog(app.getActiveFrame(), msg,
                        Intl.intl("Convert Stairs and Ramps?"), JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
                    return;
            }

            if(!performOp(selected, newComps, removed, updatedRooms::add))
                return;
        } finally {
            data.endRead();
        }

        data.beginWrite();
        try {
            Undo.begin(getOpName());

            // Insert the undo entry before the removed geometry is detached and deleted
            Undo.insertUndoEntry_add(data, removed);

            // Detach the removed geometry from its parents before deleting it.
            for(IEgressOccupiable geom : removed)
                ((Composite)data.hierarchy.getParent(geom)).remove(geom);

            Delete.deleteAll(data, removed);

            NewCompUtil.addEgressComps(data, true, newComps);

            EgressRoom.cleanup(data, updatedRooms);
            Undo.end(data);
        } finally {
            data.endWrite();
        }
    }

    /**
     * Executes the operation.
     *
     * @param selection a collection of geometry to be operated upon. garuanteed to have at least 2 elements.
     * @param newComps The returned components. Other original components are left in place to become parents.
     * @param removed If the parent/child hierarchy is not being changed, then you can fill this with the original comps.
     * @param addedComp Adds a newly created component to updatedRooms.
     *
     * @return false if the operation could not be performed and nothing should be changed.
     */
    protected abstract boolean performOp(Set<? extends IEgressOccupiable> selection,
            Collection<IEgressComp> newComps, Collection<IEgressOccupiable> removed, Consumer<EgressRoom> addedComp);

    protected abstract String getOpName();
}
