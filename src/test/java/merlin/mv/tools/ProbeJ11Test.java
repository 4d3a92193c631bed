package merlin.mv.tools;

import java.awt.event.MouseEvent;
import javax.swing.AbstractButton;
import javax.vecmath.Point3d;
import org.junit.Test;
import merlin.AppFixture;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.*;
import thunderheadeng.scene3d.nativebuffered.SceneView;

public class ProbeJ11Test
{
    static void tool(String name) throws Exception {
        MerlinApp app = AppFixture.app();
        AbstractButton b = AppFixture.find(app.getModelView().getToolBar(), AbstractButton.class, Intl.intl(name));
        AppFixture.edt(() -> { b.doClick(); return null; });
    }
    static void mouse(int id, double x, double y) throws Exception {
        SceneView v = AppFixture.app().getModelView().getMainView();
        AppFixture.edt(() -> {
            Point3d s = v.worldToScreen(new Point3d(x, y, 0));
            v.dispatchEvent(new MouseEvent(v, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK,
                (int) Math.round(s.x), (int) Math.round(s.y), 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }
    static void drag(double x0, double y0, double x1, double y1) throws Exception {
        mouse(MouseEvent.MOUSE_MOVED, x0, y0);
        mouse(MouseEvent.MOUSE_PRESSED, x0, y0);
        mouse(MouseEvent.MOUSE_DRAGGED, (x0 + x1) / 2, (y0 + y1) / 2);
        mouse(MouseEvent.MOUSE_DRAGGED, x1, y1);
        mouse(MouseEvent.MOUSE_RELEASED, x1, y1);
        AppFixture.settle();
    }
    static void dump(MerlinData d) throws Exception {
        AppFixture.settle();
        d.beginRead();
        for (IEgressComp c : d.floors.getDeepMembers(IEgressComp.class))
            System.out.println("  " + c.getClass().getSimpleName() + " " + c.getName() + " " + c.getBounds()
                + (c instanceof EgressRoom ? " area=" + ((EgressRoom) c).getArea() : ""));
        d.endRead();
    }

    public void probe() throws Exception
    {
        MerlinData d = AppFixture.newModel();
        SceneView v = AppFixture.app().getModelView().getMainView();
        AppFixture.edt(() -> { v.getCamera().setPlanView(5, 5, 30); return null; });
        System.out.println("size " + v.getSize() + " px " + v.getPixelSize());
        tool("Room");
        drag(0, 0, 4, 4);
        drag(4, 0, 8, 4);
        dump(d);
        tool("Door");
        drag(4, 1, 4, 2.5);
        dump(d);
        d.beginRead();
        for (EgressRoom r : d.floors.getDeepMembers(EgressRoom.class)) {
            thunderheadeng.geometry.objs.IGeom g = r.getGeom().flatten().getLocalGeom();
            System.out.println("geom " + g.getClass() + " segs=" + thunderheadeng.geometry.objs.GeomUtil.convertToLineSegs(0, g));
        }
        d.endRead();
        AppFixture.start(merlin.actions.NewFloor.UI_HOOK);
        thunderheadeng.gui.guiDialog dlg = AppFixture.window(thunderheadeng.gui.guiDialog.class);
        AppFixture.edt(() -> { AppFixture.find(dlg, thunderheadeng.gui.guiUnitDoubleField.class, null).setValue(new thunderheadeng.units.UnitDouble(3, org.jscience.physics.units.SI.METER)); return null;});
        AppFixture.click(dlg, "OK");
        AppFixture.settle();
        System.out.println("floors " + d.floors.getMembers() + " active " + d.floors.getActive());
        tool("Room");
        drag(12, 0, 16, 4);
        AppFixture.run(merlin.actions.ShowAllFloors.UI_HOOK);
        dump(d);
        tool("Stair");
        drag(8, 2, 12, 2);
        dump(d);
        tool("Region");
        drag(1, 1, 2, 2);
        System.out.println("regions " + d.regions.getDeepMembers(merlin.data.MeasurementRegionObj.class));
        AppFixture.assertNoCrash();
        // ops
        EgressRoom r0 = room(d, "Room00"), r1 = room(d, "Room01");
        select(r0, r1);
        System.out.println("merge enabled " + merlin.actions.geomops.MergeGeom.UI_HOOK.isEnabled());
        AppFixture.run(merlin.actions.geomops.MergeGeom.UI_HOOK);
        dump(d);
        select(d.floors.getDeepMembers(EgressStair.class).iterator().next());
        System.out.println("conv enabled " + merlin.actions.ConvertToRoom.UI_HOOK.isEnabled());
        AppFixture.run(merlin.actions.ConvertToRoom.UI_HOOK);
        dump(d);
        AppFixture.run(merlin.actions.Undo.UI_HOOK_UNDO);
        dump(d);
        AppFixture.run(merlin.actions.Undo.UI_HOOK_UNDO);
        dump(d);
        AppFixture.run(merlin.actions.Undo.UI_HOOK_REDO);
        dump(d);
    }
    static void newFloor(double z) throws Exception {
        AppFixture.start(merlin.actions.NewFloor.UI_HOOK);
        thunderheadeng.gui.guiDialog dlg = AppFixture.window(thunderheadeng.gui.guiDialog.class);
        AppFixture.edt(() -> { AppFixture.find(dlg, thunderheadeng.gui.guiUnitDoubleField.class, null).setValue(new thunderheadeng.units.UnitDouble(z, org.jscience.physics.units.SI.METER)); return null;});
        AppFixture.click(dlg, "OK");
        AppFixture.settle();
    }
    @Test
    public void probe3() throws Exception
    {
        MerlinData d = DrawToolsTest.model();
        DrawToolsTest.tool("Room");
        DrawToolsTest.drag(0, 0, 2, 2);
        DrawToolsTest.drag(2, 0, 6, 2);
        DrawToolsTest.newFloor(3);
        DrawToolsTest.tool("Room");
        DrawToolsTest.drag(0, 0, 6, 2);
        DrawToolsTest.tool("Door");
        DrawToolsTest.drag(2, 0.5, 2, 1.5);
        dump(d);
        for (EgressDoor dr : DrawToolsTest.all(d, EgressDoor.class)) System.out.println("door rooms " + dr.getRoom1() + " " + dr.getRoom2() + " thin " + dr.isThin());
    }
    public void probe2() throws Exception
    {
        MerlinData d = AppFixture.newModel();
        SceneView v = AppFixture.app().getModelView().getMainView();
        AppFixture.edt(() -> { v.getCamera().setPlanView(5, 5, 30); return null; });
        tool("Room");
        drag(0, 0, 2, 2);
        drag(2, 0, 6, 2);
        drag(0, 4, 2, 6);
        tool("Door");
        drag(2, 0.5, 2, 1.5);
        newFloor(3);
        tool("Room");
        drag(0, 0, 6, 2);
        dump(d);
        select(room(d, "Room00"));
        System.out.println("elev enabled " + merlin.actions.CreateElevator.UI_HOOK.isEnabled());

        AppFixture.start(merlin.actions.CreateElevator.UI_HOOK);
        merlin.gui.NewElevatorDlg dlg = AppFixture.window(merlin.gui.NewElevatorDlg.class);
        AppFixture.click(dlg, "OK");
        Thread.sleep(1500);
        for (java.awt.Window w : java.awt.Window.getWindows()) if (w.isShowing() && w instanceof javax.swing.JDialog) {
            javax.swing.JOptionPane op = AppFixture.find((javax.swing.JDialog) w, javax.swing.JOptionPane.class, null);
            System.out.println("DIALOG " + ((javax.swing.JDialog) w).getTitle() + " " + (op == null ? "" : op.getMessage()));
            if (op != null) AppFixture.click((javax.swing.JDialog) w, "Yes");
        }
        AppFixture.settle();
        dump(d);
        System.out.println("elevators " + d.elevators.getDeepMembers(merlin.data.egress.elevators.Elevator.class));
        for (merlin.data.egress.elevators.ElevatorRoom er : d.elevators.getDeepMembers(merlin.data.egress.elevators.ElevatorRoom.class)) System.out.println("  eroom " + er.getBounds() + " doors " + er.getDoors());
        // separate, cleanup, close gaps, delete
        select(room(d, "Room01"));
        System.out.println("sep/cleanup/gaps/setz/delete enabled " + merlin.actions.geomops.SeparateGeom.UI_HOOK.isEnabled()+ merlin.actions.geomops.CleanupRooms.UI_HOOK.isEnabled()
          + merlin.actions.CloseGapsAction.UI_HOOK.isEnabled() + merlin.actions.SetZAction.UI_HOOK.isEnabled() + merlin.actions.Delete.UI_HOOK.isEnabled());
        AppFixture.run(merlin.actions.geomops.SeparateGeom.UI_HOOK);
        AppFixture.run(merlin.actions.geomops.CleanupRooms.UI_HOOK);
        dump(d);
        AppFixture.start(merlin.actions.CloseGapsAction.UI_HOOK);
        Thread.sleep(1000);
        for (java.awt.Window w : java.awt.Window.getWindows()) if (w.isShowing()) System.out.println("win " + w);
        AppFixture.closeDialogs();
        AppFixture.settle();
        select(room(d, "Room01"));
        AppFixture.start(merlin.actions.SetZAction.UI_HOOK);
        merlin.gui.SetZDialog zd = AppFixture.window(merlin.gui.SetZDialog.class);
        AppFixture.click(zd, "OK");
        AppFixture.settle();
        dump(d);
        select(room(d, "Room01"));
        AppFixture.run(merlin.actions.Delete.UI_HOOK);
        dump(d);
        AppFixture.assertNoCrash();
    }
    static EgressRoom room(MerlinData d, String name) throws Exception {
        d.beginRead();
        try {
            for (EgressRoom r : d.floors.getDeepMembers(EgressRoom.class)) if (r.getName().equals(name)) return r;
            return null;
        } finally { d.endRead(); }
    }
    static void select(Object... o) throws Exception {
        AppFixture.run("select", new merlin.actions.AMerlinOp() {
            public void run(MerlinApp app, MerlinData data) {
                data.beginWrite();
                data.selection.set(o);
                data.endWrite();
            }
        });
        AppFixture.settle();
    }
}
