/*
 * Models a movement group of egress agents: a GeomComposite whose members are Proxy objects, and
 * whose filter admits only proxies wrapping an EgressAgent, plus a PropertySet holding the group's
 * name, description, leader rule and leader, maximum distance, slowdown time and colors. Property
 * calls with keys declared in PROP_TYPES go to that local PropertySet; any other key goes to the
 * superclass. Setting either color makes each member agent refresh its properties. Static helpers
 * build a group from agents and clear a group's leader, with an undo entry, when the leader's
 * proxy is among given proxies; loadTemplate copies settings from an OccGroupTypeObj and picks a
 * leader. OccGroupComp is the composite that holds groups and nested group folders.
 */
package merlin.data;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.APredicate;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypeFilter;

public class OccGroupObj extends GeomComposite<Proxy<EgressAgent>> implements Serializable, ICompElement, IRestorable
{
    static final long                                serialVersionUID         = 1L;

    public static final IPropertySet.Prop<String>                 PROP_NAME                = new IPropertySet.Prop<>("OccGroupObj.NAME",
                                                                                      "");
    public static final IPropertySet.Prop<String>                 PROP_DESC                = new IPropertySet.Prop<>("OccGroupObj.DESC",
                                                                                      "");
    public static final IPropertySet.Prop<Boolean>                PROP_REQUIRES_GROUP_LEADER       = new IPropertySet.Prop<Boolean>(
                                                                                       "OccGroupObj.REQUIRES_GROUP_LEADER",
                                                                                       false);
    public static final IPropertySet.Prop<EgressAgent>            PROP_GROUP_LEADER             = new IPropertySet.Prop<>(
                                                                                      "OccGroupObj.GROUP_LEADER",
                                                                                      null);
    public static final IPropertySet.Prop<UnitDouble>             PROP_MAX_DISTANCE        = new IPropertySet.Prop<>(
                                                                                      "OccGroupObj.MAX_DISTANCE",
                                                                                      new UnitDouble(2.0, SI.METER));
    public static final IPropertySet.Prop<UnitDouble>             PROP_SLOWDOWN_TIME       = new IPropertySet.Prop<>(
                                                                                      "OccGroupObj.SLOWDOWN_TIME",
                                                                                      new UnitDouble(3.0, SI.SECOND));
    public static final IPropertySet.Prop<Color>                  PROP_COLOR               = new IPropertySet.Prop<>("OccGroupObj.COLOR",
                                                                                      Color.BLUE);
    public static final IPropertySet.Prop<Color>                  PROP_TEMPLATE_COLOR      = new IPropertySet.Prop<>(
                                                                                      "OccGroupObj.TEMPLATE_COLOR",
                                                                                      Color.BLUE);

    /**
     * Built from every public static Prop declared on this class and consulted by getPropTypes(1)
     * to decide which keys live in d_props. It sits after the Prop constants, so static
     * initialization order has already set them.
     */
    public static final Set<Object>                  PROP_TYPES               = new HashSet<>(
                                                                                      IPropertySet
                                                                                      .getAllDeclaredPublicStaticProps(OccGroupObj.class));

    /**
     * Per-group values; restoreFrom replaces the whole set and clone gives the copy its own.
     */
    private PropertySet                              d_props                  = new PropertySet();

    public OccGroupObj()
    {
        super("OccGroupObj");
    }

    @Override
    public String getName()
    {
        return getProperty(PROP_NAME);
    }

    @Override
    public void setName(String name)
    {
        setProperty(PROP_NAME, name);
    }

    public void setRandomColor()
    {
        Random ran = new Random();
        // Each channel is drawn uniformly from 0 to 255.
        setProperty(PROP_COLOR, new Color(ran.nextInt(256), ran.nextInt(256), ran.nextInt(256)));
    }

    public void setColor(Color c)
    {
        // Null never gets stored; a random color is chosen instead.
        if (c != null)
            setProperty(PROP_COLOR, c);
        else
            setRandomColor();
    }

    public void setTemplateColor(Color c)
    {
        // Unlike setColor, null is stored as given.
        setProperty(PROP_TEMPLATE_COLOR, c);
    }

    @Override
    public void restoreFrom(Object restore)
    {
        // Anything other than an OccGroupObj is ignored without error.
        if (!(restore instanceof OccGroupObj))
            return;

        OccGroupObj ap = (OccGroupObj) restore;

        // Only properties are restored, not members; the restore object's PropertySet is adopted
        // by reference, then one change event is sent.
        d_props = ap.d_props;

        changedEvt();
    }

    @Override
    public Object getRestoreObj()
    {
        return clone();
    }

    @Override
    public OccGroupObj clone()
    {
        OccGroupObj cpy = (OccGroupObj) super.clone();
        // Replaces the reference copied by super.clone so the copy and original do not share one
        // PropertySet object.
        cpy.d_props = d_props.clone();
        return cpy;
    }

