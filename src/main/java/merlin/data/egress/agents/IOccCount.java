package merlin.data.egress.agents;

import java.io.Serializable;

/**
 * How many occupants a space holds: a count ({@link ConstOccCount}) or an
 * area per occupant ({@link IOccArea}).
 */
public interface IOccCount extends Serializable {
}
