/*
 * Tests model files through the application's commands and file dialogs: save, new, open and the
 * recent-files submenu, Save As, the extensions added to bare names, backup and autosave copies, a
 * file patched to look older, and files that cannot be read or written. Helpers rename the active
 * floor under the model's write lock and set the autosave interval, then notify the model. Others
 * give the first profile a property whose value class has a legacy name and rewrite a saved file's
 * version and class name. Files are handed to the dialogs with AppFixture.pick, and settle waits
 * for the command before the model is checked.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenu;

import org.junit.Test;

import inferno.data2.ai.AssistedEvacTeam;

import merlin.AppFixture;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.importgeom.ImportTest;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;

import thunderheadeng.util.IPropertySet;

public class ModelFileTest
{
    /** Picks a file in the open or save dialog that a command shows, and waits for the command. */
    private static void choose(File f) throws Exception
    {
        AppFixture.pick(f);
        AppFixture.settle();
    }

    static void rename(MerlinData data, String name)
    {
        // The finally block keeps beginWrite and endWrite balanced even if setName throws; the
        // rename marks the model modified.
        data.beginWrite();
        try {
            data.activeFloor().setName(name);
        }
        finally {
            data.endWrite();
        }
    }

    static JMenu recentMenu() throws Exception
    {
        // Menu 0 is taken as File; the first item that is itself a JMenu is used as the
        // recent-files submenu, and null is returned if there is none.
        JMenu file = AppFixture.app().getMainFrame().getJMenuBar().getMenu(0);
        for (int i = 0; i < file.getItemCount(); i++)
            if (file.getItem(i) instanceof JMenu)
                return (JMenu)file.getItem(i);
        return null;
    }

    @Test
    public void saveNewOpenAndRecentFiles() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        String defName = data.activeFloor().getName();
        rename(data, "Lobby");
        AppFixture.settle();
        assertTrue(data.modified);
        File f = new File(Files.createTempDirectory("pf").toFile(), "a.pth");
        AppFixture.start(Save.UI_HOOK);
        choose(f);
        assertTrue(f.isFile());
        assertEquals(f.getAbsolutePath(), data.filename);
        assertFalse(data.modified);

        // New resets the same MerlinData object, so the file name is cleared and the floor's name
        // is the default again.
        AppFixture.run(New.UI_HOOK);
        assertNull(data.filename);
        assertEquals(defName, data.activeFloor().getName());

        AppFixture.start(Open.UI_HOOK);
        choose(f);
        assertEquals("Lobby", data.activeFloor().getName());
        AppFixture.run(New.UI_HOOK);

        JMenu recent = recentMenu();
        assertEquals(f.getAbsolutePath(), recent.getItem(0).getText());
        // Clicking the first recent entry reopens the file, and the open also stores its folder as
        // the open-directory preference.
        AppFixture.edt(() -> { recent.getItem(0).doClick(); return null; });
        AppFixture.settle();
        assertEquals("Lobby", data.activeFloor().getName());
        assertEquals(f.getAbsolutePath(), data.filename);
        assertEquals(f.getParent(), MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF));
    }

    @Test
    public void saveAsWritesTheModelUnderANewName() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        String defName = data.activeFloor().getName();
        File dir = Files.createTempDirectory("pf").toFile();
        File a = new File(dir, "a.pth"), b = new File(dir, "b.pth");
        AppFixture.start(Save.UI_HOOK);
        choose(a);
        rename(data, "Hall");
        // Hall is written only to b.pth, and b becomes the newest recent entry; a.pth keeps the
        // default floor name, which reopening it checks.
        AppFixture.start(Save.UI_HOOK_SAVE_AS);
        choose(b);
        assertEquals(b.getAbsolutePath(), data.filename);
        assertFalse(data.modified);
        assertEquals(b.getAbsolutePath(), recentMenu().getItem(0).getText());
        AppFixture.start(Open.UI_HOOK);
        choose(a);
        assertEquals(defName, data.activeFloor().getName());
    }

    @Test
    public void namesWithoutTheirExtensionGetIt() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        ImportTest.importFile(ImportTest.write("box.obj", ImportTest.BOX), "Into the current model", "Next >", "Finish");
        File dir = Files.createTempDirectory("pf").toFile();
        AppFixture.start(Save.UI_HOOK);
        // A name without an extension is saved as tworooms.pth.
        choose(new File(dir, "tworooms"));
        assertEquals(new File(dir, "tworooms.pth").getAbsolutePath(), data.filename);
        assertTrue(new File(data.filename).isFile());
        // a bare name, and the name that the dialog offers (the model's)
        for (String name : new String[] { "exp", "tworooms.pth" }) {
            AppFixture.start(ExportObj.UI_HOOK);
            // Export adds .obj in both cases, even to a name that already ends in .pth, giving
            // exp.obj and tworooms.pth.obj.
            choose(new File(dir, name));
        }
        for (String name : new String[] { "exp.obj", "tworooms.pth.obj" }) {
            AppFixture.newModel();
            ImportTest.importFile(new File(dir, name), "Into the current model", "Next >", "Finish");
            // Each file must import with the same bounds as the box imported before saving.
            assertEquals("[Generic AABox[(0.0, 0.0, 0.0) - (4.0, 3.0, 2.0)]]", ImportTest.geoms(data).toString());
        }
    }

    static void setAutosaveMinutes(double minutes) throws Exception
    {
        // Stores the interval in minutes, then fires PREFS_CHANGED inside a write lock so the
        // model's listeners see the new value.
        MerlinPrefs.set(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, minutes);
        AppFixture.run("prefs", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md)
            {
                md.beginWrite();
                md.getEvents().changed(md, MerlinData.PREFS_CHANGED);
                md.endWrite();
            }
        });
    }

    @Test
    public void autosaveBackupAndItsRestore() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        File f = new File(Files.createTempDirectory("pf").toFile(), "b.pth");
        AppFixture.start(Save.UI_HOOK);
        choose(f);
        // Saving also puts a b_backup.pth beside the file.
        assertTrue(new File(f.getParentFile(), "b_backup.pth").isFile());
        File auto = new File(f.getParentFile(), "b_autosave.pth");
        // One sixtieth of a minute is one second, so the autosave copy should appear shortly after
        // the rename; the interval goes back to 10 in finally.
        setAutosaveMinutes(1.0 / 60);
        try {
            rename(data, "Autosaved");
            AppFixture.await("the autosave file", auto::isFile);
        }
        finally {
            setAutosaveMinutes(10);
        }
        AppFixture.start(Open.UI_HOOK);
        // The unsaved rename brings up a question first; after No the autosave copy itself is
        // opened as a model.
        AppFixture.answer("Pathfinder", "No");
        choose(auto);
        assertEquals("Autosaved", data.activeFloor().getName());
    }

    /**
     * A profile property keyed "OccProfile.ROLE" with a null default.
     */
    static final IPropertySet.Prop<Object> ROLE = new IPropertySet.Prop<>("OccProfile.ROLE", null);

    /** Gives the model's first profile a value of a class that older versions named otherwise. */
    static void setRole(MerlinData data)
    {
        data.beginWrite();
        OccProfile prof = data.profiles.getMembers(OccProfile.class).iterator().next();
        prof.setIfNotDefault(ROLE, AssistedEvacTeam.AssistedEvacuationRoleType.NEEDS_ASSISTANCE);
        data.endWrite();
    }

    /** A model file as an older version wrote it: its version number, and a class under an older name. */
    static File older(File f, int version, String name, String oldName) throws Exception
    {
        byte[] b = Files.readAllBytes(f.toPath());
        // Overwrites the four bytes at offset 6 with the version as a big-endian int, which is
        // ByteBuffer's default order.
        java.nio.ByteBuffer.wrap(b).putInt(6, version);
        // ISO-8859-1 maps each byte to one char and back, so every byte not replaced survives the
        // round trip.
        String s = new String(b, "ISO-8859-1");
        // Finds the name where it follows a zero char and a char holding its length, and puts the
        // old name with its own length there; e.g. a 60-character name follows the chars 0 and 60.
        s = s.replace((char)0 + "" + (char)name.length() + name, (char)0 + "" + (char)oldName.length() + oldName);
        File old = new File(f.getParentFile(), "v" + version + ".pth");
        Files.write(old.toPath(), s.getBytes("ISO-8859-1"));
        return old;
    }

    @Test
    public void olderFileIsReadThroughLegacyClasses() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        setRole(data);
        File f = new File(Files.createTempDirectory("pf").toFile(), "c.pth");
        AppFixture.start(Save.UI_HOOK);
        choose(f);
        String cur = AssistedEvacTeam.AssistedEvacuationRoleType.class.getName();
        // Version 117 with the class under its AssistedEvacuationData name must still read back as
        // the current enum value.
        File old = older(f, 117, cur, cur.replace("AssistedEvacTeam", "AssistedEvacuationData"));

        AppFixture.run(New.UI_HOOK);
        AppFixture.start(Open.UI_HOOK);
        AppFixture.pick(old);
        // Reading this file shows Open Warnings, which is closed without choosing an answer.
        AppFixture.answer(Intl.intl("Open Warnings"), null);
        AppFixture.settle();
        OccProfile prof = data.profiles.getMembers(OccProfile.class).iterator().next();
        assertEquals(AssistedEvacTeam.AssistedEvacuationRoleType.NEEDS_ASSISTANCE, prof.getProperty(ROLE));
    }

    @Test
    public void filesThatCannotBeReadOrWrittenLeaveTheModel() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        File dir = Files.createTempDirectory("pf").toFile();
        File f = new File(dir, "d.pth");
        setRole(data);
        AppFixture.start(Save.UI_HOOK);
        choose(f);
        rename(data, "Kept");

        // a cancelled save writes nothing
        Save.setForceSavePrompt(true);
        AppFixture.start(Save.UI_HOOK);
        // Picking null cancels the dialog, so the model stays modified and keeps its file name.
        AppFixture.pick(null);
        AppFixture.settle();
        assertTrue(data.modified);
        assertEquals(f.getAbsolutePath(), data.filename);
        Save.setForceSavePrompt(false);

        // not a model file; a file of a newer version that the user does not open; a class of a version
        // older than the file's
        File bad = new File(dir, "bad.pth");
        Files.write(bad.toPath(), "not a model".getBytes());
        String cur = AssistedEvacTeam.AssistedEvacuationRoleType.class.getName();
        // For version 999 the name is replaced by itself, so only the version number changes.
        File newer = older(f, 999, cur, cur);
        File v118 = older(f, 118, cur, cur.replace("AssistedEvacTeam", "AssistedEvacuationData"));
        for (File g : new File[] { bad, newer, v118 }) {
            AppFixture.start(Open.UI_HOOK);
            // Each open first asks about the unsaved Kept rename, and No goes on without saving
            // it.
            AppFixture.answer("Pathfinder", "No");
            AppFixture.pick(g);
            // The newer file brings up its own question, answered No so it is not opened; the
            // other two bring up a File Error that is closed; after each, the floor must still be
            // named Kept.
            AppFixture.answer(g == newer ? Intl.intl("Newer Pathfinder File") : Intl.intl("File Error"), g == newer ? "No" : null);
            AppFixture.settle();
            assertEquals("Kept", data.activeFloor().getName());
        }

        // a recent file that is gone leaves the list
        assertTrue(f.delete());
        // The deleted d.pth is still the first recent entry until it is clicked.
        JMenu recent = recentMenu();
        assertEquals(f.getAbsolutePath(), recent.getItem(0).getText());
        AppFixture.edt(() -> { recent.getItem(0).doClick(); return null; });
        AppFixture.answer("Pathfinder", "No");
        AppFixture.answer(Intl.intl("File Error"), null);
        AppFixture.settle();
        // After the failed open, the first entry, if any remains, must not be the deleted file's
        // path.
        assertFalse(f.getAbsolutePath().equals(recent.getItemCount() > 0 ? recent.getItem(0).getText() : ""));
    }
}
