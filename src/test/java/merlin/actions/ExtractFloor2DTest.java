package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.actions.importgeom.Import;
import merlin.actions.importgeom.ImportCAD;
import merlin.actions.importgeom.ImportOptions;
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
        File f = File.createTempFile("plan", ".obj");
        f.deleteOnExit();
        Files.write(f.toPath(), Arrays.asList(lines));
        AppFixture.run("import", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md)
            {
                ImportCAD imp = new ImportCAD();
                ImportOptions opts = new ImportOptions(md);
                imp.initDefaultOptions(md, "obj", opts);
                try {
                    opts.reset(f);
                }
                catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
                imp.getCard(opts);
                Import.open(app, md, f.getPath(), imp, opts);
                imp.cleanup(opts);
            }
        });
        DrawToolsTest.view(); // the import fitted the view to the plan
    }

    /** A 10 x 5 m outline split by a wall at x = 5. */
    private static final String[] PLAN = {"v 0 0 0", "v 10 0 0", "v 10 0 -5", "v 0 0 -5", "v 5 0 0", "v 5 0 -5",
            "l 1 2 3 4 1", "l 5 6"};

    @Test
    public void extractRoomToolMakesTheRoomAroundTheClick() throws Exception
    {
        MerlinData d = DrawToolsTest.model();
        importObj(PLAN);
        DrawToolsTest.tool("Extract Room");
        DrawToolsTest.drag(12, 2, 12, 2); // outside the plan
        assertTrue(DrawToolsTest.all(d, EgressRoom.class).isEmpty());
        DrawToolsTest.drag(7, 2, 7, 2);
        List<EgressRoom> rooms = DrawToolsTest.all(d, EgressRoom.class);
        assertEquals(1, rooms.size());
        assertEquals(25, DrawToolsTest.area(rooms.get(0)), 1e-6);
        assertEquals(5, rooms.get(0).getBounds().getMinX(), 1e-6);
    }

    @Test
    public void extractFloorMakesARoomOfEveryClosedRegionOfTheSelection() throws Exception
    {
        MerlinData d = DrawToolsTest.model();
        importObj(PLAN);
        DrawToolsTest.select();
        assertFalse(ExtractFloor2DSel.UI_HOOK.isEnabled());
        DrawToolsTest.select(d.sceneGeom.getMembers().toArray());
        assertTrue(ExtractFloor2DSel.UI_HOOK.isEnabled());

        AppFixture.start(ExtractFloor2DSel.UI_HOOK);
        AppFixture.click(AppFixture.window(guiDialog.class), "Cancel");
        assertTrue(DrawToolsTest.all(d, EgressRoom.class).isEmpty());

        AppFixture.start(ExtractFloor2DSel.UI_HOOK);
        AppFixture.click(AppFixture.window(guiDialog.class), "OK");
        List<EgressRoom> rooms = DrawToolsTest.all(d, EgressRoom.class);
        // the two rooms of the plan and the margin around it
        assertEquals(3, rooms.size());
        int full = 0;
        for (EgressRoom r : rooms)
            full += Math.abs(DrawToolsTest.area(r) - 25) < 1e-6 ? 1 : 0;
        assertEquals(2, full);
    }
}
