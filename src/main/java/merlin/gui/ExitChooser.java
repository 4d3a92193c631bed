/*
 * Lets the user pick a set of exits: a SetChooser over every EgressDoor found under the data's
 * floors, filtered to doors whose isExit is true. Typed accessors read and set the chosen set.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.util.Set;
import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;

@SuppressWarnings("serial")
public class ExitChooser extends SetChooser<EgressDoor>
{
    public ExitChooser(MerlinData data)
    {
        super(data, intl("Exits"), intl("any"),true,true,data.floors,EgressDoor.class,new Predicate<EgressDoor>()
    	{
		    @Override public boolean test(EgressDoor e) { return e.isExit(); }
	});
    }

    public Set<EgressDoor> getExits() {
        return getObjs();
    }

    public void setExits(Set<EgressDoor> exits) {
        setObjs(exits);
    }
}
