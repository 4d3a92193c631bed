package merlin.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Index of the proxies in the model by the object each stands for.
 */
public class Proxies implements Serializable
{
	static final long serialVersionUID = 1L;

	@SuppressWarnings("rawtypes")
	private final Map<ICompElement, Set<Proxy>> d_proxies = new IdentityHashMap<>();

	@SuppressWarnings("rawtypes")
	public void add(Proxy proxy)
	{ d_proxies.computeIfAbsent(proxy.getObj(), o -> new LinkedIdentityHashSet<>()).add(proxy); }

	@SuppressWarnings("rawtypes")
	public void remove(Proxy proxy)
	{
		Set<Proxy> set = d_proxies.get(proxy.getObj());
		if (set != null && set.remove(proxy) && set.isEmpty())
			d_proxies.remove(proxy.getObj());
	}

	/** @return the proxies standing for obj, or null if there are none. */
	@SuppressWarnings("rawtypes")
	public Set<Proxy> getProxies(ICompElement obj)
	{ return d_proxies.get(obj); }

	@SuppressWarnings("rawtypes")
	public Collection<Proxy> getAllProxies()
	{
		Collection<Proxy> all = new ArrayList<>();
		for (Set<Proxy> set : d_proxies.values())
			all.addAll(set);
		return all;
	}
}
