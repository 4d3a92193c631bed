// Stand-in for Thunderhead Engineering's thunderheadeng.cad.in CAD import library (not available): the reading of
// one geometry file into a tree of nodes.
package thunderheadeng.cad.in;

import java.util.List;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.objs.transform.Xform;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.util.IPropertySet;

public interface IGeomImportSession
{
	/** The length unit the imported geometry is given in. */
	IPropertySet.Prop<Unit<?>> DST_LENGTH_UNIT = new IPropertySet.Prop<Unit<?>>("GeomImport.DST_LENGTH_UNIT", SI.METER);

	/** A part of the file: its geometry (or {@link DisplayGeom#EMPTY}), placed by its transform, and its parts. */
	class Node
	{
		public final String name;
		public final DisplayGeom dg;
		public final Xform transform;
		public final List<Node> children;

		public Node(String name, DisplayGeom dg, Xform transform, List<Node> children)
		{
			this.name = name;
			this.dg = dg;
			this.transform = transform;
			this.children = children;
		}
	}
}
