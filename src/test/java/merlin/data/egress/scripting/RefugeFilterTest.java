/*
 * Builds two rooms with occupants in the first one and tags that room "safe" inside a write. It
 * then adds a Goto Refuge Rooms action to the occupants' behavior through the behavior panel. The
 * checks cover the room chooser listing only the tagged room and Create working without a chosen
 * room. They also check that the new GotoRooms action uses the shared RefugeFilter, is terminal
 * and treats only the safe room as reachable.
 */
package merlin.data.egress.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.swing.JTable;

import org.junit.Test;

import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.OccupantsTest;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.mv.gui.behaviors.BehaviorActionsTest;

import thunderheadeng.gui.guiDialog;

public class RefugeFilterTest
{
    @Test
    public void gotoRefugeRoomsLeadsToTheRoomsTaggedSafe() throws Exception
    {
        EgressRoom safe = OccupantsTest.room(8, 8);
        AppFixture.drag("Room", 20, 0, 28, 8);
        AppFixture.drag("Add Occupants", 1, 1, 7, 7);
        MerlinData data = AppFixture.app().getData();
        // The other room is whichever room is not the same object as safe.
        EgressRoom other = data.floors.flatten(EgressRoom.class).stream().filter(r -> r != safe).findFirst().get();
        AppFixture.run("tag", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md)
            {
                md.beginWrite();
                safe.setTags(Collections.singleton("safe"));
                md.endWrite();
            }
        });
        Behavior b = OccupantsTest.occupants().get(0).getBehavior();
        AppFixture.select(b);

        BehaviorActionsTest.action("Goto Refuge Rooms");
        // the room chooser offers only the refuge rooms
        guiDialog dlg = BehaviorActionsTest.roomChooser();
        // One row: of the two rooms only the tagged one is offered.
        assertEquals(1, (int)AppFixture.edt(() -> AppFixture.find(dlg, JTable.class, null).getRowCount()));
        AppFixture.click(dlg, "Cancel");
        // no room needs choosing: any refuge room will do
        BehaviorActionsTest.pressCreate();

        GotoRooms g = b.getMembers(GotoRooms.class).iterator().next();
        assertSame(RefugeFilter.INSTANCE, g.getFilter());
        assertTrue(g.isTerminal());
        assertEquals("Goto Refuge Rooms", g.getName());
        IDestination dest = g.getDestination();
        // Per these assertions, getUnreachable gives null for the refuge room and a non-null value
        // for the untagged one.
        assertNull(dest.getUnreachable(safe));
        assertNotNull(dest.getUnreachable(other));
    }
}
