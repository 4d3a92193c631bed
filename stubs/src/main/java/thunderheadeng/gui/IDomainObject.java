// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): an object that belongs to a domain (a model) and reports its changes to it.
package thunderheadeng.gui;

public interface IDomainObject<D> {
	D getDomain();

	void setDomain(D domain);

	/** Reports a change of this object under the given keys; returns whether it was reported. */
	boolean changedEvt(Object... params);
}
