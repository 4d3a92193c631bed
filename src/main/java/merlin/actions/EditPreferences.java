/*
 * Shows the preferences dialog. On result 1 it commits the edits and collects the changed typed
 * properties, then fires PREFS_CHANGED followed by one change event per collected property.
 */
package merlin.actions;

import java.util.HashSet;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.EditPreferencesDlg;

import thunderheadeng.util.TypedProp;

public class EditPreferences extends AMerlinOp {

  /**
   * Created on first run and reused afterwards; init is called on every run to refresh its
   * contents from the app.
   */
  private EditPreferencesDlg d_dlg;

  public static final
    UIHook UI_HOOK = new UIHook(new EditPreferences(),
       Intl.intl("&Preferences...,-,Edit Preferences"));

  @Override
  public void run(MerlinApp app, MerlinData md) {
    // go edit prefs
    if(d_dlg == null)
      d_dlg = new EditPreferencesDlg(app.getMainFrame());
    d_dlg.init(app);
    int result = d_dlg.doModal();
    if(result == 1) {
      Set<TypedProp> tps = new HashSet<>();
      d_dlg.commit(app, tps);
      // notify data model
      md.getEvents().changed(md, MerlinData.PREFS_CHANGED);
      for(TypedProp tp : tps)
        md.getEvents().changed(md, tp);
    }
  }

}
