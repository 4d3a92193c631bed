/*
 * Draws rooms with the Room tool, or builds them straight from polygon faces, then selects them
 * and runs geometry commands through their UI hooks. The tests check room counts, areas measured
 * by DrawToolsTest.area, vertex counts and floor membership. Several tests step Undo and Redo to
 * check that the model and the navigation tree return to each earlier state. Each test begins with
 * a new model.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.Test;

import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.actions.geomops.CleanupRooms;
import merlin.actions.geomops.MergeGeom;
import merlin.actions.geomops.SeparateGeom;
import merlin.builders.NewCompUtil;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.gui.SetZDialog;
import merlin.mv.tools.DrawToolsTest;
import merlin.unitsystem.SIUS;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

/** The room operations of the Model and Edit menus on rooms drawn with the tools. */
public class RoomOpsTest
{
    @Test
    public void mergeJoinsTouchingRoomsAndUndoRedoFollow() throws Exception
    {
        AppFixture.newModel();
        AppFixture.tool("Room");
        // Two 4 x 4 m rooms share the edge at x = 4, and a 2 x 2 m room stands apart at x = 10 to
        // 12. One room alone leaves Merge disabled, and merging two rooms that don't touch leaves
        // all three.
        AppFixture.drag(0, 0, 4, 4);
        AppFixture.drag(4, 0, 8, 4);
        AppFixture.drag(10, 0, 12, 2);
        List<EgressRoom> r = AppFixture.rooms();
        AppFixture.select(r.get(0));
        assertFalse(MergeGeom.UI_HOOK.isEnabled());
        AppFixture.select(r.get(0), r.get(2)); // apart: nothing to merge
        AppFixture.run(MergeGeom.UI_HOOK);
        assertEquals(3, AppFixture.rooms().size());

        // Merging the touching pair leaves one room of 16 + 16 = 32 m², within 0.4, listed after
        // the untouched small room.
        AppFixture.select(r.get(0), r.get(1));
        AppFixture.run(MergeGeom.UI_HOOK);
        assertEquals(2, AppFixture.rooms().size());
        assertEquals(32, DrawToolsTest.area(AppFixture.rooms().get(1)), 0.4);
        AppFixture.run(Undo.UI_HOOK_UNDO);
        assertEquals(3, AppFixture.rooms().size());
        AppFixture.run(Undo.UI_HOOK_REDO);
        assertEquals(2, AppFixture.rooms().size());
        // The second undo, after the redo, must bring back the very same three room objects in
        // their original order.
        AppFixture.run(Undo.UI_HOOK_UNDO);
        assertEquals(Arrays.asList(r.get(0), r.get(1), r.get(2)), AppFixture.rooms());

    }

