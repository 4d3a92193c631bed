/*
 * Drives the model view's camera at index 3 from a camera tour by adding one script animator built
 * from that tour, so an animation session can play the tour.
 */
package merlin.mv.animate.session;

import java.util.List;

import merlin.data.camera.CameraTour;
import merlin.mv.ModelView;
import merlin.mv.animate.animators.nbResultsCameraScriptAnim;

import thunderheadeng.animate.IAnimator;
import thunderheadeng.scene3d.nativebuffered.Camera;

public class CameraTourViewport implements IAnimViewport {
   /**
    * Tour handed to each script animator that getAnimators creates.
    */
   private final CameraTour d_tour;

   public CameraTourViewport(CameraTour tour) {
      d_tour = tour;
   }

   @Override
   public Camera getCamera(ModelView mv) {
      return mv.getCamera(3);
   }

   @Override
   public void getAnimators(List<IAnimator> anims, ModelView mv, MVAnimSession sess) {
      anims.add(new nbResultsCameraScriptAnim(mv, d_tour));
   }
}
