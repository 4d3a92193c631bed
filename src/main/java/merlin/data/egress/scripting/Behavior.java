/*
 * Groups behavior actions under a name, together with a random initial-delay curve. Only
 * IBehaviorAction members are accepted: the type filter, add and addAll each reject other
 * elements. The delay is drawn reproducibly by reseeding a caller's Random, and the curve is
 * exposed through the PROP_INI_DELAY property alongside the inherited ones.
 */
package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.theUtil;

public class Behavior extends GeomComposite<IBehaviorAction> {

	static private final long serialVersionUID = 1;

	static public final Object PROP_INI_DELAY = "Behavior.INI_DELAY";
	static public final Set<Object> PROP_TYPES = 
			Sets.appendLHS( GeomComposite.PROP_TYPES, PROP_INI_DELAY );
	static private final long s_delaySeed = 0xfab88cc8dfa9L;
	
	private ICurve d_initialDelay;
	static private final Predicate<ICompElement> s_filter = 
			new TypeFilter( IBehaviorAction.class );
	
	public Behavior( final String name ) {
		// The default delay is a constant zero seconds.
		this( name, new ConstantCurve( new UnitDouble( 0, SI.SECOND ) ) );
	}
	
	public Behavior( final String name, final ICurve initialDelay ) {
		super( name );
		this.d_initialDelay = initialDelay;
	}
	
	public Behavior( final String name, final IBehaviorAction action ) {
		this( name );
		this.add( action );
	}
	
	public Behavior( final String name, final ICurve delay, final IBehaviorAction action ) {
		this( name, delay );
		this.add( action );
	}

	public Behavior( final String name, final Behavior descendant ) {
		super( name );
		// The delay curve is shared by reference with the source, while each action member is
		// cloned so edits to one copy's actions don't reach the other; non-action members are
		// dropped by add.
		this.d_initialDelay = descendant.d_initialDelay;
		for( ICompElement element : descendant.getMembers() ) {
			if( element instanceof IBehaviorAction ) {
				element = (IBehaviorAction)((IBehaviorAction)element).clone();
			}
			this.add( element );
		}
	}
	
	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}
	
	@Override
	public Composite<?> newGroup( final String name ) {
		return null;
	}
		
	/**
	 * Gets the delay for this behavior.
	 * @param rng the {@link Random} to use
	 * @param seed the seed, mixed with a fixed value before reseeding {@code rng}
	 * @return the delay drawn from the initial delay curve
	 */
	public UnitDouble getDelayVal( final Random rng, final long seed ) {
		// The same seed and curve always give the same draw; for example, seed 0 seeds rng with
		// the constant itself.
		rng.setSeed( seed ^ s_delaySeed );
		return d_initialDelay.getValue( rng );
	}
	
	@Override
	public void restoreFrom( Object o ) {
		if( !(o instanceof Behavior) ) { return; }
		Behavior b = (Behavior)o;
		this.pauseUpdates();
		// Restores the members first and then the delay curve, by reference, inside one
		// pause/resume bracket.
		super.restoreFrom( o );
		this.d_initialDelay = b.d_initialDelay;
		this.resumeUpdates();
	}
	
	@Override
	public void add( final ICompElement member ) {
		if( !(member instanceof IBehaviorAction) ) { return; }
		super.add( member );
	}
	
	@Override
	public void addAll( final Collection<? extends ICompElement> members ) {
		// theUtil.filter keeps only IBehaviorAction instances, matching the check in the
		// single-element add.
		super.addAll( theUtil.filter( members, IBehaviorAction.class ) );
	}
	
	public ICurve getInitialDelay() {
		return this.d_initialDelay;
	}
	
	public void setInitialDelay( final ICurve val ) {
		this.d_initialDelay = val;
		// Fires a change event on every call, even when the same curve is set again.
		this.changedEvt();
	}
	
	@Override
	public Set<Object>getPropTypes( int flags ) {
		return PROP_TYPES;
	}
	
	@Override
	public Object getProperty( final Object id ) {
		// PROP_INI_DELAY is compared by identity, so callers must pass this constant rather than
		// an equal string.
		if( id == PROP_INI_DELAY ) {
			return this.getInitialDelay();
		}
		return super.getProperty( id );
	}
	
	@Override
	public <T> void setProperty( final Object id, final T val ) {
		if( id == PROP_INI_DELAY ) {
			this.setInitialDelay( (ICurve)val );
		} else {
			super.setProperty( id, val );
		}
	}

}
