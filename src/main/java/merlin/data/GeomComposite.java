/*
 * Extends the group node with a visibility state that is handled in one of two ways. When the
 * node-level property types from getPropTypes(1) include VISIBILITY, visibility is stored locally
 * in d_visible; otherwise it is read from and written to the members through the inherited
 * property aggregation. getProperty, setProperty, isVisible and setVisible all route VISIBILITY
 * through this same choice, and restoreFrom copies the local flag after restoring the members.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.util.Filters;

public class GeomComposite<ObjT extends ICompElement> extends Composite<ObjT> {

    private static final long serialVersionUID = 6410485383956905837L;

    /**
     * Used only while isVisibilityLocal is true; otherwise the members carry the state.
     */
    private boolean d_visible = true;

    public GeomComposite(String name) {
        super( name );
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // For streams that MerlinOIS.isVersion reports as VER_0007, the flag is recomputed through
        // isVisible once the default fields are read.
        if( MerlinOIS.isVersion(stream, MerlinIO.Version.VER_0007) ) {
            d_visible = isVisible();
        }
    }

    @Override public Composite<?> newGroup(String name) {
        return new GeomComposite<ObjT>( name );
    }

    @Override public Predicate<ICompElement> getFilter() {
        return Filters.acceptAll();
    }

    @Override public void restoreFrom(Object from) {
        super.restoreFrom(from);
        GeomComposite<?> that = (GeomComposite<?>)from;
        d_visible = that.d_visible;
    }

    protected boolean isVisibilityLocal() {
        return getPropTypes( 1 ).contains( MerlinData.VISIBILITY );
    }

    @Override public boolean isVisible() {
        if( !isVisibilityLocal() ) {
            Object prop = super.getProperty( MerlinData.VISIBILITY );
            // Treated as visible unless every member that supports visibility reports false; mixed
            // values give NON_UNIFORM and count as visible, as does a group with no supporting
            // members.
            return prop==NON_UNIFORM || prop==NOT_SUPPORTED || (Boolean)prop;
        }
        return d_visible;
    }

    @Override public void setVisible(boolean visible) {
        if( !isVisibilityLocal() ) {
            // Passes the value down to every member and clears the cached combined value.
            super.setProperty( MerlinData.VISIBILITY, visible );
        }
        else {
            d_visible = visible;
            changedEvt( MerlinData.VISIBILITY );
        }
    }

    @Override public Object getProperty(Object type) {
        if( type==MerlinData.VISIBILITY ) {
            if( !isVisibilityLocal() ) return super.getProperty( type );
            return d_visible;
        }

        return super.getProperty( type );
    }

    @Override public <T> void setProperty(Object type,T value) {
        if( type==MerlinData.VISIBILITY ) {
            // A null value fails on unboxing with a NullPointerException.
            setVisible( (boolean)(Boolean)value );
        }
        else {
            super.setProperty( type, value );
        }
    }

    @Override public String getNewGroupName() {
        return Intl.intl( "Geometry Group" );
    }

}
