package merlin.data.egress.scripting;

import java.util.Collection;

import merlin.data.egress.geom.IEgressComp;

/**
 * A destination that egress components may or may not be able to reach.
 */
public interface IDestination
	{
	/**
	 * Returns a violation object if the given <code>IEgressComp</code> can not reach
	 * this destination.
	 * @param comp The <code>IEgressComp</code> to check reachability.
	 * @return An <code>IUnreachable</code> if unreachable, null otherwise.
	 */
	IUnreachable getUnreachable(IEgressComp comp);
	
	/**
	 * @return The components that make up this destination.
	 */
	Collection<? extends IEgressComp> getExitComponents() throws Exception;
	
	/**
	 * Destinations with the same properties must return the same hash code.
	 */
	public int hashCode();

	/**
	 * To determine if <code>IDestination</code> objects have the same properties.
	 */
	public boolean equals(Object obj);
	}
