/*
 * Describes the times a WaitUntil rule waits for, in one of three forms: an explicit list of time
 * curves, an initial time plus a repeating interval, or a single wait time. The static converters
 * turn any form into a requested one. They return the argument unchanged when it already has that
 * form, and otherwise build a new object from its first or initial time. Converting can lose data,
 * since only one time survives, and gaps are filled with defaults of 0 s for an empty list and 5 s
 * for a new interval.
 */
package merlin.data.egress.scripting;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import merlin.data.stat.CurveUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

/**
 * Interface representing a source of time information for the
 * {@link WaitUntil} rule.
 */
public interface IWaitUntilSrc {
   /** Wait-until source given by an explicit list of times. */
   public static class ListedWaitUntilSrc 
   implements IWaitUntilSrc, Serializable {
      static final long serialVersionUID = 1L;
      
      /** The time values to wait until. */
      public final List<ICurve> d_goTimes;

      public ListedWaitUntilSrc(List<ICurve> goTimes) {
         super();

         // Wraps the list in a read-only view, so d_goTimes cannot be changed through this field,
         // though later changes to the passed list still show through; a null list throws
         // NullPointerException here.
         d_goTimes = Collections.unmodifiableList(goTimes);
      }
   }
   
   /** Wait-until source given by an initial time and a repeating interval. */
   public static class CycledWaitUntilSrc 
   implements IWaitUntilSrc, Serializable {
      static final long serialVersionUID = 1L;
      
      public final ICurve d_initialTime;

      public final ICurve d_intervalTime;

      public CycledWaitUntilSrc(ICurve initialTime, ICurve intervalTime) {
         super();
         
         d_initialTime = initialTime;
         d_intervalTime = intervalTime;
      }
   }
   
   /**
    * Simple wait-until source that waits until a specific period of sim time 
    * and stops.
    */
   public static class SimpleWaitUntilSrc 
   implements IWaitUntilSrc, Serializable {
      static final long serialVersionUID = 1059401209432914162L;
      
      /** Time to wait for before stopping. */
      public final ICurve d_waitTime;

      public SimpleWaitUntilSrc(ICurve waitTime) {
         super();
         
         d_waitTime = waitTime;
      }
   }
   
   /**
    * Keeps one time only. A cycled source yields its initial time and drops its interval. A listed
    * source yields its first entry, or a constant 0 s curve when the list is empty. Any other
    * implementation trips the assertion when assertions are on, and otherwise yields null.
    */
   public static SimpleWaitUntilSrc convertToSimple(IWaitUntilSrc src) {
      if (src instanceof CycledWaitUntilSrc) {
         return new SimpleWaitUntilSrc(
               ((CycledWaitUntilSrc) src).d_initialTime
               );
      }
      else if (src instanceof ListedWaitUntilSrc) {
         return new SimpleWaitUntilSrc(
               ((ListedWaitUntilSrc) src).d_goTimes.stream()
               .findFirst().orElse(
                     new ConstantCurve(new UnitDouble(0, SI.SECOND))));
      }
      else if (src instanceof SimpleWaitUntilSrc) {
         return (SimpleWaitUntilSrc) src;
      }
      else {
         assert false;
         return null;
      }
   }
   
   /**
    * Builds a one-entry list from the initial time or the wait time, passed through
    * CurveUtil.toConstantCurve with 1; a cycled source loses its interval. Other implementations
    * are handled as in convertToSimple.
    */
   public static ListedWaitUntilSrc convertToList(IWaitUntilSrc src) {
      if (src instanceof CycledWaitUntilSrc) {
         return new ListedWaitUntilSrc(
               Arrays.asList(
                     CurveUtil.toConstantCurve(
                           ( (CycledWaitUntilSrc) src ).d_initialTime, 
                           1)));
      }
      else if (src instanceof ListedWaitUntilSrc) {
         return (ListedWaitUntilSrc) src;
      }
      else if (src instanceof SimpleWaitUntilSrc) {
         return new ListedWaitUntilSrc(
               Arrays.asList(
                     CurveUtil.toConstantCurve(
                           ((SimpleWaitUntilSrc) src).d_waitTime, 1)));
      }
      else {
         assert false;
         return null;
      }
   }
   
   /**
    * The first listed time (0 s if the list is empty) or the simple wait time becomes the initial
    * time, paired with a fixed 5 s interval. For example, a simple source waiting 30 s becomes a
    * start at 30 s repeating every 5 s.
    */
   public static CycledWaitUntilSrc convertToIntervals(IWaitUntilSrc src) {
      if (src instanceof ListedWaitUntilSrc) {
         return new CycledWaitUntilSrc(
               ((ListedWaitUntilSrc) src).d_goTimes.stream()
               .findFirst().orElse(
                     new ConstantCurve(new UnitDouble(0, SI.SECOND))),
                     new ConstantCurve(new UnitDouble(5, SI.SECOND)));         

      }
      else if (src instanceof CycledWaitUntilSrc) {
         return (CycledWaitUntilSrc) src;
      }
      else if (src instanceof SimpleWaitUntilSrc) {
         return new CycledWaitUntilSrc(
               ((SimpleWaitUntilSrc) src).d_waitTime,
               new ConstantCurve(new UnitDouble(5, SI.SECOND)));         
      }
      else {
         assert false;
         return null;
      }
   }
}
