package merlin.treeview;

import merlin.EntryPointFactory;

/**
 * Helpers of the navigation tree.
 */
public class Util
{
    /** The tree entry point of an object. */
    public static TVEntryPoint<Object> getEP(Object obj)
    {
        return EntryPointFactory.get(obj).tvEntryPoint;
    }
}
