/*
 * Defines a scripted action that names an assisted evacuation team and can act as a destination
 * keyed on that team. The team lives in a PropertySet under the TEAM key, and get, set,
 * getProperty and setProperty all go through it. restoreFrom copies every declared Prop from a
 * backup made by getRestoreObj. The displayed name is always derived from the team, so writes to
 * the name are ignored.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

public class AssistOccupants extends AMerlinObj implements IDestinationAction {
	static private final long serialVersionUID = 1;

	static public final IPropertySet.Prop<AssistedEvacTeam> 
		TEAM = 
			new IPropertySet.Prop<>( "AssistOccupants.TEAM", null );
	static public final Set<Object> PROP_TYPES = 
		Sets.fromArrayLHS( NamedMerlinObj.NAME, TEAM );
	static public final List<IPropertySet.Prop<?>>
		ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps( AssistOccupants.class );
	
	private PropertySet d_props = new PropertySet();
	
	public AssistOccupants( AssistedEvacTeam team ) {
		// Stores the team directly, without the equality check and change event that set performs.
		this.d_props.set( TEAM, team );
	}
	
	@Override
	public boolean equals( Object obj ) {
		return obj == this;
	}
	
	private void readObject( ObjectInputStream stream ) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
	}
	
	@Override
	public AssistOccupants clone() {
		try {
			AssistOccupants ret = (AssistOccupants)super.clone();
			// super.clone is shallow, so the property set is cloned separately; otherwise edits to
			// the copy would write into this object's properties.
			ret.d_props = this.d_props.clone();
			return ret;
		} catch( Throwable e ) {
			throw sneakyThrow( e );
		}
	}
	
	@Override
	public AssistOccupants getRestoreObj() {
		return clone();
	}
	
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	@Override
	public void restoreFrom( Object obj ) {
		if( !(obj instanceof AssistOccupants) ) { return; }
		AssistOccupants newObj = (AssistOccupants)obj;
		this.pauseUpdates();
		// Values go through setIfNotDefault with no per-key changedEvt, unlike set.
		for( IPropertySet.Prop prop : ALL_PROPS ) {
			Object newVal = newObj.d_props.get( prop );
			this.d_props.setIfNotDefault( prop, newVal );
		}
		this.resumeUpdates();
	}
	
	// ICompElement methods
	
	@Override
	public boolean isTerminal() {
		return false;
	}
	
	@Override
	public String getName() {
		// Requires TEAM to be set; a team named X yields the localized form of Assist <X>.
		return String.format( 
				Intl.intl( "Assist <%s>" ),
				this.get( TEAM ).getName() );
	}
	
	@Override
	public void setName( String name ) {}
	
	@Override
	public Set<Object>getPropTypes( int flags ) {
		return PROP_TYPES;
	}
	
	@Override
	public Object getProperty( Object id ) {
		if( id instanceof IPropertySet.Prop<?> ) {
			return this.get( (IPropertySet.Prop<?>)id );
		} else if( id == NamedMerlinObj.NAME ) {
			return this.getName();
		}
		return ICompElement.NOT_SUPPORTED;
	}
	
	@SuppressWarnings( "unchecked" )
	@Override
	public <T> void setProperty( Object id, T val ) {
		if( id instanceof IPropertySet.Prop<?> ) {
			this.set( (IPropertySet.Prop<T>)id, val );
		} else if( id == NamedMerlinObj.NAME ) {
			this.setName( (String)val );
		}
	}
	
	@SuppressWarnings( "unchecked" )
	public <T> T get( IPropertySet.Prop<T> key ) {
		return (T)this.d_props.get( key );
	}
	
	public <T> void set( IPropertySet.Prop<T> key, T val ) {
		// Objects.equals handles null, and an unchanged value skips both the write and the change
		// event, so setting the same team again fires nothing.
		if( !Objects.equals( val, this.d_props.get( key ) ) ) {
			this.d_props.setIfNotDefault( key, val );
			this.changedEvt( key );
		}
	}
	
	// IDestinationAction methods
	
	@Override
	public IDestination getDestination() {
		// Returns a new Destination on each call; its equals and hashCode compare teams, so
		// repeated calls still give equal destinations.
		return new Destination();
	}
	
	// rethrows any throwable without declaring it
	@SuppressWarnings( "unchecked" )
	static private <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
		// T is inferred as an unchecked type at the call site and the cast is erased, so a checked
		// exception passes through; the RuntimeException return type only lets callers write throw
		// sneakyThrow(e).
		throw (T)thrown;
	}
	
	// nested types
	
	public class Destination implements IDestination {
		
		@Override
		public boolean equals( Object obj ) {
			// Two destinations are equal when their owning actions hold equal teams, even though
			// the actions themselves compare by identity.
			return obj == this || 
					( obj instanceof Destination &&
					  ((Destination)obj).getAction().get( TEAM ).equals( 
							  getAction().get( TEAM ) ) );
		}
		
		@Override
		public int hashCode() {
			// Mixes a fixed constant with the team's hash so it agrees with equals, which also
			// compares only the team.
			return 0xfa9832f ^ getAction().get( TEAM ).hashCode();
		}
		
		protected AssistOccupants getAction() {
			return AssistOccupants.this;
		}
		
		// IDestination methods
		
		@Override
		public Collection<? extends IEgressComp> getExitComponents() throws Exception {
			throw new Exception();
		}
		
		@Override
		public IUnreachable getUnreachable( IEgressComp from ) {
			return null;
		}
		
	}

}
