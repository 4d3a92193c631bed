/*
 * Default animation viewport that animates the main view's own camera and adds no animators,
 * leaving the given list as it was.
 */
package merlin.mv.animate.session;

import java.util.List;

import merlin.mv.ModelView;

import thunderheadeng.animate.IAnimator;
import thunderheadeng.scene3d.nativebuffered.Camera;

public class DefAnimViewport implements IAnimViewport {
   @Override
   public Camera getCamera(ModelView mv) {
      return mv.getMainView().getCamera();
   }

   @Override
   public void getAnimators(List<IAnimator> anims, ModelView mv, MVAnimSession sess) {
   }
}
