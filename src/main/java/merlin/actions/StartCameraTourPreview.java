/*
 * Drives the "Preview Tour" action, which plays the selected camera tour as an animation in the
 * model view. The constructor registers the action as an event observer, so `update` re-evaluates
 * its enabled state whenever animation, model load or reset, selection, or object membership
 * changes. `run` reads the selection and hands the tour to `startTour`. `startTour` starts the
 * animation, queues a stop operation, and then fires an animation event. `isStarted` is the shared
 * test that keeps the action disabled while a tour preview is already running.
 */
package merlin.actions;

import java.util.Optional;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.camera.CameraTour;
import merlin.mv.ModelView;
import merlin.mv.animate.session.CameraTourViewport;
import merlin.mv.animate.session.MVAnimSession;

import org.jscience.physics.units.SI;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

public class StartCameraTourPreview extends AMerlinOp implements IEventObserver{

    /**
     * Built during class initialisation, so `MerlinApp.getApp()` and its data must already exist
     * when this class is first loaded.
     */
    public static final UIHook UI_HOOK=new UIHook(new StartCameraTourPreview(),
        Intl.intl("Preview Tour,-,Starts previewing the camera tour excluding the begin time"),0);
    
    public StartCameraTourPreview(){
        MerlinApp.getApp().getData().getEvents().addObserver(this);
        // A null argument skips the event filter, so the enabled state is set once at
        // construction.
        update(null);
    }
    
    @Override
    public void update(Events events){
        // Returns early unless some event could affect enablement: an animation, load or reset
        // change on the data, a selection change, or an added or removed object.
        if(events!=null){
            IEventRecord rec = events.getEvents(Object.class);
            if(!events.getEvents(MerlinData.class).hasChangedObjs(ModelView.EVT_ANIMATION,MerlinData.MODEL_LOADED,MerlinData.MODEL_RESET))
                if(!rec.containsChange(MerlinData.SELECTION_CHANGED))
                    if(!rec.hasAddedObjs())
                        if(!rec.hasRemovedObjs())
                            return;
        }
        
        MerlinApp app = MerlinApp.getApp();
        // Enabled only for a single, exclusively selected camera tour while no tour preview is
        // playing.
        setEnabled(app.getData().selection.isSingleExclusive(CameraTour.class)
                && !isStarted(app));
    }

    @Override
    public void run(MerlinApp app,MerlinData data){
        // The selection is read under the data read lock, and the lock is released before starting
        // the tour.
        data.beginRead();
        Set<CameraTour> cmrTours=data.selection.getSelected(CameraTour.class);
        data.endRead();
        assert cmrTours.size()>0; // should be disabled
        if(cmrTours.isEmpty()) return;

        startTour(app,data,cmrTours.iterator().next());
    }

    public static void startTour(MerlinApp app,MerlinData data,CameraTour cmrTour){
        ModelView modelView = app.getModelView();
        // The viewport, flags and animation start all happen inside one `data.ui` block, so the
        // session is configured before `startAnimation` runs.
        data.ui(()->{
            MVAnimSession anim = modelView.getAnimSession();
            anim.viewport = new CameraTourViewport(cmrTour);
            // animation flags; bit 1 enables repeat
            int flags = 6;
            if(cmrTour.get(CameraTour.REPEAT)) flags |= MVAnimSession.REPEAT;
            // The time range runs from 0 to tour length plus start time in seconds; for example, a
            // start of 5 s and a length of 20 s give {0, 25}.
            modelView.startAnimation(new double[] { 
                    0, cmrTour.getTLength().add(cmrTour.get(CameraTour.TSTART)).get(SI.SECOND)
                }, 0.0, flags);
        });
        
        UIHook.addPreOp(new StopCameraTourPreview());
        
        data.beginWrite();
        // Firing `EVT_ANIMATION` under the write lock passes the filter in `update`, so this
        // action disables itself once `isStarted` becomes true.
        data.getEvents().changed(data, ModelView.EVT_ANIMATION);
        data.endWrite();
    }
    
    public static boolean isStarted(MerlinApp app){
        // An empty animation yields false, and so does any animation whose viewport is not a
        // `CameraTourViewport`.
        return app.getModelView().getAnimation().flatMap(a->Optional.of(a.viewport instanceof CameraTourViewport)).orElse(false);
    }
}
