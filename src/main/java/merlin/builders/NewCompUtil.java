/*
 * Inserts egress components into the model with undo entries and can optionally select them. Each
 * overload delegates to addEgressComps, and it selects by default.
 */
package merlin.builders;

import java.util.Arrays;
import java.util.Collection;

import merlin.actions.FloorSortActions;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;

public class NewCompUtil {

    public static void addEgressComp(MerlinData model, IEgressComp... comps) {
        addEgressComp(model, true, comps);
    }

    public static void addEgressComp(MerlinData model, boolean selectThem, IEgressComp... comps) {
        addEgressComps(model, selectThem, Arrays.asList(comps));
    }

    public static void addEgressComps(MerlinData model, boolean selectThem, Collection<? extends IEgressComp> comps) {
        for (IEgressComp comp : comps) {
            // FloorSortActions decides which group each component goes into; it is expected never
            // to return null.
            Composite place = FloorSortActions.chooseGroup(model, comp);
            assert null != place;
            // The undo entry deletes the component, so undoing removes it; it is recorded before
            // the insertion.
            Undo.insertUndoEntry_delete(model, place, comp);
            place.add(comp);
        }
        // The selection is replaced with all of the added components at once.
        if (selectThem)
            model.selection.set(comps);
    }
}
