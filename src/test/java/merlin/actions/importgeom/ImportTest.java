/*
 * Drives File > Import through its wizard for OBJ geometry, CSV occupants and FDS meshes, and
 * checks what lands in the model. write puts each text into a fresh temp folder, and importFile
 * picks that file and presses or sets the named wizard buttons in order. geoms and rooms render
 * imported geometry and rooms as strings for comparison. The static block sets the CSV import
 * property when the class is loaded, before its tests run.
 */
package merlin.actions.importgeom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

import org.junit.Test;

import merlin.AppFixture;
import merlin.Intl;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.wizard.WizardDlg;

public class ImportTest
{
    static {
        // as the program is started with the CSV import turned on
        System.setProperty("csvimport_enable", "true");
    }

    /** A 4 x 3 m floor and a 2 m high wall, Y up. */
    public static final String BOX = "v 0 0 0\nv 4 0 0\nv 4 0 -3\nv 0 0 -3\nv 0 2 0\nf 1 2 3 4\nf 1 2 5\n";

    public static File write(String name, String text) throws Exception
    {
        File f = new File(Files.createTempDirectory("imp").toFile(), name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    public static final String QUAD = "Add a background quad under the geometry";

    /** File > Import of a file, pressing the given buttons of the import wizard. */
    public static void importFile(File f, String... buttons) throws Exception
    {
        AppFixture.start(Import.UI_HOOK);
        AppFixture.pick(f);
        WizardDlg wiz = AppFixture.window(WizardDlg.class);
        for (String b : buttons) {
            // options are remembered from import to import: "!box" clears a check box, "box" sets it
            String text = b.replace("!", "");
            AbstractButton btn = AppFixture.edt(() -> AppFixture.find(wiz, AbstractButton.class, text));
            // Toggle buttons are set to the wanted state directly rather than clicked, so the
            // result does not depend on the state remembered from an earlier import.
            if (btn instanceof JToggleButton)
                AppFixture.edt(() -> { btn.setSelected(!b.startsWith("!")); return null; });
            else
                AppFixture.click(wiz, b);
        }
        AppFixture.settle();
    }

    /** Name and bounds of each imported geometry. */
    public static List<String> geoms(MerlinData data)
    {
        List<String> l = new ArrayList<>();
        for (ImportedGeom g : data.sceneGeom.getDeepMembers(ImportedGeom.class))
            l.add((g.getName() + " " + g.getDisplayGeom().getBoundingBox(new AABox())).replaceAll("-0\\.0(?!\\d)", "0.0"));
        return l;
    }

    @Test
    public void objGeometryWithBackgroundQuad() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        File box = write("box.obj", BOX);
        importFile(box, "Into the current model", "Next >", QUAD, "Finish");
        // The background quad lies just under the box at z = -0.01, across the box's plan extent.
        assertEquals("[background AABox[(0.0, 0.0, -0.01) - (4.0, 3.0, -0.01)], box AABox[(0.0, 0.0, 0.0) - (4.0, 3.0, 2.0)]]",
                geoms(data).toString());
        importFile(box, "Into the current model", "Next >", "!" + QUAD, "Finish");
        // The second import, without the quad, adds only the box: two geometries plus one makes
        // three.
        assertEquals(3, geoms(data).size());
    }

    @Test
    public void csvOccupantsSkipLinesThatDoNotParse() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        // The "bad,line" row is skipped, while the space-separated row "5 6 0.5" is still read.
        importFile(write("occ.csv", "x,y,z\n1, 2, 0\nbad,line\n5 6 0.5\n"), "Into the current model", "Next >", "Finish");
        List<String> occs = new ArrayList<>();
        for (EgressAgent a : data.agents.getDeepMembers(EgressAgent.class))
            occs.add(a.getLocation() + " " + a.getProfile() + " " + a.getBehavior());
        assertEquals("[(1.0, 2.0, 0.0) Default Goto Any Exit, (5.0, 6.0, 0.5) Default Goto Any Exit]", occs.toString());
        // After the import the occupants are selected as one group.
        assertEquals("[Imported Occupants]", data.selection.getSelected(Object.class).toString());
    }

    static String rooms(MerlinData data)
    {
        List<String> l = new ArrayList<>();
        for (EgressRoom r : data.floors.getDeepMembers(EgressRoom.class))
            l.add(r.getArea() + " " + r.getModel().getBoundingBox());
        return l.toString();
    }

    @Test
    public void fdsMeshesBecomeRooms() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        // The two meshes side by side on z 0..3 give one 20 by 5 room of area 100, and the mesh
        // from z 3 to 6 gives a 5 by 5 room of 25 at height 3.
        importFile(write("m.fds", "&HEAD CHID='m' /\n&MESH IJK=10,10,5, XB=0.0,10.0,0.0,5.0,0.0,3.0 /\n"
                + "&MESH XB=10,20,0,5,0,3, IJK=1,1,1/\n&MESH ID='a/b' XB=0,5,0,5,3,6 /\n"), "Into the current model", "Finish");
        assertEquals("[100.0 m² AABox[(0.0, 0.0, 0.0) - (20.0, 5.0, 0.0)], 25.0 m² AABox[(0.0, 0.0, 3.0) - (5.0, 5.0, 3.0)]]",
                rooms(data));
        // their outer edges are boundaries that take a door
        AppFixture.drag("Door", 20, 1, 20, 2);
        List<EgressDoor> doors = AppFixture.all(data.floors, EgressDoor.class);
        assertEquals(1, doors.size());
        assertTrue(doors.get(0).isExit());
    }

    @Test
    public void cancelledOrFailedImportsLeaveTheModel() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        // Cancel on the wizard adds nothing to the model.
        importFile(write("box.obj", BOX), "Into the current model", "Next >", "Cancel");
        // an OBJ face with a vertex that does not exist: the file cannot be read, only cancelled
        importFile(write("bad.obj", "v 0 0 0\nf 1 2 3\n"), "Into the current model", "Next >", "Finish", "Cancel");
        // A mesh with IJK but no XB ends in an import error dialog, answered on the next line.
        importFile(write("none.fds", "&HEAD CHID='m' /\n&MESH IJK=1,1,1 /\n"), "Into the current model", "Finish");
        AppFixture.answer(Intl.intl("Import Error"), null);
        assertEquals("[]", geoms(data).toString());
        assertEquals("[]", rooms(data));

        // into a new model: the model is emptied first
        importFile(write("box.obj", BOX), "Into the current model", "Next >", "Finish");
        // The flag is cleared so the check below shows that importing into a new model marks it
        // modified again.
        data.modified = false;
        importFile(write("m.fds", "&MESH XB=0,10,0,5,0,3 /\n"), "Into a new model", "Finish");
        // The box imported into the current model is gone, so importing into a new model emptied
        // it first.
        assertEquals("[]", geoms(data).toString());
        assertEquals("[50.0 m² AABox[(0.0, 0.0, 0.0) - (10.0, 5.0, 0.0)]]", rooms(data));
        assertTrue(data.modified);
    }
}
