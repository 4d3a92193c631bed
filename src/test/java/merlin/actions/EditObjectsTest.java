/*
 * Works the model's object manager dialogs: profiles, vehicle shapes, assisted evacuation teams,
 * occupant group types and profile libraries. newWithDescription is shared by several tests: it
 * compares the objects before and after New... to find the one created, types a description for it
 * and checks that OK stored it. Other tests check that speeds typed in the profile dialog are kept
 * and that a library carries profiles through a file. A further test checks that renaming to a
 * name in use and deleting a profile in use are refused.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;

import org.junit.Test;

import merlin.AppFixture;
import merlin.Intl;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.gui.ManagerDlg;
import merlin.gui.ProfilesPanel;
import merlin.gui.value.EditValDlg;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.UniformCurve;

public class EditObjectsTest
{
    /** Opens a manager dialog, makes a new object there, gives it a description and presses OK. */
    private static <T extends ICompElement> T newWithDescription(UIHook hook, Composite<?> root, Class<T> type,
                                                                 Object descProp) throws Exception
    {
        // Copied before the dialog opens, so the difference after New... is exactly the new
        // object.
        List<T> before = new ArrayList<>(root.flatten(type));
        AppFixture.start(hook);
        @SuppressWarnings("unchecked")
        ManagerDlg<T, ?> dlg = AppFixture.window(ManagerDlg.class);
        AppFixture.click(dlg, Intl.intl("New..."));
        AppFixture.settle();
        List<T> after = new ArrayList<>(root.flatten(type));
        // New... must add exactly one object of the type; removeAll then leaves only that one in
        // after.
        assertEquals(before.size() + 1, after.size());
        after.removeAll(before);
        AppFixture.edt(() -> {
            dlg.getList().select(after.get(0));
            // The second text field of the dialog is used as the description of the selected
            // object.
            AppFixture.components(dlg, guiTextField.class).get(1).setText("described");
            return null;
        });
        AppFixture.click(dlg, "OK");
        AppFixture.settle();
        // OK commits the typed text into the object's description property.
        assertEquals("described", after.get(0).getProperty(descProp));
        return after.get(0);
    }

    @Test
    public void editProfiles() throws Exception
    {
        newWithDescription(EditObjects.UI_HOOK_PROFILE, AppFixture.newModel().profiles, OccProfile.class,
                OccProfile.PROP_DESC);
    }

    @Test
    public void editVehicleShapes() throws Exception
    {
        newWithDescription(EditObjects.UI_HOOK_VEHICLE_SHAPE, AppFixture.newModel().vehicleShapes, VehicleShape.class,
                VehicleShape.PROP_DESC);
    }

    @Test
    public void editAssistedEvacuationTeams() throws Exception
    {
        newWithDescription(EditObjects.UI_HOOK_ASSISTED_EVAC_TEAM, AppFixture.newModel().assistedEvacTeams,
                AssistedEvacTeam.class, AssistedEvacTeam.PROP_DESC);
    }

    @Test
    public void editOccupantGroupTypes() throws Exception
    {
        // Occupant group types are checked through OccGroupObj's description key.
        newWithDescription(EditObjects.UI_HOOK_OCC_GROUP_TYPES, AppFixture.newModel().occGroupTypes,
                OccGroupTypeObj.class, OccGroupObj.PROP_DESC);
    }

    /** Opens Edit Profiles... and returns the type box of the first profile's speed. */
    private static JComboBox<?> speedType() throws Exception
    {
        AppFixture.start(EditObjects.UI_HOOK_PROFILE);
        ManagerDlg<?, ?> dlg = AppFixture.window(ManagerDlg.class);
        return AppFixture.edt(() -> {
            // The speed type box is the combo box offering Uniform; null comes back if no box
            // offers it.
            for (JComboBox<?> cb : AppFixture.components(dlg, JComboBox.class))
                for (int i = 0; i < cb.getItemCount(); i++)
                    if (Intl.intl("Uniform").equals(cb.getItemAt(i)))
                        return cb;
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private static ICurve<UnitDouble> speed(OccProfile profile)
    {
        // Reads the maximum speed as a curve of unit values whatever its kind, keeping the
        // unchecked cast in one place.
        return profile.getProperty(OccProfile.PROP_MAXVEL);
    }

    @Test
    public void speedsTypedInTheProfileDialogAreKept() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        OccProfile profile = data.profiles.flatten(OccProfile.class).iterator().next();
        JComboBox<?> type = speedType();
        // The speed value field is looked up in the same parent as the type box.
        guiUnitDoubleField field = AppFixture.edt(() -> AppFixture.find(type.getParent(), guiUnitDoubleField.class, null));
        Window dlg = SwingUtilities.getWindowAncestor(type);

        // an invalid entry left on a tab that is switched away is not reported there, and the keyboard stays in the dialog
        AppFixture.edt(field::requestFocusInWindow);
        // Waits for focus so that the invalid text sits in the focused field when the tab changes.
        AppFixture.await("focus", field::isFocusOwner);
        AppFixture.edt(() -> {
            field.setText("xyz");
            return null;
        });
        // The tab switch is queued, and the empty edt call afterwards waits for it to be handled
        // before the message check.
        EventQueue.invokeLater(() -> AppFixture.find(dlg, JTabbedPane.class, null).setSelectedIndex(1));
        AppFixture.edt(() -> null);
        assertFalse(AppFixture.edt(AppFixture::messageShowing));
        // Focus must land somewhere in the dialog rather than leave it.
        AppFixture.await("a focus owner", () -> dlg.getFocusOwner() != null);

        AppFixture.enter(field, "3");
        AppFixture.click(dlg, "OK");
        AppFixture.settle();
        // Back on the first tab, a valid 3 followed by OK stores 3 m/s as the maximum speed.
        assertEquals(3, speed(profile).getMax().getValue(SI.METER.divide(SI.SECOND)), 1e-9);

        // a uniform speed is typed in a dialog of its own
        JComboBox<?> type2 = speedType();
        AppFixture.edt(() -> {
            // Choosing Uniform opens a separate value dialog with a minimum and a maximum field.
            type2.setSelectedItem(Intl.intl("Uniform"));
            return null;
        });
        EditValDlg<?> range = AppFixture.window(EditValDlg.class);
        List<guiUnitDoubleField> minMax = AppFixture.edt(() -> AppFixture.components(range, guiUnitDoubleField.class));
        AppFixture.enter(minMax.get(0), "0.8");
        AppFixture.enter(minMax.get(1), "1.5");
        AppFixture.click(range, "OK");
        // Closes the range dialog first, then the profile dialog, so both values reach the
        // profile.
        AppFixture.click(SwingUtilities.getWindowAncestor(type2), "OK");
        AppFixture.settle();
        ICurve<UnitDouble> speed = speed(profile);
        assertTrue(speed instanceof UniformCurve);
        // The speed is now a uniform curve from 0.8 to 1.5 m/s.
        assertEquals(0.8, speed.getMin().getValue(SI.METER.divide(SI.SECOND)), 1e-9);
        assertEquals(1.5, speed.getMax().getValue(SI.METER.divide(SI.SECOND)), 1e-9);
    }

    /** Selects the first entry of the model's (0) or the library's (1) list and presses a button. */
    private static void transfer(guiDialog dlg, int list, String button) throws Exception
    {
        AppFixture.edt(() -> {
            // Picks the first row, so the arrow button acts on it.
            AppFixture.components(dlg, JList.class).get(list).setSelectedIndex(0);
            return null;
        });
        AppFixture.click(dlg, button);
    }

    @Test
    public void profileLibrariesSaveAndLoadProfiles() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        File lib = new File(Files.createTempDirectory("plib").toFile(), "mine.plib");
        AppFixture.start(EditObjects.UI_HOOK_LIBRARIES);
        guiDialog dlg = AppFixture.window(guiDialog.class);
        // Copies the model's first profile into the new library.
        transfer(dlg, 0, "-->");
        // a library that cannot be written stays unsaved: Close offers to save it
        AppFixture.click(dlg, Intl.intl("Save Current Library..."));
        // A path inside a folder that does not exist, so the save fails with an Error message.
        AppFixture.pick(new File(lib.getParentFile(), "missing/mine.plib"));
        AppFixture.answer(Intl.intl("Error"), null);
        AppFixture.click(dlg, Intl.intl("Close"));
        // The unsaved library makes Close offer to save; Cancel keeps the dialog open for a second
        // try.
        AppFixture.answer(Intl.intl("Save New Library") + "?", "Cancel");
        AppFixture.click(dlg, Intl.intl("Save Current Library..."));
        AppFixture.pick(lib);
        AppFixture.click(dlg, Intl.intl("Close"));
        // After saving to a writable path, Close goes without a prompt and the file has content.
        assertTrue(lib.length() > 0);

        AppFixture.start(EditObjects.UI_HOOK_LIBRARIES);
        guiDialog dlg2 = AppFixture.window(guiDialog.class);
        AppFixture.click(dlg2, Intl.intl("Load Library..."));
        AppFixture.pick(lib);
        // Brings the library's profile back into the model, where its name is already taken.
        transfer(dlg2, 1, "<--");
        AppFixture.click(dlg2, Intl.intl("Close"));
        AppFixture.settle();
        List<String> names = new ArrayList<>();
        for (OccProfile p : data.profiles.flatten(OccProfile.class))
            names.add(p.getName());
        // The copy is given a (1) suffix: [Default, Default (1)].
        assertEquals("[Default, Default (1)]", names.toString());
    }

    @Test
    public void profilesInUseAndNamesInUseAreRefused() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        AppFixture.drag("Room", 0, 0, 8, 8);
        // Occupants placed in the room put a profile in use, which the delete below must refuse.
        AppFixture.drag("Add Occupants", 1, 1, 7, 7);
        OccProfile extra = newWithDescription(EditObjects.UI_HOOK_PROFILE, data.profiles, OccProfile.class,
                OccProfile.PROP_DESC);
        AppFixture.start(EditObjects.UI_HOOK_PROFILE);
        @SuppressWarnings("unchecked")
        ManagerDlg<OccProfile, ?> dlg = AppFixture.window(ManagerDlg.class);
        // shoulder widths show in the small length unit, the centimetre
        assertTrue(AppFixture.edt(() -> AppFixture.find(dlg, ProfilesPanel.ShapeEditor.class, null).getText())
                .contains("45.58 cm"));
        // renaming the new profile to the name of the other one
        AppFixture.edt(() -> {
            dlg.getList().select(extra);
            return null;
        });
        AppFixture.click(dlg, Intl.intl("Rename..."));
        javax.swing.JDialog ask = AppFixture.dialog(Intl.intl("New Profile"));
        // Even typed in lower case, default is refused. A second New Profile dialog is dismissed
        // with OK, and the name stays Profile00.
        AppFixture.type(ask, javax.swing.JTextField.class, "default");
        AppFixture.click(ask, "OK");
        AppFixture.click(AppFixture.dialog(Intl.intl("New Profile")), "OK");
        assertEquals("Profile00", extra.getName());
        // the profile of the occupants stays, the unused one goes
        AppFixture.edt(() -> {
            dlg.getList().setSelectedIndex(0);
            return null;
        });
        AppFixture.click(dlg, Intl.intl("Delete"));
        // Answering No to Cannot Delete keeps the profile in use.
        AppFixture.click(AppFixture.dialog(Intl.intl("Cannot Delete")), javax.swing.UIManager.getString("OptionPane.noButtonText"));
        AppFixture.settle();
        // Both profiles remain: the one in use and the extra one.
        assertEquals(2, data.profiles.flatten(OccProfile.class).size());
        AppFixture.edt(() -> {
            dlg.getList().select(extra);
            return null;
        });
        AppFixture.click(dlg, Intl.intl("Delete"));
        AppFixture.settle();
        AppFixture.click(dlg, "OK");
        // The unused profile is gone once the dialog is closed with OK.
        assertFalse(data.profiles.flatten(OccProfile.class).contains(extra));
    }
}
