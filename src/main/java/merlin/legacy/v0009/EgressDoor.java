/*
 * Legacy serialized form of a door, kept so that old model files still deserialize. After a stream
 * is read, readObject converts data written before VER_0005 by reversing both attached edges and
 * mirroring the door position along them. fromLegacy then builds the current door type, with a
 * boundary computed by StrutUtil from those edges, the position and the width.
 */
package merlin.legacy.v0009;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.legacy.v0121.geom.StrutUtil;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;

public class EgressDoor extends AEgressComp implements Serializable
{
	static final long serialVersionUID = 1L;

	private boolean d_forceAsExit;
	private LineSeg3D d_attachedEdge1;
	private LineSeg3D d_attachedEdge2;
	private double d_tloc;
	private double d_width;

	public EgressDoor(){}

	@Override
	public merlin.data.egress.geom.EgressDoor fromLegacy()
	{
	  final merlin.data.egress.geom.EgressDoor d = new merlin.data.egress.geom.EgressDoor (
	      this.getName(), d_forceAsExit, null, null, d_attachedEdge1, d_attachedEdge2, this.getBoundary());

    return super.fromLegacy(d);
	}

  protected Point3d[] getBoundary()
  {
    return StrutUtil.calcStrutBoundary(
        EgressDoor.convert(this.d_attachedEdge1),
        EgressDoor.convert(this.d_attachedEdge2),
        this.d_tloc, this.d_width);
  }

	private static LineSeg convert(final LineSeg3D seg)
	{
		return new LineSeg(seg.p1, seg.p2);
	}



	private void readObject(final java.io.ObjectInputStream in)
	throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		if(MerlinOIS.isPrior(in, MerlinIO.Version.VER_0005))
		{
			// Reference comparison: when both fields hold one shared segment, it is reversed once
			// and reassigned to both, so they still share a single object afterwards.
			if(d_attachedEdge1 != d_attachedEdge2)
			{
				d_attachedEdge1 = (LineSeg3D) d_attachedEdge1.reverse();
				d_attachedEdge2 = (LineSeg3D) d_attachedEdge2.reverse();
			}
			else
			{
				d_attachedEdge1 = (LineSeg3D) d_attachedEdge1.reverse();
				d_attachedEdge2 = d_attachedEdge1;
			}
			// Mirrors the position to follow the reversed edge direction, so 0.25 becomes 0.75.
			d_tloc = 1 - d_tloc;
		}
	}
}
