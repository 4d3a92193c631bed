/*
 * Roots the tree of behaviors, which may also hold nested BehaviorRoot groups, and keeps the tree
 * from ending up empty. The no-argument constructor, reset, and restoring from an empty backup
 * each add a single default behavior that goes to any exit.
 */
package merlin.data.egress.scripting;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

public class BehaviorRoot extends GeomComposite<Behavior> {

	static private final long serialVersionUID = 1;

	static private final Predicate<ICompElement> s_filter = 
			new TypeFilter( Behavior.class, BehaviorRoot.class );
	
	public BehaviorRoot() {
		this( Intl.intl( "Behaviors" ) );
		this.addDefault();
	}
	
	public BehaviorRoot( final String name ) { // used for newGroup
		// Unlike the no-argument constructor, this adds no default, so new groups start empty.
		super( name );
	}
	
	public void addDefault() {
		this.add( new Behavior( Intl.intl( "Goto Any Exit" ), new GotoExits() ) );
	}
	
	public void restoreFrom( BehaviorRoot backup ) {
		super.restoreFrom( backup );
		if( this.isEmpty() ) {
			this.addDefault();
		}
	}
	
	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}
	
	@Override
	public Composite<?> newGroup( final String name ) {
		return new BehaviorRoot( name );
	}
	
	@Override
	public String getNewGroupName() {
		return Intl.intl( "Behavior Group" );
	}
	
	public void reset() {
		this.pauseUpdates();
		this.clear();
		this.addDefault();
		this.resumeUpdates();
	}
	
}
