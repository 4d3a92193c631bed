/*
 * Defines a behavior that sends occupants to a chosen set of elevators, or to any elevator in the
 * model when the set is empty. The same object is also a destination action. Each Destination
 * gathers the doors of every elevator room, splitting them into discharge-floor doors and the
 * rest, and uses them to judge whether a component can reach an elevator. It reports the discharge
 * rooms of enabled elevators as exit components. The name is derived from the elevator set unless
 * one is set explicitly.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.util.MerlinUtil;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;

public class GotoElevators extends NamedMerlinObj implements IBehaviorAction, IDestinationAction {
	static final long serialVersionUID = -7706651152609813492L;
	
	/**
	 * Declared as a Collection but cast to Set by the accessors and restoreFrom; readObject
	 * converts older stored forms so that cast holds.
	 */
	private Collection<Elevator> d_elevators;
	static public final Object PROP_ELEVATORS = "GotoElevators.ELEVATORS"; 
	static public final Set<Object> PROP_TYPES = Sets.fromArrayLHS( NAME, PROP_ELEVATORS );
	
	public GotoElevators( Set<Elevator> elevators ) {
		// A null name makes getName derive one from the elevators; the given set is kept by
		// reference, not copied.
		super( null );
		d_elevators = elevators;
	}
	
	private void readObject( ObjectInputStream stream ) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// A deserialized List or IdentityHashSet is rewrapped as a LinkedIdentityHashSet holding
		// the same elements.
		if( d_elevators instanceof List || d_elevators instanceof IdentityHashSet ) { // migrate from older versions
			d_elevators = new LinkedIdentityHashSet<>( d_elevators );
		}
	}
	
	// IBehaviorAction methods
	
	@Override
	public Object getRestoreObj() {
		try { return clone(); }
		catch( Throwable e ) { throw sneakyThrow( e );}
	}
	@Override
	public void restoreFrom( Object o ) {
		if( !(o instanceof GotoElevators) ) { return; }
		GotoElevators bak = (GotoElevators)o;
		this.pauseUpdates();
		this.setElevators( (Set<Elevator>)bak.d_elevators );
		// Uses getSetName, not getName, so an unset name stays null and keeps being derived
		// instead of freezing the current derived text.
		this.setName( bak.getSetName() );
		this.resumeUpdates();
	}
	@Override
	public boolean isTerminal(){ return false; }
	public void setElevators( Set<Elevator> elevators ) {
		// Stores the caller's set itself, so later changes to that set alter this action without a
		// change event.
		this.d_elevators = elevators;
		this.changedEvt();
	}
	public Set<Elevator> getElevators(){
		// Returns a read-only view backed by the current set, not a copy.
		return Collections.unmodifiableSet( (Set<Elevator>)d_elevators );
	}
	@Override
	public String getName() {
		// An explicit name wins; otherwise one elevator named E gives the localized Goto E, an
		// empty set gives Goto Any Elevator, and two or more give Goto Elevators.
		String name = super.getName();
		if( name == null ) {
			if( d_elevators.size() == 1 ) {
				name = String.format( Intl.intl( "Goto %s" ), d_elevators.iterator().next().getName() );
			} else if( d_elevators.isEmpty() ) {
				name = Intl.intl( "Goto Any Elevator" );
			} else {
				name = String.format( Intl.intl( "Goto Elevators" ) );
			}
		}
		return name;
	}
	@Override
	public String getSetName() {
		return super.getName();
	}
	@Override
	public Set<Object>getPropTypes( int flags ) {
		return PROP_TYPES;
	}
	@Override
	public Object getProperty( Object id ) {
		if( id == NAME ) {
			return getName();
		} else if( id == PROP_ELEVATORS ) {
			return getElevators();
		}
		return ICompElement.NOT_SUPPORTED;
	}
	@SuppressWarnings( "unchecked" )
	@Override
	public <T> void setProperty( Object id, T val ) {
		if( id == NAME ) {
			setName( (String)val );
		} else if( id == PROP_ELEVATORS ) {
			setElevators( (Set<Elevator>)val );
		}
	}
	
	// IDestinationAction methods
	
	@Override
	public IDestination getDestination() {
		// Each call builds a fresh Destination that takes a snapshot of the elevator doors at that
		// moment.
		return new Destination();
	}
	
	// rethrows any throwable without declaring it
	@SuppressWarnings( "unchecked" )
	static private <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
		throw (T)thrown;
	}
	
	// Destination implementation
	
	public class Destination implements IDestination {
		private final Set<IEgressConnector> d_connectors;
		private final Set<IEgressConnector> d_dischargeDoors;
		public Destination() {
			// An empty set stands for every elevator in the domain, which must be a MerlinData.
			Collection<Elevator> elevs = d_elevators.isEmpty() ? 
					((MerlinData)getDomain()).elevators.getDeepMembers( Elevator.class ) : d_elevators;
			Set<IEgressConnector> tempConnectors = new LinkedIdentityHashSet<>();
			Set<IEgressConnector> tempDoors = new LinkedIdentityHashSet<>();
			for( Elevator elev : elevs ) {
				for( ElevatorRoom room : elev.getDeepMembers( ElevatorRoom.class ) ) {
					// Doors of the elevator's discharge room go into a separate set; doors of all
					// its other rooms count as ways onto the elevator.
					if( room == elev.getDischargeRoom() ) {
						tempDoors.addAll( room.getDoors() );
					} else {
						tempConnectors.addAll( room.getDoors() );
					}
				}
			}
			d_connectors = tempConnectors;
			d_dischargeDoors = tempDoors;
		}
		@Override
		public boolean equals( Object obj ) {
			// Equality compares elevator sets, so destinations built from equal sets are equal,
			// including all built for an empty set.
			return obj == this || 
				( obj instanceof Destination && 
				  ((Destination)obj).getElevators().equals( d_elevators ) );
		}
		@Override
		public int hashCode() {
			// Hashes the same set that equals compares.
			return 0xfaee8f ^ d_elevators.hashCode();
		}
		protected Set<Elevator> getElevators() {
			return (Set<Elevator>)d_elevators;
		}
		// IDestination methods
		@Override
		public IUnreachable getUnreachable( IEgressComp from ) {
			// Being connected to any non-discharge elevator door means the elevator is reachable,
			// which is signalled by returning null.
			if( MerlinUtil.isConnected( from, d_connectors ) ) { return null; }
			// If only discharge-floor doors connect, the error says the elevator cannot be used
			// from that floor; otherwise the elevators are simply out of reach.
			if( MerlinUtil.isConnected( from, d_dischargeDoors ) ) {
				return new IUnreachable() {
					@Override
					public SimError getError( IMerlinObj obj ) {
						String objName = MerlinUtil.getName( obj );
						return new SimError( 
								SimError.Level.CRITICAL, 
								String.format( 
										Intl.intl( "\"%s\" cannot use the elevator from the discharge floor." ), 
										objName ), 
								String.format( 
										Intl.intl( "Move \"%s\", change the next destination, or change the elevator discharge floor." ), 
										objName ), 
								obj );
					}
				};
			}
			return new IUnreachable() {
				@Override
				public SimError getError( IMerlinObj obj ) {
					String objName = MerlinUtil.getName( obj );
					return new SimError( 
							SimError.Level.CRITICAL, 
							String.format( 
									Intl.intl( "\"%s\" cannot reach the next elevator." ), 
									objName ), 
							String.format( 
									Intl.intl( "Move \"%s\" or change the next destination." ), 
									objName ), 
							obj );
				}
			};
		}
		@Override
		public Collection<? extends IEgressComp> getExitComponents() {
			// Unlike the door sets fixed in the constructor, the elevator list is evaluated again
			// on each call.
			Collection<Elevator> elevs = d_elevators.isEmpty() ? 
					((MerlinData)getDomain()).elevators.getDeepMembers( Elevator.class ) : d_elevators;
			List<IEgressComp> temp = new ArrayList<>( elevs.size() );
			for( Elevator elev : elevs ) {
				Object enabled = elev.getProperty( MerlinData.ENABLED );
				// Only an explicit Boolean false skips an elevator; a missing or non-Boolean
				// ENABLED value counts as enabled.
				if( enabled instanceof Boolean && !((Boolean)enabled) ) { continue; }
				temp.add( elev.getDischargeRoom() );
			}
			return temp;
		}
	}// Destination implementation

}
