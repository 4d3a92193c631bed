package merlin.actions.importgeom;

import java.util.Collection;
import java.util.Set;

import merlin.data.IMerlinObj;
import merlin.data.material.Material;
import merlin.util.Dependencies;

/**
 * Helpers shared by the importers.
 */
public class ImportUtil
{
    /** Adds the materials that the imported objects (and their children) use to used. */
    public static void getUsedMaterials(Collection<? extends IMerlinObj> objs, Set<Object> used)
    {
        Dependencies.getObjReferences(objs, Material.class, m -> true, (src, mat) -> used.add(mat));
    }
}
