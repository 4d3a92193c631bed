/*
 * Builds rooms on two floors and checks the elevator command. It is disabled with two rooms
 * selected and refused while the base room has no door. Once a door exists, it turns the base room
 * into an elevator with one level per floor and cuts the shaft out of the room above.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import merlin.AppFixture;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.NewElevatorDlg;
import merlin.mv.tools.DrawToolsTest;

/** Model > Create Elevator on a room with a door, through the floors above it. */
public class CreateElevatorTest
{
    @Test
    public void elevatorRunsThroughTheFloorsFromItsBaseRoom() throws Exception
    {
        MerlinData d = AppFixture.newModel();
        AppFixture.tool("Room");
        // Two rooms side by side: 2 by 2 m at the origin and 4 by 2 m, sharing the edge x=2.
        AppFixture.drag(0, 0, 2, 2);
        AppFixture.drag(2, 0, 6, 2);
        List<EgressRoom> rooms = AppFixture.rooms();
        AppFixture.select(rooms.get(0), rooms.get(1));
        // With both rooms selected the command is disabled.
        assertFalse(CreateElevator.UI_HOOK.isEnabled());
        AppFixture.select(rooms.get(0));
        AppFixture.start(CreateElevator.UI_HOOK);
        AppFixture.click(AppFixture.window(NewElevatorDlg.class), "OK");
        // The doorless base room is refused with a message; the dialog stays open and is then
        // cancelled, leaving no elevator.
        assertTrue(AppFixture.answer(null, "OK").contains("The base room must contain doors"));
        AppFixture.click(AppFixture.window(NewElevatorDlg.class), "Cancel");
        AppFixture.settle();
        assertTrue(d.elevators.getDeepMembers(Elevator.class).isEmpty());

        // Adds a second floor and draws one 6 by 2 m room on it, covering both lower rooms.
        DrawToolsTest.newFloor(3);
        AppFixture.tool("Room");
        AppFixture.drag(0, 0, 6, 2);
        // back on the lower floor, the room above is hidden: the door goes on the lower floor's edge
        Floor lower = d.floors.getMembers(Floor.class).iterator().next();
        AppFixture.select(lower);
        AppFixture.run(SetActiveFloor.UI_HOOK);
        // Index 2 is the room drawn on the upper floor, after the two lower ones.
        EgressRoom upper = AppFixture.rooms().get(2);
        assertFalse(AppFixture.edt(() -> d.isVisible(upper)));
        AppFixture.tool("Door");
        // A door on the line x=2 from y=0.5 to 1.5, the edge shared by the two lower rooms.
        AppFixture.drag(2, 0.5, 2, 1.5);
        assertTrue(lower.containsDeep(d.floors.flatten(EgressDoor.class).iterator().next()));
        AppFixture.select(rooms.get(0));
        AppFixture.start(CreateElevator.UI_HOOK);
        AppFixture.click(AppFixture.window(NewElevatorDlg.class), "OK");
        AppFixture.settle();
        assertEquals(1, d.elevators.getDeepMembers(Elevator.class).size());
        List<ElevatorRoom> levels = new java.util.ArrayList<ElevatorRoom>(d.elevators.getDeepMembers(ElevatorRoom.class));
        // One elevator level per floor; the second starts at z=3 and has one door.
        assertEquals(2, levels.size());
        assertEquals(3, levels.get(1).getBounds().getMinZ(), 1e-9);
        assertEquals(1, levels.get(1).getDoors().size());
        // the base room became the elevator; the shaft was cut out of the room above
        rooms = AppFixture.rooms();
        assertEquals(2, rooms.size());
        // The upper room lost the 2 by 2 shaft: 12 m² less 4 leaves about 8 m², and its left edge
        // moves from x=0 to x=2.
        assertEquals(8, DrawToolsTest.area(rooms.get(1)), 0.3);
        assertEquals(2, rooms.get(1).getBounds().getMinX(), 0.05);
    }
}
