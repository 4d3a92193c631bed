/*
 * Top of the elevator tree. It holds elevators and ElevatorGroups, drops anything else passed to
 * add, and creates an ElevatorGroup for each new group. It also owns the name generator for new
 * elevators, which clear resets, restoreFrom replaces, and deserialization recreates when it is
 * absent.
 */
package merlin.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.INameGenerator;
import merlin.data.SequentialNameGen;

import thunderheadeng.util.TypeFilter;

public class ElevatorRoot extends GeomComposite<Elevator> {
    private static final long serialVersionUID = 342354923948723948L;

    private INameGenerator d_nameGen = new SequentialNameGen(Intl.intl("Elevator"), 2);

    private static final Predicate<ICompElement> s_filter = new TypeFilter(Elevator.class, ElevatorGroup.class);
    
    public ElevatorRoot() {
        super(Intl.intl("Elevators"));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A stream without this field leaves it null; recreating it keeps getNameGen callers and
        // clear from getting null.
        if (d_nameGen == null) {
            d_nameGen = new SequentialNameGen(Intl.intl("Elevator"), 2);
        }
    }

    public INameGenerator getNameGen() {
        return d_nameGen;
    }

    @Override
    public void restoreFrom(Object restoreObj) {
        if (!(restoreObj instanceof ElevatorRoot)) return;

        ElevatorRoot root = (ElevatorRoot) restoreObj;

        pauseUpdates();

        super.restoreFrom(root);
        
        // The snapshot's generator object itself is taken, not copied, so this root and the
        // snapshot then share it.
        d_nameGen = root.d_nameGen;

        resumeUpdates();
    }
    
    @Override
    public void clear() {
        // The generator is reset along with the contents, so naming starts over after a clear.
        d_nameGen.reset();
        super.clear();
    }
    
    @Override
    public void add(ICompElement obj) {
        // Other element types are dropped without error.
        if (!(obj instanceof Elevator) && !(obj instanceof ElevatorGroup)) return;
        super.add(obj);
    }

    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(String name) {
        return new ElevatorGroup(name);
    }
    
    @Override
    public String getNewGroupName() {
        return Intl.intl("Elevator Group");
    }
}
