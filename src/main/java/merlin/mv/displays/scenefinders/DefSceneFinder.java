/*
 * Assigns every object to a single scene. That scene is the only possible one, and its filter
 * accepts all objects, while any other scene gets a filter that rejects all.
 */
package merlin.mv.displays.scenefinders;

import java.util.function.Predicate;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Filters;

/**
 * Puts every object into one scene.
 */
public class DefSceneFinder<T> implements ISceneFinder<T>
{
    private final ModelScene d_scene;

    public DefSceneFinder(ModelScene scene)
    {
        d_scene = scene;
    }

    @Override
    public ModelScene[] getPossibleScenes()
    {
        return new ModelScene[] {d_scene};
    }

    @Override
    public Predicate<T> getFilter(ModelScene scene)
    {
        // Compares by identity, so only the very scene instance given at construction accepts
        // objects.
        return scene == d_scene ? Filters.<T>acceptAll() : Filters.<T>alwaysFalse();
    }
}
