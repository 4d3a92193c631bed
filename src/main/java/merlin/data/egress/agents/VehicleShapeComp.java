/*
 * Holds vehicle shapes, and nested groups of the same class, as a composite seeded with two
 * built-in entries, a wheelchair and a bed. The no-argument constructor and reset both fill it
 * through addDefault. restoreFrom also calls addDefault when the restored contents leave it empty,
 * so restoring to nothing brings the built-ins back. Named groups made through newGroup start
 * empty, because only the no-argument constructor adds defaults.
 */
package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.TypeFilter;

public class VehicleShapeComp extends Composite<VehicleShape> {
    static final long serialVersionUID = 1L;
    
    /**
     * Shared by every instance; built from the two classes this composite accepts, vehicle shapes
     * and nested VehicleShapeComp groups.
     */
    private static final Predicate<ICompElement> s_filter = new TypeFilter(VehicleShape.class, VehicleShapeComp.class);
    
    public VehicleShapeComp() {
        this(Intl.intl("Vehicle Shapes"));
        addDefault();
    }
    
    public VehicleShapeComp(String name) {
        super(name);
    }
    
    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(String name) {
        return new VehicleShapeComp(name);
    }
    
    /**
     * Appends rather than replaces, so calling it on a non-empty composite adds a second copy of
     * each default; reset clears first to avoid that.
     */
    public void addDefault() {
        {
            VehicleShape dflt = new VehicleShape();
            dflt.setProperty(VehicleShape.PROP_NAME, Intl.intl("Default Wheelchair"));
            dflt.setProperty(VehicleShape.PROP_POINTS, VehicleShape.PROP_POINTS_DEFAULT_WHEELCHAIR.defVal);
            dflt.setProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR.defVal);
            dflt.setProperty(VehicleShape.PROP_ANIM_TYPE, VehicleShape.AnimType.WHEELCHAIR);
            dflt.setProperty(VehicleShape.PROP_MODEL, new ResourceAvatar("props/Wheelchair/Wheelchair.bea"));
            add(dflt);
        }
        {
            VehicleShape dflt = new VehicleShape();
            dflt.setProperty(VehicleShape.PROP_NAME, Intl.intl("Default Bed"));
            dflt.setProperty(VehicleShape.PROP_POINTS, VehicleShape.PROP_POINTS_DEFAULT_BED_TWO_NURSES.defVal);
            dflt.setProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_BED_TWO_NURSES.defVal);
            dflt.setProperty(VehicleShape.PROP_ANIM_TYPE, VehicleShape.AnimType.BED);
            dflt.setProperty(VehicleShape.PROP_MODEL, new ResourceAvatar("props/HospitalBed02/HospitalBed02.bea"));
            // Only the bed sets an occupant avatar offset: -0.15 m in x, 0 in y and 0.9 m in z.
            dflt.setProperty(VehicleShape.PROP_OCCAVATAR_OFFSET, new UnitPoint3D(-0.15, 0.0, 0.9, SI.METER));
            add(dflt);
        }
    }

    public void restoreFrom(VehicleShapeComp target) {
        super.restoreFrom(target);
        if (isEmpty()) {
            addDefault();
        }
    }

    public void reset() {
        // clear and addDefault run between pauseUpdates and resumeUpdates, so the emptied state
        // and the refill fall inside one paused span.
        pauseUpdates();
        clear();
        addDefault();
        resumeUpdates();
    }
    
    @Override
    public Object getProperty(Object propType) {
        // A group answers the vehicle-shape name property with its own composite name, the same
        // key its elements use.
        if (propType == VehicleShape.PROP_NAME) return getName();
        return super.getProperty(propType);
    }
    
    @Override
    public String getNewGroupName() {
        return Intl.intl("Vehicle Shape Group");
    }
}
