/*
 * Helpers and tests for adding actions to occupant behaviors through the model view's Behavior
 * Action menu and its side panel. action opens the menu and clicks an item, and waypoint and
 * chooseRoom fill the panel. pressCreate checks that Create is enabled before pressing it and
 * waiting. newBehavior goes through Model > New Behavior and returns the last behavior in the
 * model's list. The tests cover where new actions go in a behavior, refusal of a name in use, and
 * when Create stays disabled.
 */
package merlin.mv.gui.behaviors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import org.junit.Test;

import merlin.AppFixture;
import merlin.Intl;
import merlin.actions.NewBehavior;
import merlin.actions.OccupantsTest;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.gui.MerlinUDF;
import merlin.mv.ModelView;

import thunderheadeng.gui.guiDialog;

public class BehaviorActionsTest
{
    /** Picks an action of the tool bar's "Behavior Action" menu; its panel shows beside the view. */
    public static void action(String name) throws Exception
    {
        ModelView mv = AppFixture.app().getModelView();
        // The tool bar button's text is the translated label followed by a down-pointing triangle.
        AppFixture.click(mv.getToolBar(), Intl.intl("Behavior Action") + " \u25BE");
        AppFixture.edt(() -> {
            AppFixture.find(AppFixture.app().getMainFrame().getLayeredPane(), JMenuItem.class, Intl.intl(name)).doClick();
            // Clearing the menu selection path closes the popup opened above, so it does not sit
            // over the view in later steps.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return null;
        });
    }

    /** The panel's Create button. */
    public static JButton create() throws Exception
    {
        // The search runs on the event thread and returns the first Create button found anywhere
        // in the model view.
        return AppFixture.edt(() -> AppFixture.find(AppFixture.app().getModelView(), JButton.class, Intl.intl("Create")));
    }

    public static void pressCreate() throws Exception
    {
        JButton b = create();
        // Checking enabled first makes a disabled Create fail the test plainly, rather than
        // becoming a click that does nothing.
        assertTrue(AppFixture.edt(b::isEnabled));
        AppFixture.click(AppFixture.app().getModelView(), Intl.intl("Create"));
        AppFixture.settle();
    }

    private static List<String> actions(Behavior b)
    {
        List<String> names = new ArrayList<>();
        for (IBehaviorAction a : b.getMembers(IBehaviorAction.class))
            names.add(a.getClass().getSimpleName());
        return names;
    }

    /** Types the coordinates of the waypoint panel. */
    private static void waypoint(double x, double y) throws Exception
    {
        // The first two MerlinUDF fields in the model view are taken as x and y.
        List<MerlinUDF> f = AppFixture.edt(() -> AppFixture.components(AppFixture.app().getModelView(), MerlinUDF.class));
        AppFixture.enter(f.get(0), String.valueOf(x));
        AppFixture.enter(f.get(1), String.valueOf(y));
    }

    /** Opens the room chooser of the panel through its link. */
    public static guiDialog roomChooser() throws Exception
    {
        JEditorPane link = AppFixture.edt(() -> AppFixture.find(AppFixture.app().getModelView(), JEditorPane.class, null));
        // An ACTIVATED hyperlink event with the description "edit" is fired as a click on the link
        // would fire it, queued on the event thread so this method can go on to wait for the
        // dialog.
        EventQueue.invokeLater(() -> link.fireHyperlinkUpdate(
                new HyperlinkEvent(link, HyperlinkEvent.EventType.ACTIVATED, null, "edit")));
        return AppFixture.window(guiDialog.class);
    }

