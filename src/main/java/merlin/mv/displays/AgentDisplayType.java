package merlin.mv.displays;

import java.util.function.Predicate;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;

import thunderheadeng.util.Filters;

/**
 * Types of agent display, to be used by {@link AgentDisplay} and other types used to potentially preview agents in the 3d viewport
 */
public enum AgentDisplayType {

    /**
     * Indicates the displayed agent is a human or any agent for whom {@link merlin.data.egress.agents.OccProfile#PROP_VEHICLE_SHAPE} is not defined.
     */
    HUMAN,
    VEHICLE;

    /**
     * @return a filter that either accepts a given agent if it passes the criteria for human agents or vehicle agents.
     */
    public Predicate<EgressAgent> getFilter() {
        switch (this) {
            // HUMAN accepts every agent, including vehicles, so the two filters overlap.
            case HUMAN: return Filters.acceptAll();
            case VEHICLE:
            // The default branch also catches any constant added later, giving it the vehicle
            // test.
            default: return (a) -> a.getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE) != null;
        }
    }
}
