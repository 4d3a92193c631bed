/*
 * Turns on grid snapping from the view's tool bar and draws a room off the grid, checking that its
 * corners land on snapped values. A click on empty space with the select tool then must leave
 * nothing selected. The finally block clicks the toggle again so snapping is off for later tests.
 */
package merlin.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import merlin.AppFixture;
import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.AABox;

public class SnappersTest
{
    @Test
    public void gridSnapsDrawnCornersAndIsNeverSelected() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        ModelView mv = AppFixture.app().getModelView();
        AppFixture.view(0, 0, 20);
        AppFixture.click(mv.getToolBar(), Intl.intl("Snap to Grid"));
        try {
            // After view(0, 0, 20), the corners drawn at (0.3, 0.2) and (3.8, 4.1) are expected to
            // snap to (0.5, 0.0) and (4.0, 4.0).
            AppFixture.drag("Room", 0.3, 0.2, 3.8, 4.1);
            AABox box = data.floors.getDeepMembers(EgressRoom.class).iterator().next().getBounds();
            assertEquals("[0.5, 0.0, 4.0, 4.0]", "[" + box.getMinX() + ", " + box.getMinY() + ", " + box.getMaxX() + ", "
                    + box.getMaxY() + "]");
            AppFixture.drag("Select", 8, 8, 8, 8);
            assertTrue(data.selection.getSelected(Object.class).isEmpty());
        }
        finally {
            AppFixture.click(mv.getToolBar(), Intl.intl("Snap to Grid"));
        }
    }
}
