/*
 * Holds a legacy occupant profile read from old serialized streams and turns it into the current
 * profile class. Its only state is a map from property key to value. readObject first gives every
 * absent key its legacy default. readResolve then copies each legacy property onto a new current
 * profile, and that profile replaces this object in the stream. The static property list drives
 * both the default filling and the key lookup, so a property left out of it is neither defaulted
 * nor recognised.
 */
package merlin.legacy.v0025.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile.Prop;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.Urn;

public class OccProfile implements Serializable
{
    static final long serialVersionUID = 1L;

    public static final Prop<String> PROP_NAME = 
        new Prop<>("OccProfile.NAME", "", false, Intl.intl("Name"));
    public static final Prop<String> PROP_DESC =
        new Prop<>("OccProfile.DESC", "", false, Intl.intl("Description"));

    public static final Prop<ICurve> PROP_MAXVEL = new Prop<>(
            "OccProfile.MAXVEL", 160705858904975L,
            cc(1.19, SI.METER.divide(SI.SECOND)),
            false,
            Intl.intl("Speed") );
    
    public static final Prop<ICurve> PROP_DIAMETER = new Prop<>(
            "OccProfile.DIAMETER", 70367L,
            cc(.4558, SI.METER),
            true,
            Intl.intl("Shoulder Width") );
    
    public static final Prop<Point3f> PROP_COLOR = new Prop<>(
            "OccProfile.COLOR",
            new Point3f(.4f, .4f, 1f),
            true,
            Intl.intl("Color") );
    
    public static final Prop<Urn<String>> PROP_OCCMODEL =
            new Prop<>("OccProfile.OCCMODEL",
                    59846346733L,
                    new Urn<>(new String[] {
                        "BMan0001", 
                        "BMan0002" ,
                        "BMan0003", 
                        "BWom0001", 
                        "BWom0002", 
                        "CMan0001", 
                        "CMan0002", 
                        "CMan0003", 
                        "CMan0012", "CWom0001", "CWom0018", "CWom0019", "CWom0001"
                        }),
                    true,
                    Intl.intl("3D Model") );
    
    public static final Prop<ICurve> PROP_INI_DELAY =
            new Prop<>("OccProfile.DELAY",
                             275670542901161L, 
                             cc(0, SI.SECOND),
                             true,
                             Intl.intl("Initial Delay"));

    /**
     * initAll walks this list to fill defaults, and findProp searches it in order and returns the
     * first key that matches.
     */
    public static final List<Prop<?>> ALL_LEG_PROPS =
        Arrays.asList(PROP_NAME, PROP_DESC, PROP_COLOR, PROP_OCCMODEL,
                PROP_DIAMETER, PROP_MAXVEL, PROP_INI_DELAY);

    
    /**
     * Wraps a value and its unit in a ConstantCurve to serve as a curve default, for example 1.19
     * m/s for speed.
     */
    private static final ConstantCurve cc(double v, Unit u) {
        return new ConstantCurve(new UnitDouble(v, u));
    }
    
    
    /**
     * Property keys mapped to their values as read from the stream; initAll writes into it in
     * place, so the map must be modifiable.
     */
    private Map<Object, Object> d_data;

    /**
     * Equal when it is the same object, or when the other is an OccProfile (Custom included) whose
     * data map holds equal entries.
     */
    @Override
    public boolean equals(Object obj)
    {
        return obj == this ||
                (obj instanceof OccProfile &&
                    this.d_data.equals(((OccProfile)obj).d_data));
    }
    
    /**
     * defaultReadObject must come first so that d_data exists before initAll fills it; this also
     * runs for Custom streams.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        initAll(d_data);
    }
    
    
    /**
     * Only absent keys get a default, and a key stored with a null value counts as present. For
     * example, a map holding only the name gains the other six defaults.
     */
    private static void initAll(Map<Object, Object> map) {
        
        for(Prop<?> prop : ALL_LEG_PROPS) {
            if(!map.containsKey(prop.key)) {
                map.put(prop.key, prop.defVal);
            }
        }
    }
    
    /**
     * A missing key yields the legacy default; the cast is unchecked, so a value of another type
     * fails only where the caller uses it as T.
     */
    @SuppressWarnings("unchecked")
    private <T> T get(Prop<T> prop) {
        return (T) d_data.getOrDefault(prop.key, prop.defVal);
    }
    
    /** copy the value for prop1 from here to prop2 on obj if it's not equal to default */
    private <T> void copyProp(
            merlin.data.egress.agents.OccProfile obj,
            Prop<T> prop1,
            Prop<T> prop2) {
        
        T val = this.get(prop1);
        obj.setIfNotDefault(prop2, val);
    }

    /**
     * Because it is protected, serialization also calls it for Custom, and the reader receives the
     * returned current profile.
     */
    protected Object readResolve() throws ObjectStreamException {

        // Each stored key is looked up only so that unknown keys are reported on standard error;
        // the props found are discarded.
        d_data.keySet().stream().forEach(OccProfile::findProp);

        merlin.data.egress.agents.OccProfile p1 =
                new merlin.data.egress.agents.OccProfile();

        copyProp(p1, PROP_NAME, merlin.data.egress.agents.OccProfile.PROP_NAME);
        copyProp(p1, PROP_DESC, merlin.data.egress.agents.OccProfile.PROP_DESC);
        copyProp(p1, PROP_COLOR, merlin.data.egress.agents.OccProfile.PROP_COLOR);
        copyProp(p1, PROP_DIAMETER, merlin.data.egress.agents.OccProfile.PROP_DIAMETER);
        copyProp(p1, PROP_MAXVEL, merlin.data.egress.agents.OccProfile.PROP_MAXVEL);

        {
            // The model urn is passed through the current class's avatar conversion rather than
            // copied directly.
            Urn<String> urn_ = this.get(PROP_OCCMODEL);
            p1.setIfNotDefault(merlin.data.egress.agents.OccProfile.PROP_OCCMODEL,
                    merlin.data.egress.agents.OccProfile.legacyConvertAvatars(urn_));
        }

        p1.setIfNotDefault(PROP_INI_DELAY, get(PROP_INI_DELAY));
        return p1;
    }
    
    
    public static class Custom extends OccProfile {
		private static final long serialVersionUID = -1345983822464480721L;
    }

    /**
     * Searches the legacy list by key equality; when no prop matches it logs the key and returns
     * null. The cast trusts the caller's T.
     */
    private static <T> Prop<T> findProp(Object key) {
        for(Prop<?> prop : OccProfile.ALL_LEG_PROPS) {

            if(((Object)prop.key).equals(key)) {
                {@SuppressWarnings("unchecked")
                Prop<T> ret = (Prop<T>) prop;
                return ret;}
            }
        }

        System.err.println("Could not find legacy prop " + key);
        return null;
    }
}
