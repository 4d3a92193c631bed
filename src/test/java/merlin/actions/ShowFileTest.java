/*
 * Checks the show-file actions. After a run, the summary action reports the path of the summary
 * file it could not open. Without results, the summary and report actions both show the same
 * message asking whether the simulation was run.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.UIManager;

import merlin.AppFixture;
import merlin.data.MerlinData;

import org.junit.Test;

public class ShowFileTest
{
    @Test
    public void opensTheSummary() throws Exception
    {
        MerlinData data = RunInfernoTest.ranModel();
        AppFixture.start(ShowFile.SHOW_SUMMARY_HOOK);
        // the test display has no desktop program for text files: the user is told which file could not be opened
        String msg = AppFixture.answer("Open File", null);
        assertTrue(msg, msg.contains(RunInfernoTest.result(data, "_summary.txt").getPath()));
    }

    @Test
    public void saysWhenThereAreNoResults() throws Exception
    {
        String title = UIManager.getString("OptionPane.messageDialogTitle");
        AppFixture.newModel();
        AppFixture.start(ShowFile.SHOW_SUMMARY_HOOK);
        assertEquals("Unable to locate file. Have you run the simulation?", AppFixture.answer(title, null));
        // A model that is saved but has not been run still has no report, so the same message is
        // expected.
        RunInfernoTest.savedModel();
        AppFixture.start(ShowFile.SHOW_REPORT_HOOK);
        assertEquals("Unable to locate file. Have you run the simulation?", AppFixture.answer(title, null));
    }
}
