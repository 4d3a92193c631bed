package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

/**
 * The operation that shows every floor (choosing a floor shows only that one).
 */
public class ShowAllFloors extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new ShowAllFloors(),
            Intl.intl("Show All Floors,-,Show all floors"));

    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        data.beginWrite();
        try
        {
            for (Floor f : data.floors.getMembers(Floor.class))
                f.setVisible(true);
        }
        finally
        {
            data.endWrite();
        }
    }
}
