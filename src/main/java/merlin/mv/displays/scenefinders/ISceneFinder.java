package merlin.mv.displays.scenefinders;

import java.util.function.Predicate;

import thunderheadeng.scene3d.nativebuffered.ModelScene;

/**
 * Tells a display manager into which scenes its objects go.
 */
public interface ISceneFinder<T>
{
    /** The scenes that objects of this type may be shown in. */
    ModelScene[] getPossibleScenes();

    /** The objects that belong in the given scene. */
    Predicate<T> getFilter(ModelScene scene);
}
