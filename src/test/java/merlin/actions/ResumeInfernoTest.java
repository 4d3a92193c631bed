/*
 * Resumes the saved four-occupant model of RunInfernoTest from a snapshot of a finished run, and
 * checks the messages shown when no model or no snapshot exists.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import merlin.AppFixture;
import merlin.data.MerlinData;

import org.jscience.physics.units.SI;
import org.junit.Test;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;

public class ResumeInfernoTest
{
    @Test
    public void resumesFromTheLastSnapshot() throws Exception
    {
        MerlinData data = RunInfernoTest.savedModel();
        // Snapshots are taken every 2 s, and the model is flagged modified. The full run's log is
        // then read and its window closed before Resume is started.
        data.simParams.dtSnapshot = new UnitDouble(2, SI.SECOND);
        data.modified = true;
        AppFixture.run(RunInferno.UI_HOOK);
        RunInfernoTest.runLog();

        AppFixture.start(ResumeInferno.UI_HOOK);
        guiDialog choose = AppFixture.window(guiDialog.class);
        assertEquals("Choose Snapshot", AppFixture.edt(choose::getTitle));
        // The chosen snapshot is expected to restart the run at t=6.00 s, with all 4 occupants
        // still out by the end.
        AppFixture.click(choose, "OK");
        String log = RunInfernoTest.runLog();
        assertTrue(log, log.contains("from t=6.00 s") && log.contains("0 of 4 occupants remain"));
    }

    @Test
    public void saysWhenThereIsNoModelOrSnapshot() throws Exception
    {
        // A new, never-saved model is refused as Model Not Loaded. A saved model that has never
        // run has no snapshots.
        AppFixture.newModel();
        AppFixture.start(ResumeInferno.UI_HOOK);
        assertEquals("An existing model must first be loaded.", AppFixture.answer("Model Not Loaded", null));

        RunInfernoTest.savedModel();
        AppFixture.start(ResumeInferno.UI_HOOK);
        assertEquals("There are no snapshots for the current model.", AppFixture.answer("No Snapshots", null));
    }
}
