package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.AppFixture;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.MerlinUDF;
import merlin.mv.ModelView;
import merlin.mv.gui.SelectionEditorPanel;
import merlin.unitsystem.SIUS;
import merlin.util.OccAreaListCellRenderer;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.scene3d.nativebuffered.SceneView;

public class OccupantsTest
{
    /** Drags a tool of the plan view's tool bar from one world point (x, y) to another, and waits for its work. */
    public static void drag(String tool, double x0, double y0, double x1, double y1) throws Exception
    {
        dragNoWait(tool, x0, y0, x1, y1);
        AppFixture.settle();
    }

    /** Drags a tool without waiting for the work it starts (which may ask the user first). */
    public static void dragNoWait(String tool, double x0, double y0, double x1, double y1) throws Exception
    {
        ModelView mv = AppFixture.app().getModelView();
        AppFixture.click(mv.getToolBar(), Intl.intl(tool));
        SceneView v = mv.getMainView();
        EventQueue.invokeLater(() -> {
            Point3d a = v.worldToScreen(new Point3d(x0, y0, 0)), b = v.worldToScreen(new Point3d(x1, y1, 0));
            int[][] evts = {{MouseEvent.MOUSE_MOVED, 0, (int)a.x, (int)a.y, 0},
                {MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1_DOWN_MASK, (int)a.x, (int)a.y, MouseEvent.BUTTON1},
                {MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1_DOWN_MASK, (int)b.x, (int)b.y, 0},
                {MouseEvent.MOUSE_RELEASED, 0, (int)b.x, (int)b.y, MouseEvent.BUTTON1}};
            for (int[] e : evts)
                v.dispatchEvent(new MouseEvent(v, e[0], System.currentTimeMillis(), e[1], e[2], e[3], 1, false, e[4]));
        });
        AppFixture.edt(() -> null);
    }

