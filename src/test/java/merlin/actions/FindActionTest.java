/*
 * Tests the find dialog on the parts that SelectByMaterialTest imports. Find Next steps through
 * the name matches regardless of case and wraps around, Select All selects every match, and
 * numtris expressions filter parts by triangle count. The find helper types the query into the
 * dialog's combo box, presses the named button, waits, and returns the names of the selected
 * objects.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import merlin.AppFixture;
import merlin.data.MerlinData;
import merlin.gui.PthFindDlg;

import thunderheadeng.gui.guiComboBox;

public class FindActionTest
{
    /** Types the text into the find dialog, presses the button and returns the names selected. */
    private static String find(PthFindDlg dlg, String text, String button) throws Exception
    {
        guiComboBox<?> field = AppFixture.find(dlg, guiComboBox.class, null);
        AppFixture.edt(() -> {
            // The query is set as the editor's item on the event thread, as typed text would be,
            // rather than picked from the list.
            field.getEditor().setItem(text);
            return null;
        });
        AppFixture.click(dlg, button);
        AppFixture.settle();
        return SelectByMaterialTest.selected(dlg.getDomain());
    }

    @Test
    public void findsObjectsByPartOfTheirName() throws Exception
    {
        AppFixture.newModel();
        SelectByMaterialTest.importParts();
        AppFixture.start(FindAction.UI_HOOK);
        PthFindDlg dlg = AppFixture.window(PthFindDlg.class);
        assertEquals("[wallA]", find(dlg, "WALL", "Find Next"));
        assertEquals("[wallB]", find(dlg, "WALL", "Find Next"));
        // A third Find Next comes back to wallA, so the search wraps after the last match.
        assertEquals("[wallA]", find(dlg, "WALL", "Find Next"));
        assertEquals("[wallA, wallB]", find(dlg, "WALL", "Select All"));
    }

    @Test
    public void noMatchAndTriangleCountQueries() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        SelectByMaterialTest.importParts();
        AppFixture.start(FindAction.UI_HOOK);
        PthFindDlg dlg = AppFixture.window(PthFindDlg.class);
        assertEquals("[]", find(dlg, "door", "Select All"));
        // With no match, Find Next leaves the current selection of floorC in place, while Select
        // All leaves nothing selected.
        AppFixture.select(SelectByMaterialTest.part(data, "floorC"));
        assertEquals("[floorC]", find(dlg, "door", "Find Next"));
        assertEquals("[wallA, wallB, floorC]", find(dlg, "numtris > 0", "Select All"));
        assertEquals("[wallA, wallB, floorC]", find(dlg, "NUMTRIS >= 1", "Select All"));
        // None of these queries selects anything, including the malformed "== two" and the one
        // with a trailing "x".
        assertEquals("[]", find(dlg, "numtris < 1", "Select All"));
        assertEquals("[]", find(dlg, "numtris = 1", "Select All"));
        assertEquals("[]", find(dlg, "numtris == two", "Select All"));
        assertEquals("[]", find(dlg, "numtris == 1 x", "Select All"));
    }
}
