package merlin.actions;

import static org.junit.Assert.fail;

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
        for (int i = 0; i < 300; i++) {
            String log = new String(Files.readAllBytes(OutputLog.logFile.toPath()), StandardCharsets.UTF_8);
            if (log.indexOf(text, from) >= 0)
                return;
            Thread.sleep(100);
        }
        fail("the output never showed: " + text);
    }

    @Test
    public void startsTheViewerOnTheResultsAndRefreshesIt() throws Exception
    {
        MerlinData data = RunInfernoTest.ranModel();
        String pfr = RunInfernoTest.result(data, ".pfr").getPath();
        int from = (int)OutputLog.logFile.length();
        AppFixture.run(Behemoth.UI_HOOK);
        awaitOutput(from, "[results viewer] LOAD_RESULTS " + pfr);
        AppFixture.run(Behemoth.UI_HOOK);
        awaitOutput(from, "[results viewer] REFRESH " + pfr);
    }
}
