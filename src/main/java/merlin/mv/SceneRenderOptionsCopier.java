/*
 * Copies the render options that pass a filter from one shared SceneRenderOptions into a new
 * options object owned by a single ModelScene. The constructor gives the target fresh options,
 * registers this object as an observer of the source, and merges every filtered property from
 * ALL_PROPS in one pass. After that, update copies each changed property that passes the filter.
 */
package merlin.mv;

import java.util.Observable;
import java.util.Observer;
import java.util.function.Predicate;

import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.SceneRenderOptions;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;

/**
 * Observes another SceneRenderOptions and copies its values
 * to a local SceneRenderOptions for a designated native buffered render-buffer
 */
public class SceneRenderOptionsCopier implements Observer {

    private final ModelScene d_target;
    private final SceneRenderOptions d_props;
    private final Predicate<Prop<?>> d_propFilter;

    public SceneRenderOptionsCopier(SceneRenderOptions props, ModelScene target, Predicate<Prop<?>> propFilter) {
        d_target = target;
        d_props = props;
        d_target.setDrawProps(new SceneRenderOptions());

        d_props.addObserver(this);

        d_propFilter = propFilter;
        // initialize
        d_target.getDrawProps().merge(d_props,
                                      ISceneRenderOptions.ALL_PROPS
                                      .stream()
                                      .filter(d_propFilter)
                                      );
    }

    @Override
    public void update(Observable o, Object obj) {
        // Only notifications whose argument is a Prop accepted by the filter are copied, and all
        // others are ignored. The value is read again from the source, not taken from the
        // notification.
        if(obj instanceof IPropertySet.Prop && d_propFilter.test((Prop<?>)obj)) {
            d_target.getDrawProps().setIfNotDefault((Prop)obj,d_props.get((Prop)obj));
        }
    }
}
