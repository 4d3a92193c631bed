package merlin.actions;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.AppFixture;
import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.mv.ModelView;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.scene3d.nativebuffered.SceneView;

public class OccupantsTest
{
    /** Drags a tool of the plan view's tool bar from one world point to another. */
    public static void drag(String tool, double x0, double y0, double x1, double y1) throws Exception
    {
        ModelView mv = AppFixture.app().getModelView();
        AppFixture.click(mv.getToolBar(), Intl.intl(tool));
        SceneView v = mv.getMainView();
        AppFixture.edt(() -> {
            Point3d a = v.worldToScreen(new Point3d(x0, y0, 0)), b = v.worldToScreen(new Point3d(x1, y1, 0));
            long t = System.currentTimeMillis();
            v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_MOVED, t, 0, (int)a.x, (int)a.y, 0, false, 0));
            v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, (int)a.x, (int)a.y, 1, false, MouseEvent.BUTTON1));
            v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_DRAGGED, t, MouseEvent.BUTTON1_DOWN_MASK, (int)b.x, (int)b.y, 1, false, 0));
            v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_RELEASED, t, 0, (int)b.x, (int)b.y, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        AppFixture.settle();
    }

    public static int occupants(MerlinData data)
    {
        data.beginRead();
        try {
            return data.agents.getDeepMembers(EgressAgent.class).size();
        }
        finally {
            data.endRead();
        }
    }

    @Test
    public void addOccupantsToSelectedRoom() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        drag("Room", -4, -4, 4, 4);
        AppFixture.start(AddOccupants.UI_HOOK);
        guiDialog dlg = AppFixture.window(guiDialog.class);
        AppFixture.click(dlg, "OK");
        AppFixture.settle();
        assertEquals(50, occupants(data));
    }
}
