/*
 * Behavior actions: restorable composite elements with a public clone and a terminal flag.
 */
package merlin.data.egress.scripting;

import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;

public interface IBehaviorAction extends IMerlinObj, ICompElement, IRestorable, Cloneable
	{
	abstract public boolean isTerminal();
	
	public Object clone();
	}
