/*
 * Checks that the profile edit command is disabled while nothing is selected. With an occupant
 * profile selected, it opens the profiles dialog. Setting the first editable text field to "Staff"
 * and pressing OK must make that text the profile's description.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import org.junit.Test;

import merlin.AppFixture;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.ProfilesDlg;

import thunderheadeng.gui.guiTextField;

public class EditPropsTest
{
    @Test
    public void editsTheSelectedProfile() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        assertFalse(EditProps.UI_HOOK.getOp().isEnabled());
        OccProfile profile = data.profiles.getDeepMembers(OccProfile.class).iterator().next();
        AppFixture.select(profile);
        AppFixture.start(EditProps.UI_HOOK);
        ProfilesDlg dlg = AppFixture.window(ProfilesDlg.class);
        AppFixture.edt(() -> { // the first field that the user can type in
            // Filters on isEditable because the dialog also holds text fields that cannot be typed
            // in; get fails the test if none is editable.
            AppFixture.components(dlg, guiTextField.class).stream().filter(f -> f.isEditable()).findFirst().get().setText("Staff");
            return null;
        });
        AppFixture.click(dlg, "OK");
        AppFixture.settle();
        assertEquals("Staff", profile.getProperty(OccProfile.PROP_DESC));
    }
}
