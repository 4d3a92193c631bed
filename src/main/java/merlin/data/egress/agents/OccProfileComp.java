package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/** A composite type declaration to handle {@link merlin.data.egress.EgressObjects#getOccProfiles() occProfiles}. */
public class OccProfileComp extends Composite<OccProfile> {

    static final long serialVersionUID = 1L;

    /** Filter to allow composite membership. */
    private static final Predicate<ICompElement> s_filter = new TypeFilter(OccProfile.class, OccProfileComp.class);

    /**
     * Only the no-arg (root) constructor seeds a Default profile; the named constructor used for
     * subgroups starts empty.
     */
    public OccProfileComp() {
        this(Intl.intl("Profiles"));
        addDefault(); // so we have at least one object
    }

    public OccProfileComp(String name) {
        super(name);
    }

    /**
     * {@inheritDoc} Returns a Class filter which allows {@link OccProfile} and {@link OccProfileComp}.
     */
    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    /** {@inheritDoc} Creates a new {@link OccProfileComp}. */
    @Override
    public Composite<?> newGroup(String name) {
        return new OccProfileComp(name);
    }

    /** Adds a generic default profile. */
    public void addDefault() {
        ICompElement def = new OccProfile();
        def.setProperty(OccProfile.PROP_NAME, Intl.intl("Default"));
        add(def);
    }

    /** Make sure not to delete things and leave an empty profile list */
    public void restoreFrom(OccProfileComp p) {
        super.restoreFrom(p);
        // The restored contents may have no profiles; re-seed so the list is never left empty.
        if (isEmpty()) {
            addDefault();
        }
    }

    public void reset() {
        // Pausing updates lets listeners see the clear and the new default as one change, never an
        // empty list in between.
        pauseUpdates();
        clear();
        addDefault();
        resumeUpdates();
    }

    /**
     * Since the name is a special property which is not provided by the PropTypes set, translate MerlinUI name
     * requests to ones that get the composite's name.
     */
    @Override
    public Object getProperty(Object prop) {
        // The key is compared by identity, so only the PROP_NAME instance itself is redirected to
        // the group name.
        return (prop == OccProfile.PROP_NAME) ? getName() : super.getProperty(prop);
    }

    @Override
    public String getNewGroupName() {
        return Intl.intl("Profile Group");
    }
}
