/*
 * Wraps a composite element so it can appear at another place in the hierarchy, forwarding name,
 * children, property types and other properties to the wrapped object. The proxy keeps its own
 * enabled flag, reached through the ENABLED property, and announces changes on itself and the
 * wrapped object. Domain changes keep each domain's proxy registry current, which getProxyParents
 * reads to find the hierarchy parents of an element's proxies.
 */
package merlin.data;

import java.util.Collection;
import java.util.Set;

import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.LinkedIdentityHashSet;

public class Proxy<T extends ICompElement> extends AMerlinObj implements ICompElement
{
	static final long	serialVersionUID	= -3893471045648835311L;

	private T	d_obj;
	/**
	 * Starts true, so a new proxy counts in getProxyParents even when includeAll is false.
	 */
	private boolean	d_enabled = true;

	public Proxy(T obj)
	{ d_obj = obj; }

	@Override
	public String getName()
	{ return d_obj.getName(); }

	@Override
	public void setName(String val)
	{ d_obj.setName(val); }

	@SuppressWarnings("rawtypes")
	@Override
	public Collection<? extends IMerlinObj> getChildren()
	{ return d_obj.getChildren(); }

	@Override
	public Set<Object> getPropTypes(int flags)
	{ return d_obj.getPropTypes(flags); }

	@SuppressWarnings("unchecked")
	@Override
	public <U> void setProperty(Object prop, U val)
	{
		// ENABLED is matched by identity and stays on the proxy; a null value fails when unboxed
		// in setEnabled.
		if(prop == MerlinData.ENABLED)
		{ setEnabled((Boolean)val); }
		else
		{ d_obj.setProperty(prop, val); }
	}

	@Override
	public Object getProperty(Object prop)
	{
		if(prop == MerlinData.ENABLED)
		{ return isEnabled(); }
		else
		{ return d_obj.getProperty(prop); }
	}

	public boolean isEnabled()
	{ return d_enabled; }

	public void setEnabled(boolean enable)
	{
		// Events fire only on a real change, so repeating the current value is silent.
		if(enable != d_enabled)
		{
			d_enabled = enable;
			changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
			d_obj.changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
		}
	}

	public T getObj()
	{ return d_obj; }

	@Override
	public void setDomain( MerlinData val, IMerlinObj pref )
	{
		// Runs before super.setDomain so getDomain still returns the old domain to deregister
		// from.
		updateDomainProxy(val);
		super.setDomain( val, pref );

		if( d_obj != null && d_obj instanceof EgressAgent )
		{ ((EgressAgent) d_obj).updateProps(); }
	}

	@Override
	public void setDomain( MerlinData val )
	{
		updateDomainProxy(val);
		super.setDomain( val );
	}

	private void updateDomainProxy(MerlinData newDomain)
	{
		MerlinData oldDomain = (MerlinData)getDomain();
		if(oldDomain != null) oldDomain.proxies.remove(this);

		if(newDomain != null) newDomain.proxies.add(this);
	}

	@SuppressWarnings("unchecked")
	public static Collection<Object> getProxyParents(ICompElement obj, boolean includeAll)
	{
		MerlinData domain = (MerlinData)obj.getDomain();

		// Returns null, not an empty collection, when the element has no domain or no proxies.
		if(domain == null) return null;

		Set<?> proxies = (domain.proxies != null) ? domain.proxies.getProxies(obj) : null;

		if(proxies == null || proxies.isEmpty())
		{ return null; }
		else
		{
			Collection<Object> proxyParents = new LinkedIdentityHashSet<Object>();

			for(Proxy<?> proxy : (Set<Proxy<?>>) proxies)
			{
				if(!includeAll && !proxy.isEnabled()) continue;

				Object parent = ((MerlinData)obj.getDomain()).hierarchy.getParent(proxy);

				if(parent != null) proxyParents.add(parent);
			}

			return proxyParents;
		}
	}
}
