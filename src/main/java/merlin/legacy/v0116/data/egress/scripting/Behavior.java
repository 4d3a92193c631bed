/*
 * Legacy behavior that readResolve turns into the current Behavior; alongside its actions it
 * stores an initial delay and a set of exit doors.
 */
package merlin.legacy.v0116.data.egress.scripting;

import java.io.ObjectStreamException;
import java.util.Set;

import merlin.data.GeomComposite;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.IBehaviorAction;

import thunderheadeng.util.stat.ICurve;

public class Behavior extends GeomComposite<IBehaviorAction>
{
    private static final long serialVersionUID = 1L;
    private ICurve d_initialDelay;
    private Set<EgressDoor> d_exits;
    
    
    
    private Behavior()
    {
        super("");
    }
    
    private Object readResolve() throws ObjectStreamException {
        
        merlin.data.egress.scripting.Behavior b = new merlin.data.egress.scripting.Behavior(getName(), d_initialDelay);
        b.addAll(this.getMembers());
        // The existing actions are added first, so the exits become a GotoExits action placed
        // after them.
        b.add(new GotoExits(d_exits));
        return b;
    }
}
