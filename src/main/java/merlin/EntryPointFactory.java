/*
 * Keeps one EntryPoint per exact runtime class and creates it on the first request. MerlinData and
 * its subclasses get a root tree entry; every other class gets a plain one.
 */
package merlin;

import java.util.HashMap;
import java.util.Map;

import merlin.data.MerlinData;
import merlin.treeview.TVEntryPoint;

/**
 * Gives the {@link EntryPoint} for a model object or a kind of model object.
 */
public class EntryPointFactory
{
    private static final Map<Class<?>, EntryPoint<?>> s_entryPoints = new HashMap<Class<?>, EntryPoint<?>>();

    @SuppressWarnings("unchecked")
    public static synchronized <T> EntryPoint<T> get(Class<T> type)
    {
        EntryPoint<?> ep = s_entryPoints.get(type);
        if (ep == null) {
            // Lookup is by exact class, so a subclass gets its own entry rather than sharing its
            // superclass's.
            ep = new EntryPoint<T>(MerlinData.class.isAssignableFrom(type) ? new TVEntryPoint.Root<T>() : new TVEntryPoint<T>());
            s_entryPoints.put(type, ep);
        }
        return (EntryPoint<T>) ep;
    }

    @SuppressWarnings("unchecked")
    public static EntryPoint<Object> get(Object obj)
    {
        // Uses the object's runtime class, so a null obj throws NullPointerException.
        return (EntryPoint<Object>) get(obj.getClass());
    }
}
