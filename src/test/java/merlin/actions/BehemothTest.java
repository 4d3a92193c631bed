/*
 * Runs the results viewer command on a simulated model and waits for the viewer's lines in the
 * output log. The first run loads the .pfr result file and a second run refreshes it. awaitOutput
 * rereads the whole log as UTF-8 on each poll and searches only from a given offset.
 */
package merlin.actions;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import merlin.AppFixture;
import merlin.data.MerlinData;

import org.junit.Test;

import thunderheadeng.gui.OutputLog;

public class BehemothTest
{
    /** Waits until the program's output log, after the given length, holds the text. */
    static void awaitOutput(int from, String text) throws Exception
    {
        AppFixture.await(text, () -> new String(Files.readAllBytes(OutputLog.logFile.toPath()), StandardCharsets.UTF_8)
                .indexOf(text, from) >= 0);
    }

    @Test
    public void startsTheViewerOnTheResultsAndRefreshesIt() throws Exception
    {
        MerlinData data = RunInfernoTest.ranModel();
        String pfr = RunInfernoTest.result(data, ".pfr").getPath();
        // The log's length before the run marks where new output starts, so lines left by earlier
        // runs cannot satisfy the waits.
        int from = (int)OutputLog.logFile.length();
        AppFixture.run(Behemoth.UI_HOOK);
        awaitOutput(from, "[results viewer] LOAD_RESULTS " + pfr);
        AppFixture.run(Behemoth.UI_HOOK);
        awaitOutput(from, "[results viewer] REFRESH " + pfr);
    }
}
