/*
 * Keeps the display units of registered components in step with the application's unit system.
 * Components are registered through addComp, which updates them at once, and are held in one
 * static set. The single static instance, created when the class loads, observes the application
 * data's events. When any MerlinData channel reports a unit-system change, it re-applies the
 * current unit to every registered component.
 */
package merlin.gui;

import java.util.Set;

import javax.swing.JComponent;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;
import merlin.unitsystem.UnitUpdatableComponent;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.WeakHashSet;

/**
 * Updates unit and unit text for guiUnitDoubleFields.
 **/
public class UnitUpdator implements IEventObserver {
    /**
     * One set shared by all callers.
     */
    private static final WeakHashSet<JComponent> s_comps = new WeakHashSet<JComponent>();
    /**
     * Creating this instance at class load runs the constructor, which registers it with the
     * application data's events, so the application data must exist before the class is first
     * used.
     */
    private static final UnitUpdator s_instance = new UnitUpdator();

    public static void addComp(JComponent comp) {
        s_comps.add(comp);
        update(comp);
    }

    public static void removeComp(JComponent comp) {
        s_comps.remove(comp);
    }

    public UnitUpdator() {
        MerlinApp.getApp().getData().getEvents().addObserver(this);
    }

    @Override
	public void update(Events events) {
        boolean changesAffectUs = false;
        // Stops at the first channel that reports a unit-system change; other events cause no
        // work.
        for (EventChannel ec : (Set<EventChannel>) (Set) events.getAffectedChannels(MerlinData.class)) {
            if (ec.hasChangedObjs(MerlinData.UNITSYSTEM_CHANGED)) {
                changesAffectUs = true;
                break;
            }
        }

        if (!changesAffectUs) {
            return;
        }

        for (JComponent comp : s_comps) {
            update(comp);
        }
    }

    private static void update(JComponent comp) {
        // Fields are checked first, so a component of both kinds goes through the field path; any
        // other component is ignored.
        if (comp instanceof guiUnitDoubleField) {
            update((guiUnitDoubleField)comp);
        } else if (comp instanceof UnitUpdatableComponent) {
            update((UnitUpdatableComponent)comp);
        }
    }

    private static void update(UnitUpdatableComponent comp) {
        int unitType = UnitSystem.getType(comp.getDisplayUnit());
        // A type of -1 means the current unit has no known type, and the component is skipped
        // without a message.
        if (unitType != -1)
            comp.update(MerlinApp.getApp().getUnitSystem().getUnit(unitType));
    }

    public static void update(guiUnitDoubleField field) {
        Unit unit = field.getDisplayUnit();
        int unitType = UnitSystem.getType(unit);
        if (unitType == -1) {
            System.err.println("Couldn't find unit type for " + unit);
            return;
        }

        // Replaces the unit with the unit system's unit of the same type.
        field.setDisplayUnit(MerlinApp.getApp().getUnitSystem().getUnit(unitType));
    }
}
