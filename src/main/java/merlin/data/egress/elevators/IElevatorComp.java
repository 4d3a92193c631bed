package merlin.data.egress.elevators;

import merlin.data.egress.geom.IEgressComp;

/**
 * Marks the egress components that belong to an elevator (its rooms and
 * doors). They are displayed and edited with their elevator.
 */
public interface IElevatorComp extends IEgressComp {
}
