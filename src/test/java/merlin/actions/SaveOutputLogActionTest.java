/*
 * Checks that saving the output log writes text already printed to standard output into the chosen
 * file. It also checks that a destination inside a folder that does not exist shows a message
 * dialog naming the file. saveLogAs only starts the action and answers its file chooser, so
 * callers follow it with settle or answer.
 */
package merlin.actions;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.UIManager;

import merlin.AppFixture;

import org.junit.Test;

public class SaveOutputLogActionTest
{
    static void saveLogAs(File dest) throws Exception
    {
        AppFixture.start(SaveOutputLogAction.UI_HOOK);
        AppFixture.pick(dest);
    }

    @Test
    public void savesTheOutputLog() throws Exception
    {
        AppFixture.newModel();
        System.out.println("output before saving the log");
        File dir = Files.createTempDirectory("log").toFile();
        saveLogAs(new File(dir, "saved_log.txt"));
        AppFixture.settle();
        assertTrue(new String(Files.readAllBytes(new File(dir, "saved_log.txt").toPath())).contains("output before saving the log"));

        // The folder "missing" is never created inside the fresh temp folder, so the write fails
        // and the error is read from a dialog with the default message title.
        saveLogAs(new File(dir, "missing/saved_log.txt"));
        String msg = AppFixture.answer(UIManager.getString("OptionPane.messageDialogTitle"), null);
        assertTrue(msg, msg.contains("saved_log.txt"));
    }
}
