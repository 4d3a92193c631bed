/*
 * Lets the user choose an image file, place it through a dialog, and insert it into the scene
 * geometry as a background image. run reads the active floor's working Z and shows the dialog on
 * the UI thread through data.ui. It copies the returned ImageInfo onto a new BGImage with
 * applyBGInfo. Then, under a write lock and inside one undo step, it adds the image to the scene's
 * first ImageGroup, creating that group at index 0 if none exists. editBGImage opens the same
 * dialog seeded from an existing image. The graphics transfer object handed to the dialog is
 * released in run's finally block.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.image.BGImage;
import merlin.data.image.ImageGroup;
import merlin.data.image.RasterImage;
import merlin.geom.Geometry;
import merlin.gui.guiUtil;
import merlin.mv.MerlinColors;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.scene3d.gui.BGImageDlg;
import thunderheadeng.scene3d.gui.BGImageDlg.Colors;
import thunderheadeng.scene3d.gui.BGImageDlg.IImageLoader;
import thunderheadeng.scene3d.gui.BGImageDlg.ImageInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

public class AddBGImage extends AMerlinOp {

  public static final UIHook UI_HOOK = new UIHook(new AddBGImage(), Intl.intl("Add a Background Image..."));
  
  @Override
  public void run(MerlinApp app, final MerlinData data) {
    // Created before the try so the outer finally can release it even if the dialog or the insert
    // throws.
    final IntermediateGraphicsXfer<String> xfer = new IntermediateGraphicsXfer<>();
    try {  
      UnitDouble ud = data.activeFloor().getWorkingZ();
  
      ImageInfo ii = data.ui(() ->  newBGImage(app.getMainFrame(), ud, xfer));
      // A null ImageInfo ends the action before any lock or undo step is taken, so the model is
      // untouched.
      if(ii == null) return;
      BGImage bgi = new BGImage(ii.image.getFilename(), ii.image);
      
      // The BGImage is fully populated before the write lock is taken, so the lock covers only the
      // insert.
      applyBGInfo(bgi, ii);
      data.beginWrite();
      try {
        Undo.begin(Intl.intl("New Image"));
        addBGImage(data, bgi);
        Undo.end(data);
      } finally {
        data.endWrite();
      }
    } finally {
      xfer.release();
    }
  }

  public static ImageInfo newBGImage(Window w, UnitDouble defZ, IntermediateGraphicsXfer<String> xfer) {
    return showBGImageDlg(w, null, xfer, defZ);
  }
 
  public static ImageInfo editBGImage(Window w, BGImage bgi, IntermediateGraphicsXfer<String> xfer) {
    // The dialog's default Z is the existing anchor's model z, read in Geometry.LENGTH_UNIT.
    UnitDouble ud = new UnitDouble(bgi.getAnchorModel().z(), Geometry.LENGTH_UNIT);
    return showBGImageDlg(w, bgi, xfer, ud);
  }

  private static ImageInfo showBGImageDlg(Window w, BGImage bgi, IntermediateGraphicsXfer<String> xfer, UnitDouble defZ) {
    MerlinApp app = MerlinApp.getApp();

    // Maps each BGImageDlg.Colors key to the application's color, so the dialog's preview matches
    // the main view.
    Map cm = new HashMap<>();
    cm.put(Colors.AXIS, MerlinColors.AXIS_COLOR);
    cm.put(Colors.AXIS_BOX, MerlinColors.AXIS_BOX_COLOR);
    cm.put(Colors.AXIS_TEXT, MerlinColors.AXIS_TEXT_COLOR);
    cm.put(Colors.BACKGROUND, MerlinColors.BACKGROUND_COLOR);
    cm.put(Colors.ORIGIN, MerlinColors.ORIGIN2D_COLOR);
    
    IImageLoader loader = new ImageLoader(defZ);

    // A null ii0 tells the dialog it is creating an image; otherwise it starts from the current
    // image, transform and opacity.
    ImageInfo ii0 = null;
    if(bgi != null) {
      ii0 = new ImageInfo(bgi.getImage(), bgi.getTransformInfo(), bgi.getOpacity());
    }
    
    return BGImageDlg.editImage(
        w,
        app.getModelView().getRenderComp(), 
        app.getColorManager(),
        cm, 
        loader, 
        app.getUnitSystem().getLength(),
        xfer, ii0);
  }

  /*Given an image and image info, apply this to the BGImage. This method makes sure
  that all relevant values are copied, including setFilename and setOpacity */
  public static void applyBGInfo(BGImage bgi, ImageInfo ii) {
    bgi.setImage(ii.image);
    bgi.setFilename(ii.image.getFilename());
    // Image-space points are passed as they are; the model anchor and the A-B distance are wrapped
    // in LENGTH_UNIT, and the angle in ANGLE_UNIT.
    bgi.setTransformInfo(
        ii.xform.anchorImage, 
        new UnitPoint3D(ii.xform.anchorModel, Geometry.LENGTH_UNIT), 
        ii.xform.aImage, 
        ii.xform.bImage, 
        new UnitDouble(ii.xform.distABModel, Geometry.LENGTH_UNIT), 
        new UnitDouble(ii.xform.abAngle, Geometry.ANGLE_UNIT));
    bgi.setOpacity(ii.opacity);
  }

  /** adds an image to the scene geometry bucket. if there is no bg image group, creates one. */
  public static void addBGImage(MerlinData data, RasterImage bgi) {
    ImageGroup bggrp = getBGGroup(data);
    // The delete entry is recorded before the add, so undoing the step removes the image from the
    // group; the new image then becomes the selection.
    Undo.insertUndoEntry_delete(data, bggrp, bgi);
    bggrp.add(bgi);
    data.selection.set(bgi);
  }

  private static ImageGroup getBGGroup(MerlinData data) {
    Collection imagelst = data.sceneGeom.getMembers(ImageGroup.class);
    ImageGroup bggrp;
    // The first ImageGroup found is reused; a new group gets its own delete undo entry, so undoing
    // the step also removes a group created here.
    if(!imagelst.isEmpty()) {
      bggrp = (ImageGroup)imagelst.iterator().next();
    } else {
      bggrp = new ImageGroup();
      Undo.insertUndoEntry_delete(data, data.sceneGeom, bggrp);
      data.sceneGeom.insert(Arrays.asList(bggrp), 0);
    }
    return bggrp;
  }
  
  
  private static class ImageLoader implements IImageLoader {
    public final UnitDouble d_defZ;
    public ImageLoader(UnitDouble defZ) {
      d_defZ = defZ;
    }
    /**
     * Alternating pairs: a file extension followed by its localized description.
     */
    private static final String[] FILTERS = {
      "bmp", Intl.intl("BMP Files"), 
      "gif", Intl.intl("GIF Files"), 
      "jpg", Intl.intl("JPEG Files"), 
      "jpeg", Intl.intl("JPEG Files"), 
      "jif", Intl.intl("JPEG Files"), 
      "jpe", Intl.intl("JPEG Files"), 
      "png", Intl.intl("PNG Files"), 
      "tif", Intl.intl("TIF Files"),
      "tga", Intl.intl("TARGA Files"),
      "targa", Intl.intl("TARGA Files")};
    @Override
    public File choose(Component parent, File image) {
      // The chooser starts from the previously chosen file's path when there is one, and uses the
      // open-directory preference.
      return guiUtil.getOpenFile(
          parent, 
          Optional.ofNullable(image).map(File::getAbsolutePath),
          MerlinPrefs.OPEN_DIR_PREF,
          FILTERS);
    }

    @Override
    public Pair<Image,BGImageXform> load(File file) throws IOException {
      IImage ii = ImageManager.getImage(file.getAbsolutePath());
      // A null result from ImageManager is reported to the dialog as an IOException rather than
      // returned.
      if(ii != null) {
        // images are placed at the working Z of the floor
        BGImageXform xform = new BGImageXform(null, new Point3d(0, 0, d_defZ.getValue(Geometry.LENGTH_UNIT)), null, null, Double.NaN, 0);
        return new Pair<Image,BGImageXform>((Image)ii, xform);//(Image) due to name conflict
      } 
      throw new IOException(Intl.intl("Could not load image."));
    }
  }
}
