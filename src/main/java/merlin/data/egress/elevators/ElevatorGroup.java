/*
 * A named group of elevators under ElevatorRoot; its filter admits only Elevator elements, and
 * newGroup returns null, so it creates no nested groups.
 */
package merlin.data.egress.elevators;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

public class ElevatorGroup extends GeomComposite<Elevator> {
    private static final long serialVersionUID = 112111235934383234L;
    
    private static final Predicate<ICompElement> s_filter = new TypeFilter(Elevator.class);

    
    public ElevatorGroup(String name) {
        super(name);
    }
    
    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(String name) {
        return null;
    }
}
