/*
 * Holds the settings for creating an occupant source. It is a rectangle builder that also keeps
 * the chosen creation mode and a target component, and it reports component changes to listeners
 * under COMP_SET.
 */
package merlin.util;

import merlin.builders.PlanarGeomBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.gui.NewOccSourcePanel;

public class OccSourceProps extends RectBuilder
{
    public static final Object COMP_SET = "OccSourceProps.COMP_SET";

    public IEgressComp component;
    public NewOccSourcePanel.NewOccSourcePanelOptions state = NewOccSourcePanel.NewOccSourcePanelOptions.FROM_RECTANGLE;


    public OccSourceProps(MerlinData data, WorkingPlane workingPlane,
        PlanarGeomBuilder.IGeomBuilder builderList)
    {
        super(data, workingPlane, builderList);
    }


    /**
     * Unlike setComp, changing the mode fires no property change.
     */
    public void setState(NewOccSourcePanel.NewOccSourcePanelOptions state)
    {
        this.state = state;
    }

    /**
     * Only doors or occupiable components are stored, each firing COMP_SET. Any other input leaves
     * the previous component in place.
     */
    public void setComp(IEgressComp component)
    {
        if (component instanceof EgressDoor) {
            this.component = (EgressDoor)component;
            firePropChanged(COMP_SET);
        } else if (component instanceof IEgressOccupiable)  {
            this.component = (IEgressOccupiable)component;
            firePropChanged(COMP_SET);
        } else {
            assert(false);
        }
    }
}
