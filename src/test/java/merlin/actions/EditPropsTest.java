package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Container;

import org.junit.Test;

import merlin.AppFixture;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.ProfilesDlg;

import thunderheadeng.gui.guiTextField;

public class EditPropsTest
{
    /** The first text field that the user can type in. */
    private static guiTextField editable(Container c)
    {
        for (Component k : c.getComponents()) {
            if (k instanceof guiTextField && ((guiTextField)k).isEditable())
                return (guiTextField)k;
            guiTextField f = k instanceof Container ? editable((Container)k) : null;
            if (f != null)
                return f;
        }
        return null;
    }

    @Test
    public void editsTheSelectedProfile() throws Exception
    {
        MerlinData data = AppFixture.newModel();
        assertFalse(EditProps.UI_HOOK.getOp().isEnabled());
        OccProfile profile = data.profiles.getDeepMembers(OccProfile.class).iterator().next();
        SelectByMaterialTest.select(data, profile);
        AppFixture.start(EditProps.UI_HOOK);
        ProfilesDlg dlg = AppFixture.window(ProfilesDlg.class);
        guiTextField description = AppFixture.edt(() -> editable(dlg.getContentPane()));
        AppFixture.edt(() -> {
            description.setText("Staff");
            return null;
        });
        AppFixture.click(dlg, "OK");
        AppFixture.settle();
        assertEquals("Staff", profile.getProperty(OccProfile.PROP_DESC));
    }
}
