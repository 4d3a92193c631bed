/*
 * Describes a scripted behavior action that sends agents to rooms: a set of IEgressOccupiable
 * rooms, optionally paired with a filter predicate. The rooms and the filter are held in plain
 * fields. getProperty exposes the name, rooms and filter, while setProperty accepts only the name
 * and rooms. getDestination returns a Destination that resolves the target rooms once; when the
 * room set is empty and the filter is not the always-true one, it uses every floor room that
 * passes the filter. Its getUnreachable tests connectivity from a start component and yields a
 * CRITICAL error when no target can be reached and a MODERATE one when only some cannot.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.util.MerlinUtil;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;

/**
 * Implements an action to move agents to a room, or some set of rooms.
 *
 */
public class GotoRooms extends NamedMerlinObj implements IBehaviorAction, IDestinationAction
{
	static final long serialVersionUID = 2349523402345098738L;
	
	/**
	 * Property key for the room set; its default is empty.
	 */
	public static final IPropertySet.Prop<Set<IEgressOccupiable>> PROP_ROOMS = new IPropertySet.Prop<>("GotoRooms.ROOMS", Collections.emptySet());
    /**
     * Property key for the room filter; the default accepts every room.
     */
    public static final IPropertySet.Prop<Predicate<IEgressOccupiable>> PROP_FILTER = new IPropertySet.Prop<>("GotoRooms.FILTER",
            Predicates.<IEgressOccupiable>alwaysTrue());
    /**
     * Properties that getPropTypes returns for any flags. PROP_FILTER is listed and readable
     * through getProperty, but setProperty ignores it.
     */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NamedMerlinObj.NAME, PROP_ROOMS, PROP_FILTER);
    
    /**
     * A filter that also supplies the label getName puts into a derived name and the flag that
     * isTerminal reports; a plain Predicate supplies neither.
     */
    public interface IFilter extends Predicate<IEgressOccupiable>
    {
        /**
         * Get the user-displayable name for this filter.
         * @return the filter's name.
         */
        public String getName();
        
        /**
         * If this goto is terminal (MUST do) regardless of room's goto status.
         * or if this goto is still optional based on room's goto state.
         * @return true if this goto is terminal.
         */
        public boolean isTerminal();
    }

    /**
     * The target rooms, stored as the reference that was passed in, so the caller's set stays
     * shared with this object.
     */
    private Set<IEgressOccupiable> d_rooms;
    /**
     * The room filter; it affects the name and terminal status only when it is an IFilter.
     */
    private Predicate<? super IEgressOccupiable> d_filter;
    
    public GotoRooms(Predicate<? super IEgressOccupiable> filter, Set<IEgressOccupiable> rooms)
    {
        // A null name leaves getName to derive its label from the filter and rooms.
        super(null);
        d_rooms = rooms;
        d_filter = filter;
    }
    
    public static boolean getAnyAllowed(Predicate<? super IEgressOccupiable> filter)
    {
        // True unless Predicates.alwaysTrue recognises the filter as the accept-everything
        // predicate. Destination uses this to decide whether an empty room set expands to every
        // floor room that passes the filter.
        return !Predicates.alwaysTrue(filter);
    }
    
    @Override
    public GotoRooms getRestoreObj()
    {
        try {
            // clone() declares the checked CloneNotSupportedException, and rethrow passes it on
            // unchecked.
            return (GotoRooms)clone();
        } catch (Throwable thr) {
            throw rethrow(thr);
        }
    }

    @Override
    public void restoreFrom(Object obj)
    {
        // Objects of any other type are ignored silently.
        if(!(obj instanceof GotoRooms)) return;
        final GotoRooms gotoRooms = (GotoRooms)obj;
        // Rooms, explicit name and filter are copied between pauseUpdates and resumeUpdates.
        // setRooms fires changedEvt, and the name is taken from getSetName so a derived label is
        // not stored as a fixed name.
        pauseUpdates();
        setRooms(gotoRooms.d_rooms);
        super.setName(gotoRooms.getSetName());
        d_filter = gotoRooms.d_filter;
        resumeUpdates();
    }
    
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        // When the stream held no filter, d_filter is null after defaultReadObject; the accept-all
        // default gives getAnyAllowed and Destination a real predicate.
        ois.defaultReadObject();
        // No filter read: revert to default of allow all.
        if(d_filter == null) d_filter = Predicates.alwaysTrue();
    }
    
    public boolean getAnyAllowed()
    {
        return getAnyAllowed(d_filter);
    }

    /**
     * Indicates whether this goto is terminal, regardless the choices of any other gotos.
     * @return true if target room should be marked as goto (if needed) regardless of other goto states.
     */
    @Override
    public boolean isTerminal()
    {
        // A plain Predicate is never terminal; only an IFilter can return true.
        return d_filter instanceof IFilter && ((IFilter)d_filter).isTerminal();
    }
	
	public Set<IEgressOccupiable> getRooms()
    {
        // A read-only view of the stored set: callers cannot change it through this view, but
        // changes to the set passed to setRooms still show through.
        return Collections.unmodifiableSet(d_rooms);
    }

    public void setRooms(Set<IEgressOccupiable> rooms)
    {
        // Stores the reference without copying, and changedEvt fires even when the same set is
        // passed again.
        d_rooms = rooms;
        changedEvt();
    }
	
	public Predicate<? super IEgressOccupiable> getFilter()
    {
        return d_filter;
    }
	
	@Override
	public String getName()
	{
	    // An explicit name wins; otherwise the label is built from the filter name, if there is
	    // one, and the room count. An IFilter named Stairs with one room Lobby gives "Goto Stairs
	    // <Lobby>", and with zero or several rooms gives "Goto Stairs Rooms". With no IFilter, one
	    // room gives "Goto Lobby" and any other count gives "Goto Rooms".
	    final String n = super.getName();
	    if(n != null) return n;
	    if(d_filter instanceof IFilter)
        {
	        final String filterName = ((IFilter)d_filter).getName();
            if(d_rooms.size() == 1)
                return String.format(Intl.intl("Goto %1$s <%2$s>"), filterName, d_rooms.iterator().next().getName());
            else
                return String.format(Intl.intl("Goto %s Rooms"), filterName);
        }
        else
        if(d_rooms.size() == 1)
            return String.format(Intl.intl("Goto %s"), d_rooms.iterator().next().getName());
        else
            return String.format(Intl.intl("Goto Rooms"));
	}
	
	@Override
	public String getSetName()
	{
	    return super.getName();
	}
	
    @Override
	public Set<Object> getPropTypes(int flags)
	{
        return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object name)
	{
		if(name == NAME)
	        return getName();
		if(name == PROP_ROOMS)
		    return getRooms();
		if(name == PROP_FILTER)
		    return getFilter();
	    return NOT_SUPPORTED;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object name, T value)
	{
        // Only NAME and PROP_ROOMS are handled, compared by identity; PROP_FILTER and any other
        // name are ignored.
        if(name == NAME)
            setName((String)value);
        else
        if(name == PROP_ROOMS)
            setRooms((Set<IEgressOccupiable>)value);
	}

	@Override
	public IDestination getDestination()
	{
		// Each call builds a new Destination, which resolves its rooms from the current rooms,
		// filter and domain.
		return new Destination();
	}

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
	
    public class Destination implements IDestination
    {
        private final Collection<IEgressOccupiable> d_destRooms;
        
        public Destination()
        {
            // Defaults to the outer room set itself, the same reference; getUnreachable relies on
            // that identity to tell the explicit case from the expanded one.
            final Collection<IEgressOccupiable> destRooms = d_rooms;
            // An empty room set expands to every IEgressOccupiable on data.floors that the filter
            // accepts. This happens only when the filter is not always-true and the domain is not
            // null; otherwise the empty set is kept.
            if(d_rooms.isEmpty() && getAnyAllowed())
            {
                final MerlinData data = (MerlinData)getDomain();
                if(data != null)
                    d_destRooms = data.floors.flatten(IEgressOccupiable.class, d_filter);
                else
                    d_destRooms = destRooms;
            }
            else
                d_destRooms = destRooms;
        }
        
        @Override
        public boolean equals(Object o)
        {
            // equals and hashCode use the outer action's current room set, not d_destRooms, so
            // destinations of actions with equal room sets are equal.
            return o == this || o instanceof Destination && ((Destination)o).getRooms().equals(d_rooms);
        }
        
        @Override
        public int hashCode()
        {
            return 0xFAAFE324 ^ d_rooms.hashCode();
        }

        protected Set<IEgressOccupiable> getRooms()
        {
            return d_rooms;
        }

        @Override
        public IUnreachable getUnreachable(IEgressComp start)
        {
        	final Collection<IEgressOccupiable> destRooms = d_destRooms;
        	final Collection<? extends IEgressOccupiable> unreachableRooms;
    		// A different reference means the constructor expanded the rooms through the filter.
    		// The whole list is then passed to MerlinUtil.isConnected in one call, and if that
    		// fails, the whole list is reported as unreachable.
    		if(d_rooms != destRooms)
    		{
    			if(MerlinUtil.isConnected(start, destRooms))
    				return null;
    			unreachableRooms = destRooms;
    		}
    		else
    		{
	            // Explicit rooms are tested one by one. Three rooms with one not connected to
	            // start leave one entry, giving someRoomsUnreachable with a count of 1. All three
	            // unconnected gives d_rooms itself, and so the all-rooms error. An empty d_rooms
	            // also reaches this branch, where 0 equals 0, and it is reported as all rooms
	            // unreachable.
	            final List<IEgressOccupiable> unreachRooms = new ArrayList<>(d_rooms.size());
	            
	            for(IEgressOccupiable r : d_rooms)
	            {
	                if(!MerlinUtil.isConnected(start, r))
	                	unreachRooms.add(r);
	            }
	            if(unreachRooms.size() == d_rooms.size())
	            	unreachableRooms = d_rooms;// All rooms are unreachable from curComp
	            else if(!unreachRooms.isEmpty())
    		    	unreachableRooms = unreachRooms;
	            else
    		    	unreachableRooms = null;
    		}
    		
    		if(unreachableRooms != null)
    		{
                // Identity with destRooms marks the case where every room is unreachable, which
                // gets the CRITICAL error instead of the MODERATE one.
                if(unreachableRooms == destRooms)
                	return allRoomsUnreachable(start, unreachableRooms);
                else
                	return someRoomsUnreachable(start, unreachableRooms);
    		}
    		return null;
        }
        
        /**
         * Creates the error for a start component that is connected to none of the rooms.
         * @param start the component agents start from.
         * @param rooms the unreachable rooms.
         * @return the unreachable error source.
         */
        private IUnreachable allRoomsUnreachable(final IEgressComp start, final Collection<? extends IEgressOccupiable> rooms)
        {
            return new IUnreachable()
            {
                @Override
                public SimError getError(IMerlinObj curComp)
                {
                    return new SimError(SimError.Level.CRITICAL,
                            String.format(Intl.intl("Error in \"%1$s\": \"%2$s\" is not connected to any rooms in \"%3$s\"."), MerlinUtil.getName(curComp), MerlinUtil.getName(start), MerlinUtil.getName(GotoRooms.this)),
                            String.format(Intl.intl("Connect \"%1$s\" to at least one room in \"%2$s\"."), MerlinUtil.getName(start), MerlinUtil.getName(GotoRooms.this)),
                            collect(curComp, start, rooms));
                }
            };
        }
        
        private IUnreachable someRoomsUnreachable(final IEgressComp start, final Collection<? extends IEgressOccupiable> rooms)
        {
            return new IUnreachable()
            {
                @Override
                public SimError getError(IMerlinObj curComp)
                {
                    return new SimError(SimError.Level.MODERATE,
                            String.format(Intl.intl("Error in \"%1$s\": \"%2$s\" is not connected to %3$d rooms of \"%4$s\"."), MerlinUtil.getName(curComp), MerlinUtil.getName(start), rooms.size(), MerlinUtil.getName(GotoRooms.this)),
                            String.format(Intl.intl("Connect \"%1$s\" with the rooms specified in \"%2$s\"."), MerlinUtil.getName(start), MerlinUtil.getName(GotoRooms.this)),
                            collect(curComp, start, rooms));
                }
            };
        }
        
        /**
         * Collect the objects involved in an unreachable error: the current object, then the start component
         * and this goto where they differ from it, then the rooms.
         */
        private List<IMerlinObj> collect(IMerlinObj curComp, IEgressComp start, Collection<? extends IEgressOccupiable> gotoRooms)
        {
        	// The initial capacity covers the current object and the rooms; start and this goto
        	// may add up to two more, which ArrayList absorbs by growing. When curComp is start,
        	// the list holds curComp, this goto, then the rooms.
        	final List<IMerlinObj> collected = new ArrayList<IMerlinObj>(1 + gotoRooms.size());
            collected.add(curComp);
            if(start != curComp)
                collected.add(start);
            if(GotoRooms.this != curComp)
                collected.add(GotoRooms.this);
            collected.addAll(gotoRooms);
            return collected;
        }

        @Override
        public Collection<? extends IEgressComp> getExitComponents()
        {
            // The resolved target rooms: either the expanded filter result or the outer room set
            // itself.
            return d_destRooms;
        }
    }
}
