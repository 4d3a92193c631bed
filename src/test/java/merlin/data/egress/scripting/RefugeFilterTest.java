package merlin.data.egress.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.event.HyperlinkEvent;

import org.junit.Test;

import merlin.AppFixture;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.OccupantsTest;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.mv.ModelView;

import thunderheadeng.gui.guiDialog;

public class RefugeFilterTest
{
    @Test
    public void gotoRefugeRoomsLeadsToTheRoomsTaggedSafe() throws Exception
    {
        EgressRoom safe = OccupantsTest.room(8, 8);
        OccupantsTest.drag("Room", 20, 0, 28, 8);
        OccupantsTest.drag("Add Occupants", 1, 1, 7, 7);
        MerlinData data = AppFixture.app().getData();
        EgressRoom other = data.floors.flatten(EgressRoom.class).stream().filter(r -> r != safe).findFirst().get();
        AppFixture.run("tag", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md)
            {
                md.beginWrite();
                safe.setTags(Collections.singleton("safe"));
                md.endWrite();
            }
        });
        Behavior b = OccupantsTest.occupants().get(0).getBehavior();
        OccupantsTest.select(b);

        ModelView mv = AppFixture.app().getModelView();
        AppFixture.click(mv.getToolBar(), Intl.intl("Behavior Action") + " \u25BE");
        AppFixture.edt(() -> {
            AppFixture.find(AppFixture.app().getMainFrame().getLayeredPane(), JMenuItem.class,
                    Intl.intl("Goto Refuge Rooms")).doClick();
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return null;
        });
        // the room chooser offers only the refuge rooms
        JEditorPane link = AppFixture.edt(() -> AppFixture.find(mv, JEditorPane.class, null));
        EventQueue.invokeLater(() -> link.fireHyperlinkUpdate(
                new HyperlinkEvent(link, HyperlinkEvent.EventType.ACTIVATED, null, "edit")));
        guiDialog dlg = AppFixture.window(guiDialog.class);
        assertEquals(1, (int)AppFixture.edt(() -> AppFixture.find(dlg, JTable.class, null).getRowCount()));
        AppFixture.click(dlg, "Cancel");
        // no room needs choosing: any refuge room will do
        JButton create = AppFixture.edt(() -> AppFixture.find(mv, JButton.class, Intl.intl("Create")));
        assertTrue(AppFixture.edt(create::isEnabled));
        AppFixture.click(mv, Intl.intl("Create"));
        AppFixture.settle();

        GotoRooms g = b.getMembers(GotoRooms.class).iterator().next();
        assertSame(RefugeFilter.INSTANCE, g.getFilter());
        assertTrue(g.isTerminal());
        assertEquals("Goto Refuge Rooms", g.getName());
        IDestination dest = g.getDestination();
        assertNull(dest.getUnreachable(safe));
        assertNotNull(dest.getUnreachable(other));
    }
}
