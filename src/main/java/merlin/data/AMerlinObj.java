/*
 * Base class for MerlinData domain objects. It keeps each object registered in the data's
 * hierarchy, geometry locator and topology as the object moves between domains and fires change
 * events. setDomain detaches the object from its old domain and attaches it to the new one while
 * updates are paused, and children follow their parent. changedEvt passes changes up to parent and
 * proxy composites unless only the selection changed, and refreshes the locator and topology
 * entries when the changed properties call for it.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import merlin.data.egress.IEgressObj;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.gui.ADomainObject;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public abstract class AMerlinObj 
	extends ADomainObject<MerlinData> 
	implements IMerlinObj, Serializable
{

	
	static final long serialVersionUID = 1L;

	private void writeObject(ObjectOutputStream out) throws IOException { out.defaultWriteObject(); }
	
	/**
	 * No children by default. A new empty list is returned on each call.
	 */
	public Collection<? extends IMerlinObj> getChildren() { return new ArrayList<>(0); }

	@Override
	public Object clone()
	{
		// Any failure to clone is rethrown as an IllegalStateException.
		try { return super.clone(); }
		catch (Throwable e) { throw new IllegalStateException(e); }
	}

	/** Visible unless the element's {@link MerlinData#VISIBILITY} property says otherwise. */
	public boolean isVisible()
	{
		Object v = this instanceof ICompElement ? ((ICompElement)this).getProperty(MerlinData.VISIBILITY) : null;
		// A missing or non-Boolean value counts as visible.
		return !(v instanceof Boolean) || (Boolean)v;
	}

	/** Sets the element's {@link MerlinData#VISIBILITY} property, if it has one. */
	public void setVisible(boolean visible)
	{
		// Does nothing unless index 0's property types include VISIBILITY.
		if (this instanceof ICompElement && ((ICompElement)this).getPropTypes(0).contains(MerlinData.VISIBILITY))
			((ICompElement)this).setProperty(MerlinData.VISIBILITY, visible);
	}
	
	public Object getParent()
	{
		/*
		 * some objects are IMerlinObjs which live in a hierachy but have
		 * no parent; for example, ICompElements belonging to a Proxy.
		 */
		return getDomain() != null ? getDomain().hierarchy.getParent(this) : null;
	}
	
	/**
	 * Undoes addToDomain in reverse order: topology, locator, children, removal event, and the
	 * hierarchy last.
	 */
	protected void removeFromDomain(MerlinData domain, IMerlinObj parent)
	{
		if (this instanceof IEgressObj)
		{
			domain.topology.remove((IEgressObj)this);
		}
		if (this instanceof IMerlinGeomSrc)
		{
			domain.geomLocation.remove((IMerlinGeomSrc)this);
		}
		for (IMerlinObj child : getChildren())
		{
			child.setDomain(null, this);
		}
		removedEvt(this);
		// getDomain() still returns the old domain here, because setDomain calls this before
		// super.setDomain.
		getDomain().hierarchy.removeFromHierarchy(this);
	}

	protected void addToDomain(MerlinData domain, IMerlinObj parent)
	{
		// Joins the hierarchy first, so that getParent works during the added event and while the
		// children are added.
		domain.hierarchy.addToHierarchy(parent, this);
		addedEvt(this);
		for (IMerlinObj child : getChildren())
		{
			child.setDomain(domain, this);
		}
		if (this instanceof IMerlinGeomSrc)
		{
			domain.geomLocation.add((IMerlinGeomSrc)this);
		}
		if (this instanceof IEgressObj)
		{
			domain.topology.add((IEgressObj)this);
		}
	}
	
	@Override
	public void setDomain(MerlinData domain, IMerlinObj parent)
	{
		// Repeating the same domain does nothing, which prevents double registration.
		if (getDomain() == domain) return;
		if (getDomain() != null)
		{
			pauseUpdates();
			removeFromDomain(getDomain(), parent);
			resumeUpdates();
		}
		super.setDomain(domain);
		if (domain != null)
		{
			pauseUpdates();
			addToDomain(getDomain(), parent);
			resumeUpdates();
		}
	}
	
	protected <T extends IMerlinObj> void addChild(T child)
	{
		// The child takes this object's current domain, so if this object has no domain the child
		// is detached.
		child.setDomain(getDomain(), this);
		changedEvt(MerlinData.CHILD_ADDED);
	}
	
	protected <T extends IMerlinObj> void addChildren(T... children)
	{
		addChildren(Arrays.asList(children));
	}
	
	protected <T extends IMerlinObj> void addChildren(Collection<T> children)
	{
		// Pausing updates lets a batch of additions surface as one round of notifications.
		pauseUpdates();
		for (IMerlinObj child : children)
		{
			addChild(child);
		}
		resumeUpdates();
	}
	
	protected <T extends IMerlinObj> void removeChild(T child) 
	{
		child.setDomain(null, this);
		changedEvt(MerlinData.CHILD_REMOVED);
	}

	protected <T extends IMerlinObj> void removeChildren(T... children) 
	{
		removeChildren(Arrays.asList(children));
	}

	protected <T extends IMerlinObj> void removeChildren(Collection<T> children) 
	{
		pauseUpdates();
		for (IMerlinObj child : children)
		{
			removeChild(child);
		}
		resumeUpdates();
	}
	
	/**
	 * 
	 * @param params non-null varargs array of property identifiers.  Assumes zero-length array
	 * 			constitutes a series of changes which go beyond any single property value.
	 * @param allowed allowed proprety identifiers.
	 * @return true if params contains only elements of allowed, and params is not of zero-length..
	 */
	protected static boolean changesExclusiveTo(Object[] params, Object... allowed)
	{
		// Example: ([SELECTION_CHANGED], SELECTION_CHANGED, VISIBILITY) returns true, and
		// ([VISIBILITY, TOPOLOGY], same allowed) returns false. Identifiers are compared by
		// identity (==).
		if (params.length == 0)
			return false;
		
		boolean found;
		for (Object p : params)
		{
			found = false;
			innerloop:
			for (Object a : allowed)
			{
				if (p == a)
				{
					found = true;
					break innerloop;
				}
			}
			if (!found) 
				return false;
		}
		
		return true;
	}
	
	@Override
	public boolean changedEvt(final Object... params)
	{
		if (!changesExclusiveTo(params, MerlinData.SELECTION_CHANGED))
		{
			// An identity set means a parent that is also a proxy parent is notified only once.
			Set<Object> objs = new LinkedIdentityHashSet<>();
			objs.add(getParent());
			if (this instanceof ICompElement)
			{
				Collection<Object> proxies = Proxy.getProxyParents((ICompElement)this, true);
				if (proxies != null)
					objs.addAll(proxies);
			}
			for (Object obj : objs)
			{
				// Each composite gets a parameterless change event and a dirty property cache.
				if (obj instanceof Composite)
				{
					((Composite<?>)obj).changedEvt();
					((Composite<?>)obj).markPropsCacheDirty();
				}
			}
		}
		if (getDomain() != null)
		{
			//update the location unless only non-positional properties changed
			if (this instanceof IMerlinGeomSrc && !changesExclusiveTo(params, MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY, MerlinData.CONNECTION))
			{
				getDomain().geomLocation.update((IMerlinGeomSrc)this);
			}
			// Topology is refreshed only when TOPOLOGY is named among params.
			if (this instanceof IEgressObj && theUtil.contains(MerlinData.TOPOLOGY, params))
			{
				getDomain().topology.changed((IEgressObj)this);
			}
		}
		return super.changedEvt(params);
	}
}
