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

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;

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

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;

public class EditObjectsTest
{
    /** Opens a manager dialog, makes a new object there, gives it a description and presses OK. */
    private static <T extends ICompElement> T newWithDescription(UIHook hook, Composite<?> root, Class<T> type,
                                                                 Object descProp) throws Exception
    {
        List<T> before = new ArrayList<>(root.flatten(type));
        AppFixture.start(hook);
        @SuppressWarnings("unchecked")
        ManagerDlg<T, ?> dlg = AppFixture.window(ManagerDlg.class);
        AppFixture.click(dlg, Intl.intl("New..."));
        AppFixture.settle();
        List<T> after = new ArrayList<>(root.flatten(type));
        after.removeAll(before);
        assertEquals(1, after.size());
        AppFixture.edt(() -> {
            dlg.getList().select(after.get(0));
            List<guiTextField> fields = new ArrayList<>();
            OccupantsTest.collect(dlg, guiTextField.class, fields);
            fields.get(1).setText("described");
            return null;
        });
        AppFixture.click(dlg, "OK");
        AppFixture.settle();
        assertEquals("described", after.get(0).getProperty(descProp));
        return after.get(0);
    }

    @Test
    public void editProfiles() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        newWithDescription(EditObjects.UI_HOOK_PROFILE, data.profiles, OccProfile.class, OccProfile.PROP_DESC);
        assertEquals(2, data.profiles.flatten(OccProfile.class).size());
    }

    @Test
    public void editVehicleShapes() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        newWithDescription(EditObjects.UI_HOOK_VEHICLE_SHAPE, data.vehicleShapes, VehicleShape.class,
                VehicleShape.PROP_DESC);
        assertEquals(3, data.vehicleShapes.flatten(VehicleShape.class).size());
    }

    @Test
    public void editAssistedEvacuationTeams() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        newWithDescription(EditObjects.UI_HOOK_ASSISTED_EVAC_TEAM, data.assistedEvacTeams, AssistedEvacTeam.class,
                AssistedEvacTeam.PROP_DESC);
        assertEquals(2, data.assistedEvacTeams.flatten(AssistedEvacTeam.class).size());
    }

    @Test
    public void editOccupantGroupTypes() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        newWithDescription(EditObjects.UI_HOOK_OCC_GROUP_TYPES, data.occGroupTypes, OccGroupTypeObj.class,
                OccGroupObj.PROP_DESC);
        assertEquals(1, data.occGroupTypes.flatten(OccGroupTypeObj.class).size());
    }

    /** Chooses a file in the file dialog that is about to open. */
    private static void choose(File f) throws Exception
    {
        for (int i = 0; i < 100; i++) {
            JFileChooser fc = AppFixture.edt(() -> {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w instanceof javax.swing.JDialog
                            && AppFixture.find((javax.swing.JDialog)w, JFileChooser.class, null) != null)
                        return AppFixture.find((javax.swing.JDialog)w, JFileChooser.class, null);
                return null;
            });
            if (fc != null) {
                AppFixture.edt(() -> {
                    fc.setSelectedFile(f);
                    fc.approveSelection();
                    return null;
                });
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no file dialog");
    }

    /** Selects the first entry of the model's (0) or the library's (1) list and presses a button. */
    private static void pick(guiDialog dlg, int list, String button) throws Exception
    {
        AppFixture.edt(() -> {
            List<JList<?>> lists = new ArrayList<>();
            OccupantsTest.collect(dlg, (Class)JList.class, lists);
            lists.get(list).setSelectedIndex(0);
            return null;
        });
        EventQueue.invokeLater(() -> AppFixture.find(dlg, JButton.class, button).doClick());
    }

    @Test
    public void profileLibrariesSaveAndLoadProfiles() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        File lib = new File(Files.createTempDirectory("plib").toFile(), "mine.plib");
        AppFixture.start(EditObjects.UI_HOOK_LIBRARIES);
        guiDialog dlg = AppFixture.window(guiDialog.class);
        pick(dlg, 0, "-->");
        EventQueue.invokeLater(() -> AppFixture.find(dlg, JButton.class, Intl.intl("Save Current Library...")).doClick());
        choose(lib);
        AppFixture.click(dlg, Intl.intl("Close"));
        assertTrue(lib.length() > 0);

        AppFixture.start(EditObjects.UI_HOOK_LIBRARIES);
        guiDialog dlg2 = AppFixture.window(guiDialog.class);
        EventQueue.invokeLater(() -> AppFixture.find(dlg2, JButton.class, Intl.intl("Load Library...")).doClick());
        choose(lib);
        pick(dlg2, 1, "<--");
        AppFixture.click(dlg2, Intl.intl("Close"));
        AppFixture.settle();
        List<String> names = new ArrayList<>();
        for (OccProfile p : data.profiles.flatten(OccProfile.class))
            names.add(p.getName());
        assertEquals("[Default, Default (1)]", names.toString());
    }

    @Test
    public void profilesInUseAndNamesInUseAreRefused() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        OccupantsTest.drag("Room", 0, 0, 8, 8);
        OccupantsTest.drag("Add Occupants", 1, 1, 7, 7);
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
        EventQueue.invokeLater(() -> AppFixture.find(dlg, JButton.class, Intl.intl("Rename...")).doClick());
        javax.swing.JDialog ask = OccupantsTest.dialog(Intl.intl("New Profile"));
        OccupantsTest.type(ask, javax.swing.JTextField.class, "default");
        AppFixture.click(ask, "OK");
        AppFixture.click(OccupantsTest.dialog(Intl.intl("New Profile")), "OK");
        assertEquals("Profile00", extra.getName());
        // the profile of the occupants stays, the unused one goes
        AppFixture.edt(() -> {
            dlg.getList().setSelectedIndex(0);
            return null;
        });
        EventQueue.invokeLater(() -> AppFixture.find(dlg, JButton.class, Intl.intl("Delete")).doClick());
        AppFixture.click(OccupantsTest.dialog(Intl.intl("Cannot Delete")), javax.swing.UIManager.getString("OptionPane.noButtonText"));
        AppFixture.settle();
        assertEquals(2, data.profiles.flatten(OccProfile.class).size());
        AppFixture.edt(() -> {
            dlg.getList().select(extra);
            return null;
        });
        AppFixture.click(dlg, Intl.intl("Delete"));
        AppFixture.settle();
        AppFixture.click(dlg, "OK");
        assertFalse(data.profiles.flatten(OccProfile.class).contains(extra));
    }
}
