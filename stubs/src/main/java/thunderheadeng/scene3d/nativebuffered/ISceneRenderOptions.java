// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.nativebuffered renderer (not available): how a scene is drawn.
package thunderheadeng.scene3d.nativebuffered;

import java.util.List;

import thunderheadeng.util.IPropertySet;

public interface ISceneRenderOptions extends IPropertySet
{
	/** Whether faces are filled. */
	Prop<Boolean> FILL_FACES = new Prop<Boolean>("render.fillFaces", true);
	/** Opacity of face fills relative to the faces' own. */
	Prop<Double> FACE_OPACITY = new Prop<Double>("render.faceOpacity", 0.35);
	/** Whether lines and face outlines are drawn. */
	Prop<Boolean> SHOW_EDGES = new Prop<Boolean>("render.showEdges", true);
	/** Whether points are drawn. */
	Prop<Boolean> SHOW_POINTS = new Prop<Boolean>("render.showPoints", true);

	List<Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ISceneRenderOptions.class);
}
