/*
 * Draws rooms with the Room tool, then moves them by dragging with the Select tool or transforms
 * them through the Move/Copy dialog, checking room bounds, counts and areas. moveCopy fills the
 * offset, rotation, scale and copy fields on the event thread, presses the given button and waits
 * for the result. Undo is checked to put a dragged room back.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.jscience.physics.units.SI;
import org.junit.Test;

import merlin.AppFixture;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.mv.tools.DrawToolsTest;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

/** Moving rooms with the select tool, and Model > Move/Copy (move, rotate, scale, copy). */
public class TransformActionTest
{
    /** Opens Move/Copy, fills it and presses the button. */
    private static void moveCopy(double dx, double degrees, double scale, int copies, String button) throws Exception
    {
        AppFixture.start(TransformAction.UI_HOOK);
        guiDialog dlg = AppFixture.window(guiDialog.class);
        AppFixture.edt(() -> {
            ((guiUnitDoubleField) AppFixture.field(dlg, "Offset X:")).setValue(new UnitDouble(dx, SI.METER));
            ((guiDoubleField) AppFixture.field(dlg, "Rotation (degrees):")).setValue(degrees);
            ((guiDoubleField) AppFixture.field(dlg, "Scale in plan:")).setValue(scale);
            ((guiIntField) AppFixture.field(dlg, "Copies:")).setValue(copies);
            return null;
        });
        AppFixture.click(dlg, button);
        AppFixture.settle();
    }

    @Test
    public void selectToolDragMovesTheSelection() throws Exception
    {
        MerlinData d = AppFixture.newModel();
        AppFixture.tool("Room");
        // The two rooms span 0..4 by 0..2 and 5..7 by 0..2.
        AppFixture.drag(0, 0, 4, 2);
        AppFixture.drag(5, 0, 7, 2);
        AppFixture.tool("Select");
        List<EgressRoom> rooms = AppFixture.rooms();
        AppFixture.select(rooms.toArray());
        // a click on one of the selected rooms selects that room alone
        AppFixture.drag(2, 1, 2, 1);
        assertTrue(d.selection.isSelected(rooms.get(0)));
        assertFalse(d.selection.isSelected(rooms.get(1)));
        // Dragging from (2, 1) to (7, 4) moves by (5, 3), so the first room's minimum corner goes
        // from (0, 0) to (5, 3).
        AppFixture.drag(2, 1, 7, 4);
        AABox box = AppFixture.rooms().get(0).getBounds();
        assertEquals(5, box.getMinX(), 0.1);
        assertEquals(3, box.getMinY(), 0.1);
        AppFixture.run(Undo.UI_HOOK_UNDO);
        assertEquals(0, AppFixture.rooms().get(0).getBounds().getMinX(), 0.1);
    }

    @Test
    public void moveCopyRotatesScalesAndCopies() throws Exception
    {
        AppFixture.newModel();
        // With nothing selected the action is disabled, and selecting the room enables it.
        AppFixture.select();
        assertFalse(TransformAction.UI_HOOK.isEnabled());
        AppFixture.tool("Room");
        AppFixture.drag(0, 0, 4, 2);
        EgressRoom room = AppFixture.rooms().get(0);
        AppFixture.select(room);
        assertTrue(TransformAction.UI_HOOK.isEnabled());

        moveCopy(5, 90, 1, 1, "Cancel");
        assertEquals(1, AppFixture.rooms().size());

        moveCopy(6, 90, 1, 2, "OK"); // two copies, each turned a quarter and 6 m on from the one before
        List<EgressRoom> r = AppFixture.rooms();
        assertEquals(3, r.size());
        AABox first = r.get(1).getBounds(), second = r.get(2).getBounds();
        // The 4 by 2 room turned a quarter becomes 2 wide and 4 deep, and its centre x of 8 is the
        // original centre x of 2 plus the 6 m offset.
        assertEquals(2, first.getWidth(), 0.1);
        assertEquals(4, first.getDepth(), 0.1);
        assertEquals(8, first.getCenter().x, 0.1);
        assertEquals(7, second.getCenter().y, 0.1);
        // The second copy is turned a half turn in all, so it is 4 wide again with area 4 x 2 = 8.
        assertEquals(4, second.getWidth(), 0.1);
        assertEquals(8, DrawToolsTest.area(r.get(2)), 0.3);

        AppFixture.select(room);
        moveCopy(0, 0, 2, 0, "OK"); // scaled in place about its centre
        AABox box = room.getBounds();
        // Scaling the plan by 2 doubles both sides, 8 by 4 giving 32 from 8, while the centre
        // stays at x = 2 and the floor stays at z = 0.
        assertEquals(32, DrawToolsTest.area(room), 1);
        assertEquals(2, box.getCenter().x, 0.1);
        assertEquals(0, box.getMinZ(), 1e-9);
    }
}
