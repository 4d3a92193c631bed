/*
 * Checks the time-history plot actions against models prepared by RunInfernoTest helpers. The door
 * flow plot is checked after a completed run, and room usage and door flow are checked on a saved
 * model with no results. Each test finds the Plot2dDlg that opened and reads it on the event
 * thread. It disposes the dialog in a finally block, so a failing assert does not leave the window
 * open for later tests.
 */
package merlin.actions;

import static org.junit.Assert.assertTrue;

import javax.swing.JCheckBox;

import merlin.AppFixture;
import merlin.gui.Plot2dDlg;

import org.junit.Test;

public class TimeHistoryPlotsTest
{
    @Test
    public void plotsTheDoorFlowOfTheRun() throws Exception
    {
        RunInfernoTest.ranModel();
        AppFixture.run(TimeHistoryPlots.UI_HOOK_DOOR_FLOW);
        Plot2dDlg dlg = AppFixture.window(Plot2dDlg.class);
        try {
            // The title names the results file the plot loaded, model_doors.csv.
            assertTrue(AppFixture.edt(dlg::getTitle).endsWith("model_doors.csv"));
            // The only door series, Door00, is expected to be shown already checked.
            JCheckBox door = AppFixture.edt(() -> AppFixture.find(dlg.getContentPane(), JCheckBox.class, null));
            assertTrue(door.getText().endsWith("Door00") && door.isSelected());
        } finally {
            AppFixture.edt(() -> { dlg.dispose(); return null; });
        }
    }

    @Test
    public void saysWhenThereAreNoResults() throws Exception
    {
        RunInfernoTest.savedModel();
        AppFixture.run(TimeHistoryPlots.UI_HOOK_ROOM_USAGE);
        Plot2dDlg dlg = AppFixture.window(Plot2dDlg.class);
        try {
            // answer returns the File Error message's text; the text must name the missing
            // model_rooms.csv.
            String msg = AppFixture.answer("File Error", null);
            assertTrue(msg, msg.contains("Unable to load file") && msg.contains("model_rooms.csv"));
        } finally {
            AppFixture.edt(() -> { dlg.dispose(); return null; });
        }
        // the door flow plot stays in its own mode
        AppFixture.run(TimeHistoryPlots.UI_HOOK_DOOR_FLOW);
        Plot2dDlg flow = AppFixture.window(Plot2dDlg.class);
        try {
            // Door flow also fails to load here, yet its title still begins with the flow-rate
            // mode's name and a colon.
            AppFixture.answer("File Error", null);
            assertTrue(AppFixture.edt(flow::getTitle).startsWith(flow.getFlowRateMode().getModeName() + ":"));
        } finally {
            AppFixture.edt(() -> { flow.dispose(); return null; });
        }
    }
}
