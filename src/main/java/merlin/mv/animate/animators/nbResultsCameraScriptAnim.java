/*
 * Drives camera 3 of a ModelView from a camera tour that the native side evaluates. At
 * construction the object registers its native mirror. writeNativeData sends the tour as JSON with
 * its start time set to zero. On each animation step, update sends the session time through the
 * native manager, reads back a camera record and applies it.
 */
package merlin.mv.animate.animators;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.actions.WriteViews;
import merlin.data.camera.CameraTour;
import merlin.mv.ModelView;

import org.jscience.physics.units.SI;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.animate.IAnimator;
import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;

public class nbResultsCameraScriptAnim extends ANativelyMirrored implements IAnimator {

    /**
     * The ordinal is sent as the native method number, so adding or reordering constants changes
     * the number that update sends.
     */
    private enum Method {
        update,
    }

    private final CameraTour d_tour;
    private final ModelView d_mv;

    public nbResultsCameraScriptAnim(ModelView mv, CameraTour tour) {
        super();
        d_mv = mv;
        d_tour = tour;
        // Called last, once d_mv and d_tour are set.
        nativeConstructed(resolveNativeClass());
    }

    @Override
    public Class<?> resolveNativeClass() {
        return nbResultsCameraScriptAnim.class;
    }


    @Override
    public void writeNativeData(INativeStream xfer) {
        // TSTART is set on the object returned by getRestoreObj, not on d_tour, so the JSON
        // written describes a tour starting at time zero.
        CameraTour nonScriptedCopy = (CameraTour) d_tour.getRestoreObj();
        nonScriptedCopy.set(CameraTour.TSTART,new UnitDouble(0.0,SI.SECOND)); // tour starts at time zero
        xfer.writeString(WriteViews.toJSON(nonScriptedCopy).toJSONString());
    }

    private static Point3d readPoint3d() {
        // Java evaluates constructor arguments from left to right, so the three floats are taken
        // in stream order as x, y, z.
        return new Point3d(Native.manager.readFloat(), Native.manager.readFloat(),Native.manager.readFloat());
    }

    private static Vector3d readVector3d() {
        return new Vector3d(Native.manager.readFloat(),Native.manager.readFloat(),Native.manager.readFloat());
    }

    private static Point2d readPoint2d() {
        return new Point2d(Native.manager.readFloat(),Native.manager.readFloat());
    }

    /* (non-Javadoc)
     * @see thunderheadeng.animate.IAnimator#update(thunderheadeng.animate.IAnimSession)
     * Sends the session time to the native side and applies the camera it returns.
     */
    @Override
    public boolean update(IAnimSession session) {
        // get updated position info
        Native.manager.lockWriteBuffer();
        // The session time is narrowed from double to float. The write lock is held through the
        // call, the flush and every read, and is released only after the last float is read.
        Native.manager.execMethod(nbResultsCameraScriptAnim.class,
                                  this,
                                  Method.update.ordinal(),
                                  (float)((double)session.get(IAnimSession.TIME)));
        Native.manager.flush();
        // Reads thirteen floats in a fixed order: two points, a vector, one float, a 2D point,
        // then one float for the frustum. The 0.1 and 10000.0 are fixed in the code and are not
        // read from the stream.
        CameraRecord rec = new CameraRecord(readPoint3d(),
                                            readPoint3d(),
                                            readVector3d(),
                                            Native.manager.readFloat(),
                                            readPoint2d(),
                                            0.1,
                                            10000.0,
                                            new PerspectiveCamera.FrustumRecord(Native.manager.readFloat()));
        Native.manager.unlockWriteBuffer();
        d_mv.getCamera(3).apply(rec);
        // Returns true on every call, so the end of the animation is never signalled from here.
        return true;
    }

}