    @Override
    public Set<Object> getPropTypes(int mode)
    {
        // When MerlinUtil.test accepts mode with 1 only this class's keys are reported; otherwise
        // the superclass decides.
        if (MerlinUtil.test(mode, 1))
            return PROP_TYPES;

        return super.getPropTypes(mode);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> void setProperty(Object key, T value)
    {
        // Declared Prop keys are forwarded to the typed overload with an unchecked cast; the
        // value's type is not checked here.
        if (getPropTypes(1).contains(key) && key instanceof IPropertySet.Prop)
            setProperty(((IPropertySet.Prop) key), value);
        else
            super.setProperty(key, value);
    }

    public <T> void setProperty(IPropertySet.Prop<T> key, T value)
    {
        d_props.set(key, value);
        // The value is stored before the change event so listeners read the new value.
        changedEvt(key);

        // Identity comparison works because callers pass the shared static constants.
        if (key == PROP_COLOR || key == PROP_TEMPLATE_COLOR)
        {
            // Each member proxy wrapping an EgressAgent gets updateProps called after a color
            // change; other children are skipped.
            for (IMerlinObj obj : getChildren())
                if (obj instanceof Proxy)
                {
                    Object p = ((Proxy<?>) obj).getObj();
                    if (p != null && p instanceof EgressAgent)
                    {
                        ((EgressAgent) p).updateProps();
                    }
                }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object getProperty(Object key)
    {
        if (getPropTypes(1).contains(key) && key instanceof IPropertySet.Prop)
            return getProperty((IPropertySet.Prop<?>) key);
        else
            return super.getProperty(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertySet.Prop<T> key)
    {
        return (T) d_props.get(key);
    }

    /**
     * Returned by getFilter; accepts only a Proxy whose wrapped object is an EgressAgent.
     */
    private static final Predicate<ICompElement> s_filter = new APredicate<ICompElement>()
                                                    {

                                                        @Override
                                                        public boolean test(ICompElement c)
                                                        {
                                                            if (!(c instanceof Proxy))
                                                                return false;

                                                            return ((Proxy<?>) c).getObj() instanceof EgressAgent;
                                                        }

                                                    };

    @Override
    public boolean canAddGroup()
    {
        return false;
    }

    @Override
    public Predicate<ICompElement> getFilter()
    {
        return s_filter;
    }

    /**
     * For each proxy whose hierarchy parent is an OccGroupObj with a leader, clears the leader
     * when the proxy wraps that same agent. Example: group G led by agent A; the proxy of A clears
     * G's leader, the proxy of member B leaves it.
     */
    public static void removeAgentsFromGroupLeaderReferences(MerlinData dom, IFilteredCollection<Proxy> obs)
    {
        for (Proxy agentProxy : obs)
        {
            
            Object p = dom.hierarchy.getParent(agentProxy);
            if (p == null || !(p instanceof OccGroupObj))
                continue;

            OccGroupObj ag = (OccGroupObj) p;
            
            EgressAgent leader = ag.getProperty(OccGroupObj.PROP_GROUP_LEADER);
            if (leader == null)
                continue;

            Object o = agentProxy.getObj();

            if (o != null && o instanceof EgressAgent && (EgressAgent) o == leader)
            {
                // The undo entry is recorded before the change so it captures the old leader.
                Undo.insertUndoEntry_propRestore(dom, Collections.singleton(ag), OccGroupObj.PROP_GROUP_LEADER);
                ag.setProperty(OccGroupObj.PROP_GROUP_LEADER, null);
            }
        }

    }

    /**
     * One new Proxy is made per agent; a null color becomes random while a null template color is
     * kept, and no leader is set.
     */
    public static OccGroupObj newGroup(String name, Collection<EgressAgent> members, Color templateColor, Color color)
    {
        OccGroupObj ag = new OccGroupObj();

        ag.setName(name);
        for (EgressAgent eagent : members)
            ag.add(new Proxy<>(eagent));

        ag.setColor(color);
        ag.setTemplateColor(templateColor);

        return ag;
    }

    public void loadTemplate(OccGroupTypeObj agType, List<EgressAgent> members)
    {
        // The template stores these values under this class's Prop keys, so the same constants
        // read and write them.
        setProperty(PROP_MAX_DISTANCE, agType.getProperty(PROP_MAX_DISTANCE));
        setProperty(PROP_SLOWDOWN_TIME, agType.getProperty(PROP_SLOWDOWN_TIME));

        boolean hasLeader = agType.getProperty(PROP_REQUIRES_GROUP_LEADER);
        setProperty(PROP_REQUIRES_GROUP_LEADER, hasLeader);

        if (hasLeader)
        {
            // With a leader profile, the first member whose profile's parent is that exact profile
            // object becomes leader; without one, the first member does, and an empty list throws
            // IndexOutOfBoundsException. If no member matches, the leader stays as it was and the
            // assertion below can fail.
            OccProfile leadType = agType.getProperty(OccGroupTypeObj.PROP_LEADER_PROFILE);
            if (leadType != null)
            {
                for (EgressAgent agent : members)
                {
                    if (agent.getProfile().getProfParent() == leadType)
                    {
                        setProperty(PROP_GROUP_LEADER, agent);
                        break;
                    }
                }
            }
            else
            {
                setProperty(PROP_GROUP_LEADER, members.get(0));
            }

            // Checked only when assertions are enabled.
            assert getProperty(PROP_GROUP_LEADER) != null : "Failed to assign a group leader";
        }
    }

    /**
     * A folder composite whose TypeFilter accepts OccGroupObj and OccGroupComp, so groups and
     * nested folders can both be placed in it; newGroup makes a nested folder.
     */
    public static class OccGroupComp extends Composite<OccGroupObj> implements Serializable
    {
        static final long                                        serialVersionUID  = 3553758720985786240L;

        private static final 
        Predicate<ICompElement> s_filter = new TypeFilter<ICompElement>(OccGroupObj.class, OccGroupComp.class);

        public OccGroupComp()
        {
            // The default name is passed through Intl.intl, like the new-group name below.
            this(Intl.intl("Movement Groups"));
        }

        public OccGroupComp(String name)
        {
            super(name);
        }

        @Override
        public Predicate<ICompElement> getFilter()
        {
            return s_filter;
        }

        @Override
        public Composite<?> newGroup(String name)
        {
            return new OccGroupComp(name);
        }

        @Override
        public String getNewGroupName()
        {
            return Intl.intl("Movement Group Group");
        }

    }

}
