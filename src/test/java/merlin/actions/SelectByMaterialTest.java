/*
 * Builds a small OBJ model with an MTL library, imports it, then drives the select-by-material
 * action and checks the resulting selection by name. importParts writes both files into a fresh
 * temp folder and imports the OBJ, part looks an imported piece up by name, and selected renders
 * the selection as a bracketed list of names. When the selection spans two materials the action
 * asks which one, and the tests cover the preselected answer, a chosen material and Cancel.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.Test;

import merlin.AppFixture;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

public class SelectByMaterialTest
{
    /** Imports (File > Import) an OBJ file of three quads: wallA and wallB of material red, floorC of blue. */
    static void importParts() throws Exception
    {
        File dir = Files.createTempDirectory("parts").toFile();
        Files.write(new File(dir, "m.mtl").toPath(), "newmtl red\nKd 1 0 0\nnewmtl blue\nKd 0 0 1\n".getBytes());
        StringBuilder obj = new StringBuilder("mtllib m.mtl\n");
        // Object name and material name alternate, read in pairs at indexes 2i and 2i+1.
        String[] parts = {"wallA", "red", "wallB", "red", "floorC", "blue"};
        // Each quad gets four vertices of its own and one face over them; for i = 1 the vertices
        // sit at x = 2 and 3 and the face is "f 5 6 7 8", since OBJ vertex indexes count from 1
        // across the whole file.
        for (int i = 0; i < 3; i++)
            obj.append(String.format("o %s\nusemtl %s\nv %d 0 0\nv %d 0 0\nv %d 1 0\nv %d 1 0\nf %d %d %d %d\n", parts[2 * i],
                    parts[2 * i + 1], 2 * i, 2 * i + 1, 2 * i + 1, 2 * i, 4 * i + 1, 4 * i + 2, 4 * i + 3, 4 * i + 4));
        File f = new File(dir, "m.obj");
        Files.write(f.toPath(), obj.toString().getBytes());
        AppFixture.importCad(f);
    }

    static ImportedGeom part(MerlinData data, String name)
    {
        // Searches nested members as well; a name that is not found fails the test instead of
        // returning null.
        for (ImportedGeom g : data.sceneGeom.getDeepMembers(ImportedGeom.class))
            if (g.getName().equals(name))
                return g;
        throw new AssertionError("no part " + name);
    }

    /** The names of the selected objects. */
    static String selected(MerlinData data)
    {
        List<String> names = new ArrayList<>();
        for (Object o : data.selection.getSelected(Object.class))
            names.add(((ICompElement)o).getName());
        return names.toString();
    }

    @Test
    public void selectsAllPartsOfTheSelectedMaterial() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        importParts();
        AppFixture.select(part(data, "wallA"));
        AppFixture.start(SelectByMaterial.UI_HOOK);
        // Only wallA is selected, and its material red is used by wallA and wallB, hence two
        // objects.
        assertEquals("2 objects selected.", AppFixture.answer("Selected Objects", "OK"));
        assertEquals("[wallA, wallB]", selected(data));
    }

    @Test
    public void selectionOfTwoMaterialsAsksWhichOne() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        importParts();
        AppFixture.select(part(data, "wallA"), part(data, "floorC"));
        AppFixture.start(SelectByMaterial.UI_HOOK);
        // Pressing OK straight away keeps the preselected choice, which the expected selection of
        // all three parts shows to be "Any".
        AppFixture.click(AppFixture.dialog("Which Material?"), "OK"); // "Any"
        AppFixture.click(AppFixture.dialog("Selected Objects"), "OK");
        assertEquals("[wallA, wallB, floorC]", selected(data));

        AppFixture.select(part(data, "wallA"), part(data, "floorC"));
        AppFixture.start(SelectByMaterial.UI_HOOK);
        JDialog which = AppFixture.dialog("Which Material?");
        AppFixture.click(which, ""); // the choice of the combo box
        JComboBox<?> combo = AppFixture.find(which, JComboBox.class, null);
        // The combo box is changed on the event thread, matched by name because its items are the
        // material objects themselves.
        AppFixture.edt(() -> {
            for (ICompElement m : data.materials.getMembers())
                if (m.getName().equals("blue"))
                    combo.setSelectedItem(m);
            return null;
        });
        AppFixture.click(which, "OK");
        AppFixture.click(AppFixture.dialog("Selected Objects"), "OK");
        assertEquals("[floorC]", selected(data));

        AppFixture.select(part(data, "wallA"), part(data, "floorC"));
        AppFixture.start(SelectByMaterial.UI_HOOK);
        // Cancel must leave the earlier selection as it was; settle lets queued events run before
        // that is checked.
        AppFixture.click(AppFixture.dialog("Which Material?"), "Cancel");
        AppFixture.settle();
        assertEquals("[wallA, floorC]", selected(data));
    }
}
