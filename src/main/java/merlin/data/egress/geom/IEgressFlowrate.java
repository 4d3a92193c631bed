package merlin.data.egress.geom;

import java.io.Serializable;

/**
 * A limit on the rate at which occupants pass through a connector (door).
 */
public interface IEgressFlowrate extends Serializable {
}
