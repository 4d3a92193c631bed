/*
 * Legacy assisted-evacuation role that works out its current role type from the assistance flag
 * and the team it is given.
 */
package merlin.legacy.v0118.data.egress.agents;

import inferno.data2.ai.AssistedEvacTeam;

import java.io.Serializable;

public class OccProfile
{
    public static class AssistedEvacRole implements Serializable {

        public static final long serialVersionUID_old = 1541259293717479369L;
        public static final long serialVersionUID = -2393726934323289716L;

        public static final AssistedEvacRole NONE = new AssistedEvacRole(false, null);

        public Boolean d_requiresAssistance;
        public merlin.data.AssistedEvacTeam d_assistWithTeam;
        public AssistedEvacTeam.AssistedEvacuationRoleType type = AssistedEvacTeam.AssistedEvacuationRoleType.NONE;

        private AssistedEvacRole(Boolean requiresAssistance, merlin.data.AssistedEvacTeam assistWithTeam) {

            d_requiresAssistance = requiresAssistance;
            d_assistWithTeam = assistWithTeam;

            // A need for assistance takes precedence over having a team; with neither, the type
            // stays NONE, as for the NONE constant. The Boolean is unboxed here, so a null flag
            // throws a NullPointerException.
            if(requiresAssistance) {
                type = AssistedEvacTeam.AssistedEvacuationRoleType.NEEDS_ASSISTANCE;
            }
            else if(assistWithTeam != null) {
                type = AssistedEvacTeam.AssistedEvacuationRoleType.ASSISTING;
            }
        }
    }
}
