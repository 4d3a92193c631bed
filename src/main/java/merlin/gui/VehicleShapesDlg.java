/*
 * Manager dialog for vehicle shapes that plugs the VehicleShapesPanel editor and new, rename and
 * delete actions into ManagerDlg. The actions are built in the constructor, and init then binds
 * the data, the manager and an optional shape to select.
 */
package merlin.gui;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.NewObject;
import merlin.data.MerlinData;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;

public class VehicleShapesDlg extends ManagerDlg<VehicleShape, ManagerDlg.IManager<VehicleShape>> {
    private final IEditor<VehicleShape> d_editor = new VehicleShapesPanel();
    private ManagerDlg.IManager<VehicleShape> d_mgr;

    public VehicleShapesDlg(JFrame parent, UnitSystem us) {
        super(parent, Intl.intl("Edit Vehicle Shapes"), VehicleShape.class);

        final String NEW_LABEL = Intl.intl("New Vehicle Shape");
        // The new action gives NewObject the list, the name generator, a callback, the name
        // property, the component class and a factory for blank shapes.
        d_actions = new Action[] {
            newAction(new NewActionListener<VehicleShape>(new NewObject<VehicleShape>(VehicleShape.class,
                         d -> d.vehicleShapes,
                         d -> d.vehicleShapeNameGen,
                         (m, vs) -> {
                             // The callback opens a separate dialog on the created shape vs with
                             // manager m and selects it, so the user can edit it at once.
                             VehicleShapesDlg dlg = new VehicleShapesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                             dlg.init(MerlinApp.getApp().getData(), m, vs);
                             dlg.doModal();
                         },
                         NEW_LABEL,
                         VehicleShape.PROP_NAME,
                         VehicleShapeComp.class,
                         d -> new VehicleShape()))),
            new RenameAction<VehicleShape>(VehicleShape.PROP_NAME, NEW_LABEL, (MerlinData d) -> { return d.vehicleShapes; }),
            new DeleteAction<VehicleShape>(),
        };
        updateActions();
    }

    /**
     * Must be called after construction and before doModal; a null focusObj leaves the list
     * selection unchanged.
     */
    public void init(MerlinData d, ManagerDlg.IManager<VehicleShape> mgr, VehicleShape focusObj) {
        d_mgr = mgr;
        super.init(d, d_mgr, d_editor, d_actions);
        updateActions();

        if (focusObj != null) {
            getList().select(focusObj);
        }
    }
}
