// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): placement of a background image.
package thunderheadeng.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Where a background image lies in the model: the image point anchorImage sits at the model point
 * anchorModel; the image points aImage and bImage are distABModel apart in the model, and the image is
 * turned by abAngle (radians) about the anchor.
 */
public class BGImageXform implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Point2d anchorImage;
	public final Point3d anchorModel;
	public final Point2d aImage, bImage;
	public final double distABModel;
	public final double abAngle;

	public BGImageXform(Point2d anchorImage, Point3d anchorModel, Point2d aImage, Point2d bImage, double distABModel,
			double abAngle) {
		this.anchorImage = anchorImage;
		this.anchorModel = anchorModel;
		this.aImage = aImage;
		this.bImage = bImage;
		this.distABModel = distABModel;
		this.abAngle = abAngle;
	}
}
