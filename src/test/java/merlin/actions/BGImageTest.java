/*
 * Drives the background-image commands through their dialogs and checks the images that end up in
 * the model's scene geometry. place fills the placement dialog's text fields in order, images
 * renders each BGImage as file name, anchor and opacity, and png writes a small blank picture to a
 * temporary folder. The tests add an image and edit it. They also check that an unreadable file, a
 * cancelled dialog and an undone edit leave the model as it was.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JTextField;

import org.junit.Test;

import merlin.AppFixture;
import merlin.data.MerlinData;
import merlin.data.image.BGImage;

import thunderheadeng.scene3d.gui.BGImageDlg;

public class BGImageTest
{
    /** Fills the placement fields (anchor X, Y, Z, distance A-B, direction, opacity) of the open image dialog, then OK. */
    static void place(String... values) throws Exception
    {
        BGImageDlg dlg = AppFixture.window(BGImageDlg.class);
        AppFixture.edt(() -> {
            List<JTextField> l = AppFixture.components(dlg, JTextField.class);
            // Fields are taken in the dialog's component order, so values[i] goes into the i-th
            // text field; a null entry leaves that field's current text alone.
            for (int i = 0; i < values.length; i++)
                if (values[i] != null)
                    l.get(i).setText(values[i]);
            return null;
        });
        AppFixture.click(dlg, "OK");
    }

    static String images(MerlinData data)
    {
        Collection<BGImage> imgs = data.sceneGeom.getDeepMembers(BGImage.class);
        List<String> l = new ArrayList<>();
        // Only the file name is kept, not the temporary folder, so the expected strings stay the
        // same from run to run.
        for (BGImage i : imgs)
            l.add(new File(i.getFilename()).getName() + " " + i.getAnchorModel() + " " + i.getOpacity());
        return l.toString();
    }

    static File png(String name) throws Exception
    {
        File png = new File(Files.createTempDirectory("img").toFile(), name);
        // A blank 100 by 50 pixel RGB image is enough for ImageIO to write a readable PNG.
        ImageIO.write(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB), "png", png);
        return png;
    }

    @Test
    public void addAndEditBackgroundImage() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        AppFixture.start(AddBGImage.UI_HOOK);
        AppFixture.pick(png("plan.png"));
        // Anchor X=2 and Y=3, with Z, distance and direction left as shown and opacity 0.5; Z then
        // reads 0.0 in the expected string.
        place("2", "3", null, null, null, "0.5");
        AppFixture.settle();
        assertEquals("[plan.png (2.0, 3.0, 0.0) m 0.5]", images(data));

        assertTrue(EditProps.UI_HOOK.isEnabled());
        AppFixture.start(EditProps.UI_HOOK);
        // The edit sets X=4, Z=1 and opacity 0.25 but skips Y, so Y keeps the 3 from the add:
        // (4.0, 3.0, 1.0).
        place("4", null, "1", null, null, "0.25");
        AppFixture.settle();
        assertEquals("[plan.png (4.0, 3.0, 1.0) m 0.25]", images(data));
    }

    @Test
    public void unreadableOrCancelledImagesAndUndoOfAnEdit() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        File bad = new File(Files.createTempDirectory("img").toFile(), "bad.png");
        // Plain text under a .png name, so the file exists but cannot be read as an image.
        Files.write(bad.toPath(), "not an image".getBytes());
        AppFixture.start(AddBGImage.UI_HOOK);
        AppFixture.pick(bad);
        // Answers the Background Image message raised by the unreadable file; no placement dialog
        // follows.
        AppFixture.answer("Background Image", null);
        AppFixture.settle();
        AppFixture.start(AddBGImage.UI_HOOK);
        AppFixture.pick(png("plan.png"));
        AppFixture.click(AppFixture.window(BGImageDlg.class), "Cancel");
        AppFixture.settle();
        // Neither the unreadable file nor the cancelled dialog added an image.
        assertEquals("[]", images(data));

        AppFixture.start(AddBGImage.UI_HOOK);
        AppFixture.pick(png("plan.png"));
        place("2", "3", null, null, null, "0.5");
        AppFixture.settle();
        AppFixture.start(EditProps.UI_HOOK);
        // A cancelled edit comes before the real one, so the single undo below has to take back
        // the 0.25 edit, returning to (2, 3) and 0.5.
        AppFixture.click(AppFixture.window(BGImageDlg.class), "Cancel");
        AppFixture.settle();
        AppFixture.start(EditProps.UI_HOOK);
        place("4", null, null, null, null, "0.25");
        AppFixture.settle();
        AppFixture.run(Undo.UI_HOOK_UNDO);
        assertEquals("[plan.png (2.0, 3.0, 0.0) m 0.5]", images(data));

        // With nothing selected the edit command is disabled.
        AppFixture.select();
        assertFalse(EditProps.UI_HOOK.isEnabled());
    }
}
