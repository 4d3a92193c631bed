/*
 * Adapts one EgressAgent to the AAgentDisplay contract, so the agent renderer can draw it. Each
 * query (seeds, location, profile, colours) is read from the wrapped agent at call time, so the
 * display holds no copy of the agent's state. A group colour comes from the first enabled
 * OccGroupObj found among the agent's proxy parents.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;

import thunderheadeng.util.IPropertySet;

/**
 * Used to render display agents in an underlying AgentRenderer
 */
public class AgentDisplay extends AAgentDisplay {

    public final AgentDisplayType type;
    public final EgressAgent agent;

    public AgentDisplay(AgentDisplayType type, EgressAgent agent) {
        this.type = type;
        this.agent = agent;
        // Runs last, after both final fields are assigned, so the overrides below that read them
        // are usable from here on.
        nativeConstructed(resolveNativeClass());
    }

    public EgressAgent getAgent() {
        return agent;
    }

    @Override
    protected AgentDisplayType getDisplayType() {
        return type;
    }

    @Override
    protected long getProfileSeed() {
        return agent.getProfileSeed();
    }

    @Override
    protected long getOrientSeed() {
        return agent.getOrientSeed();
    }

    @Override
    protected Point3d getLocation() {
        return agent.getLocation();
    }

    @Override
    protected OccProfile getProfile() {
        return agent.getProfile();
    }

    @Override
    protected boolean isTestAgent() {
        // Real agents report false; the dropper preview displays report true.
        return false;
    }

    @Override
    public Point3f getColor() {
        // Read on every call, so a profile colour edit shows without rebuilding this display.
        return agent.getProfile().getProperty(OccProfile.PROP_COLOR);
    }

    @Override
    public Point3f getGroupColor() {
        return getGroupColor(OccGroupObj.PROP_COLOR);
    }

    @Override
    public Point3f getGroupTemplateColor() {
        return getGroupColor(OccGroupObj.PROP_TEMPLATE_COLOR);
    }

    /**
     * Helper method to retrieve a group color property from an OccGroup parent, if the parent group is enabled
     */
    private Point3f getGroupColor(IPropertySet.Prop<Color> prop) {
        // Parents are scanned in the collection's iteration order, and the first group not skipped
        // decides the result.
        Collection proxyParents = Proxy.getProxyParents(agent, false);
        if (proxyParents != null) {
            for (Object parent : proxyParents) {
                if (parent instanceof OccGroupObj) {
                    final Object enabled = ((OccGroupObj) parent).getProperty(MerlinData.ENABLED);
                    // A group is skipped only when ENABLED is a Boolean false; a null or
                    // non-Boolean value counts as enabled.
                    if (enabled instanceof Boolean && !((boolean) (Boolean) enabled)) continue;
                    final Color rgb = ((OccGroupObj) parent).getProperty(prop);

                    if (null == rgb) {
                        // Returns null here without trying later groups.
                        return null;
                    } else {
                        final float[] comps = new float[4];
                        // Fills RGBA in the 0 to 1 range and the alpha at index 3 is dropped, so
                        // Color(255, 128, 0) gives (1.0, about 0.502, 0.0).
                        rgb.getComponents(comps);
                        return new Point3f(comps[0], comps[1], comps[2]);
                    }
                }

            }
        }
        // Reached when there are no proxy parents or no enabled group.
        return null;
    }

    public Object getSelectionObj() {
        return agent;
    }
}
