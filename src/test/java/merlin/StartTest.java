/*
 * Checks that the started application's main window is on screen and holds the model view and a
 * tree view with more than one row. It also checks for the File, Edit, Model, Simulation and
 * Results menus and for a toolbar carrying Room and Door buttons.
 */
package merlin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class StartTest
{
    @Test
    public void mainWindowHoldsViewTreeMenusAndTools() throws Exception
    {
        MerlinApp app = AppFixture.app();
        JFrame frame = app.getMainFrame();
        assertTrue(AppFixture.edt(frame::isShowing));
        assertTrue(SwingUtilities.isDescendingFrom(app.getModelView(), frame));
        assertTrue(SwingUtilities.isDescendingFrom(app.getTreeView(), frame));
        // More than one row means the tree shows entries below its root.
        assertTrue(AppFixture.edt(() -> app.getTreeView().getRowCount()) > 1);

        JMenuBar bar = frame.getJMenuBar();
        List<String> menus = new ArrayList<>();
        for (int i = 0; i < bar.getMenuCount(); i++)
            menus.add(bar.getMenu(i).getText());
        // containsAll lets the bar hold menus besides these five. The collected titles are the
        // failure message, so a missing menu shows what was there instead.
        assertTrue(menus.toString(), menus.containsAll(java.util.Arrays.asList("File", "Edit", "Model", "Simulation", "Results")));

        // The null text looks the toolbar up by its type alone; the buttons below are then matched
        // by their translated labels.
        JToolBar tools = AppFixture.find(frame.getContentPane(), JToolBar.class, null);
        assertNotNull(tools);
        assertNotNull(AppFixture.find(tools, javax.swing.AbstractButton.class, Intl.intl("Room")));
        assertNotNull(AppFixture.find(tools, javax.swing.AbstractButton.class, Intl.intl("Door")));
    }
}
