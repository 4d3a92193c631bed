/*
 * Offers a SetChooser over the data's elevators, limited to those whose isEnabled is true, with
 * typed accessors for reading and setting the chosen set.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;

@SuppressWarnings("serial")
public class ElevatorChooser extends SetChooser<Elevator>
{
    /** Chooser offering the enabled elevators of the data. */
    public ElevatorChooser(MerlinData data)
    {
        super(data, intl("Elevators"),"any",true,true,data.elevators,Elevator.class,(e)->e.isEnabled());
    }

    public void setElevators(Set<Elevator> elevators) {
        setObjs(elevators);
    }

    public Set<Elevator> getElevators() {
        return this.<Elevator>getObjs();
    }
}
