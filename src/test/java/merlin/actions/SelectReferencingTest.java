package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import merlin.AppFixture;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

public class SelectReferencingTest
{
    @Test
    public void selectsThePartsThatUseTheSelectedMaterial() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        SelectByMaterialTest.importParts();
        AppFixture.select(SelectByMaterialTest.part(data, "wallA"));
        assertFalse(SelectReferencing.UI_HOOK.getOp().isEnabled());
        for (ICompElement m : data.materials.getMembers())
            if (m.getName().equals("red"))
                AppFixture.select(m);
        AppFixture.run(SelectReferencing.UI_HOOK);
        assertEquals("[wallA, wallB]", SelectByMaterialTest.selected(data));
    }
}
