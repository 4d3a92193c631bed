/*
 * Describes a scripted behavior action that sends agents toward exit doors: either a chosen set of
 * EgressDoor objects or, when that set is empty, any exit. The door set lives in a PropertySet
 * under PROP_EXITS and is read and written through the typed get/set pair, which the generic
 * getProperty/setProperty bridge also uses. getName builds a display label from that set when no
 * explicit name is stored, while getSetName exposes only the stored one. getDestination builds an
 * ExitDestination that captures the door set when it is created.
 */
package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.util.MerlinUtil;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

/**
 * Implements an action to move agents to any exit, or some set of exits.
 *
 */
public class GotoExits extends NamedMerlinObj implements IBehaviorAction, IDestinationAction
{
	static final long serialVersionUID = 1L;
    
    /**
     * Key for the target door set; its default is an empty set, which isGotoAny and
     * ExitDestination read as "any exit".
     */
    public static final IPropertySet.Prop<Set<EgressDoor>> PROP_EXITS = new IPropertySet.Prop<>("GotoExits.EXITS", Collections.emptySet());
    
    /**
     * The fixed set of properties that getPropTypes reports whatever flags are passed: the name
     * and the exit set.
     */
    @SuppressWarnings("unchecked")
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NamedMerlinObj.NAME, PROP_EXITS);
    
    /**
     * Properties implementation.
     */
    private PropertySet d_props = new PropertySet();
    
    public GotoExits()
    {
        // Starts with an empty door set, so a new instance targets any exit.
        this(Collections.EMPTY_SET);
    }
    
    public GotoExits(Set<EgressDoor> exits)
    {
        // Passing null leaves the explicit name unset, so getName falls back to a label built from
        // the door set.
        super(null);
        set(PROP_EXITS, exits);
    }
 
    /**
     * Create a deep copy.
     */
    @Override
    public GotoExits clone()
    {
        try {
            GotoExits obj = (GotoExits)super.clone();
            // super.clone copies only the field reference; giving the copy its own PropertySet
            // keeps later set calls on either object from changing the other.
            obj.d_props = d_props.clone();
            return obj;
        } catch (Throwable thr) {
            // rethrow passes the throwable on without wrapping it; writing it as a throw lets the
            // compiler see that the method cannot fall through.
            throw rethrow(thr);
        }
    }
    
    @Override
    public GotoExits getRestoreObj()
    {
        // Returns a clone so the snapshot keeps its current property values even if this object is
        // edited afterwards.
        return clone();
    }

    @Override
    public void restoreFrom(Object obj)
    {
        // Objects of any other type are ignored silently.
        if(!(obj instanceof GotoExits)) return;
        final GotoExits gotoExits = (GotoExits)obj;
        // Updates are paused around both changes so they apply together before resumeUpdates. The
        // name is copied through getSetName so that a derived label such as "Exit <any>" does not
        // become a fixed name.
        pauseUpdates();
        set(PROP_EXITS, gotoExits.get(PROP_EXITS));
        super.setName(gotoExits.getSetName());
        resumeUpdates();
    }

    /**
     * Gotos are always terminal.
     * @return true
     */
    @Override
	public boolean isTerminal()
    {
		return true;
	}

    /**
	 * @return true if goto any doors is set.
	 */
	public boolean isGotoAny()
	{
		// An empty door set means any exit; a non-empty one limits agents to those doors.
		return get(PROP_EXITS).isEmpty();
	}
	
	@SuppressWarnings("unchecked")
	public <T> T get(IPropertySet.Prop<T> name)
	{
	    return (T)d_props.get(name);
	}

    public <T> void set(IPropertySet.Prop<T> prop, T value)
    {
        // Skipping equal values keeps changedEvt from firing when nothing changed; Objects.equals
        // also handles null on either side.
        if(Objects.equals(get(prop), value))
            return;
        d_props.setIfNotDefault(prop, value);
        changedEvt(prop);
    }

	@Override
	public Set<Object> getPropTypes(int flags)
	{
        return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(Object name, T value)
	{
	    // Any Prop key goes to set through an unchecked cast, so the caller must pass a value of
	    // that key's type. NAME is matched by identity and must carry a String; other names are
	    // ignored.
	    if(name instanceof IPropertySet.Prop<?>)
	    {
	        @SuppressWarnings("unchecked") // Type matches
            IPropertySet.Prop<Object> prop = (IPropertySet.Prop<Object>)name;
	        set(prop, value);
	    }
	    else if(name == NAME)
            setName((String)value);
	}

	@Override
	public Object getProperty(Object name)
	{
        if(name instanceof IPropertySet.Prop<?>)
            return get((IPropertySet.Prop<?>)name);
        if(name == NAME)
            return getName();
        // NOT_SUPPORTED tells callers that the name is neither a Prop key nor NAME.
        return NOT_SUPPORTED;
	}

    @Override
    public String getName()
    {
        // super.getName returns only an explicitly set name, and null means a label is derived.
        // One door named Main Door gives "Exit <Main Door>", no doors give "Exit <any>", and two
        // or more give "Exit <door set>", each text passed through Intl.intl.
        String name = super.getName();
            if(name == null)
            {
                final Set<EgressDoor> exits = get(PROP_EXITS);
                if(exits.size() == 1)
                    name = String.format(Intl.intl("Exit <%s>"), exits.iterator().next().getName());
                else
                {
                    if(exits.isEmpty())
                        name = Intl.intl("Exit <any>");
                    else
                        name = String.format(Intl.intl("Exit <door set>"));
                }
            }
        return name;
    }

    @Override
    public String getSetName()
    {
        // Unlike getName, this does not substitute a derived label, so it returns null when no
        // name was set.
        return super.getName();
    }

    @Override
    public IDestination getDestination()
    {
        // Each call builds a new ExitDestination that reads the door set as it is now.
        return new ExitDestination();
    }

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
    
    private class ExitDestination implements IDestination
    {
        private final Set<EgressDoor> d_exits;
        private final List<IEgressConnector> d_allExits;
        
        private ExitDestination()
        {
            // The door set is captured once, so replacing it later through set does not change the
            // d_exits of an existing destination.
            d_exits = get(PROP_EXITS);
            // For "any exit" the full exit list comes from the owning MerlinData; getDomain must
            // return a MerlinData here or the cast throws ClassCastException.
            if(d_exits.isEmpty())
            {
                final MerlinData data = (MerlinData)getDomain();
                d_allExits = data.getAllExits();
            }
            else
                d_allExits = Collections.emptyList();
        }
        
        @Override
        public int hashCode()
        {
            // The hash depends only on the door set, which matches equals, so destinations whose
            // door sets are equal hash alike.
            return 0xF98AF3EE ^ d_exits.hashCode();
        }
        
        @Override
        public boolean equals(Object o)
        {
            // Equality compares the door sets only, not the owning action.
            return o == this || o instanceof ExitDestination && ((ExitDestination)o).getExits().equals(d_exits);
        }
        
        protected Set<EgressDoor> getExits()
        {
            return d_exits;
        }

        @Override
        public IUnreachable getUnreachable(IEgressComp startComp)
        {
            return null;
        }
        
        private IUnreachable allExitsUnreachable()
        {
            return new IUnreachable()
            {
                @Override
                public SimError getError(IMerlinObj curComp)
                {
                    final String n = MerlinUtil.getName(curComp);
                    return new SimError(SimError.Level.MODERATE,
                            String.format(Intl.intl("\"%s\" cannot reach any exits."), n),
                            String.format(Intl.intl("Move \"%s,\" move the exits, or connect their rooms."), n), curComp);
                }
            };
        }
        
        private IUnreachable someExitsUnreachable(List<? extends IEgressConnector> unreachableExits)
        {
            return new IUnreachable()
            {
                @Override
                public SimError getError(IMerlinObj agentComp)
                {
                    // The array holds the unreachable exits first and the agent component last.
                    // With two exits, indices 0 and 1 hold the exits and index 2 holds the agent.
                    final IMerlinObj[] objs = new IMerlinObj[1 + unreachableExits.size()];
                    for(int i = 0; i < unreachableExits.size(); ++i)
                        objs[i] = unreachableExits.get(i);
                    objs[objs.length - 1] = agentComp;
                    final String n = MerlinUtil.getName(agentComp);
                    return new SimError(SimError.Level.MODERATE,
                            String.format(Intl.intl("\"%1$s\" cannot reach %2$d of its exits."),
                            		n, unreachableExits.size()),
                            String.format(Intl.intl("Move \"%1$s,\" move the unreachable exits, or connect their rooms."), n), objs);
                }
            };
        }

        @Override
        public Collection<? extends IEgressComp> getExitComponents()
        {
            return Collections.EMPTY_LIST;
        }
    }
}
