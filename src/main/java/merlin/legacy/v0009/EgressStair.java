/*
 * Legacy serialized form of a stair between two attached edges, used only to read old files and
 * convert them. readObject reverses both edges and mirrors the position for data written before
 * VER_0005. fromLegacy then builds the current stair from the edges, position, width, rise and
 * run, and fills in door widths missing from the stream with EgressCorridor.DOOR_STAIR_WIDTH. The
 * boundary comes from StrutUtil, using the width converted to Geometry.LENGTH_UNIT.
 */
package merlin.legacy.v0009;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.EgressCorridor;
import merlin.geom.Geometry;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.legacy.v0121.geom.StrutUtil;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.units.UnitDouble;

public class EgressStair extends AEgressComp implements Serializable
{
  static final long serialVersionUID = 1L;

  private LineSeg3D d_attachedEdge1;
  private LineSeg3D d_attachedEdge2;
  private double d_tloc;
  private UnitDouble d_width;
  private UnitDouble d_door1Width;
  private UnitDouble d_door2Width;
  private UnitDouble d_rise;
  private UnitDouble d_run;

  public EgressStair()
  {
  }

  @Override
  public merlin.data.egress.geom.EgressStair fromLegacy()
  {
    final merlin.data.egress.geom.EgressStair stair = new merlin.data.egress.geom.EgressStair(
        this.getName(), null, null,
        EgressStair.convert(d_attachedEdge1),
        EgressStair.convert(d_attachedEdge2),
        d_tloc, d_width, d_rise, d_run, this.getBoundary());

    // Fields absent from an older stream are left null by defaultReadObject, hence the fallback to
    // the standard stair door width.
    stair.getDoor1().setWidth(this.d_door1Width == null ? EgressCorridor.DOOR_STAIR_WIDTH : this.d_door1Width);
    stair.getDoor2().setWidth(this.d_door2Width == null ? EgressCorridor.DOOR_STAIR_WIDTH : this.d_door2Width);

    return super.fromLegacy(stair);
  }

  private static LineSeg convert(final LineSeg3D seg)
  {
    return new LineSeg(seg.p1, seg.p2);
  }

  /**
   * Reads d_width through getValue, so it needs a width that was actually deserialized.
   */
  private Point3d[] getBoundary()
  {
    return EgressStair.getBoundary(
        EgressStair.convert(this.d_attachedEdge1), this.d_tloc,
        EgressStair.convert(this.d_attachedEdge2),
        this.d_width.getValue(Geometry.LENGTH_UNIT));
  }

  /**
   * Accepts only a four-point result; a null or differently sized array from calcStrutBoundary
   * gives null.
   */
  private static Point3d[] getBoundary(final LineSeg a1, final double tloc,
      final LineSeg a2, final double eagwidth)
  {
    final Point3d boundary[] = StrutUtil.calcStrutBoundary(a1, a2, tloc, eagwidth);
    if (boundary != null && boundary.length == 4)
      return boundary;
    return null;
  }

  private void readObject(final java.io.ObjectInputStream in)
      throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    // Unlike the legacy door, both edges are reversed separately, with no check for a shared
    // segment.
    if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0005))
    {
      d_attachedEdge1 = (LineSeg3D) d_attachedEdge1.reverse();
      d_attachedEdge2 = (LineSeg3D) d_attachedEdge2.reverse();
      // Same mirroring as the door: a position of 0.3 becomes 0.7 along the reversed edges.
      d_tloc = 1 - d_tloc;
    }
  }
}
