/*
 * Drives the Edit Preferences dialog through AppFixture to test the autosave interval preference
 * and the unit-system choice in the View menu. A value typed and confirmed with OK must be read
 * again from the saved preferences file. A stored value that does not parse shows as 10 minutes,
 * and a zero entry is refused. The helpers open and interval both work on the dialog's
 * guiUnitDoubleField, which AppFixture.find locates by class. Each test removes the key or
 * switches back to SI in a finally block, so later tests start from the defaults.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import javax.swing.JMenu;

import org.jscience.physics.units.NonSI;
import org.junit.Test;

import merlin.AppFixture;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.gui.EditPreferencesDlg;
import merlin.unitsystem.EnglishUS;

import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.util.TeciProps;

public class EditPreferencesTest
{
    /**
     * Property key of the autosave interval; these tests write and then remove only this entry in
     * the application's preferences.
     */
    private static final String KEY = MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL.key;

    /** The autosave interval of the dialog, in minutes. */
    private static double interval(EditPreferencesDlg dlg)
    {
        // Converts the field's unit value to minutes, so the assertions compare plain numbers
        // whatever unit the field shows; e.g. a saved 20 compares as 20.0 within 1e-9.
        return AppFixture.find(dlg, guiUnitDoubleField.class, null).getValue().getValue(NonSI.MINUTE);
    }

    private static EditPreferencesDlg open(String interval) throws Exception
    {
        AppFixture.start(EditPreferences.UI_HOOK);
        EditPreferencesDlg dlg = AppFixture.window(EditPreferencesDlg.class);
        // A null interval leaves the field showing the value read from the preferences, which the
        // unreadable-entry test checks.
        if (interval != null)
            AppFixture.type(dlg, guiUnitDoubleField.class, interval);
        return dlg;
    }

    @Test
    public void changedPreferenceIsSavedAndReadOnTheNextStart() throws Exception
    {
        MerlinApp app = AppFixture.app();
        AppFixture.newModel();
        try {
            // OK commits the typed 20 minutes, and settle lets the command finish writing before
            // the file is read again.
            AppFixture.click(open("20"), "OK");
            AppFixture.settle();
            // the next start reads the preferences file again
            MerlinPrefs.installAlternate(new TeciProps(app.getPrefs().getFile()));
            // The dialog is built and initialised on the event dispatch thread and returned
            // through AppFixture.edt.
            EditPreferencesDlg next = AppFixture.edt(() -> {
                EditPreferencesDlg d = new EditPreferencesDlg(app.getMainFrame());
                d.init(app);
                return d;
            });
            assertEquals(20, interval(next), 1e-9);
        }
        finally {
            // The alternate properties are cleared before the key is removed, so the saved 20 does
            // not carry into other tests.
            MerlinPrefs.installAlternate(null);
            app.getPrefs().remove(KEY);
        }
    }

    /** Picks a unit system in the View menu. */
    private static void units(String name) throws Exception
    {
        // Menu index 3 is taken as the View menu; the item label is the "%s Units" pattern filled
        // with the unit name, each passed through Intl.intl.
        JMenu view = AppFixture.app().getMainFrame().getJMenuBar().getMenu(3);
        AppFixture.click(view.getPopupMenu(), String.format(Intl.intl("%s Units"), Intl.intl(name)));
        AppFixture.settle();
    }

    @Test
    public void englishUnitsShowInTheToolPanels() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        AppFixture.tool("Room");
        // The Room tool's unit field is read on the event thread and kept, so its text can be
        // checked before and after the switch.
        guiUnitDoubleField z = AppFixture.edt(() -> AppFixture.find(AppFixture.app().getModelView(), guiUnitDoubleField.class, null));
        try {
            units("English");
            assertSame(EnglishUS.getInstance(), data.getUnitSystem());
            assertTrue(AppFixture.edt(z::getText).endsWith(" ft"));
        }
        finally {
            // Switching back to SI in finally restores the model's unit system even when an
            // assertion fails; the check after it expects the suffix " m".
            units("SI");
        }
        assertTrue(AppFixture.edt(z::getText).endsWith(" m"));
    }

    @Test
    public void unreadableAndInvalidEntries() throws Exception
    {
        MerlinApp app = AppFixture.app();
        AppFixture.newModel();
        // A stored value that is not a number; the dialog shows 10 minutes for it, and a cancel
        // must leave this raw string in place.
        app.getPrefs().setProperty(KEY, "ten");
        try {
            EditPreferencesDlg dlg = open(null);
            assertEquals(10, interval(dlg), 1e-9);
            // Zero is refused: the message is answered with OK and the field goes back to 10.
            AppFixture.type(dlg, guiUnitDoubleField.class, "0");
            AppFixture.answer(null, "OK");
            assertEquals(10, interval(dlg), 1e-9);
            AppFixture.click(dlg, "Cancel");
            AppFixture.settle();
            assertEquals("ten", app.getPrefs().getProperty(KEY));
        }
        finally {
            app.getPrefs().remove(KEY);
        }
    }
}
