/*
 * Chooses which camera an animation session moves and appends this viewport's animators to a
 * caller-supplied list.
 */
package merlin.mv.animate.session;

import java.util.List;

import merlin.mv.ModelView;

import thunderheadeng.animate.IAnimator;
import thunderheadeng.scene3d.nativebuffered.Camera;

public interface IAnimViewport {
   Camera getCamera(ModelView mv);

   void getAnimators(List<IAnimator> anims, ModelView mv, MVAnimSession sess);
}
