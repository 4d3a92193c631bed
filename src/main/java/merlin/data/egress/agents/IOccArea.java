package merlin.data.egress.agents;

import merlin.data.INamed;

import thunderheadeng.units.UnitDouble;

/**
 * An occupant load given as floor area per occupant, with a name.
 */
public interface IOccArea extends IOccCount, INamed {
	/** @return the floor area per occupant */
	UnitDouble getArea();
}
