/*
 * Builds, saves and runs the small simulation model that ResumeInfernoTest also uses. savedModel
 * draws a room, a door and occupants with the builders, and save writes the model into a new
 * temporary folder. runLog reads the run window's console until the run ends, then closes the
 * window, and result derives each output file's path from the model's path. The tests check the
 * log text and which output files exist.
 */
package merlin.actions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.vecmath.Point2d;

import merlin.AppFixture;
import merlin.builders.AgentDropper;
import merlin.builders.DoorBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.RoomGeomBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.MerlinData;
import merlin.gui.RunSimDlg;
import merlin.gui.ScrollingConsole;

import org.jscience.physics.units.SI;
import org.junit.Test;

import thunderheadeng.units.UnitPoint3D;

public class RunInfernoTest
{
    /** A model saved in a new folder: a 10 m x 6 m room, a door in its east wall to the outside, 4 occupants, drawn with the tools' builders. */
    static MerlinData savedModel() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        Component view = AppFixture.app().getModelView();
        // The room is the rectangle from (0, 0) to (10, 6) m, built by an additive room geometry
        // builder. The door spans 1.5 m of the east wall at x = 10, from y = 2 to 3.5.
        RectBuilder room = new RectBuilder(data, new WorkingPlane(data), new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, null));
        room.setP1(new Point2d(0, 0), true);
        room.setP2(new Point2d(10, 6), true);
        room.complete(view);
        DoorBuilder door = new DoorBuilder(data);
        door.setP1(new UnitPoint3D(10, 2, 0, SI.METER));
        door.setP2(new UnitPoint3D(10, 3.5, 0, SI.METER));
        door.addDoor(view);
        AppFixture.settle();
        AgentDropper occ = new AgentDropper(data);
        // Four occupants stand along y = 3 at x = 2, 4, 6 and 8 m, all inside the room.
        for (int i = 1; i <= 4; i++) {
            occ.setLocation(new UnitPoint3D(2 * i, 3, 0, SI.METER));
            occ.createAndAddAgent(view);
        }
        save(data);
        return data;
    }

    /** Saves the model through File > Save into a new folder. */
    static void save(MerlinData data) throws Exception
    {
        AppFixture.settle();
        // Each save gets a fresh temporary folder, so the model's output files sit apart from
        // those of other tests. The model is flagged modified before Save is run.
        data.filename = new File(Files.createTempDirectory("model").toFile(), "model.pth").getPath();
        data.modified = true;
        AppFixture.run(Save.UI_HOOK);
    }

    /** Waits for the end of the run that the run window shows, closes the window and returns its log. */
    static String runLog() throws Exception
    {
        RunSimDlg dlg = AppFixture.window(RunSimDlg.class);
        ScrollingConsole console = AppFixture.find(dlg.getContentPane(), ScrollingConsole.class, null);
        // The console's full text is written out through a PrintStream each time. The check
        // returns null until the text contains Simulation finished or cannot run, which covers
        // both a completed run and a refused one.
        String log = AppFixture.await("the end of the run", () -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            console.writeText(new PrintStream(out, true));
            String l = out.toString();
            return l.contains("Simulation finished") || l.contains("cannot run") ? l : null;
        });
        AppFixture.edt(() -> { dlg.dispose(); return null; });
        return log;
    }

    /** Runs the simulation of a saved model to its end from the Simulation menu. */
    static MerlinData ranModel() throws Exception
    {
        MerlinData data = savedModel();
        AppFixture.run(RunInferno.UI_HOOK);
        // The run must finish; a refused run fails here.
        assertTrue(runLog().contains("Simulation finished"));
        return data;
    }

    static File result(MerlinData data, String suffix)
    {
        // Swaps .pth for the suffix: model.pth with _summary.txt gives model_summary.txt in the
        // same folder.
        return new File(data.filename.replace(".pth", suffix));
    }

    @Test
    public void runsSavedModelToTheEnd() throws Exception
    {
        MerlinData data = savedModel();
        AppFixture.run(RunInferno.UI_HOOK);
        String log = runLog();
        // The log must report 1 room, 1 door, 1 exit and 4 occupants, with none left at the end,
        // and all six output files must exist beside the model.
        assertTrue(log, log.contains("Rooms and stairs: 1, doors: 1 (exits: 1), occupants: 4"));
        assertTrue(log, log.contains("0 of 4 occupants remain"));
        for (String f : new String[] { "_input.json", ".pfr", "_summary.txt", "_doors.csv", "_rooms.csv", "_report.pdf" })
            assertTrue(f, result(data, f).isFile());
    }

    @Test
    public void unsavedModelIsSavedFirstAndModelWithoutRoomsDoesNotRun() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        // An unsaved model is started with nothing picked, so no run window is showing afterwards.
        AppFixture.start(RunInferno.UI_HOOK);
        AppFixture.pick(null);
        AppFixture.settle();
        assertFalse(AppFixture.edt(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof RunSimDlg && w.isShowing())));

        // Once saved, the empty model starts a run whose log refuses it for having no rooms, and
        // no summary file is written.
        save(data);
        AppFixture.run(RunInferno.UI_HOOK);
        String log = runLog();
        assertTrue(log, log.contains("The model has no rooms.") && log.contains("cannot run"));
        assertFalse(result(data, "_summary.txt").exists());
    }
}
