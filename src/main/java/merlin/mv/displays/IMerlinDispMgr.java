package merlin.mv.displays;

import java.util.Collection;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import thunderheadeng.util.IEventObserver;

/**
 * Keeps the displays of the model objects of one type in step with the model's events.
 */
public interface IMerlinDispMgr<T> extends IEventObserver
{
    Class<T> getType();

    Predicate<T> getFilter();

    void addDisplays(Collection<? extends T> objs);

    void updateDisplays(Collection<? extends T> objs);

    void removeDisplays(Collection<? extends T> objs);

    void removeFromScene(Collection<? extends T> objs);

    void addToScene(Collection<? extends T> objs);

    void removeAll();

    void updateAll();

    void setTransform(Matrix4d m);
}
