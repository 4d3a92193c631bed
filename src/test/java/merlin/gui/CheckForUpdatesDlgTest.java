package merlin.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.junit.Test;

import merlin.AppFixture;
import merlin.MerlinPrefs;

public class CheckForUpdatesDlgTest
{
    private static String text(Container c)
    {
        StringBuilder sb = new StringBuilder();
        for (Component k : c.getComponents()) {
            if (k instanceof JLabel && ((JLabel)k).getText() != null)
                sb.append(((JLabel)k).getText());
            if (k instanceof Container)
                sb.append(text((Container)k));
        }
        return sb.toString();
    }

    /** The update address (updates.example) never resolves: the dialog must say it cannot be reached. */
    @Test
    public void saysPlainlyThatTheUpdateAddressCannotBeReached() throws Exception
    {
        AppFixture.newModel();
        SnapshotDialogTest.menu("Help", "Check for Updates...");
        CheckForUpdatesDlg dlg = AppFixture.window(CheckForUpdatesDlg.class);
        String shown = "";
        for (int i = 0; i < 600 && !shown.contains("could not reach"); i++) {
            Thread.sleep(100);
            shown = AppFixture.edt(() -> text(dlg.getContentPane()));
        }
        assertTrue(shown, shown.contains("could not reach http://updates.example/version.json"));

        JCheckBox onStart = AppFixture.find(dlg.getContentPane(), JCheckBox.class, null);
        assertTrue(onStart.isSelected());
        AppFixture.edt(() -> {
            onStart.setSelected(false);
            return null;
        });
        AppFixture.click(dlg.getContentPane(), "Close");
        assertFalse(MerlinPrefs.getBoolean(MerlinPrefs.CHECK_VERSION_STARTUP));
    }
}