    /** Adds a room of the given polygons, as a model read from a file has them. */
    private static void addRoom(double[]... polygons) throws Exception
    {
        // Each polygon is a flat list of x, y pairs in the z = 0 plane, and segment i joins a
        // point to the next. The modulo wraps the last point back to the first: with 8 numbers, i
        // = 6 joins (p[6], p[7]) to (p[0], p[1]).
        Model m = new Model();
        for (double[] p : polygons) {
            List<LineSeg3D> segs = new java.util.ArrayList<LineSeg3D>();
            for (int i = 0; i < p.length; i += 2)
                segs.add(new LineSeg3D(new Point3d(p[i], p[i + 1], 0), new Point3d(p[(i + 2) % p.length], p[(i + 3) % p.length], 0)));
            m.addFace(0, new Plane3d(0, 0, 1, 0), segs);
        }
        for (Edge e : m.getEdges())
            e.groups = new int[] {1};
        // The room is added as one undoable step named add. The Undo bracket is nested inside the
        // data's write section and closed before that section ends.
        AppFixture.run("add", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data)
            {
                data.beginWrite();
                Undo.begin("add");
                NewCompUtil.addEgressComp(data, new EgressRoom("Room", m));
                Undo.end(data);
                data.endWrite();
            }
        });
    }

    @Test
    public void separateSplitsOnlyDisjointRooms() throws Exception
    {
        AppFixture.newModel();
        // One room is made of two disjoint 2 x 2 m squares, and a drawn 2 x 2 m room is added.
        // Separate must split the first and keep the second, giving three rooms of 4 m² each.
        addRoom(new double[] {0, 0, 2, 0, 2, 2, 0, 2}, new double[] {3, 0, 5, 0, 5, 2, 3, 2});
        AppFixture.tool("Room");
        AppFixture.drag(6, 0, 8, 2);
        AppFixture.select(AppFixture.rooms().toArray());
        AppFixture.run(SeparateGeom.UI_HOOK);
        List<EgressRoom> r = AppFixture.rooms();
        assertEquals(3, r.size());
        for (EgressRoom room : r)
            assertEquals(4, DrawToolsTest.area(room), 0.2);
    }

    @Test
    public void cleanupRemovesVerticesOfStraightWalls() throws Exception
    {
        AppFixture.newModel();
        // The point (2, 0) lies on the straight wall from (0, 0) to (4, 0), so the room starts
        // with 5 vertices and cleanup removes just that one. A second cleanup finds nothing to
        // remove.
        addRoom(new double[] {0, 0, 2, 0, 4, 0, 4, 4, 0, 4});
        EgressRoom room = AppFixture.rooms().get(0);
        assertEquals(5, room.getModel().getVerts().size());
        AppFixture.select(room);
        AppFixture.start(CleanupRooms.UI_HOOK);
        assertEquals("Vertices removed: 1", AppFixture.answer(null, "OK"));
        assertEquals(4, AppFixture.rooms().get(0).getModel().getVerts().size());
        AppFixture.start(CleanupRooms.UI_HOOK);
        assertEquals("Vertices removed: 0", AppFixture.answer(null, "OK"));
    }

    @Test
    public void closeGapsCutsPassagesNarrowerThanTheGap() throws Exception
    {
        AppFixture.newModel();
        // A 1 x 1 m room, a 0.5 m long passage 0.1 m wide from y = 0.45 to 0.55, and a second 1 x
        // 1 m room are merged into one room.
        AppFixture.view(1.25, 0.5, 4);
        AppFixture.tool("Room");
        AppFixture.drag(0, 0, 1, 1);
        AppFixture.drag(1, 0.45, 1.5, 0.55);
        AppFixture.drag(1.5, 0, 2.5, 1);
        AppFixture.select(AppFixture.rooms().toArray());
        AppFixture.run(MergeGeom.UI_HOOK);
        assertEquals(1, AppFixture.rooms().size());
        AppFixture.select(AppFixture.rooms().toArray());
        AppFixture.start(CloseGapsAction.UI_HOOK);
        guiDialog dlg = AppFixture.window(guiDialog.class);
        // The minimum room area is set to 0.1, while the passage between the rooms covers only 0.5
        // x 0.1 = 0.05 m².
        AppFixture.edt(() -> {
            ((guiUnitDoubleField) AppFixture.field(dlg, "Minimum room area:")).setValue(new UnitDouble(0.1, SIUS.unit(4)));
            return null;
        });
        AppFixture.click(dlg, "OK");
        // the 10 cm passage is cut off at both ends, and the small piece is deleted
        List<EgressRoom> r = AppFixture.rooms();
        // What remains is the two original 1 m² squares, each within 0.02.
        assertEquals(2, r.size());
        assertEquals(1, DrawToolsTest.area(r.get(0)), 0.02);
        assertEquals(1, DrawToolsTest.area(r.get(1)), 0.02);
    }

    @Test
    public void setZConvertAndDelete() throws Exception
    {
        MerlinData d = AppFixture.newModel();
        AppFixture.tool("Room");
        // Two 4 x 4 m rooms sit 4 m apart. newFloor(3) then adds a floor, and Show All Floors
        // makes both floors visible before the second room is selected.
        AppFixture.drag(0, 0, 4, 4);
        AppFixture.drag(8, 0, 12, 4);
        DrawToolsTest.newFloor(3);
        AppFixture.run(ShowAllFloors.UI_HOOK);
        AppFixture.select(AppFixture.rooms().get(1));
        AppFixture.start(SetZAction.UI_HOOK);
        SetZDialog dlg = AppFixture.window(SetZDialog.class);
        AppFixture.edt(() -> {
            // The room's Z is set to 3 m, so its lowest point must sit at 3 afterwards.
            AppFixture.find(dlg, guiUnitDoubleField.class, null).setValue(new UnitDouble(3, SI.METER));
            return null;
        });
        AppFixture.click(dlg, "OK");
        EgressRoom upper = AppFixture.rooms().get(1);
        assertEquals(3, upper.getBounds().getMinZ(), 1e-9);
        // the room moved to the floor at its height, in the model and in the navigation tree
        List<Floor> floors = new ArrayList<>(d.floors.getMembers(Floor.class));
        Floor top = floors.get(1);
        assertTrue(top.containsDeep(upper));
        assertTrue(AppFixture.edt(() -> AppFixture.app().getTreeView().getModel().getIndexOfChild(top, upper) >= 0));
        // undo and redo move it back and forth, in the tree too
        AppFixture.run(Undo.UI_HOOK_UNDO);
        assertTrue(AppFixture.edt(() -> AppFixture.app().getTreeView().getModel().getIndexOfChild(floors.get(0), upper) >= 0));
        AppFixture.run(Undo.UI_HOOK_REDO);
        assertTrue(AppFixture.edt(() -> AppFixture.app().getTreeView().getModel().getIndexOfChild(top, upper) >= 0));

        AppFixture.tool("Stair");
        // A stair drawn across the gap from x = 4 to 8 at y = 2. Converting it removes every stair
        // and leaves 3 rooms and 2 doors.
        AppFixture.drag(4, 2, 8, 2);
        EgressStair stair = AppFixture.all(d.floors, EgressStair.class).get(0);
        AppFixture.select(stair);
        AppFixture.run(ConvertToRoom.UI_HOOK);
        assertTrue(AppFixture.all(d.floors, EgressStair.class).isEmpty());
        assertEquals(3, AppFixture.rooms().size());
        assertEquals(2, AppFixture.all(d.floors, EgressDoor.class).size());

        AppFixture.select(upper);
        // Deleting the upper room leaves 2 rooms. Undo must restore both the room and its door.
        AppFixture.run(Delete.UI_HOOK);
        assertEquals(2, AppFixture.rooms().size());
        assertEquals(1, AppFixture.all(d.floors, EgressDoor.class).size()); // the door of the deleted room went with it
        AppFixture.run(Undo.UI_HOOK_UNDO);
        assertEquals(3, AppFixture.rooms().size());
        assertEquals(2, AppFixture.all(d.floors, EgressDoor.class).size());
    }
}
