package merlin.data.image;

import java.io.IOException;
import java.io.ObjectInputStream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * A background image loaded from a file and placed on a horizontal plane: the image
 * point anchorImage lies at the model point anchorModel, and the image points a and b
 * lie distAB apart in the model, along the direction at angle abAngle from the x axis.
 */
public class BGImage extends RasterImage
{
	static final long serialVersionUID = 1L;

	private String d_filename;
	private transient Image d_image;

	private Point2d d_anchorImage;
	private UnitPoint3D d_anchorModel = new UnitPoint3D(0, 0, 0, Geometry.LENGTH_UNIT);
	private Point2d d_aImage;
	private Point2d d_bImage;
	private UnitDouble d_distAB = new UnitDouble(Double.NaN, Geometry.LENGTH_UNIT);
	private UnitDouble d_abAngle = new UnitDouble(0, Geometry.ANGLE_UNIT);

	public BGImage(String filename, Image image)
	{
		super(filename);
		d_filename = filename;
		d_image = image;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		loadImage();
	}

	private void loadImage()
	{
		try
		{ d_image = (Image)ImageManager.getImage(d_filename); }
		catch (Exception e)
		{ d_image = null; }
	}

	@Override
	public Image getImage()
	{ return d_image; }

	public void setImage(Image image)
	{
		d_image = image;
		changedEvt();
	}

	public String getFilename()
	{ return d_filename; }

	public void setFilename(String filename)
	{
		d_filename = filename;
		changedEvt();
	}

	public void setTransformInfo(Point2d anchorImage, UnitPoint3D anchorModel, Point2d aImage, Point2d bImage,
			UnitDouble distAB, UnitDouble abAngle)
	{
		d_anchorImage = anchorImage;
		d_anchorModel = anchorModel;
		d_aImage = aImage;
		d_bImage = bImage;
		d_distAB = distAB;
		d_abAngle = abAngle;
		changedEvt();
	}

	public BGImageXform getTransformInfo()
	{
		return new BGImageXform(d_anchorImage, d_anchorModel.getPoint3dValue(Geometry.LENGTH_UNIT), d_aImage, d_bImage,
				d_distAB.getValue(Geometry.LENGTH_UNIT), d_abAngle.getValue(Geometry.ANGLE_UNIT));
	}

	public UnitPoint3D getAnchorModel()
	{ return d_anchorModel; }

	/**
	 * Image y runs down; the model image plane is seen from above with y up. Without two
	 * reference points one pixel is one model length unit.
	 */
	@Override
	public Matrix4d getLWXform()
	{
		double scale = 1.0;
		double imgAngle = 0.0;
		double dist = d_distAB.getValue(Geometry.LENGTH_UNIT);
		if (d_aImage != null && d_bImage != null && d_aImage.distance(d_bImage) > 0 && !Double.isNaN(dist))
		{
			scale = dist / d_aImage.distance(d_bImage);
			imgAngle = Math.atan2(-(d_bImage.y - d_aImage.y), d_bImage.x - d_aImage.x);
		}
		double rot = d_abAngle.getValue(Geometry.ANGLE_UNIT) - imgAngle;
		Point2d anchor = d_anchorImage != null ? d_anchorImage : new Point2d();
		Point3d origin = d_anchorModel.getPoint3dValue(Geometry.LENGTH_UNIT);

		// pixel (u, v) -> model: origin + R(rot) * scale * (u - anchor.x, -(v - anchor.y))
		Matrix4d flip = new Matrix4d(1, 0, 0, -anchor.x, 0, -1, 0, anchor.y, 0, 0, 1, 0, 0, 0, 0, 1);
		Matrix4d m = new Matrix4d();
		m.rotZ(rot);
		m.mul(scale);
		m.setElement(3, 3, 1);
		m.setTranslation(new Vector3d(origin));
		m.mul(flip);
		return m;
	}

	@Override
	public BGImage clone()
	{ return (BGImage)super.clone(); }

	@Override
	public void restoreFrom(Object obj)
	{
		BGImage that = (BGImage)obj;
		pauseUpdates();
		super.restoreFrom(obj);
		d_filename = that.d_filename;
		d_image = that.d_image;
		setTransformInfo(that.d_anchorImage, that.d_anchorModel, that.d_aImage, that.d_bImage, that.d_distAB, that.d_abAngle);
		resumeUpdates();
	}
}
