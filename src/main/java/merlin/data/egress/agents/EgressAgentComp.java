package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/**
 * Composite specifically for egress agents and egress agent composites, used to organize egress agent elements in
 * {@link merlin.data.egress.EgressObjects#getEgressAgents() egressAgents}.</p>
 * 
 */
public class EgressAgentComp extends GeomComposite<EgressAgent> {

    static final long serialVersionUID = 1L;

    /** Filter to allow composite membership. */
    private static final Predicate<ICompElement> s_filter = new TypeFilter(EgressAgent.class, EgressAgentComp.class);

    public EgressAgentComp(String name) {
        super(name);
    }

    /** {@inheritDoc} Creates a new {@link EgressAgentComp}. */
    @Override
    public Composite<?> newGroup(String name) {
        // Subgroups are created as this class so they keep the same membership filter and caching
        // rule.
        return new EgressAgentComp(name);
    }

    /** {@inheritDoc} Returns a Class filter which allows {@link EgressAgent} and {@link EgressAgentComp}. */
    @Override
    public Predicate<ICompElement> getFilter() {
        // One static filter instance is shared by every group, since it holds no per-group state.
        return s_filter;
    }

    /** Prevent global OccProfile properties from being cached. */
    @Override
    protected boolean getCachingAllowed(Object prop) {
        // Any key in OccProfile.PROP_TYPES answers false, so those values are read fresh from
        // members on each request.
        return OccProfile.PROP_TYPES.contains(prop) ? false : super.getCachingAllowed(prop);
    }

    @Override
    public String getNewGroupName() {
        return Intl.intl("Occupant Group");
    }
}
