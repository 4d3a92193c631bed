/*
 * Collects two 2D points for a planar geometry builder; each point is set and then marked final.
 * Once both are final and distinct, complete passes the geometry to the superclass's addGeom and
 * then resets so a new pair can be entered.
 */
package merlin.builders;

import java.awt.Component;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;

/**
 * a two-point geometry builder.
 */
public abstract class ATwoPointBuilder extends PlanarGeomBuilder
{
   public static final Object P1_SET = "ATwoPointBuilder.P1_SET", P2_SET = "ATwoPointBuilder.P2_SET";

   private Point2d d_p1 = null, d_p2 = null;
   private boolean d_p1Committed = false, d_p2Committed = false;

   public ATwoPointBuilder(MerlinData d, WorkingPlane wp, PlanarGeomBuilder.IGeomBuilder kind)
   {
      super(d,wp,kind);
      reset();
   }

   public void setP1(Point2d p1, boolean isFinal)
   {
      if (!lock())
         return;
      // The point is copied, so later changes to the caller's object don't move it.
      d_p1 = new Point2d(p1);
      d_p1Committed = isFinal;
      firePropChanged(P1_SET);
      release();
   }
   /**
    * Changes only the committed flag of an existing point, without lock(). Returns false if no
    * point has been set yet.
    */
   public boolean commitP1(boolean isFinal)
   {
      if (d_p1 == null)
         return false;
      d_p1Committed = isFinal;
      firePropChanged(P1_SET);
      return true;
   }
   public boolean isP1Committed()
   {
      return d_p1Committed;
   }
   public Point2d getP1()
   {
      return d_p1;
   }

   public void setP2(Point2d p2, boolean isFinal)
   {
      if (!lock())
         return;
      d_p2 = new Point2d(p2);
      d_p2Committed = isFinal;
      firePropChanged(P2_SET);
      release();
   }
   public boolean commitP2(boolean isFinal)
   {
      if (d_p2 == null)
         return false;
      d_p2Committed = isFinal;
      firePropChanged(P2_SET);
      return true;
   }
   public boolean isP2Committed()
   {
      return d_p2Committed;
   }
   public Point2d getP2()
   {
      return d_p2;
   }
   
   @Override
   public boolean isReadyToBegin()
   {
      // True only while neither point is committed.
      return !d_p1Committed && !d_p2Committed;
   }
   public boolean isComplete()
   {
      return d_p1Committed && d_p2Committed;
   }
   
   public boolean canComplete()
   {
      // Two equal points block completion even when both are committed.
      return d_p1Committed && d_p2Committed && !d_p2.equals(d_p1);
   }
   public boolean canCancel()
   {
      return !isComplete();
   }
   
   public void complete(Component invoker)
   {
      assert(canComplete());
      super.addGeom(invoker);
      reset();
      firePropChanged(COMPLETED);
   }
   
   @Override
   public void reset()
   {
      // Clears the points and flags without firing an event; complete fires COMPLETED itself
      // afterwards.
      d_p1 = d_p2 = null;
      d_p1Committed = d_p2Committed = false;
   }
}