    /** Selects objects of the model, as a click in the navigation tree does. */
    public static void select(Object... objs) throws Exception
    {
        AppFixture.run("select", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data)
            {
                data.beginWrite();
                data.selection.set(objs);
                data.endWrite();
            }
        });
        AppFixture.settle();
    }

    /** A new model holding a room of w x h m at the origin, and that room. */
    public static EgressRoom room(double w, double h) throws Exception
    {
        MerlinData data = AppFixture.newModel();
        drag("Room", 0, 0, w, h);
        return data.floors.flatten(EgressRoom.class).iterator().next();
    }

    public static List<EgressAgent> occupants() throws Exception
    {
        MerlinData data = AppFixture.app().getData();
        data.beginRead();
        try {
            return new ArrayList<>(data.agents.flatten(EgressAgent.class));
        }
        finally {
            data.endRead();
        }
    }

    /** Waits for the showing message or question (a JOptionPane) with the given title. */
    public static JDialog dialog(String title) throws Exception
    {
        for (int i = 0; i < 100; i++) {
            JDialog d = AppFixture.edt(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog)w).getTitle())
                            && AppFixture.find((JDialog)w, javax.swing.JOptionPane.class, null) != null)
                        return (JDialog)w;
                return null;
            });
            if (d != null)
                return d;
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Types text into the first text field of a kind in a dialog, as a user does. */
    public static void type(java.awt.Container c, Class<? extends JTextField> kind, String text) throws Exception
    {
        AppFixture.edt(() -> {
            JTextField f = AppFixture.find(c, kind, null);
            f.setText(text);
            f.postActionEvent();
            return null;
        });
    }

    private static void tick(java.awt.Container c, String text) throws Exception
    {
        AppFixture.edt(() -> {
            AppFixture.find(c, JRadioButton.class, Intl.intl(text)).doClick();
            return null;
        });
    }

    public static <T> void collect(java.awt.Container c, Class<T> type, List<T> out)
    {
        for (java.awt.Component ch : c.getComponents()) {
            if (type.isInstance(ch))
                out.add(type.cast(ch));
            if (ch instanceof java.awt.Container)
                collect((java.awt.Container)ch, type, out);
        }
    }

    @Test
    public void addOccupantsByDensityToSelectedRoom() throws Exception
    {
        EgressRoom room = room(8, 4);
        AppFixture.start(AddOccupants.UI_HOOK);
        guiDialog dlg = AppFixture.window(guiDialog.class);
        tick(dlg, "By Density:");
        type(dlg, MerlinUDF.class, "2");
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
        assertEquals("Assembly, standing - 0.46 m\u00b2",
                OccAreaListCellRenderer.getOccAreaString(data.occAreas.getOccAreas().get(1), SIUS.getInstance()));
        room(0.3, 0.3);
        AppFixture.start(AddOccupants.UI_HOOK);
        AppFixture.click(AppFixture.window(guiDialog.class), "OK");
        AppFixture.click(dialog(Intl.intl("Insufficient space")), "OK");
        AppFixture.settle();
        assertEquals(0, occupants().size());

        room(8, 4);
        AppFixture.start(AddOccupants.UI_HOOK);
        AppFixture.click(AppFixture.window(guiDialog.class), "OK");
        AppFixture.settle();
        assertEquals(50, occupants().size());
        assertTrue(data.profiles.containsDeep(occupants().get(0).getProfile().getProfParent()));

        // no room selected: the command is off and adds nothing
        select();
        assertFalse(AddOccupants.UI_HOOK.isEnabled());
        AppFixture.run(AddOccupants.UI_HOOK);
        assertEquals(50, occupants().size());
    }

    @Test
    public void rectangleOfAgentsFillsTheRoomUnderIt() throws Exception
    {
        EgressRoom room = room(8, 8);
        drag("Add Occupants", 1, 1, 7, 7);
        assertEquals(10, occupants().size());
        for (EgressAgent a : occupants())
            assertSame(room, a.getRoom());
        // a rectangle beside the rooms adds nobody
        dragNoWait("Add Occupants", 9, 9, 12, 12);
        AppFixture.click(dialog(Intl.intl("Insufficient space")), "OK");
        AppFixture.settle();
        assertEquals(10, occupants().size());
    }

    @Test
    public void occupantSourcesFromRectangleAndRoom() throws Exception
    {
        EgressRoom room = room(8, 8);
        MerlinData data = AppFixture.app().getData();
        ModelView mv = AppFixture.app().getModelView();
        AppFixture.click(mv.getToolBar(), Intl.intl("Occupant Source"));
        tick(mv, "From rectangle");
        drag("Occupant Source", 1, 1, 3, 3);
        // from the room clicked with the tool, then its panel's Create
        tick(mv, "From room");
        drag("Occupant Source", 5, 5, 5, 5);
        AppFixture.edt(() -> {
            List<javax.swing.JButton> buttons = new ArrayList<>();
            collect(mv, javax.swing.JButton.class, buttons);
            buttons.removeIf(b -> !b.isShowing() || !Intl.intl("Create").equals(b.getText()));
            buttons.get(0).doClick();
            return null;
        });
        tick(mv, "From rectangle");
        // from the selected room through the menu
        select();
        assertFalse(AddOccupantSourceAction.UI_HOOK.isEnabled());
        select(room);
        AppFixture.run(AddOccupantSourceAction.UI_HOOK);
        List<OccSourceObj> sources = new ArrayList<>(data.occSources.flatten(OccSourceObj.class));
        assertEquals(3, sources.size());
        assertEquals(null, sources.get(0).get(OccSourceObj.PROP_COMPONENT));
        assertSame(room, sources.get(1).get(OccSourceObj.PROP_COMPONENT));
        assertSame(room, sources.get(2).get(OccSourceObj.PROP_COMPONENT));

        // the property panel of the sources (OccSourcePanel) sets their properties
        select(sources.toArray());
        SelectionEditorPanel props = AppFixture.find(AppFixture.app().getMainFrame().getContentPane(),
                SelectionEditorPanel.class, null);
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
        drag("Add Occupants", 1, 1, 7, 7);
        List<Point3d> before = new ArrayList<>();
        for (EgressAgent a : occupants())
            before.add(a.getLocation());
        select(room);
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
        select(empty);
        assertFalse(RandomizeOccPositions.UI_HOOK.isEnabled());
    }

    @Test
    public void reducePopulationOfTheSelectedRoom() throws Exception
    {
        EgressRoom room = room(8, 8);
        drag("Add Occupants", 1, 1, 7, 7);
        select(room);
        AppFixture.start(ReducePopulation.UI_HOOK);
        guiDialog dlg = AppFixture.window(guiDialog.class);
        type(dlg, guiIntField.class, "4");
        AppFixture.click(dlg, "OK");
        AppFixture.settle();
        assertEquals(4, occupants().size());
    }

    @Test
    public void reducePopulationRefusesMoreThanThereAre() throws Exception
    {
        EgressRoom room = room(8, 8);
        drag("Add Occupants", 1, 1, 7, 7);
        select(room);
        AppFixture.start(ReducePopulation.UI_HOOK);
        guiDialog dlg = AppFixture.window(guiDialog.class);
        type(dlg, guiIntField.class, "11");
        EventQueue.invokeLater(() -> AppFixture.find(dlg, javax.swing.JButton.class, "OK").doClick());
        JDialog msg = dialog(javax.swing.UIManager.getString("OptionPane.messageDialogTitle"));
        AppFixture.click(msg, "OK");
        assertTrue(AppFixture.edt(dlg::isShowing));
        type(dlg, guiIntField.class, "0");
        AppFixture.click(dlg, "OK");
        AppFixture.settle();
        assertEquals(0, occupants().size());
        select(room);
        assertFalse(ReducePopulation.UI_HOOK.isEnabled());
    }
}
