package merlin.gui;

import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.OccAreaMgr;

import thunderheadeng.gui.guiComboBox;

/**
 * Chooses one of the predefined occupant densities (occupancy types).
 */
@SuppressWarnings("serial")
public class OccTypeCB extends guiComboBox<IOccArea>
{
    public OccTypeCB(OccAreaMgr areas)
    {
        for (IOccArea area : areas.getOccAreas())
            addItem(area);
    }

    /** Adds a density (one not among the predefined ones) if it is not listed yet. */
    public void add(IOccArea area)
    {
        for (int i = 0; i < getItemCount(); i++) {
            if (area == null ? getItemAt(i) == null : area.equals(getItemAt(i)))
                return;
        }
        addItem(area);
    }
}
