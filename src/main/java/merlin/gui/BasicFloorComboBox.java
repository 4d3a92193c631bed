package merlin.gui;

import java.util.Comparator;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.geom.Geometry;

/**
 * Chooses one of the model's floors, lowest first, or none (shown with the given name).
 */
@SuppressWarnings("serial")
public class BasicFloorComboBox extends MerlinComboBox.MerlinComboBoxWithEmptyOption<Floor>
{
    public BasicFloorComboBox(MerlinData data, String nullName)
    {
        super(data, Floor.class, nullName);
        setSorter(Comparator.comparingDouble((Floor f) -> f.getWorkingZ().getValue(Geometry.LENGTH_UNIT)));
    }
}
