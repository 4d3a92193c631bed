package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The parent/child relations of the objects in the model, kept up to date as objects
 * join and leave the domain.
 */
public class MerlinHierarchy
{
	private final Map<Object, Object> d_parents = new IdentityHashMap<>();
	private final Map<Object, Set<Object>> d_children = new IdentityHashMap<>();

	public void addToHierarchy(Object parent, Object child)
	{
		removeFromHierarchy(child);
		if (parent == null)
			return;
		d_parents.put(child, parent);
		d_children.computeIfAbsent(parent, p -> new LinkedIdentityHashSet<>()).add(child);
	}

	public void removeFromHierarchy(Object child)
	{
		Object parent = d_parents.remove(child);
		if (parent == null)
			return;
		Set<Object> siblings = d_children.get(parent);
		siblings.remove(child);
		if (siblings.isEmpty())
			d_children.remove(parent);
	}

	/** @return the parent of obj, or null if it has none. */
	public Object getParent(Object obj)
	{ return d_parents.get(obj); }

	public Collection<Object> getChildren(Object obj)
	{
		Set<Object> children = d_children.get(obj);
		return children == null ? Collections.emptyList() : new ArrayList<>(children);
	}

	/** @return true if obj lies below ancestor. */
	public boolean isDescendent(Object ancestor, Object obj)
	{
		for (Object p = getParent(obj); p != null; p = getParent(p))
		{
			if (p == ancestor)
				return true;
		}
		return false;
	}

	/** @return the path from the top of the hierarchy down to obj (inclusive). */
	public Object[] getPath(Object obj)
	{ return getPath(obj, null, true); }

	/**
	 * @return the path from root down to obj (inclusive); root is included if includeRoot.
	 *         If root is not an ancestor of obj, the path starts at the top of the hierarchy.
	 */
	public Object[] getPath(Object obj, Object root, boolean includeRoot)
	{
		List<Object> path = new ArrayList<>();
		Object o = obj;
		while (o != null && o != root)
		{
			path.add(o);
			o = getParent(o);
		}
		if (o != null && includeRoot)
			path.add(o);
		Collections.reverse(path);
		return path.toArray();
	}

	/**
	 * @return the closest object that is a parent or further ancestor of all the given
	 *         objects, or null if there is none.
	 */
	public Object getCommonParent(Collection<?> objs)
	{
		Iterator<?> it = objs.iterator();
		if (!it.hasNext())
			return null;
		List<Object> common = ancestors(it.next());
		while (it.hasNext() && !common.isEmpty())
		{
			Set<Object> other = Collections.newSetFromMap(new IdentityHashMap<>());
			other.addAll(ancestors(it.next()));
			common.removeIf(a -> !other.contains(a));
		}
		return common.isEmpty() ? null : common.get(0);
	}

	private List<Object> ancestors(Object obj)
	{
		List<Object> ret = new ArrayList<>();
		for (Object p = getParent(obj); p != null; p = getParent(p))
			ret.add(p);
		return ret;
	}
}
