package merlin.mv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.Test;

import merlin.AppFixture;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.NewFloor;
import merlin.actions.ShowAllFloors;
import merlin.actions.Undo;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.geom.Geometry;
import merlin.gui.FloorComboBox;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.scene3d.nativebuffered.SceneView;
import thunderheadeng.units.UnitDouble;

/** Drawing rooms, doors, stairs and measurement regions with the model view's tools, on the active floor. */
public class DrawToolsTest
{
    /** A fresh model, shown in the plan view. */
    public static MerlinData model() throws Exception
    {
        MerlinData d = AppFixture.newModel();
        view();
        return d;
    }

    /** Shows 20 m around (5, 5) in the plan view. */
    public static void view() throws Exception
    {
        AppFixture.settle();
        SceneView v = AppFixture.app().getModelView().getMainView();
        AppFixture.edt(() -> {
            v.getCamera().setPlanView(5, 5, 20);
            return null;
        });
    }

    /** Presses the tool bar button of a tool. */
    public static void tool(String name) throws Exception
    {
        AbstractButton b = AppFixture.find(AppFixture.app().getModelView().getToolBar(), AbstractButton.class, Intl.intl(name));
        AppFixture.edt(() -> {
            b.doClick();
            return null;
        });
    }

    static void mouse(int id, double x, double y) throws Exception
    {
        SceneView v = AppFixture.app().getModelView().getMainView();
        AppFixture.edt(() -> {
            Point3d s = v.worldToScreen(new Point3d(x, y, 0));
            v.dispatchEvent(new MouseEvent(v, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_MOVED ? 0
                    : MouseEvent.BUTTON1_DOWN_MASK, (int) Math.round(s.x), (int) Math.round(s.y), 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    /** Presses the mouse at one point of the plan, drags it to another and releases it there. */
    public static void drag(double x0, double y0, double x1, double y1) throws Exception
    {
        mouse(MouseEvent.MOUSE_MOVED, x0, y0);
        mouse(MouseEvent.MOUSE_PRESSED, x0, y0);
        mouse(MouseEvent.MOUSE_DRAGGED, (x0 + x1) / 2, (y0 + y1) / 2);
        mouse(MouseEvent.MOUSE_DRAGGED, x1, y1);
        mouse(MouseEvent.MOUSE_RELEASED, x1, y1);
        AppFixture.settle();
    }

    /** Adds a floor through Model > New Floor, typing its Z location. */
    public static void newFloor(double z) throws Exception
    {
        AppFixture.start(NewFloor.UI_HOOK);
        guiDialog dlg = AppFixture.window(guiDialog.class);
        AppFixture.edt(() -> {
            AppFixture.find(dlg, guiUnitDoubleField.class, null).setValue(new UnitDouble(z, SI.METER));
            return null;
        });
        AppFixture.click(dlg, "OK");
        AppFixture.settle();
    }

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

    /** The objects of a type in the floors, in tree order. */
    public static <T> List<T> all(MerlinData d, Class<T> type) throws Exception
    {
        AppFixture.settle();
        d.beginRead();
        try {
            return new ArrayList<T>(d.floors.getDeepMembers(type));
        }
        finally {
            d.endRead();
        }
    }

    public static double area(EgressRoom r)
    {
        return r.getArea().getValue(Geometry.AREA_UNIT);
    }

    /** The field that follows a label in its panel. */
    public static Component field(Container c, String label)
    {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof JLabel && label.equals(((JLabel) cs[i]).getText()) && i + 1 < cs.length)
                return cs[i + 1];
            Component f = cs[i] instanceof Container ? field((Container) cs[i], label) : null;
            if (f != null)
                return f;
        }
        return null;
    }

    /** Answers the message box that the program shows with the given button; returns its message. */
    public static String answer(String button) throws Exception
    {
        for (int i = 0; i < 200; i++) {
            JOptionPane pane = AppFixture.edt(() -> {
                for (Window w : Window.getWindows()) {
                    JOptionPane p = w instanceof JDialog && w.isShowing() ? AppFixture.find((JDialog) w, JOptionPane.class, null) : null;
                    if (p != null)
                        return p;
                }
                return null;
            });
            if (pane != null) {
                AppFixture.click(pane, button);
                return String.valueOf(pane.getMessage());
            }
            Thread.sleep(100);
        }
        fail("no message box");
        return null;
    }

    @Test
    public void roomToolDrawsOnActiveFloorAndSubtractToolCuts() throws Exception
    {
        MerlinData d = model();
        tool("Room");
        drag(0, 0, 4, 4);
        drag(2, 0, 6, 4); // the new room takes the overlap from the first
        List<EgressRoom> rooms = all(d, EgressRoom.class);
        assertEquals(2, rooms.size());
        assertEquals(8, area(rooms.get(0)), 0.2);
        assertEquals(16, area(rooms.get(1)), 0.2);

        tool("Subtract");
        drag(5, -1, 7, 5);
        assertEquals(12, area(all(d, EgressRoom.class).get(1)), 0.2);
        AppFixture.run(Undo.UI_HOOK_UNDO);
        assertEquals(16, area(all(d, EgressRoom.class).get(1)), 0.2);
        drag(-1, -1, 2, 5); // all of the first room
        rooms = all(d, EgressRoom.class);
        assertEquals(1, rooms.size());
        assertEquals(16, area(rooms.get(0)), 0.2);

        newFloor(3);
        tool("Room");
        drag(0, 0, 4, 4);
        EgressRoom upper = all(d, EgressRoom.class).get(1);
        assertEquals(3, upper.getBounds().getMinZ(), 1e-9);
        assertEquals(3, upper.getBounds().getMaxZ(), 1e-9);
    }

    @Test
    public void roomToolSnapsToTheCornersOfImportedFaces() throws Exception
    {
        MerlinData d = model();
        merlin.actions.ExtractFloor2DTest.importObj("v 1.03 0 -1.07", "v 3.97 0 -1.07", "v 3.97 0 -2.93", "v 1.03 0 -2.93",
                "f 1 2 3 4");
        tool("Room");
        drag(1.1, 1.1, 3.9, 2.9);
        thunderheadeng.geometry.AABox box = all(d, EgressRoom.class).get(0).getBounds();
        assertEquals(1.03, box.getMinX(), 1e-9);
        assertEquals(2.93, box.getMaxY(), 1e-9);
    }

    @Test
    public void doorToolMakesDoorsOnRoomEdgesOnly() throws Exception
    {
        MerlinData d = model();
        tool("Room");
        drag(0, 0, 4, 4);
        drag(4, 0, 8, 4);
        tool("Door");
        drag(3, 2, 3, 3); // inside a room, on no edge
        assertTrue(all(d, EgressDoor.class).isEmpty());
        drag(4, 1, 4, 2.5);
        List<EgressDoor> doors = all(d, EgressDoor.class);
        assertEquals(1, doors.size());
        assertFalse(doors.get(0).isExit());
        assertEquals(1.5, doors.get(0).getWidth(), 0.1);
        drag(0, 1, 0, 2); // on the outer wall: an exit
        assertTrue(all(d, EgressDoor.class).get(1).isExit());
    }

    @Test
    public void stairToolJoinsFloorsWithTheTreadOfItsPanel() throws Exception
    {
        MerlinData d = model();
        tool("Room");
        drag(0, 0, 4, 4);
        newFloor(3);
        tool("Room");
        drag(8, 0, 12, 4);
        AppFixture.run(ShowAllFloors.UI_HOOK);
        tool("Stair");
        Container panel = AppFixture.app().getModelView();
        AppFixture.edt(() -> {
            ((guiUnitDoubleField) field(panel, Intl.intl("Tread Rise:"))).setValue(new UnitDouble(6, NonSI.INCH));
            ((guiUnitDoubleField) field(panel, Intl.intl("Tread Run:"))).setValue(new UnitDouble(12, NonSI.INCH));
            return null;
        });
        drag(4, 2, 13, 2); // the second point on no room edge
        assertTrue(all(d, EgressStair.class).isEmpty());
        drag(4, 2, 8, 2);
        List<EgressStair> stairs = all(d, EgressStair.class);
        assertEquals(1, stairs.size());
        assertEquals(6, stairs.get(0).getRise().getValue(NonSI.INCH), 1e-6);
        assertEquals(12, stairs.get(0).getRun().getValue(NonSI.INCH), 1e-6);
        assertEquals(0, stairs.get(0).getBounds().getMinZ(), 1e-6);
        assertEquals(3, stairs.get(0).getBounds().getMaxZ(), 1e-6);
    }

    @Test
    public void regionToolAndFloorChoice() throws Exception
    {
        MerlinData d = model();
        tool("Region");
        drag(1, 1, 3, 2);
        assertEquals(1, d.regions.getDeepMembers(MeasurementRegionObj.class).size());

        newFloor(3);
        newFloor(3); // a floor is there already
        assertTrue(answer("OK").contains(Intl.intl("There already is a floor at that Z location.")));
        AppFixture.settle();
        assertEquals(2, d.floors.getMembers().size());
        List<Floor> floors = new ArrayList<Floor>(d.floors.getMembers(Floor.class));
        Floor ground = floors.get(0), upper = floors.get(1);
        assertTrue(upper == d.floors.getActive());

        JComboBox<?> combo = AppFixture.find(AppFixture.app().getModelView().getToolBar(), FloorComboBox.class, null);
        AppFixture.edt(() -> {
            combo.setSelectedItem(ground);
            return null;
        });
        AppFixture.settle();
        assertTrue(ground == d.floors.getActive());
        assertFalse(upper.isVisible());
        tool("Room");
        drag(0, 0, 2, 2);
        assertEquals(0, all(d, EgressRoom.class).get(0).getBounds().getMaxZ(), 1e-9);
        AppFixture.run(ShowAllFloors.UI_HOOK);
        assertTrue(upper.isVisible());
    }
    @Test
    public void polygonRoomToolClosesOnTheFirstVertexOrADoubleClick() throws Exception
    {
        MerlinData d = model();
        tool("Polygon Room");
        for (double[] p : new double[][] {{10, 0}, {12, 0}, {10, 0}}) // closed with two vertices: no room
            drag(p[0], p[1], p[0], p[1]);
        assertTrue(all(d, EgressRoom.class).isEmpty());
        for (double[] p : new double[][] {{0, 0}, {4, 0}, {4, 3}, {0, 0}})
            drag(p[0], p[1], p[0], p[1]);
        assertEquals(6, area(all(d, EgressRoom.class).get(0)), 0.2);
        drag(4, 0, 4, 0);
        drag(8, 0, 8, 0);
        drag(8, 4, 8, 4);
        SceneView v = AppFixture.app().getModelView().getMainView();
        AppFixture.edt(() -> { // the second click of a double-click
            Point3d s = v.worldToScreen(new Point3d(8, 4, 0));
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
                v.dispatchEvent(new MouseEvent(v, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK,
                        (int) Math.round(s.x), (int) Math.round(s.y), 2, false, MouseEvent.BUTTON1));
            return null;
        });
        assertEquals(8, area(all(d, EgressRoom.class).get(1)), 0.2);
    }

    @Test
    public void rampToolJoinsTwoRoomEdges() throws Exception
    {
        MerlinData d = model();
        tool("Room");
        drag(0, 0, 4, 4);
        newFloor(1);
        tool("Room");
        drag(12, 0, 16, 4);
        AppFixture.run(ShowAllFloors.UI_HOOK);
        tool("Ramp");
        drag(4, 2, 12, 2);
        List<EgressCorridor> ramps = all(d, EgressCorridor.class);
        assertEquals(1, ramps.size());
        assertFalse(ramps.get(0) instanceof EgressStair);
        assertEquals("Ramp00", ramps.get(0).getName());
        assertEquals(1, ramps.get(0).getBounds().getMaxZ(), 1e-6);
    }
}
