/*
 * Drives the running application through its UI to check the model view's drawing tools. Each test
 * starts a new model, picks a tool by the name shown to the user, drags or clicks at model
 * coordinates, and then asserts on the rooms, doors, stairs, ramps or regions found in the model's
 * floors. newFloor and roomsOnTwoFloors build the two-floor setups that the stair and ramp tests
 * need. Expected areas follow from the drag corners, so a 4 x 4 drag should read 16.
 */
package merlin.mv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.Test;

import merlin.AppFixture;
import merlin.Intl;
import merlin.actions.ExtractFloor2DTest;
import merlin.actions.NewFloor;
import merlin.actions.ShowAllFloors;
import merlin.actions.Undo;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.geom.Geometry;
import merlin.gui.FloorComboBox;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

/** Drawing rooms, doors, stairs and measurement regions with the model view's tools, on the active floor. */
public class DrawToolsTest
{
    /** Adds a floor through Model > New Floor, typing its Z location. */
    public static void newFloor(double z) throws Exception
    {
        AppFixture.start(NewFloor.UI_HOOK);
        guiDialog dlg = AppFixture.window(guiDialog.class);
        // The lambda returns null because AppFixture.edt takes one that yields a value.
        AppFixture.edt(() -> {
            // The value is given in SI.METER, so the z argument is read as metres whatever unit
            // the field shows.
            AppFixture.find(dlg, guiUnitDoubleField.class, null).setValue(new UnitDouble(z, SI.METER));
            return null;
        });
        AppFixture.click(dlg, "OK");
        AppFixture.settle();
    }

    /** A new model with a 4 x 4 m room at the origin and one from (x, 0) on a new floor at z; all floors shown. */
    private static void roomsOnTwoFloors(double x, double z) throws Exception
    {
        AppFixture.newModel();
        AppFixture.drag("Room", 0, 0, 4, 4);
        // With x = 8 the upper room spans 8..12 while the ground room ends at x = 4, which leaves
        // a gap that a stair or ramp from (4, 2) to (x, 2) crosses.
        newFloor(z);
        AppFixture.drag("Room", x, 0, x + 4, 4);
        // Once a floor is chosen, the other floors are hidden (regionToolAndFloorChoice checks
        // this), so all floors are shown again to make the ground room's edges reachable for the
        // second drag.
        AppFixture.run(ShowAllFloors.UI_HOOK);
    }

    public static double area(EgressRoom r)
    {
        // Reads the area in Geometry.AREA_UNIT, so the asserted numbers are plain products of the
        // drag sizes.
        return r.getArea().getValue(Geometry.AREA_UNIT);
    }

    /** The objects of a type in the model's floors. */
    private static <T> List<T> all(Class<T> type) throws Exception
    {
        // Collects the objects of the type from all floors, not only from the active one.
        return AppFixture.all(AppFixture.app().getData().floors, type);
    }

    @Test
    public void roomToolTakesTheOverlapAndSubtractToolCuts() throws Exception
    {
        AppFixture.newModel();
        AppFixture.tool("Room");
        AppFixture.drag(0, 0, 4, 4);
        AppFixture.drag(2, 0, 6, 4); // the new room takes the overlap from the first
        List<EgressRoom> rooms = AppFixture.rooms();
        assertEquals(2, rooms.size());
        // The first room (0..4) loses the overlap 2..4 and keeps 2 x 4 = 8, while the new room
        // keeps its full 4 x 4 = 16.
        assertEquals(8, area(rooms.get(0)), 0.2);
        assertEquals(16, area(rooms.get(1)), 0.2);

        AppFixture.tool("Subtract");
        // The cut spans x 5..7 over the whole height of the second room (2..6), so it removes a 1
        // x 4 strip: 16 - 4 = 12.
        AppFixture.drag(5, -1, 7, 5);
        assertEquals(12, area(AppFixture.rooms().get(1)), 0.2);
        AppFixture.run(Undo.UI_HOOK_UNDO);
        assertEquals(16, area(AppFixture.rooms().get(1)), 0.2);
        // The Subtract tool is still selected after the undo, so this drag cuts and does not draw.
        AppFixture.drag(-1, -1, 2, 5); // all of the first room
        rooms = AppFixture.rooms();
        assertEquals(1, rooms.size());
        assertEquals(16, area(rooms.get(0)), 0.2);
    }

