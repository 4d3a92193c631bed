/*
 * Stateless room filter that accepts an occupiable space when its tags contain "safe" and reports
 * itself as terminal.
 */
package merlin.data.egress.scripting;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.APredicate;

public class RefugeFilter 
extends APredicate<IEgressOccupiable> 
implements GotoRooms.IFilter, Serializable {
   private static final long serialVersionUID = 1L;
   
   /**
    * Sole instance: the constructor is private, and readResolve maps deserialized copies back to
    * this object.
    */
   public static final RefugeFilter INSTANCE = new RefugeFilter();
   
   
   private RefugeFilter() {
      super();
   }
   
   @Override
   public String getName() {
      return Intl.intl("Refuge");
   }

   @Override
   public boolean isTerminal() {
      return true;
   }

   @Override
   public boolean test(IEgressOccupiable t) {
      return t.getTags().contains("safe");
   }
   
   private Object readResolve() throws ObjectStreamException {
      return INSTANCE;
   }
   
   /**
    * Combining with another RefugeFilter returns this filter instead of a composite, since both
    * test the same tag; any other predicate goes to the inherited combination.
    */
   @Override
   public Predicate<IEgressOccupiable> and(
         Predicate<? super IEgressOccupiable> other) {
      // Refuge and refuge is simply refuge.
      if (other instanceof RefugeFilter) return this;
      else                               return super.and(other);
   }
   
   /**
    * Same shortcut as in and.
    */
   @Override
   public Predicate<IEgressOccupiable> or(
         Predicate<? super IEgressOccupiable> other) {
      // Refuge or refuge is simply refuge.
      if (other instanceof RefugeFilter) return this;
      else                               return super.or(other);
   }
}
