/*
 * Enables or disables the selected composite elements; two hook instances share the class, and
 * d_enable sets the direction. The enabled state is recomputed whenever events show selection or
 * ENABLED changes, added objects or removed objects. run takes the deep selection and
 * collectAndValidate adds connected objects whose state must change with it. For a disable, it
 * refuses when behavior actions reference the affected objects. It asks for confirmation when
 * extra objects would change, and then ENABLED is set on the whole set in one undo step under the
 * write lock.
 */
package merlin.actions;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.Dependencies;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.theUtil;

public class EnableAction extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_ENABLE_HOOK = new UIHook(new EnableAction(true), Intl.intl("Enable"));
    public static final UIHook UI_DISABLE_HOOK = new UIHook(new EnableAction(false), Intl.intl("Disable"));

    /**
     * true for the Enable hook, false for the Disable hook.
     */
    private final boolean d_enable;

    public EnableAction(boolean enable) {
        d_enable=enable;
        // Observes every data event; update filters for the few that can change the enabled state.
        MerlinApp.getApp().getData().getEvents().addObserver(this);
        updateEnabled();
    }

    public void update(Events events) {
        IEventRecord<ICompElement> modCompEvents = events.getEvents(ICompElement.class);
        if(modCompEvents.hasChangedObjs(MerlinData.SELECTION_CHANGED, MerlinData.ENABLED)  ||
           modCompEvents.hasRemovedObjs() ||
           modCompEvents.hasAddedObjs()) {
            updateEnabled();
        }
    }

    private void updateEnabled() {
        Set<ICompElement> sel=MerlinApp.getApp().getData().selection.getSelected(ICompElement.class);
        // A selection where no element carries the ENABLED property leaves both directions
        // disabled.
        if(!Composite.getPropTypes(0, sel).contains(MerlinData.ENABLED)) {
            setEnabled(false);
        } else {
            // A Boolean value enables only the direction that would change it, so an all-true
            // selection enables Disable but not Enable. Any value that is not a Boolean, such as
            // null, enables both directions.
            Object propVal=Composite.getProperty(MerlinData.ENABLED, sel);
            if(d_enable) {
                setEnabled(!(propVal instanceof Boolean) || !(Boolean)propVal);
            } else {
                setEnabled(!(propVal instanceof Boolean) || (Boolean)propVal);
            }
        }
    }

    public void run(MerlinApp app, MerlinData data) {
        String opName=(d_enable ? Intl.intl("Enable") : Intl.intl("Disable"));
        Set<ICompElement> sortedObjs=data.selection.getDeepSelected(ICompElement.class);
        // An empty Optional means the user cancelled or the disable was blocked; otherwise the set
        // holds the selection plus the connected objects that will change.
        Optional<Set<ICompElement>> maybeObjs = collectAndValidate(sortedObjs,app,data);
        if(maybeObjs.isPresent()) {
            data.beginWrite();
            Undo.begin(opName);
            CompElementActions.setProperty(MerlinData.ENABLED, maybeObjs.get(), d_enable);
            Undo.end(data);
            data.endWrite();
        }
    }

    /**
     * Builds the full set of objects to change and runs all user prompts. Lock reads happen before
     * any dialog is shown, and each dialog runs outside a lock.
     */
    private Optional<Set<ICompElement>> collectAndValidate(
            Set<ICompElement> topLevelObjs,MerlinApp app,MerlinData data) {
        Collection<AEgressComp> geomObjs=theUtil.filter(topLevelObjs, AEgressComp.class);
        Collection<OccSourceObj> occSources=theUtil.filter(topLevelObjs, OccSourceObj.class);
        Collection<EgressAgent> egressAgents=theUtil.filter(topLevelObjs, EgressAgent.class);
        data.beginRead();
        // A LinkedHashSet drops objects shared by several geometry objects and keeps their order
        // of discovery.
        Collection<IMerlinObj> connObjs=new LinkedHashSet<>();
        for(AEgressComp geomObj : geomObjs) {
            connObjs.addAll(geomObj.getConnObjectsForEnable(data));
        }
        // Only when enabling: a source or agent whose component or room is disabled pulls that
        // component in, because enabling the occupant alone would leave it in a disabled space.
        // The source or agent is removed so it is not reported as an extra object.
        if(d_enable) {
            for(OccSourceObj src : occSources) {
                IEgressComp destElem=(IEgressComp) src.getProperty(OccSourceObj.PROP_COMPONENT);
                if(destElem!=null && destElem instanceof AEgressComp && !((AEgressComp)destElem).isEnabled()) {
                    connObjs.add((AEgressComp)destElem);
                    connObjs.remove(src);
                }
            }
            for(EgressAgent agent : egressAgents) {
                IEgressOccupiable room=agent.getRoom();
                if(room!=null && room instanceof AEgressComp && !((AEgressComp)room).isEnabled()) {
                    connObjs.add((AEgressComp)room);
                    connObjs.remove(agent);
                }
            }
        }
        // Keeps composite elements whose ENABLED value differs from the target and that are not
        // already selected; these are the extra objects the user is warned about. For example,
        // when disabling a room, a connected door that is already disabled is filtered out.
        IFilteredCollection<IMerlinObj> connDiffObjs=theUtil.filter(connObjs, obj -> {
            if(!(obj instanceof ICompElement)) return false;
            ICompElement compEl=(ICompElement) obj;
            boolean  isEnabled=((Boolean)compEl.getProperty(MerlinData.ENABLED));
            if(isEnabled==d_enable) return false;
            return !topLevelObjs.contains(compEl);
        });
        data.endRead();
        // Only a disable checks references. Any behavior action that refers to a selected geometry
        // object, a connected object about to change, or a selected elevator blocks the operation.
        if(!topLevelObjs.isEmpty() && !d_enable) {
            Set<IBehaviorAction> referencers=new LinkedHashSet<>();
            data.beginRead();
            Dependencies.getObjReferences(
                    data, IEgressComp.class,
                    geomComp -> geomObjs.contains(geomComp) || (geomComp instanceof AMerlinObj && connDiffObjs.contains((AMerlinObj)geomComp)),
                    (referencer, compEl) -> {
                        if(referencer instanceof IBehaviorAction) {
                            referencers.add((IBehaviorAction)referencer);
                        }
                    });
            Dependencies.getObjReferences(
                    data, Elevator.class,
                    elevator -> topLevelObjs.contains(elevator),
                    (referencer, compEl) -> {
                        if(referencer instanceof IBehaviorAction) {
                            referencers.add((IBehaviorAction)referencer);
                        }
                    });
            data.endRead();
            if(!referencers.isEmpty()) {
                // The dialog reports how many behavior actions refer to the objects. A response of
                // 1 replaces the selection with those actions under the write lock, and the
                // disable is abandoned in every case.
                guiDialog msg=new guiDialog(app.getActiveFrame(), Intl.intl("Objects cannot be disabled"), 17);
                GridBagHelper msgH=new GridBagHelper(msg.getDialogPane());
                msgH.addRow(String.format(
                        Intl.intl("Objects cannot be disabled, because they are referenced by %d behavior actions."),
                        referencers.size()));
                msgH.addRow(Intl.intl("Select referencing behavior actions?"));
                int resp=msg.doModal();
                if(resp==1) {
                    data.beginWrite();
                    data.selection.clear();
                    data.selection.selectAll(referencers);
                    data.endWrite();
                }
                return Optional.empty();
            }
        }
        // Builds a comma-separated summary by category, such as "2 rooms, 1 door". notfirst
        // decides whether a separator comes first. Objects outside these five types are left out
        // of the text but are still changed.
        if(!connDiffObjs.isEmpty()) {
            Collection<EgressAgent> connAgents=theUtil.filter(connDiffObjs, EgressAgent.class);
            Collection<EgressRoom> connRooms=theUtil.filter(connDiffObjs, EgressRoom.class);
            Collection<EgressCorridor> connStairs=theUtil.filter(connDiffObjs, EgressCorridor.class);
            Collection<EgressDoor> connDoors=theUtil.filter(connDiffObjs, EgressDoor.class);
            Collection<OccSourceObj> connSrcs=theUtil.filter(connDiffObjs, OccSourceObj.class);
            String connDiffObjsList="";
            boolean notfirst=false;
            if(!connAgents.isEmpty()) {
                connDiffObjsList+=String.format((connAgents.size()==1 ? Intl.intl("%d occupant") : Intl.intl("%d occupants")), connAgents.size());
                notfirst=true;
            }
            if(!connRooms.isEmpty()) {
                if(notfirst) connDiffObjsList+=", ";
                connDiffObjsList+=String.format((connRooms.size()==1 ? Intl.intl("%d room") : Intl.intl("%d rooms")), connRooms.size());
                notfirst=true;
            }
            if(!connStairs.isEmpty()) {
                if(notfirst) connDiffObjsList+=", ";
                connDiffObjsList+=String.format((connStairs.size()==1 ? Intl.intl("%d stair/ramp") : Intl.intl("%d stairs/ramps")), connStairs.size());
                notfirst=true;
            }
            if(!connDoors.isEmpty()) {
                if(notfirst) connDiffObjsList+=", ";
                connDiffObjsList+=String.format((connDoors.size()==1 ? Intl.intl("%d door") : Intl.intl("%d doors")), connDoors.size());
                notfirst=true;
            }
            if(!connSrcs.isEmpty()) {
                if(notfirst) connDiffObjsList+=", ";
                connDiffObjsList+=String.format((connSrcs.size()==1 ? Intl.intl("%d occupant source") : Intl.intl("%d occupant sources")), connSrcs.size());
                notfirst=true;
            }
            final String msg=String.format(d_enable ?
                    Intl.intl("Other connected objects (%s) will be enabled.\n Do you still want to enable selected objects?") :
                    Intl.intl("Other connected objects (%s) will be disabled.\n Do you still want to disable selected objects?"), connDiffObjsList);
            final String title=(d_enable ? Intl.intl("Enable?") : Intl.intl("Disable?"));
            // The confirm dialog runs through data.ui. Any answer other than Yes, including
            // closing the dialog, cancels the operation.
            int resp=data.ui(() ->
                JOptionPane.showConfirmDialog(app.getActiveFrame(),msg,title,JOptionPane.YES_NO_OPTION)
            );
            if(resp!=JOptionPane.YES_OPTION) {
                return Optional.empty();
            }
        }
        // Copies the selection before adding the connected objects, so the caller's set is not
        // modified.
        LinkedHashSet<ICompElement> tempTopLevels = new LinkedHashSet<>(topLevelObjs);
        connDiffObjs.forEach(obj -> tempTopLevels.add((ICompElement)obj));
        return Optional.of(tempTopLevels);
    }

}
