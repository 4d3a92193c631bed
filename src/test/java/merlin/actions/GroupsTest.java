/*
 * Exercises the group actions through the running application. Each test builds a room through
 * OccupantsTest.room, either directly or via twoGroups. It then selects objects with AppFixture,
 * starts or runs an action's UI hook, and drives any dialog the hook opens on the event thread.
 * Finally it calls settle before checking the model. The tests cover moving occupants between
 * groups, creating and editing movement groups, geometry group nodes and the working group,
 * reordering with undo, and the rules that keep hooks disabled.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Test;

import merlin.AppFixture;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.gui.ManagerDlg;
import merlin.gui.NewGroupDlg;
import merlin.mv.gui.SelectionEditorPanel;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;

public class GroupsTest
{
    /** A room with two groups of ten occupants (from two rectangles of agents). */
    private static List<EgressAgentComp> twoGroups() throws Exception
    {
        // An 8x8 room holds both rectangles of occupants.
        OccupantsTest.room(8, 8);
        // Two separate drags with the Add Occupants tool each make one composite; the 10-per-group
        // counts asserted later rely on these rectangle sizes.
        AppFixture.drag("Add Occupants", 1, 1, 7, 4);
        AppFixture.drag("Add Occupants", 1, 5, 7, 7);
        // Copied into a list so the tests can index the groups; index 0 and 1 are the two groups
        // in the order getMembers returns them.
        return new ArrayList<>(AppFixture.app().getData().agents.getMembers(EgressAgentComp.class));
    }

    private static Floor floor() throws Exception
    {
        // Takes the first Floor that flatten yields; the tests treat it as the floor holding the
        // rooms they drew.
        return AppFixture.app().getData().floors.flatten(Floor.class).iterator().next();
    }

    @Test
    public void changeGroupMovesOccupantsToAnotherGroup() throws Exception
    {
        List<EgressAgentComp> groups = twoGroups();
        List<EgressAgent> first = new ArrayList<>(groups.get(0).getMembers(EgressAgent.class));
        // Moving two occupants makes the result countable: 10 - 2 = 8 stay in the first group and
        // 10 + 2 = 12 end up in the second.
        AppFixture.select(first.get(0), first.get(1));
        AppFixture.start(ChangeGroupAction.UI_HOOK);
        guiDialog dlg = AppFixture.window(guiDialog.class);
        // Swing components are changed only on the event thread through edt; the lambda returns
        // null because edt hands back the callable's value.
        AppFixture.edt(() -> {
            AppFixture.find(dlg, JComboBox.class, null).setSelectedItem(groups.get(1));
            return null;
        });
        AppFixture.click(dlg, "OK");
        // settle lets the action's model change finish before the counts are read.
        AppFixture.settle();
        assertEquals(8, groups.get(0).getMembers().size());
        assertEquals(12, groups.get(1).getMembers().size());
        assertTrue(groups.get(1).contains(first.get(0)));
    }

    @Test
    public void newMovementGroupFromSelectedOccupants() throws Exception
    {
        List<EgressAgentComp> groups = twoGroups();
        AppFixture.select(groups.get(0));
        // Grouping the whole first composite takes its 10 occupants, so exactly one OccGroupObj of
        // 10 members is expected.
        AppFixture.run(CreateSingleGroupAction.UI_HOOK);
        MerlinData data = AppFixture.app().getData();
        List<OccGroupObj> made = new ArrayList<>(data.occGroups.flatten(OccGroupObj.class));
        assertEquals(1, made.size());
        assertEquals(10, made.get(0).getMembers().size());
        // Edit > Properties edits the selected group
        AppFixture.select(made.get(0));
        AppFixture.start(EditProps.UI_HOOK);
        ManagerDlg<?, ?> dlg = AppFixture.window(ManagerDlg.class);
        AppFixture.edt(() -> { // the first field that the user can type in: the description
            // findFirst().get() throws if the dialog has no editable field, which fails the test.
            AppFixture.components(dlg, guiTextField.class).stream().filter(f -> f.isEditable()).findFirst().get().setText("Family");
            return null;
        });
        AppFixture.click(dlg, "OK");
        AppFixture.settle();
        assertEquals("Family", made.get(0).getProperty(OccGroupObj.PROP_DESC));
    }

    @Test
    public void newGroupNodeTakesTheNewRoomsOfItsFloor() throws Exception
    {
        OccupantsTest.room(4, 4);
        Floor floor = floor();
        AppFixture.select(floor);
        // With the floor selected, the new node is created under that floor and is read back below
        // as the floor's first composite.
        AppFixture.start(GroupNodes.UI_HOOK_NEW);
        NewGroupDlg<?> dlg = AppFixture.window(NewGroupDlg.class);
        AppFixture.type(dlg, JTextField.class, "Wing");
        AppFixture.click(dlg, "OK");
        AppFixture.settle();
        GeomComposite<?> wing = (GeomComposite<?>)floor.getComposites().iterator().next();
        assertEquals("Wing", wing.getName());
        // set as the working group, new rooms go into it
        AppFixture.select(wing);
        AppFixture.run(GroupNodes.UI_HOOK_WORKING);
        assertSame(wing, floor.getWorkingGeomGroup());
        // The new room spans x 5 to 9, beside the first 4x4 room, so it does not touch that room;
        // it must land in the working group, giving it exactly one room.
        AppFixture.drag("Room", 5, 0, 9, 4);
        assertEquals(1, wing.flatten(EgressRoom.class).size());
        assertFalse(GroupNodes.UI_HOOK_WORKING.isEnabled());
    }

    @Test
    public void reorderMovesTheSelectionWithinItsGroup() throws Exception
    {
        OccupantsTest.room(4, 4);
        // A second room beside the first gives the floor two rooms in creation order.
        AppFixture.drag("Room", 5, 0, 9, 4);
        Floor floor = floor();
        List<EgressRoom> rooms = new ArrayList<>(floor.getMembers(EgressRoom.class));
        AppFixture.select(rooms.get(1));
        // The second room is expected to be last among the floor's members, so Down is disabled
        // while Up can run.
        assertFalse(GroupNodes.UI_HOOK_DOWN.isEnabled());
        AppFixture.run(GroupNodes.UI_HOOK_UP);
        assertEquals(rooms.get(1), floor.getMembers().iterator().next());
        // Undo puts the first room back at the front.
        AppFixture.run(Undo.UI_HOOK_UNDO);
        assertEquals(rooms.get(0), floor.getMembers().iterator().next());
    }

    @Test
    public void groupRulesAreKept() throws Exception
    {
        List<EgressAgentComp> groups = twoGroups();
        MerlinData data = AppFixture.app().getData();
        // a floor cannot change its group node, nor be reordered with objects of another group
        AppFixture.select(floor());
        assertFalse(ChangeGroupAction.UI_HOOK.isEnabled());
        AppFixture.select(groups.get(0), groups.get(0).getMembers().iterator().next());
        assertFalse(GroupNodes.UI_HOOK_UP.isEnabled());
        assertFalse(GroupNodes.UI_HOOK_WORKING.isEnabled());

        // a group node needs a name
        AppFixture.start(GroupNodes.UI_HOOK_NEW);
        NewGroupDlg<?> dlg = AppFixture.window(NewGroupDlg.class);
        AppFixture.type(dlg, JTextField.class, "");
        AppFixture.click(dlg, "OK");
        // An empty name brings up a message titled like the dialog itself; dismissing it leaves
        // the dialog open, so it must then be cancelled.
        AppFixture.click(AppFixture.dialog(dlg.getTitle()), "OK");
        AppFixture.click(dlg, "Cancel");

        // occupants of one movement group share their behavior: occupants of two behaviors make no group
        AppFixture.run("new behavior", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData d)
            {
                // Changes to MerlinData are bracketed by beginWrite and endWrite inside the op.
                d.beginWrite();
                d.behaviors.add(new Behavior("Other", new GotoExits()));
                d.endWrite();
            }
        });
        EgressAgent odd = groups.get(0).getMembers(EgressAgent.class).iterator().next();
        AppFixture.select(odd);
        SelectionEditorPanel props = AppFixture.find(AppFixture.app().getMainFrame().getContentPane(),
                SelectionEditorPanel.class, null);
        AppFixture.edt(() -> {
            // The second combo box of the selection editor is taken as the behavior chooser and
            // index 1 as the added behavior; the name check below confirms that choice.
            AppFixture.components(props, JComboBox.class).get(1).setSelectedIndex(1);
            return null;
        });
        AppFixture.settle();
        assertEquals("Other", odd.getBehavior().getName());
        AppFixture.select(groups.get(0));
        AppFixture.run(CreateSingleGroupAction.UI_HOOK);
        // Once its occupants have two behaviors, grouping the composite shows the Different
        // Behaviors message and leaves occGroups empty.
        AppFixture.click(AppFixture.dialog(Intl.intl("Different Behaviors")), "OK");
        assertTrue(data.occGroups.flatten(OccGroupObj.class).isEmpty());
    }
}
