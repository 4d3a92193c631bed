/*
 * Defines a behavior action with a fixed localized name and no editable properties besides that
 * name. Writes to the name are ignored, and getProperty returns the fixed name for NAME. clone and
 * getRestoreObj give each copy its own property set, so a backup is not changed by edits to the
 * original.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

public class DetachAssistants extends AMerlinObj implements IBehaviorAction {
	
	static private final long serialVersionUID = 1;

	static public final Set<Object> PROP_TYPES = Sets.fromArrayLHS( NamedMerlinObj.NAME );
	static public final List<IPropertySet.Prop<?>>
		ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps( WaitForAssistance.class );
	
	private PropertySet d_props = new PropertySet();
	
	@Override
	public DetachAssistants clone() {
		try {
			DetachAssistants ret = (DetachAssistants)super.clone();
			// super.clone is shallow, so the property set is cloned separately to keep the copy
			// independent.
			ret.d_props = this.d_props.clone();
			return ret;
		} catch( Throwable e ) {
			throw sneakyThrow( e );
		}
	}
	
	@Override
	public DetachAssistants getRestoreObj() {
		return clone();
	}
	
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	@Override
	public void restoreFrom( Object obj ) {
		if( !(obj instanceof DetachAssistants) ) { return; }
		DetachAssistants newObj = (DetachAssistants)obj;
		this.pauseUpdates();
		for( IPropertySet.Prop prop : ALL_PROPS ) {
			Object newVal = newObj.d_props.get( prop );
			this.d_props.setIfNotDefault( prop, newVal );
		}
		this.resumeUpdates();
	}

	@Override
	public boolean isTerminal() {
		return false;
	}
	
	@Override
	public String getName() {
		return Intl.intl( "Detach assistants" );
	}
	
	/**
	 * Ignored because getName always returns the same localized text.
	 */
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
		// Any id that is neither a Prop nor NAME reports NOT_SUPPORTED.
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
	
	public <T> T get( IPropertySet.Prop<T> key ) {
		return null;
	}
	
	public <T> void set( IPropertySet.Prop<T> key, T val ) {
	}
	
	// rethrows any throwable without declaring it
	@SuppressWarnings( "unchecked" )
	static private <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
		// The cast is erased, so a checked exception passes through unchanged; the return type
		// only lets callers write throw sneakyThrow(e).
		throw (T)thrown;
	}
	
}
