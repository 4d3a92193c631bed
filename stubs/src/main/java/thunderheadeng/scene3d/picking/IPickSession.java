// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.picking library (not available): one pick against the pick root: finds the candidates and lets them report their hits.
package thunderheadeng.scene3d.picking;

import java.util.Comparator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/** Its comparison orders objects hit at the same depth, preferred first. */
public interface IPickSession extends Comparator<Object>
{
	IPickConfig[] getPickConfigs();

	/** Marks every pickable whose bounds pass the test. */
	void find(IPickConfig config, ITest<AABox> test, IResult<IPickable> result);

	boolean isVisible(IPickConfig config, Object pickable);

	/** True if only the edges of the pickable can be hit. */
	boolean isWireframe(IPickConfig config, Object pickable);

	void pickPoints(IPickable pickable, IIsectCollector result, IIsectFilter filter, Point3d org, Point3d end, Vector3d dir, ITest<AABox> test);

	void pickBox(IPickable pickable, IBoxCollector result, IIsectFilter filter, ConvexHull clip);
}
