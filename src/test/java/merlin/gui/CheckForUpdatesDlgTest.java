/*
 * Opens Help > Check for Updates and waits until the dialog's labels report that the update
 * address could not be reached. It then unticks the check-on-start box and closes the dialog,
 * expecting the startup preference to be stored as false.
 */
package merlin.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.junit.Test;

import merlin.AppFixture;
import merlin.MerlinPrefs;

public class CheckForUpdatesDlgTest
{
    /** The update address (updates.example) never resolves: the dialog must say it cannot be reached. */
    @Test
    public void saysPlainlyThatTheUpdateAddressCannotBeReached() throws Exception
    {
        AppFixture.newModel();
        SnapshotDialogTest.menu("Help", "Check for Updates...");
        CheckForUpdatesDlg dlg = AppFixture.window(CheckForUpdatesDlg.class);
        // await repeats the lambda until it returns non-null; the label texts are joined afresh
        // each time because the message appears only once the check has ended.
        String shown = AppFixture.await("the update check", () -> {
            StringBuilder sb = new StringBuilder();
            for (JLabel l : AppFixture.components(dlg, JLabel.class))
                sb.append(l.getText());
            return sb.indexOf("could not reach") >= 0 ? sb.toString() : null;
        });
        assertTrue(shown, shown.contains("could not reach http://updates.example/version.json"));

        JCheckBox onStart = AppFixture.find(dlg.getContentPane(), JCheckBox.class, null);
        // The box starts ticked, so unticking it is a change that closing the dialog must store.
        assertTrue(onStart.isSelected());
        AppFixture.edt(() -> {
            onStart.setSelected(false);
            return null;
        });
        AppFixture.click(dlg.getContentPane(), "Close");
        assertFalse(MerlinPrefs.getBoolean(MerlinPrefs.CHECK_VERSION_STARTUP));
    }
}
