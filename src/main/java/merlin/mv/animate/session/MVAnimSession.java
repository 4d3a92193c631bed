/*
 * Swing animation session with a replaceable viewport that starts as the main-view default.
 */
package merlin.mv.animate.session;

import thunderheadeng.animate.SwingAnimSession;

public class MVAnimSession extends SwingAnimSession {
   public IAnimViewport viewport = new DefAnimViewport();
}
