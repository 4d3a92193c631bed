/*
 * Drives the occupant commands of the running application through their dialogs, tools and
 * property panel, then checks the model's agents and occupant sources. Almost every test starts
 * from room(), which opens a new model and draws one room, so each test counts occupants in a
 * model of its own. The Add Occupants tool panel outlives the model, which is why one test resets
 * it in a finally block. Commands are launched through their UI hooks, and dialogs are answered by
 * button text looked up through Intl.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.Test;

import merlin.AppFixture;
import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.DistributionEditor;
import merlin.gui.MerlinUDF;
import merlin.gui.OccupancyPanel;
import merlin.mv.ModelView;
import merlin.mv.gui.SelectionEditorPanel;
import merlin.mv.gui.behaviors.BehaviorActionsTest;
import merlin.mv.tools.DrawToolsTest;
import merlin.unitsystem.SIUS;
import merlin.util.OccAreaListCellRenderer;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.util.stat.Urn;

public class OccupantsTest
{
    /** A new model holding a room of w x h m at the origin, and that room. */
    public static EgressRoom room(double w, double h) throws Exception
    {
        MerlinData data = AppFixture.newModel();
        AppFixture.drag("Room", 0, 0, w, h);
        // Every call opens a new model, so the flattened floors hold only the room just drawn, and
        // the first EgressRoom found is that room.
        return data.floors.flatten(EgressRoom.class).iterator().next();
    }

    public static List<EgressAgent> occupants() throws Exception
    {
        // Reads the app's current model each time, so it follows whatever model the latest room()
        // call opened rather than one captured earlier.
        return AppFixture.all(AppFixture.app().getData().agents, EgressAgent.class);
    }

    private static void tick(java.awt.Container c, String text) throws Exception
    {
        // The radio button is looked up by its localized label and clicked on the event thread,
        // where Swing components are meant to be touched.
        AppFixture.edt(() -> {
            AppFixture.find(c, JRadioButton.class, Intl.intl(text)).doClick();
            return null;
        });
    }

    /** The Reduce Population dialog on a room of ten occupants. */
    private static guiDialog reduceDialog() throws Exception
    {
        // An 8 x 8 m room under a 6 x 6 m drag of the Add Occupants tool takes the panel's count
        // of 10. The room is then selected, since Reduce Population is started on the selection.
        EgressRoom room = room(8, 8);
        AppFixture.drag("Add Occupants", 1, 1, 7, 7);
        AppFixture.select(room);
        AppFixture.start(ReducePopulation.UI_HOOK);
        return AppFixture.window(guiDialog.class);
    }

    @Test
    public void addOccupantsByDensityToSelectedRoom() throws Exception
    {
        EgressRoom room = room(8, 4);
        AppFixture.start(AddOccupants.UI_HOOK);
        guiDialog dlg = AppFixture.window(guiDialog.class);
        // Density is floor area per occupant: the 8 x 4 m room has 32 m², and 32 / 2 = 16
        // occupants, all of them placed in that room.
        tick(dlg, "By Density:");
        AppFixture.type(dlg, MerlinUDF.class, "2");
        AppFixture.click(dlg, "OK");
        AppFixture.settle();
        List<EgressAgent> agents = occupants();
        assertEquals(16, agents.size());
        for (EgressAgent a : agents)
            assertSame(room, a.getRoom());
    }

    @Test
    public void addOccupantsNeedsARoomWithSpaceAndTheModelsProfile() throws Exception
    {
        room(0.3, 0.3);
        // the dialog's profile survives a new model (the panel is kept): its occupants get the new model's profile
        AppFixture.start(AddOccupants.UI_HOOK);
        AppFixture.click(AppFixture.window(guiDialog.class), "Cancel");
        AppFixture.settle();
        // room types show their floor area per occupant
        MerlinData data = AppFixture.app().getData();
        // Each entry is shown as its name, a dash, and its area in the unit system passed in, here
        // SI.
        assertEquals("Assembly, standing - 0.46 m\u00b2",
                OccAreaListCellRenderer.getOccAreaString(data.occAreas.getOccAreas().get(1), SIUS.getInstance()));
        room(0.3, 0.3);
        AppFixture.start(AddOccupants.UI_HOOK);
        // OK on a 0.3 x 0.3 m room, only 0.09 m², raises the Insufficient space message, which has
        // to be dismissed before the count is read as 0.
        AppFixture.click(AppFixture.window(guiDialog.class), "OK");
        AppFixture.click(AppFixture.dialog(Intl.intl("Insufficient space")), "OK");
        AppFixture.settle();
        assertEquals(0, occupants().size());

        // A fresh 8 x 4 m room with the dialog's default setting gets 50 occupants, and their
        // profile's parent must be one of the model's own profiles.
        room(8, 4);
        AppFixture.start(AddOccupants.UI_HOOK);
        AppFixture.click(AppFixture.window(guiDialog.class), "OK");
        AppFixture.settle();
        assertEquals(50, occupants().size());
        assertTrue(data.profiles.containsDeep(occupants().get(0).getProfile().getProfParent()));

        // no room selected: the command is off and adds nothing
        AppFixture.select();
        assertFalse(AddOccupants.UI_HOOK.isEnabled());
        // Running the disabled hook anyway is expected to leave the count at 50.
        AppFixture.run(AddOccupants.UI_HOOK);
        assertEquals(50, occupants().size());
    }

    @Test
    public void addOccupantsKeepsItsDialogOpenOnAnInvalidCount() throws Exception
    {
        EgressRoom room = room(8, 4);
        AppFixture.start(AddOccupants.UI_HOOK);
        guiDialog dlg = AppFixture.window(guiDialog.class);
        // The count field is the dialog's first guiIntField. It is written directly with setText,
        // so the negative value is only tested when OK is pressed.
        guiIntField count = AppFixture.edt(() -> AppFixture.find(dlg, guiIntField.class, null));
        AppFixture.edt(() -> {
            count.setText("-5");
            return null;
        });
        AppFixture.click(dlg, "OK");
        // The refusal comes in a message box under Swing's standard message dialog title, and the
        // Add Occupants dialog stays open so the count can be corrected.
        assertEquals("Value must be at least 0.",
                AppFixture.answer(javax.swing.UIManager.getString("OptionPane.messageDialogTitle"), "OK"));
        assertTrue(AppFixture.edt(dlg::isShowing));
        // After the count is corrected to 3, the same dialog accepts OK and adds exactly 3
        // occupants.
        AppFixture.enter(count, "3");
        AppFixture.click(dlg, "OK");
        AppFixture.settle();
        assertEquals(3, occupants().size());
        // Escape after a new invalid entry closes the dialog with no message
        AppFixture.select(room);
        AppFixture.start(AddOccupants.UI_HOOK);
        guiDialog again = AppFixture.window(guiDialog.class);
        guiIntField field = AppFixture.edt(() -> AppFixture.find(again, guiIntField.class, null));
        AppFixture.edt(() -> {
            field.setText("-5");
            return field.requestFocusInWindow();
        });
        // Escape is dispatched only once the field owns focus, so it reaches the field as a real
        // key press would. Closing must then show no range message and add nobody, leaving 3.
        AppFixture.await("focus", field::isFocusOwner);
        AppFixture.edt(() -> {
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        AppFixture.settle();
        assertFalse(AppFixture.edt(again::isShowing));
        assertFalse(AppFixture.edt(AppFixture::messageShowing));
        assertEquals(3, occupants().size());
    }

    @Test
    public void occupantsOfAHiddenFloorAreNeitherShownNorPicked() throws Exception
    {
        // newFloor(3) adds a second floor, and the room and ten occupants drawn next land off the
        // first floor. Occupant 0 is therefore the one later hidden.
        room(8, 8);
        MerlinData data = AppFixture.app().getData();
        DrawToolsTest.newFloor(3);
        AppFixture.drag("Room", 10, 0, 18, 8);
        AppFixture.drag("Add Occupants", 11, 1, 17, 7);
        EgressAgent upstairs = occupants().get(0);
        Point3d p = upstairs.getLocation();
        // Making the first floor active hides the other floor's occupants, so a zero-length Select
        // drag at the occupant's own location picks nothing.
        AppFixture.select(new ArrayList<>(data.floors.getMembers(Floor.class)).get(0));
        AppFixture.run(SetActiveFloor.UI_HOOK);
        assertFalse(AppFixture.edt(() -> data.isVisible(upstairs)));
        AppFixture.drag("Select", p.x, p.y, p.x, p.y);
        assertTrue(data.selection.getSelected(Object.class).isEmpty());
        // Once all floors are shown, the same click selects exactly that one occupant.
        AppFixture.run(ShowAllFloors.UI_HOOK);
        AppFixture.drag("Select", p.x, p.y, p.x, p.y);
        assertTrue(AppFixture.edt(() -> data.isVisible(upstairs)));
        assertEquals(Collections.singletonList(upstairs), new ArrayList<>(data.selection.getSelected(Object.class)));
    }

    @Test
    public void rectangleOfAgentsFillsTheRoomUnderIt() throws Exception
    {
        EgressRoom room = room(8, 8);
        AppFixture.drag("Add Occupants", 1, 1, 7, 7);
        // The 6 x 6 m drag inside the 8 x 8 m room receives the panel's count of 10, all of them
        // in that room.
        assertEquals(10, occupants().size());
        for (EgressAgent a : occupants())
            assertSame(room, a.getRoom());
        // a rectangle beside the rooms adds nobody
        AppFixture.dragNoWait(9, 9, 12, 12);
        AppFixture.click(AppFixture.dialog(Intl.intl("Insufficient space")), "OK");
        AppFixture.settle();
        assertEquals(10, occupants().size());
    }

    /** Sets the Add Occupants tool's panel: the occupant count, and the one profile and behavior of them all. */
    @SuppressWarnings("unchecked")
    private static void rectanglePanel(int count, OccProfile profile, Behavior behavior) throws Exception
    {
        // Picking the tool shows its OccupancyPanel in the model view, where it is then found.
        AppFixture.tool("Add Occupants");
        OccupancyPanel panel = AppFixture.edt(() -> AppFixture.find(AppFixture.app().getModelView(), OccupancyPanel.class, null));
        AppFixture.edt(() -> {
            // The panel's first DistributionEditor holds the profile distribution and the second
            // holds the behavior distribution. A one-item Urn gives every new occupant that single
            // item.
            List<DistributionEditor> eds = AppFixture.components(panel, DistributionEditor.class);
            eds.get(0).setValue(new Urn<OccProfile>(profile));
            eds.get(1).setValue(new Urn<Behavior>(behavior));
            return null;
        });
        // The count is entered through the panel's int field after both distributions are set.
        AppFixture.enter(AppFixture.edt(() -> AppFixture.find(panel, guiIntField.class, null)), String.valueOf(count));
    }

    @Test
    public void rectangleOfAgentsTakesTheCountProfileAndBehaviorOfItsPanel() throws Exception
    {
        room(8, 8);
        MerlinData data = AppFixture.app().getData();
        OccProfile profile = new ArrayList<>(AppFixture.all(data.profiles, OccProfile.class)).get(0);
        Behavior behavior = BehaviorActionsTest.newBehavior("Visitors");
        // The panel outlives the model, so the finally block restores a count of 10 and the
        // model's first behavior. Other tests rely on that count when they drag out 10 occupants.
        try {
            rectanglePanel(4, profile, behavior);
            // Four occupants, taken from the count. Each one's profile has the chosen profile as
            // its parent, and each holds the very behavior object chosen.
            AppFixture.drag(1, 1, 7, 7);
            assertEquals(4, occupants().size());
            for (EgressAgent a : occupants()) {
                assertSame(profile, a.getProfile().getProfParent());
                assertSame(behavior, a.getBehavior());
            }
        }
        finally {
            rectanglePanel(10, profile, AppFixture.all(data.behaviors, Behavior.class).get(0));
        }
    }

    @Test
    public void speedTypedInThePropertyPanelIsGivenToTheSelectedOccupants() throws Exception
    {
        room(8, 8);
        AppFixture.drag("Add Occupants", 1, 1, 7, 7);
        List<EgressAgent> agents = occupants();
        // Two of the ten occupants are selected. The Speed: label in the property panel is clicked
        // before its first MerlinUDF is found and typed into.
        AppFixture.select(agents.get(0), agents.get(1));
        SelectionEditorPanel props = AppFixture.find(AppFixture.app().getMainFrame().getContentPane(),
                SelectionEditorPanel.class, null);
        AppFixture.click(props, Intl.intl("Speed:"));
        AppFixture.settle();
        AppFixture.enter(AppFixture.edt(() -> AppFixture.find(props, MerlinUDF.class, null)), "1.5");
        AppFixture.settle();
        // Only indexes 0 and 1, the selected pair, read 1.5 m/s. Index 2 keeps its own speed.
        for (int i = 0; i < 3; i++)
            assertEquals(i < 2, agents.get(i).getMaxSpeed().getValue(SI.METER.divide(SI.SECOND)) == 1.5);
        // occupants of different speeds take the typed speed too
        AppFixture.select(agents.get(1), agents.get(2));
        AppFixture.enter(AppFixture.edt(() -> AppFixture.find(props, MerlinUDF.class, null)), "2");
        AppFixture.settle();
        // This selection mixes 1.5 m/s with an untouched speed. Typing 2 must not crash, must give
        // indexes 1 and 2 a speed of 2 m/s, and must leave index 0 at 1.5.
        AppFixture.assertNoCrash();
        for (int i = 0; i < 3; i++)
            assertEquals(i > 0, agents.get(i).getMaxSpeed().getValue(SI.METER.divide(SI.SECOND)) == 2);
    }

    @Test
    public void occupantSourcesFromRectangleAndRoom() throws Exception
    {
        EgressRoom room = room(8, 8);
        MerlinData data = AppFixture.app().getData();
        ModelView mv = AppFixture.app().getModelView();
        // The toolbar button selects the Occupant Source tool, whose From rectangle and From room
        // radio buttons sit in the model view. The first source comes from a 2 x 2 m rectangle and
        // so has no component.
        AppFixture.click(mv.getToolBar(), Intl.intl("Occupant Source"));
        tick(mv, "From rectangle");
        AppFixture.drag("Occupant Source", 1, 1, 3, 3);
        // from the room clicked with the tool, then its panel's Create
        tick(mv, "From room");
        AppFixture.drag("Occupant Source", 5, 5, 5, 5);
        // Of all the model view's buttons, only the showing ones labelled Create are kept, and the
        // first of them is clicked to create the second source.
        AppFixture.edt(() -> {
            List<javax.swing.JButton> buttons = AppFixture.components(mv, javax.swing.JButton.class);
            buttons.removeIf(b -> !b.isShowing() || !Intl.intl("Create").equals(b.getText()));
            buttons.get(0).doClick();
            return null;
        });
        tick(mv, "From rectangle");
        // from the selected room through the menu
        AppFixture.select();
        // With nothing selected the menu command is disabled. With the room selected it adds the
        // third source.
        assertFalse(AddOccupantSourceAction.UI_HOOK.isEnabled());
        AppFixture.select(room);
        AppFixture.run(AddOccupantSourceAction.UI_HOOK);
        List<OccSourceObj> sources = new ArrayList<>(data.occSources.flatten(OccSourceObj.class));
        // Sources come back in creation order: the rectangle source has a null component, and both
        // room sources refer to the room itself.
        assertEquals(3, sources.size());
        assertEquals(null, sources.get(0).get(OccSourceObj.PROP_COMPONENT));
        assertSame(room, sources.get(1).get(OccSourceObj.PROP_COMPONENT));
        assertSame(room, sources.get(2).get(OccSourceObj.PROP_COMPONENT));

        // the property panel of the sources (OccSourcePanel) sets their properties
        AppFixture.select(sources.toArray());
        SelectionEditorPanel props = AppFixture.find(AppFixture.app().getMainFrame().getContentPane(),
                SelectionEditorPanel.class, null);
        // The first combo box in the property panel is set to No, and every selected source is
        // then expected to have flow-rate enforcement off.
        JComboBox<?> enforce = AppFixture.edt(() -> AppFixture.find(props, JComboBox.class, null));
        AppFixture.edt(() -> {
            enforce.setSelectedItem(Intl.intl("No"));
            return null;
        });
        AppFixture.settle();
        for (OccSourceObj s : sources)
            assertFalse(s.get(OccSourceObj.PROP_ENFORCE_FLOWRATE));
    }

    @Test
    public void randomizePositionsKeepsOccupantsInTheirRoom() throws Exception
    {
        EgressRoom room = room(8, 8);
        AppFixture.drag("Add Occupants", 1, 1, 7, 7);
        // Starting locations are kept for comparison. Each of the 10 occupants must move, yet stay
        // in the same room.
        List<Point3d> before = new ArrayList<>();
        for (EgressAgent a : occupants())
            before.add(a.getLocation());
        AppFixture.select(room);
        AppFixture.start(RandomizeOccPositions.UI_HOOK);
        AppFixture.click(AppFixture.window(guiDialog.class), "OK");
        AppFixture.settle();
        List<EgressAgent> after = occupants();
        assertEquals(10, after.size());
        for (int i = 0; i < after.size(); i++) {
            assertNotEquals(before.get(i), after.get(i).getLocation());
            assertSame(room, after.get(i).getRoom());
        }
        // a room without occupants gives nothing to randomize
        EgressRoom empty = room(4, 4);
        // room(4, 4) opens a new model, so this room has no occupants and the command is disabled
        // for it.
        AppFixture.select(empty);
        assertFalse(RandomizeOccPositions.UI_HOOK.isEnabled());
    }

    @Test
    public void reducePopulationOfTheSelectedRoom() throws Exception
    {
        guiDialog dlg = reduceDialog();
        // Entering 4 leaves 4 of the 10 occupants, so 6 are removed.
        AppFixture.type(dlg, guiIntField.class, "4");
        AppFixture.click(dlg, "OK");
        AppFixture.settle();
        assertEquals(4, occupants().size());
    }

    @Test
    public void reducePopulationRefusesMoreThanThereAreAndRemovesAll() throws Exception
    {
        guiDialog dlg = reduceDialog();
        // 11 is more than the 10 occupants present. Once the message is dismissed, the field holds
        // 10 again.
        AppFixture.type(dlg, guiIntField.class, "11");
        AppFixture.answer(javax.swing.UIManager.getString("OptionPane.messageDialogTitle"), "OK");
        assertEquals(10, (int)AppFixture.edt(() -> AppFixture.find(dlg, guiIntField.class, null).getValue()));
        // A count of 0 removes every occupant, and the room, now empty, no longer enables the
        // command.
        AppFixture.type(dlg, guiIntField.class, "0");
        AppFixture.click(dlg, "OK");
        AppFixture.settle();
        assertEquals(0, occupants().size());
        AppFixture.select(AppFixture.rooms().get(0));
        assertFalse(ReducePopulation.UI_HOOK.isEnabled());
    }
}
