package merlin.data.egress.scripting;

import merlin.data.IMerlinObj;
import merlin.data.egress.SimError;

/**
 * The finding that a destination can not be reached from some component.
 */
public interface IUnreachable {
	/**
	 * @param curComp the object whose check found the destination unreachable
	 *            (an occupant, a behavior or a component)
	 * @return the error to report for it
	 */
	SimError getError(IMerlinObj curComp);
}
