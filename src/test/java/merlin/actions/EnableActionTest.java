/*
 * Tests the disable and enable commands on rooms drawn with the Room tool. The first test checks
 * that each command is available only in the state it changes. The second draws two adjoining
 * rooms joined by a door and expects disabling to ask about the connected door and to act only
 * after Yes. It also expects that a room used by a behavior cannot be disabled, and that the
 * refusal leaves that behavior selected.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;


import org.junit.Test;

import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoRooms;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Predicates;

public class EnableActionTest
{
    /** Draws a room with the Room tool and returns it. */
    private static EgressRoom room(MerlinData data, double x0, double x1) throws Exception
    {
        // Drags from (x0, 0) to (x1, 4); the lookup takes the first selected EgressRoom, so it
        // relies on the Room tool leaving the new room selected.
        AppFixture.drag("Room", x0, 0, x1, 4);
        return data.selection.getSelected(EgressRoom.class).iterator().next();
    }

    @Test
    public void disableAndEnableRoom() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        EgressRoom room = room(data, 0, 4);
        // A room that has just been drawn is enabled, so Enable has nothing to do and is
        // unavailable.
        assertFalse(EnableAction.UI_ENABLE_HOOK.getOp().isEnabled());
        AppFixture.run(EnableAction.UI_DISABLE_HOOK);
        assertFalse(room.isEnabled());
        assertTrue(EnableAction.UI_ENABLE_HOOK.getOp().isEnabled());
        assertFalse(EnableAction.UI_DISABLE_HOOK.getOp().isEnabled());
        AppFixture.run(EnableAction.UI_ENABLE_HOOK);
        assertTrue(room.isEnabled());
    }

    @Test
    public void connectedAndReferencedObjects() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        EgressRoom room = room(data, 0, 4);
        room(data, 4, 8);
        // A door on the shared wall at x = 4, from y = 1 to 3, joins the room at 0..4 to the one
        // at 4..8.
        AppFixture.drag("Door", 4, 1, 4, 3);
        EgressDoor door = data.floors.getDeepMembers(EgressDoor.class).iterator().next();

        AppFixture.select(room);
        AppFixture.start(EnableAction.UI_DISABLE_HOOK);
        // The question must mention the one connected door; answering No leaves both objects
        // enabled.
        assertTrue(AppFixture.answer("Disable?", "No").contains("(1 door)"));
        AppFixture.settle();
        assertTrue(room.isEnabled() && door.isEnabled());
        AppFixture.start(EnableAction.UI_DISABLE_HOOK);
        AppFixture.click(AppFixture.dialog("Disable?"), "Yes");
        AppFixture.settle();
        assertFalse(room.isEnabled() || door.isEnabled());
        AppFixture.start(EnableAction.UI_ENABLE_HOOK);
        AppFixture.click(AppFixture.dialog("Enable?"), "Yes");
        AppFixture.settle();
        assertTrue(room.isEnabled() && door.isEnabled());

        // A behavior with a go-to-rooms step that names the room gives the room an object that
        // refers to it.
        GotoRooms gotoRoom = new GotoRooms(Predicates.alwaysTrue(), Collections.<IEgressOccupiable>singleton(room));
        AppFixture.run("Behavior", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md)
            {
                // The behavior is added inside a write lock and one undo step, begun and ended in
                // matching order around AddObject.add.
                md.beginWrite();
                Undo.begin("Behavior");
                AddObject.add(md, md.behaviors, 0, new ICompElement[] {new Behavior("Go to room", gotoRoom)});
                Undo.end(md);
                md.endWrite();
            }
        });
        AppFixture.select(room);
        AppFixture.start(EnableAction.UI_DISABLE_HOOK);
        guiDialog refused = AppFixture.window(guiDialog.class);
        assertEquals("Objects cannot be disabled", AppFixture.edt(refused::getTitle));
        AppFixture.click(refused, "OK");
        AppFixture.settle();
        assertTrue(room.isEnabled());
        // After the refusal the selection holds only the GotoRooms step that refers to the room.
        assertEquals(Collections.singleton(gotoRoom), data.selection.getSelected(Object.class));
    }
}
