/*
 * Saves pictures of the plan view through File > Snapshot and checks the saved image's size and
 * content. It also checks the errors for a path that cannot be written and a name without an
 * extension. menu queues a menu item's click and returns at once, so callers then wait for the
 * window it opens; snapshot fills the path, width and height and presses OK.
 */
package merlin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

import merlin.AppFixture;

import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiTextField;

public class SnapshotDialogTest
{
    /** Chooses an item of the main window's menu bar, as the user does (without waiting). */
    static void menu(String menu, String item) throws Exception
    {
        JMenuBar bar = AppFixture.app().getMainFrame().getJMenuBar();
        // Every menu is scanned, and an item counts only if its menu's text and its own text both
        // match; no match fails the test.
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu m = bar.getMenu(i);
            for (Component c : m.getMenuComponents())
                if (m.getText().equals(menu) && c instanceof JMenuItem && item.equals(((JMenuItem)c).getText())) {
                    // The click is queued on the event thread rather than run here, so the caller
                    // can go on to find and fill the window it opens.
                    SwingUtilities.invokeLater(((JMenuItem)c)::doClick);
                    return;
                }
        }
        throw new AssertionError("no menu item " + menu + " > " + item);
    }

    /** File > Snapshot... to the file, at the size, closed with OK. */
    private static void snapshot(String file, int width, int height) throws Exception
    {
        menu("File", "Snapshot...");
        SnapshotDialog dlg = AppFixture.window(SnapshotDialog.class);
        AppFixture.edt(() -> {
            AppFixture.find(dlg, guiTextField.class, null).setText(file);
            // The first int field found is taken as the width, and the height field as the fourth
            // child of the same parent.
            guiIntField w = AppFixture.find(dlg, guiIntField.class, null);
            w.setText(Integer.toString(width));
            ((guiIntField)w.getParent().getComponent(3)).setText(Integer.toString(height));
            return null;
        });
        AppFixture.click(dlg, "OK");
    }

    @Test
    public void savesThePlanViewToAnImageFile() throws Exception
    {
        AppFixture.newModel();
        AppFixture.drag("Room", -4, -4, 4, 4);
        File png = new File(Files.createTempDirectory("snap").toFile(), "view.png");
        snapshot(png.getPath(), 320, 200);
        AppFixture.settle();
        BufferedImage img = ImageIO.read(png);
        assertEquals(320, img.getWidth());
        assertEquals(200, img.getHeight());
        boolean drawn = false;
        // The picture counts as drawn if any pixel differs from the top-left pixel, taken as
        // background; the outer loop stops once one is found.
        for (int x = 0; x < 320 && !drawn; x++)
            for (int y = 0; y < 200; y++)
                drawn |= img.getRGB(x, y) != img.getRGB(0, 0);
        assertTrue("the room shows in the picture", drawn);
    }

    @Test
    public void unwritableFolderAndMissingExtensionAreReported() throws Exception
    {
        AppFixture.newModel();
        File notAFolder = Files.createTempFile("snap", ".txt").toFile();
        // A temp file stands in the path as a folder, so the image cannot be written below it.
        snapshot(new File(notAFolder, "view.png").getPath(), 32, 32);
        assertTrue(AppFixture.answer("Snapshot", "OK").startsWith("Could not write"));

        // A name without an extension is refused with a message, and no file named "view" is
        // written.
        snapshot(notAFolder.getParent() + File.separator + "view", 32, 32);
        assertEquals("Enter a file name.", AppFixture.answer("Error", "OK"));
        assertTrue(!new File(notAFolder.getParent(), "view").exists());
    }
}
