package merlin.data.egress.scripting;

/**
 * A behavior action that sends occupants to a destination.
 */
public interface IDestinationAction extends IBehaviorAction {
	/**
	 * @return the destination that this action sends occupants to
	 */
	IDestination getDestination();
}
