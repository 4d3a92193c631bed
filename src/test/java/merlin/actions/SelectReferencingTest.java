/*
 * Checks that the select-referencing action turns a selection of materials or profiles into a
 * selection of the objects that use them. It reuses the OBJ parts of SelectByMaterialTest for
 * materials. A movement group template is then added inside a write so that a profile has a user.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.OccProfile;

public class SelectReferencingTest
{
    @Test
    public void selectsThePartsThatUseTheSelectedMaterial() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        SelectByMaterialTest.importParts();
        AppFixture.select(SelectByMaterialTest.part(data, "wallA"));
        // With a part rather than a material selected, the action's operation is disabled.
        assertFalse(SelectReferencing.UI_HOOK.getOp().isEnabled());
        for (ICompElement m : data.materials.getMembers())
            if (m.getName().equals("red"))
                AppFixture.select(m);
        AppFixture.run(SelectReferencing.UI_HOOK);
        assertEquals("[wallA, wallB]", SelectByMaterialTest.selected(data));

        // a movement group template that gives members per profile uses those profiles
        OccProfile profile = data.profiles.flatten(OccProfile.class).iterator().next();
        OccGroupTypeObj template = new OccGroupTypeObj();
        AppFixture.run("new template", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData d)
            {
                // The property changes and the add to occGroupTypes happen between beginWrite and
                // endWrite, inside an operation run through the fixture.
                d.beginWrite();
                // Both properties are set: the flag to give members per profile and the map that
                // ties the profile to its creation data.
                template.setProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES, true);
                template.setProperty(OccGroupTypeObj.PROP_PROFILE_DATA,
                        Collections.singletonMap(profile, new OccGroupTypeObj.GroupCreationDataObj(profile)));
                d.occGroupTypes.add(template);
                d.endWrite();
            }
        });
        AppFixture.select(profile);
        AppFixture.run(SelectReferencing.UI_HOOK);
        assertTrue(data.selection.isSelected(template));
    }
}
