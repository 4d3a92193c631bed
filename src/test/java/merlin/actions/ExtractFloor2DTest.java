package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import merlin.AppFixture;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.mv.tools.DrawToolsTest;

import thunderheadeng.gui.guiDialog;

/** Rooms made from the lines of an imported floor plan: by a click (Extract Room tool) and from the selection. */
public class ExtractFloor2DTest
{
    /** Imports the OBJ lines (Y up, as OBJ files are) as File > Import does once its options are chosen. */
    public static void importObj(String... lines) throws Exception
    {
        // The file is removed when the JVM exits.
        File f = File.createTempFile("plan", ".obj");
        f.deleteOnExit();
        Files.write(f.toPath(), Arrays.asList(lines));
        AppFixture.importCad(f);
        AppFixture.view(5, 5, 20); // the import fitted the view to the plan
    }

    /** A 10 x 5 m outline split by a wall at x = 5. */
    private static final String[] PLAN = {"v 0 0 0", "v 10 0 0", "v 10 0 -5", "v 0 0 -5", "v 5 0 0", "v 5 0 -5",
            "l 1 2 3 4 1", "l 5 6"};

    @Test
    public void extractRoomToolMakesTheRoomAroundTheClick() throws Exception
    {
        AppFixture.newModel();
        importObj(PLAN);
        AppFixture.tool("Extract Room");
        AppFixture.drag(12, 2, 12, 2); // outside the plan
        assertTrue(AppFixture.rooms().isEmpty());
        AppFixture.drag(7, 2, 7, 2);
        List<EgressRoom> rooms = AppFixture.rooms();
        assertEquals(1, rooms.size());
        // The wall at x = 5 halves the 10 x 5 outline, so the click at x = 7 gives the 5 x 5 = 25
        // m² room right of the wall.
        assertEquals(25, DrawToolsTest.area(rooms.get(0)), 1e-6);
        assertEquals(5, rooms.get(0).getBounds().getMinX(), 1e-6);
    }

    @Test
    public void extractFloorMakesARoomOfEveryClosedRegionOfTheSelection() throws Exception
    {
        MerlinData d = AppFixture.newModel();
        importObj(PLAN);
        AppFixture.select();
        // With nothing selected, the command is off.
        assertFalse(ExtractFloor2DSel.UI_HOOK.isEnabled());
        AppFixture.select(d.sceneGeom.getMembers().toArray());
        assertTrue(ExtractFloor2DSel.UI_HOOK.isEnabled());

        AppFixture.start(ExtractFloor2DSel.UI_HOOK);
        // Cancel makes no rooms.
        AppFixture.click(AppFixture.window(guiDialog.class), "Cancel");
        assertTrue(AppFixture.rooms().isEmpty());

        AppFixture.start(ExtractFloor2DSel.UI_HOOK);
        AppFixture.click(AppFixture.window(guiDialog.class), "OK");
        List<EgressRoom> rooms = AppFixture.rooms();
        // the two rooms of the plan and the margin around it
        assertEquals(3, rooms.size());
        // Counts the rooms of 25 m², the two halves of the plan. The margin room has another area.
        int full = 0;
        for (EgressRoom r : rooms)
            full += Math.abs(DrawToolsTest.area(r) - 25) < 1e-6 ? 1 : 0;
        assertEquals(2, full);
    }
}