    /** Chooses the first room in the room chooser of the Goto Rooms panel. */
    private static void chooseRoom() throws Exception
    {
        guiDialog dlg = roomChooser();
        JTable table = AppFixture.edt(() -> AppFixture.find(dlg, JTable.class, null));
        AppFixture.edt(() -> {
            // The first row is ticked by writing true straight into column 0 of the table model.
            table.getModel().setValueAt(Boolean.TRUE, 0, 0);
            return null;
        });
        // a click on the header of the names leaves the ticks as they are
        JTableHeader header = table.getTableHeader();
        AppFixture.await("the table's header shown",
                () -> Arrays.stream(header.getMouseListeners()).anyMatch(l -> l instanceof TableCellRenderer));
        AppFixture.edt(() -> {
            Rectangle r = header.getHeaderRect(1);
            // A left click at the centre of the header of column 1, the names.
            header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        AppFixture.click(dlg, "OK");
    }

    /** A room with occupants that use the model's behavior, which is selected. */
    private static Behavior behaviorOfOccupants() throws Exception
    {
        OccupantsTest.room(8, 8);
        AppFixture.drag("Add Occupants", 1, 1, 7, 7);
        // The first occupant's behavior is returned, and selecting it makes it the behavior that
        // new actions go into.
        Behavior b = OccupantsTest.occupants().get(0).getBehavior();
        AppFixture.select(b);
        return b;
    }

    /** Model > New Behavior... answered with the name offered, or with the name typed if it is not null. */
    private static void askNewBehavior(String name) throws Exception
    {
        AppFixture.start(NewBehavior.UI_HOOK);
        JDialog ask = AppFixture.dialog(Intl.intl("New Behavior"));
        if (name != null)
            AppFixture.edt(() -> {
                AppFixture.find(ask, JTextField.class, null).setText(name);
                return null;
            });
        AppFixture.click(ask, "OK");
    }

    /** Makes a behavior through Model > New Behavior... (named as offered if name is null) and returns it. */
    public static Behavior newBehavior(String name) throws Exception
    {
        askNewBehavior(name);
        List<Behavior> all = AppFixture.all(AppFixture.app().getData().behaviors, Behavior.class);
        // The newest behavior is taken to be the last one in the list.
        return all.get(all.size() - 1);
    }

    @Test
    public void newBehaviorTakesActionsAndNoNameInUse() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        Behavior b = newBehavior(null);
        // In a fresh model the name offered is Behavior01, and the new behavior ends up selected.
        assertEquals("Behavior01", b.getName());
        assertTrue(AppFixture.edt(() -> data.selection.isSelected(b)));
        action("Wait");
        pressCreate();
        // Wait goes before the GotoExits that the new behavior already holds.
        assertEquals("[Wait, GotoExits]", actions(b).toString());

        // The clash is found regardless of case: "behavior01" matches "Behavior01".
        askNewBehavior("behavior01");
        assertTrue(AppFixture.answer(Intl.intl("New Behavior"), "OK").contains("already in use"));
        AppFixture.settle();
        // The refused name adds no behavior, so the count stays at two.
        assertEquals(2, AppFixture.all(data.behaviors, Behavior.class).size());
    }

    @Test
    public void everyActionGoesIntoTheBehaviorOfTheOccupants() throws Exception
    {
        Behavior b = behaviorOfOccupants();
        String[] names = {"Goto Rooms", "Goto Elevators", "Goto Waypoint", "Wait", "Wait Until", "Wait for Assistance",
            "Assist", "Detach Assistants", "Goto Exits"};
        for (String name : names) {
            action(name);
            if (name.equals("Goto Rooms"))
                chooseRoom();
            if (name.equals("Goto Waypoint"))
                waypoint(2, 2);
            pressCreate();
        }
        // The actions appear in the order they were made, and the list ends with two GotoExits,
        // one of them made here.
        assertEquals("[GotoRooms, GotoElevators, GotoWaypoint, Wait, WaitUntil, WaitForAssistance, AssistOccupants, "
                + "DetachAssistants, GotoExits, GotoExits]", actions(b).toString());
        for (EgressAgent a : OccupantsTest.occupants())
            assertSame(b, a.getBehavior());
    }

    @Test
    public void actionsNeedABehaviorAndAValidDestination() throws Exception
    {
        Behavior b = behaviorOfOccupants();
        MerlinData data = AppFixture.app().getData();
        EgressRoom room = data.floors.flatten(EgressRoom.class).iterator().next();
        // a waypoint outside every room is no destination
        action("Goto Waypoint");
        // The point (20, 20) lies outside the 8 by 8 room, so Create stays disabled until the
        // waypoint is moved to (3, 3).
        waypoint(20, 20);
        assertFalse(AppFixture.edt(create()::isEnabled));
        waypoint(3, 3);
        pressCreate();
        // without a chosen room, Goto Rooms cannot be made
        action("Goto Rooms");
        assertFalse(AppFixture.edt(create()::isEnabled));
        // a non-terminal action goes after the selected one, before the terminal one
        AppFixture.select(b.getMembers(IBehaviorAction.class).iterator().next());
        action("Wait");
        pressCreate();
        assertEquals("[GotoWaypoint, Wait, GotoExits]", actions(b).toString());
        // nothing to add to when no behavior is selected
        AppFixture.select(room);
        action("Wait");
        assertFalse(AppFixture.edt(create()::isEnabled));
    }
}