    @Test
    public void roomToolSnapsToTheCornersOfImportedFaces() throws Exception
    {
        AppFixture.newModel();
        // The assertions expect the face's OBJ z of -1.07..-2.93 to lie at model y 1.07..2.93, so
        // the face covers x 1.03..3.97.
        ExtractFloor2DTest.importObj("v 1.03 0 -1.07", "v 3.97 0 -1.07", "v 3.97 0 -2.93", "v 1.03 0 -2.93",
                "f 1 2 3 4");
        AppFixture.tool("Room");
        // Each drag corner lies 0.07 inside a face corner, so the 1e-9 tolerance passes only if
        // the tool snapped onto the corner.
        AppFixture.drag(1.1, 1.1, 3.9, 2.9);
        thunderheadeng.geometry.AABox box = AppFixture.rooms().get(0).getBounds();
        assertEquals(1.03, box.getMinX(), 1e-9);
        assertEquals(2.93, box.getMaxY(), 1e-9);
    }

    @Test
    public void doorToolMakesDoorsOnRoomEdgesOnly() throws Exception
    {
        AppFixture.newModel();
        AppFixture.tool("Room");
        AppFixture.drag(0, 0, 4, 4);
        // The two rooms share the edge x = 4, which is the only interior edge.
        AppFixture.drag(4, 0, 8, 4);
        AppFixture.tool("Door");
        AppFixture.drag(3, 2, 3, 3); // inside a room, on no edge
        assertTrue(all(EgressDoor.class).isEmpty());
        // This drag lies on the shared edge from y 1 to 2.5, which gives an interior door 1.5
        // wide.
        AppFixture.drag(4, 1, 4, 2.5);
        List<EgressDoor> doors = all(EgressDoor.class);
        assertEquals(1, doors.size());
        assertFalse(doors.get(0).isExit());
        assertEquals(1.5, doors.get(0).getWidth(), 0.1);
        AppFixture.drag(0, 1, 0, 2); // on the outer wall: an exit
        assertTrue(all(EgressDoor.class).get(1).isExit());
    }

    @Test
    public void stairToolJoinsFloorsWithTheTreadOfItsPanel() throws Exception
    {
        roomsOnTwoFloors(8, 3);
        AppFixture.tool("Stair");
        Container panel = AppFixture.app().getModelView();
        // The rise is typed without a unit, so the field's own unit applies; 15.24 gives the 6 in
        // checked below only if that unit is cm, since 6 x 2.54 = 15.24.
        AppFixture.enter((guiUnitDoubleField) AppFixture.field(panel, Intl.intl("Tread Rise:")), "15.24"); // 6 in
        AppFixture.enter((guiUnitDoubleField) AppFixture.field(panel, Intl.intl("Tread Run:")), "30.48 cm"); // 12 in
        // The upper room spans x 8..12, so (13, 2) lies outside it.
        AppFixture.drag(4, 2, 13, 2); // the second point on no room edge
        assertTrue(all(EgressStair.class).isEmpty());
        // (4, 2) is on the ground room's right edge and (8, 2) is on the upper room's left edge.
        AppFixture.drag(4, 2, 8, 2);
        List<EgressStair> stairs = all(EgressStair.class);
        assertEquals(1, stairs.size());
        assertEquals(6, stairs.get(0).getRise().getValue(NonSI.INCH), 1e-6);
        assertEquals(12, stairs.get(0).getRun().getValue(NonSI.INCH), 1e-6);
        // The stair spans the ground floor at z 0 up to the floor that roomsOnTwoFloors made at z
        // 3.
        assertEquals(0, stairs.get(0).getBounds().getMinZ(), 1e-6);
        assertEquals(3, stairs.get(0).getBounds().getMaxZ(), 1e-6);
    }

