// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): base of model objects; reports their changes to the events of their domain.
package thunderheadeng.gui;

import java.io.Serializable;

/**
 * The domain is not serialized: after reading, the owner sets it again. Without a domain, changes are
 * not reported.
 */
public abstract class ADomainObject<D extends Mediator> implements IDomainObject<D>, Serializable {
	private static final long serialVersionUID = 1L;
	private transient D d_domain;

	@Override
	public D getDomain() {
		return d_domain;
	}

	@Override
	public void setDomain(D domain) {
		d_domain = domain;
	}

	@Override
	public boolean changedEvt(Object... params) {
		if (d_domain == null)
			return false;
		d_domain.getEvents().changed(this, params);
		return true;
	}

	/** A copy belongs to no domain until it is added to one. */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		@SuppressWarnings("unchecked")
		ADomainObject<D> copy = (ADomainObject<D>) super.clone();
		copy.d_domain = null;
		return copy;
	}

	/** Reports that the given object was added to the domain. */
	protected void addedEvt(Object obj) {
		if (d_domain != null)
			d_domain.getEvents().added(obj);
	}

	/** Reports that the given object was removed from the domain. */
	protected void removedEvt(Object obj) {
		if (d_domain != null)
			d_domain.getEvents().removed(obj);
	}

	/** Holds the domain's events back until {@link #resumeUpdates()}. */
	protected void pauseUpdates() {
		if (d_domain != null)
			d_domain.pauseUpdates();
	}

	protected void resumeUpdates() {
		if (d_domain != null)
			d_domain.resumeUpdates();
	}
}
