package merlin.data.material;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collects the materials of an import: a material equal to one in the model's
 * table, or to one already met, is replaced by that one.
 */
public class MaterialCache
{
	private final MaterialDB d_db;
	private final List<Material> d_added = new ArrayList<>();

	public MaterialCache(MaterialDB db)
	{ d_db = db; }

	/** @return the material to use for mat: an equal existing one, or mat itself (then recorded as added). */
	public Material add(Material mat)
	{
		for (Material m : d_db.flatten(Material.class))
		{
			if (m.sameAs(mat))
				return m;
		}
		for (Material m : d_added)
		{
			if (m.sameAs(mat))
				return m;
		}
		d_added.add(mat);
		return mat;
	}

	/** @return the new materials met, in order. */
	public Collection<Material> getAddedMaterials()
	{ return d_added; }
}
