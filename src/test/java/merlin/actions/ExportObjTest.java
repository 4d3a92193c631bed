/*
 * Exports imported OBJ geometry to an OBJ file and imports that file into a new model to compare
 * bounds. It also checks that exporting into a missing folder shows an Export Error and writes no
 * file.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import merlin.AppFixture;
import merlin.actions.importgeom.ImportTest;
import merlin.data.MerlinData;

public class ExportObjTest
{
    @Test
    public void exportedGeometryIsReadBack() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        // the file's heights 5..7 are moved down to the floor
        ImportTest.importFile(ImportTest.write("box.obj", "v 0 5 0\nv 4 5 0\nv 4 5 -3\nv 0 5 -3\nv 0 7 0\nf 1 2 3 4\nf 1 2 5\n"),
                "Into the current model", "Next >", "Finish");
        // Each output goes in a fresh temporary folder, so no earlier file can make the checks
        // pass.
        File out = new File(Files.createTempDirectory("exp").toFile(), "out.obj");
        AppFixture.start(ExportObj.UI_HOOK);
        AppFixture.pick(out);
        AppFixture.settle();

        // written Y up, at the heights of the model
        assertTrue(new String(Files.readAllBytes(out.toPath())).contains("v 0.0 2.0 -0.0\n"));

        // Heights 5..7 moved down give 0..2, and depths 0..-3 give 3, so the box read back spans
        // (0, 0, 0) to (4, 3, 2).
        AppFixture.newModel();
        ImportTest.importFile(out, "Into the current model", "Next >", "Finish");
        assertEquals("[Generic AABox[(0.0, 0.0, 0.0) - (4.0, 3.0, 2.0)]]", ImportTest.geoms(data).toString());
    }

    @Test
    public void exportToAFolderThatIsGoneFails() throws Exception
    {
        AppFixture.newModel();
        ImportTest.importFile(ImportTest.write("box.obj", ImportTest.BOX), "Into the current model", "Next >", "Finish");
        // The folder "gone" is never created, so the write cannot succeed; the error dialog is
        // closed without choosing an answer.
        File out = new File(new File(Files.createTempDirectory("exp").toFile(), "gone"), "out.obj");
        AppFixture.start(ExportObj.UI_HOOK);
        AppFixture.pick(out);
        AppFixture.answer("Export Error", null);
        AppFixture.settle();
        assertFalse(out.exists());
    }
}
