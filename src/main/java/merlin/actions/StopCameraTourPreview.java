/*
 * Stops a camera tour preview. On the UI thread it stops the model view's animation and gives the
 * animation session a default viewport. It then raises an EVT_ANIMATION change under the write
 * lock, so observers refresh. The public constructor makes an op without an observer. The UI_HOOK
 * instance observes model events and is enabled only while a preview is started.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.mv.ModelView;
import merlin.mv.animate.session.DefAnimViewport;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Stops the camera tour preview that {@link StartCameraTourPreview} started,
 * returning the view to the model camera.
 */
public class StopCameraTourPreview extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new StopCameraTourPreview(true),
            Intl.intl("Stop Tour Preview,-,Stops previewing the camera tour"), 0);

    /** An op without an enabled state, e.g. to run once before the next op. */
    public StopCameraTourPreview()
    {
    }

    /**
     * The track argument only selects this constructor; its value is not read.
     */
    private StopCameraTourPreview(boolean track)
    {
        MerlinApp.getApp().getData().getEvents().addObserver(this);
        update(null);
    }

    @Override
    public void update(Events events)
    {
        // A null events argument, as on the first call, always rechecks; otherwise only animation,
        // model load and model reset changes do.
        if (events != null && !events.getEvents(MerlinData.class).hasChangedObjs(ModelView.EVT_ANIMATION,
                MerlinData.MODEL_LOADED, MerlinData.MODEL_RESET))
            return;
        setEnabled(StartCameraTourPreview.isStarted(MerlinApp.getApp()));
    }

    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        // With no preview running, the op does nothing and raises no event.
        if (!StartCameraTourPreview.isStarted(app))
            return;
        ModelView modelView = app.getModelView();
        data.ui(() -> {
            modelView.stopAnimation();
            modelView.getAnimSession().viewport = new DefAnimViewport();
        });

        data.beginWrite();
        data.getEvents().changed(data, ModelView.EVT_ANIMATION);
        data.endWrite();
    }
}
