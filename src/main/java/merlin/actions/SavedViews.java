/*
 * Holds two ops. The save instance records the current view as a new Camera, named by
 * cameraNameGen and appended to the model's cameras as an undoable change. The restore instance
 * applies the selected Camera to the model view's first camera. It copies the camera's location,
 * target, up vector and field of view. Only the restore instance observes the selection, and it is
 * enabled exactly when one Camera is selected exclusively.
 */
package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;

import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Saves the current view as a named view of the model ({@link Camera}), and
 * sets the model view to the selected one.
 */
public class SavedViews extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK_SAVE = new UIHook(new SavedViews(false),
            Intl.intl("Save View,-,Saves the current view as a named view of the model"));
    public static final UIHook UI_HOOK_RESTORE = new UIHook(new SavedViews(true),
            Intl.intl("Restore View,-,Shows the selected saved view"));

    private final boolean d_restore;

    private SavedViews(boolean restore)
    {
        d_restore = restore;
        // The save instance registers no observer, so its enabled state is not set here;
        // update(null) gives the restore op its initial state.
        if (restore) {
            SelectionObserver.add(this, Camera.class);
            update(null);
        }
    }

    @Override
    public void update(Events events)
    {
        setEnabled(MerlinApp.getApp().getData().selection.isSingleExclusive(Camera.class));
    }

    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        if (d_restore) {
            data.beginRead();
            Set<Camera> sel = data.selection.getSelected(Camera.class);
            // The camera's data is taken under the read lock and applied later on the UI thread
            // outside it; it is null unless exactly one Camera is selected.
            Camera.Data d = sel.size() == 1 ? sel.iterator().next().getData() : null;
            data.endRead();
            if (d != null)
                data.ui(() -> {
                    thunderheadeng.scene3d.nativebuffered.Camera view = app.getModelView().getCamera(0);
                    CameraRecord r = view.getRecord();
                    // Zoom, offset and the near and far planes are kept from the current view;
                    // only location, target, up and field of view change.
                    view.apply(new CameraRecord(d.loc, d.target, d.up, r.zoom, r.offset, r.near, r.far,
                            new PerspectiveCamera.FrustumRecord(d.fov)));
                });
            return;
        }
        // The view is captured on the UI thread before the write lock is taken.
        Camera.Data view = data.ui(() -> AddTourKeyFrame.currentView(app));
        data.beginWrite();
        try {
            Undo.begin(Intl.intl("Save View"));
            // The current name is used, then the generator advances so that the next saved view
            // gets another name.
            Camera cam = new Camera(data.cameraNameGen.getCurrentName(), view);
            data.cameraNameGen.nextName();
            AddObject.add(data, data.cameras, data.cameras.getMembers().size(), new ICompElement[] {cam});
            Undo.end(data);
        }
        finally {
            data.endWrite();
        }
    }
}
