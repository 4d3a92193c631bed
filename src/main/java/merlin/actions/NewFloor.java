/*
 * Adds a floor at a user-entered Z location as an undoable change and makes it the active floor.
 * The proposed location is one storey above the highest floor, or 0 m when there are none. The
 * floors are read under a read lock, and the dialog runs outside any lock. The duplicate check,
 * the insertion at the sorted position and the activation share one write lock. A Z location
 * already taken shows a warning and adds nothing.
 */
package merlin.actions;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.guiInputDlg;
import thunderheadeng.units.UnitDouble;

/**
 * The operation that adds a floor at a Z location that the user enters, and
 * makes it the active floor.
 */
public class NewFloor extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new NewFloor(),
            Intl.intl("New Floor...,-,Add a floor,Add a floor at a given Z location"));

    /** The height of a storey, for the default location of a new floor. */
    private static final UnitDouble STOREY = new UnitDouble(3, SI.METER);

    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        data.beginRead();
        UnitDouble top = null;
        for (Floor f : data.floors.getMembers(Floor.class))
            if (top == null || f.getWorkingZ().compareTo(top) > 0)
                top = f.getWorkingZ();
        // E.g. floors at 0 m and 3 m give top = 3 m, so the default is 6 m.
        UnitDouble def = (top == null) ? new UnitDouble(0, SI.METER) : top.add(STOREY);
        data.endRead();

        UnitDouble z = data.ui(() -> guiInputDlg.getUnitDouble(app.getMainFrame(), Intl.intl("New Floor"),
                Intl.intl("Enter the Z location of the new floor."), def));
        // A null z ends the op with no change.
        if (z == null)
            return;

        data.beginWrite();
        try
        {
            // Checked under the same write lock as the insertion.
            if (data.floors.getFloor(z) != null)
            {
                data.uiLater(() -> JOptionPane.showMessageDialog(app.getActiveFrame(),
                        Intl.intl("There already is a floor at that Z location."), Intl.intl("New Floor"),
                        JOptionPane.WARNING_MESSAGE));
                return;
            }
            // floors are kept in order of their Z location
            int index = 0;
            // index counts the floors below z, e.g. floors at 0, 3 and 6 m with z = 4 m give index
            // 2, between 3 m and 6 m.
            for (Floor f : data.floors.getMembers(Floor.class))
                if (f.getWorkingZ().compareTo(z) < 0)
                    ++index;
            Floor floor = new Floor(z);
            Undo.begin(Intl.intl("New Floor"));
            AddObject.add(data, data.floors, index, new Floor[] { floor });
            Undo.end(data);
            data.floors.setActive(floor);
        }
        finally
        {
            data.endWrite();
        }
    }
}
