/*
 * Tests the camera tour preview, saved views and how a preview ends. The tour helper moves the
 * plan camera to two views and adds each as a key frame, giving a selected tour that holds both.
 * Starting the preview switches the main view to camera 3 and moves it between the key frames
 * until stop, or the next command, switches back to camera 0. Saving a view adds one camera to the
 * model, and restoring it puts the plan camera back.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.camera.CameraTour;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.Camera;

public class CameraTourPreviewTest
{
    /** Adds two views, looking down on (0, 0) 40 m high and on (20, 10) 10 m high, to a new tour, left selected. */
    private static CameraTour tour(MerlinData data) throws Exception
    {
        Camera plan = AppFixture.app().getModelView().getCamera(0);
        for (int x : new int[] {0, 20}) {
            AppFixture.edt(() -> {
                // For x=0 the view is centred on (0, 0) at height 40; for x=20 on (20, 10) at
                // height 10. Every point between them therefore has y equal to half of x.
                plan.setPlanView(x, x / 2, x == 0 ? 40 : 10);
                return null;
            });
            AppFixture.run(AddTourKeyFrame.UI_HOOK);
        }
        // Both key frames end up in the one selected tour, which the test below confirms by
        // counting two members.
        return data.selection.getSelected(CameraTour.class).iterator().next();
    }

    @Test
    public void previewMovesTheViewAlongTheTourUntilStopped() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        MerlinApp app = AppFixture.app();
        ModelView mv = app.getModelView();
        // Without any tour the start command is disabled.
        assertFalse(StartCameraTourPreview.UI_HOOK.getOp().isEnabled());
        CameraTour tour = tour(data);
        assertEquals(2, tour.getMembers().size());
        assertSame(tour, data.cameras.getMembers().iterator().next());

        AppFixture.run(StartCameraTourPreview.UI_HOOK);
        assertTrue(StartCameraTourPreview.isStarted(app));
        assertSame(mv.getCamera(3), mv.getMainView().getCamera());
        // Polls until the preview camera has moved to at least x=2; returning null keeps the wait
        // going.
        Point3d at = AppFixture.await("the view to move", () -> {
            Point3d c = new Point3d(mv.getCamera(3).getRecord().center);
            return c.x >= 2 ? c : null;
        });
        // Partway along, x stays below the end at 20 and y follows x/2 within 1e-3.
        assertTrue(at.toString(), at.x < 20 && Math.abs(at.y - at.x / 2) < 1e-3);
        double height = AppFixture.edt(mv.getCamera(3)::getViewHeight);
        // The height lies strictly between the two key heights, 10 and 40.
        assertTrue(String.valueOf(height), height > 10 && height < 40);

        AppFixture.run(StopCameraTourPreview.UI_HOOK);
        assertFalse(StartCameraTourPreview.isStarted(app));
        assertSame(mv.getCamera(0), mv.getMainView().getCamera());
    }

    @Test
    public void savedViewIsRestored() throws Exception
    {
        MerlinData data = AppFixture.newModel(); // seen 20 m high around (5, 5)
        assertFalse(SavedViews.UI_HOOK_RESTORE.getOp().isEnabled());
        AppFixture.run(SavedViews.UI_HOOK_SAVE);
        assertEquals(1, data.cameras.getMembers(merlin.data.camera.Camera.class).size());
        assertTrue(SavedViews.UI_HOOK_RESTORE.getOp().isEnabled());
        // Moves the view far away first, so the restore below has to bring it back.
        AppFixture.view(50, -30, 200);
        AppFixture.run(SavedViews.UI_HOOK_RESTORE);
        Camera plan = AppFixture.app().getModelView().getCamera(0);
        // Restoring puts the plan camera back on the saved centre and height despite the move
        // above.
        assertEquals(new Point3d(5, 5, 0), AppFixture.edt(() -> new Point3d(plan.getRecord().center)));
        assertEquals(20, AppFixture.edt(plan::getViewHeight), 1e-9);
    }

    @Test
    public void theNextCommandStopsThePreview() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        tour(data);
        AppFixture.run(StartCameraTourPreview.UI_HOOK);
        assertTrue(StartCameraTourPreview.isStarted(AppFixture.app()));
        AppFixture.settle(); // runs a command
        assertFalse(StartCameraTourPreview.isStarted(AppFixture.app()));
    }
}
