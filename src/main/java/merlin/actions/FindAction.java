/*
 * Opens a modeless find dialog on the main frame that searches the application's data.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.PthFindDlg;

public class FindAction extends AMerlinOp
{
  public final static UIHook UI_HOOK =
    new UIHook( new FindAction(), Intl.intl( "&Find...,F,Find an object,Find an object" ) );

  public FindAction()
  {
  }

  @Override
  public void run( MerlinApp app, MerlinData data )
  {
    (new PthFindDlg( app.getMainFrame(), data )).doModeless();
  }
}
