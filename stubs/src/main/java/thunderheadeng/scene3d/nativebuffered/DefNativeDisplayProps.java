// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.nativebuffered renderer (not available): display settings: tessellation errors and the materials in use.
package thunderheadeng.scene3d.nativebuffered;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import thunderheadeng.scene3d.geom.IMaterial;

public class DefNativeDisplayProps implements INativeDisplayProps
{
	private double d_curveError = 0.01;
	private double d_faceError = 0.01;
	private final Set<IMaterial> d_materials = Collections.newSetFromMap(new IdentityHashMap<>());

	@Override
	public double getCurveError()
	{
		return d_curveError;
	}

	public void setCurveError(double e)
	{
		d_curveError = e;
		SceneView.repaintAll();
	}

	@Override
	public double getFaceError()
	{
		return d_faceError;
	}

	public void setFaceError(double e)
	{
		d_faceError = e;
		SceneView.repaintAll();
	}

	/** Makes a material known to the renderer. */
	public void registerMat(IMaterial mat)
	{
		d_materials.add(mat);
	}

	public void removeMat(IMaterial mat)
	{
		d_materials.remove(mat);
	}

	/** A registered material changed: views showing it repaint. */
	public void updateMat(IMaterial mat)
	{
		if (d_materials.contains(mat))
			SceneView.repaintAll();
		else
			registerMat(mat);
	}
}
