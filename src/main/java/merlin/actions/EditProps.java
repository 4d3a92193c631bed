/*
 * A single "Properties..." action that enables itself from the current selection and, when run,
 * opens the editor that fits it: a background image dialog, one of several object-manager dialogs,
 * or the movement-group distribution dialog. The constructor registers the action for selection
 * events, so update recomputes the enabled state whenever the selection changes. run repeats the
 * same selection tests in the same order and hands off to exactly one private edit method. The
 * image and distribution edits apply their changes under the data write lock and inside an undo
 * group, so each edit reverts as one step.
 */
package merlin.actions;

import java.util.Set;

import javax.swing.Action;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.image.BGImage;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.EditOccGroupDlg;
import merlin.gui.ManagerDlg;
import merlin.gui.OccGroupsPanel;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;

import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.scene3d.gui.BGImageDlg;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class EditProps extends AMerlinOp implements IEventObserver {
    /**
     * The constructor is private, so this hook holds the only instance of the action.
     */
    public static final UIHook UI_HOOK = new UIHook(new EditProps(), Intl.intl("Properties..."));

    private EditProps() {
        // Registering with Object.class asks for selection events of any type; the update(null)
        // call sets the starting enabled state without waiting for the first event.
        SelectionObserver.add(this, Object.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData data=MerlinApp.getApp().getData();
        MerlinSelectionModel sel=data.selection;
        // Each two-class isExclusive test pairs an object type with its Comp type. Background
        // images alone also need a selection count of exactly one.
        setEnabled(
                (sel.isExclusive(BGImage.class) && sel.getSelectionCount()==1) ||
                sel.isExclusive(OccProfile.class, OccProfileComp.class) ||
                sel.isExclusive(VehicleShape.class, VehicleShapeComp.class) ||
                sel.isExclusive(AssistedEvacTeam.class, AssistedEvacTeamComp.class) ||
                sel.isExclusive(OccGroupObj.class, OccGroupObj.OccGroupComp.class) ||
                sel.isExclusive(OccGroupTypeObj.class, OccGroupTypeObj.OccGroupTypeComp.class) ||
                isEnabledOccGroup(data));
    }

    private boolean isEnabledOccGroup(MerlinData data) {
        MerlinSelectionModel sel=data.selection;
        // Selected agent components are not enough: getDeepSelected must find at least one
        // EgressAgent under them, or the action stays disabled.
        return (sel.isExclusive(EgressAgentComp.class) && sel.getDeepSelected(EgressAgent.class).size()>0);
    }

    public void run(MerlinApp app, MerlinData data) {
        MerlinSelectionModel sel=data.selection;
        // The first matching branch wins, so the order of these tests decides which editor opens
        // when more than one could apply.
        if(sel.isExclusive(BGImage.class)) {
            editBGImage(app, data);
        } else if(sel.isExclusive(OccProfile.class, OccProfileComp.class)) {
            editProfiles(app, data);
        } else if(sel.isExclusive(VehicleShape.class, VehicleShapeComp.class)) {
            editVehicleShapes(app, data);
        } else if(sel.isExclusive(AssistedEvacTeam.class, AssistedEvacTeamComp.class)) {
            editAssistedEvacTeams(app, data);
        } else if(sel.isExclusive(OccGroupObj.class, OccGroupObj.OccGroupComp.class)) {
            editOccupantGroups(app, data);
        }  else if(sel.isExclusive(OccGroupTypeObj.class, OccGroupTypeObj.OccGroupTypeComp.class)) {
            editOccupantGroupTypes(app, data);
        } else if(isEnabledOccGroup(data)) {
            editOccGroup(app, data);
        }
    }

    private static void editProfiles(MerlinApp app, MerlinData data) {
        Set<OccProfile> selection = data.selection.getSelected(OccProfile.class);
        // The first element of the set becomes the object the manager opens on. It is null when no
        // OccProfile itself is selected, for example when only components are.
        OccProfile obj = selection.isEmpty() ? null : selection.iterator().next();
        EditObjects.editObject(app, data, obj,
                OccProfile.PROP_NAME, data.profiles,
                (mgr, profile2) -> {
                    // EditObjects.editObject supplies the manager and the object to this lambda,
                    // which shows the modal dialog. App, frame and unit system are looked up
                    // through MerlinApp.getApp() rather than taken from the parameters.
                    ProfilesDlg dlg = new ProfilesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                    dlg.init(MerlinApp.getApp().getData(), mgr, profile2);
                    dlg.doModal();
                },
                OccProfile.class);
    }

    private static void editVehicleShapes(MerlinApp app, MerlinData data) {
        Set<VehicleShape> selection = data.selection.getSelected(VehicleShape.class);
        // Same pattern as the profile editor: the first selected shape, or null, seeds the shapes
        // dialog.
        VehicleShape obj = selection.isEmpty() ? null : selection.iterator().next();
        EditObjects.editObject(app, data, obj,
                VehicleShape.PROP_NAME, data.vehicleShapes,
                (mgr, shape) -> {
                    VehicleShapesDlg dlg = new VehicleShapesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                    dlg.init(MerlinApp.getApp().getData(), mgr, shape);
                    dlg.doModal();
                },
                VehicleShape.class);
    }

    private static void editAssistedEvacTeams(MerlinApp app, MerlinData data) {
        Set<AssistedEvacTeam> selection = data.selection.getSelected(AssistedEvacTeam.class);
        // Same pattern again for assisted evacuation teams.
        AssistedEvacTeam obj = selection.isEmpty() ? null : selection.iterator().next();
        EditObjects.editObject(app, data, obj,
                AssistedEvacTeam.PROP_NAME, data.assistedEvacTeams,
                (mgr, team) -> {
                    AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                    dlg.init(MerlinApp.getApp().getData(), mgr, team);
                    dlg.doModal();
                },
                AssistedEvacTeam.class);
    }

    private static void editOccupantGroups(MerlinApp app, MerlinData data) {
        Set<OccGroupObj> selection = data.selection.getSelected(OccGroupObj.class);
        OccGroupObj obj = selection.isEmpty() ? null : selection.iterator().next();
        EditObjects.editObject(app, data, obj,
                OccGroupObj.PROP_NAME, data.occGroups,
                (mgr, group) -> {
                    ManagerDlg<OccGroupObj, ManagerDlg.IManager<OccGroupObj>> dlg = new ManagerDlg<>(MerlinApp.getApp().getMainFrame(), Intl.intl("Edit Movement Groups"), OccGroupObj.class);
                    dlg.init(MerlinApp.getApp().getData(), mgr, new OccGroupsPanel(MerlinApp.getApp().getMainFrame(), false), new Action[0]);
                    // The group is preselected in the list only when one was passed; with null the
                    // dialog opens with nothing selected.
                    if(group != null)
                        dlg.getList().select(group);
                    dlg.doModal();
                },
                OccGroupObj.class);
    }

    private void editOccupantGroupTypes(MerlinApp app, MerlinData data) {
        Set<OccGroupTypeObj> selection = data.selection.getSelected(OccGroupTypeObj.class);
        // Same pattern for group types, which use their own dialog instead of the generic
        // ManagerDlg.
        OccGroupTypeObj obj = selection.isEmpty() ? null : selection.iterator().next();
        EditObjects.editObject(app, data, obj,
                OccGroupTypeObj.PROP_NAME, data.occGroupTypes,
                (mgr, type) -> {
                    OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                    dlg.init(MerlinApp.getApp().getData(), mgr, type);
                    dlg.doModal();
                },
                OccGroupTypeObj.class);
    }

    private static void editBGImage(MerlinApp app, MerlinData data) {
        Set<BGImage> imgList = data.selection.getSelected(BGImage.class);
        // Nothing is edited when no image is selected.
        if (imgList.isEmpty()) {
            return;
        }
        BGImage img = imgList.iterator().next();
        // The outer finally releases xfer on every path, including a cancelled dialog and an
        // exception.
        IntermediateGraphicsXfer xfer = new IntermediateGraphicsXfer();
        try {
            // The dialog runs under the read lock through data.ui. That lock is released before
            // beginWrite, so the read and write locks are never held at the same time.
            data.beginRead();
            BGImageDlg.ImageInfo info;
            try {
                info = data.ui(() -> AddBGImage.editBGImage(app.getActiveFrame(), img, xfer));
            } finally {
                data.endRead();
            }
            // A null info means the dialog returned nothing to apply, so no change is made and no
            // undo entry is recorded.
            if (info == null) {
                return;
            }

            data.beginWrite();
            try {
                Undo.begin(Intl.intl("Edit Image"));
                // This records the image's current state before applyBGInfo changes it, so that
                // undo can restore it. The step must stay ahead of applyBGInfo.
                Undo.insertUndoEntry_restore(data, img);
                AddBGImage.applyBGInfo(img, info);
                Undo.end(data);
            } finally {
                data.endWrite();
            }
        } finally {
            xfer.release();
        }
    }

    private static void editOccGroup(MerlinApp app, MerlinData data) {
        Set<EgressAgentComp> comps=data.selection.getSelected(EgressAgentComp.class);
        // The dialog loads every selected agent component, and the model is changed only when
        // doModal returns 1.
        EditOccGroupDlg dlg=new EditOccGroupDlg(app.getActiveFrame(), MerlinApp.getApp().getData());
        dlg.load(comps);
        if(dlg.doModal()==1) {
            data.beginWrite();
            try {
                Undo.begin(Intl.intl("Edit Distribution"));
                // save runs under the write lock and inside the undo group, so everything it
                // changes undoes as a single "Edit Distribution" step.
                dlg.save();
                Undo.end(data);
            } finally {
                data.endWrite();
            }
        }
    }
}
