/*
 * Components that switch their displayed unit and report the current one.
 */
package merlin.unitsystem;

import org.jscience.physics.units.Unit;

public interface UnitUpdatableComponent {
    public void update(Unit newUnit);
    public Unit getDisplayUnit();
}