    @Test
    public void regionToolAndFloorChoice() throws Exception
    {
        MerlinData d = AppFixture.newModel();
        AppFixture.tool("Region");
        AppFixture.drag(1, 1, 3, 2);
        // The count is taken deep, so regions kept in nested groups of d.regions are counted too.
        assertEquals(1, d.regions.getDeepMembers(MeasurementRegionObj.class).size());

        newFloor(3);
        newFloor(3); // a floor is there already
        // The second floor at z 3 is refused with a message, and the text that answer returns must
        // contain the translated message.
        assertTrue(AppFixture.answer(null, "OK").contains(Intl.intl("There already is a floor at that Z location.")));
        AppFixture.settle();
        // Only the ground floor and the one floor at z 3 remain.
        assertEquals(2, d.floors.getMembers().size());
        List<Floor> floors = new ArrayList<Floor>(d.floors.getMembers(Floor.class));
        Floor ground = floors.get(0), upper = floors.get(1);
        // The floor added last is the active one.
        assertTrue(upper == d.floors.getActive());

        JComboBox<?> combo = AppFixture.find(AppFixture.app().getModelView().getToolBar(), FloorComboBox.class, null);
        AppFixture.edt(() -> {
            combo.setSelectedItem(ground);
            return null;
        });
        AppFixture.settle();
        assertTrue(ground == d.floors.getActive());
        assertFalse(upper.isVisible());
        AppFixture.tool("Room");
        AppFixture.drag(0, 0, 2, 2);
        // A max Z of 0 shows the room went to the chosen ground floor and not to the upper floor,
        // which was active before.
        assertEquals(0, AppFixture.rooms().get(0).getBounds().getMaxZ(), 1e-9);
        AppFixture.run(ShowAllFloors.UI_HOOK);
        assertTrue(upper.isVisible());
    }

    @Test
    public void polygonRoomToolClosesOnTheFirstVertexOrADoubleClick() throws Exception
    {
        AppFixture.newModel();
        AppFixture.tool("Polygon Room");
        for (double[] p : new double[][] {{10, 0}, {12, 0}, {10, 0}}) // closed with two vertices: no room
            AppFixture.drag(p[0], p[1], p[0], p[1]);
        assertTrue(AppFixture.rooms().isEmpty());
        // Clicking on the first vertex again closes a triangle with legs 4 and 3, whose area is 4
        // x 3 / 2 = 6.
        for (double[] p : new double[][] {{0, 0}, {4, 0}, {4, 3}, {0, 0}})
            AppFixture.drag(p[0], p[1], p[0], p[1]);
        assertEquals(6, area(AppFixture.rooms().get(0)), 0.2);
        // A new polygon starts at (4, 0) and goes through (8, 0) to (8, 4), without returning to
        // its first vertex.
        AppFixture.drag(4, 0, 4, 0);
        AppFixture.drag(8, 0, 8, 0);
        AppFixture.drag(8, 4, 8, 4);
        AppFixture.edt(() -> { // the second click of a double-click
            AppFixture.mouse(MouseEvent.MOUSE_PRESSED, 8, 4, 2);
            AppFixture.mouse(MouseEvent.MOUSE_RELEASED, 8, 4, 2);
            return null;
        });
        // The double-click closes the triangle (4,0), (8,0), (8,4), whose area is 4 x 4 / 2 = 8.
        assertEquals(8, area(AppFixture.rooms().get(1)), 0.2);
    }

    @Test
    public void rampToolJoinsTwoRoomEdges() throws Exception
    {
        roomsOnTwoFloors(12, 1);
        AppFixture.tool("Ramp");
        // The drag goes from the ground room's edge at x = 4 to the left edge of the upper room,
        // which starts at x = 12.
        AppFixture.drag(4, 2, 12, 2);
        List<EgressCorridor> ramps = all(EgressCorridor.class);
        assertEquals(1, ramps.size());
        // EgressStair is a kind of EgressCorridor, so this check confirms the ramp tool did not
        // make a stair.
        assertFalse(ramps.get(0) instanceof EgressStair);
        assertEquals("Ramp00", ramps.get(0).getName());
        // The ramp reaches the upper floor at z 1, which roomsOnTwoFloors set.
        assertEquals(1, ramps.get(0).getBounds().getMaxZ(), 1e-6);
    }
}
