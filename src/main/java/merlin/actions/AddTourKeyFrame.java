/*
 * Turns the model view's camera into a key frame appended to a camera tour. The tour is the single
 * selected one, or a new named tour appended to the model's cameras. The work is one undo entry
 * under the write lock and leaves the tour selected.
 */
package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraTour;
import merlin.data.camera.CameraTourKeyFrame;

import thunderheadeng.scene3d.nativebuffered.CameraRecord;

/**
 * Adds the current view as a key frame to the selected camera tour, or to a
 * new tour in the model's views when no single tour is selected.
 */
public class AddTourKeyFrame extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new AddTourKeyFrame(),
            Intl.intl("Add View to Tour,-,Adds the current view as a key frame of the selected camera tour (or of a new tour)"), 0);

    /** The camera state of the model view. */
    static Camera.Data currentView(MerlinApp app)
    {
        thunderheadeng.scene3d.nativebuffered.Camera view = app.getModelView().getCamera(0);
        CameraRecord rec = view.getRecord();
        // Vertical field of view from the view height h at the eye-to-centre distance d, as
        // 2·atan(h/2/d); for example, h = 2 at d = 1 gives 2·atan(1) = 90 degrees.
        double fov = Math.toDegrees(2 * Math.atan(view.getViewHeight() / 2 / rec.eye.distance(rec.center)));
        return new Camera.Data(rec.eye, rec.center, rec.up, fov);
    }

    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        // The camera is read before the write lock is taken.
        Camera.Data view = currentView(app);
        data.beginWrite();
        try {
            Undo.begin(Intl.intl("Add View to Tour"));
            Set<CameraTour> sel = data.selection.getSelected(CameraTour.class);
            // With no tour or several tours selected, a new tour is made.
            CameraTour tour = sel.size() == 1 ? sel.iterator().next() : null;
            if (tour == null) {
                tour = new CameraTour(data.cameraTourNameGen.getCurrentName());
                // The current name is used first and then the generator advances, so the next new
                // tour gets a different name.
                data.cameraTourNameGen.nextName();
                AddObject.add(data, data.cameras, data.cameras.getMembers().size(), new ICompElement[] {tour});
            }
            // The frame goes to the end of the tour and is numbered n + 1, so a tour's first frame
            // is "Key Frame 1".
            int n = tour.getMembers().size();
            AddObject.add(data, tour, n, new ICompElement[] {new CameraTourKeyFrame(
                    String.format(Intl.intl("Key Frame %d"), n + 1), view)});
            // Replaces the selection of the new key frame made by AddObject.add, leaving the tour
            // selected.
            data.selection.set(tour);
            Undo.end(data);
        }
        finally {
            data.endWrite();
        }
    }
}
