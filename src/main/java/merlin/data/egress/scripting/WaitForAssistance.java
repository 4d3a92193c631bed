/*
 * Behavior action in which an occupant waits for help from assisted evacuation teams. The chosen
 * teams live in a PropertySet under TEAMS, whose default is an empty set meaning any team, and
 * getTeamFilter turns that set into a predicate over teams. The generic getProperty and
 * setProperty forward to get and set, and set raises a change event only when the value actually
 * changes.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import lombok.SneakyThrows;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

public class WaitForAssistance extends AMerlinObj implements IBehaviorAction {
   private static final long serialVersionUID = 1L;
   
   public static final IPropertySet.Prop<Set<AssistedEvacTeam>> TEAMS = 
         new IPropertySet.Prop<>("WaitForAssistance.TEAMS", Collections.emptySet());

   public static final Set<Object> PROP_TYPES =
         Sets.fromArrayLHS(NamedMerlinObj.NAME, TEAMS);
   
   /**
    * The props that IPropertySet.getAllDeclaredPublicStaticProps returns for this class;
    * restoreFrom copies each one.
    */
   public static final List<IPropertySet.Prop<?>> ALL_PROPS =
         IPropertySet.getAllDeclaredPublicStaticProps(WaitForAssistance.class);
   
   private PropertySet d_props = new PropertySet();
   

   public WaitForAssistance(Set<AssistedEvacTeam> teams) {
      d_props.set(TEAMS, teams instanceof Set ? teams : 
         new LinkedIdentityHashSet<>(teams));
   }

   public Predicate<AssistedEvacTeam> getTeamFilter() {
      Set<AssistedEvacTeam> teams = get(TEAMS);
      // An empty set accepts every team; otherwise the set is handed to Filters.accept.
      return teams.isEmpty() ? Predicates.alwaysTrue() : Filters.accept(teams);
   }
   
   @Override
   @SneakyThrows
   public WaitForAssistance clone() {
      WaitForAssistance clone = (WaitForAssistance) super.clone();
      // super.clone() would leave both objects sharing the same d_props, so the clone gets its own
      // copy from d_props.clone().
      clone.d_props = this.d_props.clone();
      return clone;
   }

   @Override
   public WaitForAssistance getRestoreObj() { return clone(); }
   
   @Override
   @SuppressWarnings({"rawtypes", "unchecked"})
   public void restoreFrom(Object restore) {
      if (!(restore instanceof WaitForAssistance)) return;

      WaitForAssistance other = (WaitForAssistance) restore;
      
      pauseUpdates();
      {
         // Writes straight into d_props while updates are paused, bypassing set, so no per-prop
         // changedEvt is raised here.
         for (IPropertySet.Prop prop : ALL_PROPS) {
            d_props.setIfNotDefault(prop, other.d_props.get(prop));
         }
      }
      resumeUpdates();
   }
   
   @Override 
   public boolean isTerminal() { return false; }
   
   @Override
   public String getName() {
      Set<AssistedEvacTeam> teams = get(TEAMS);
      // With one team, its name is shown in brackets; with none, the any-team label; with two or
      // more, the plain label.
      if (teams.size() == 1) {
         return String.format(Intl.intl("Wait for assistance <%s>"),
               teams.iterator().next().getName());
      }
      else if (teams.isEmpty()) {
         return Intl.intl("Wait for assistance <any team>");
      }
      else {
         return Intl.intl("Wait for assistance");
      }
   }

   @Override
   public void setName(String name) { }
   
   @Override
   public Set<Object> getPropTypes(int flags) {
      return PROP_TYPES;
   }
   
   @Override
   public Object getProperty(Object prop) {
      // Any Prop object is looked up in d_props, including props not listed in PROP_TYPES.
      if (prop instanceof IPropertySet.Prop<?>) {
         IPropertySet.Prop<?> typedProp = (IPropertySet.Prop<?>) prop;
         return get(typedProp);
      }
      else if (prop == NamedMerlinObj.NAME) {
         return getName();
      }
      else {
         return ICompElement.NOT_SUPPORTED;
      }
   }
   
   @Override
   @SuppressWarnings("unchecked")
   public <T> void setProperty(Object prop, T val) {
      if (prop instanceof IPropertySet.Prop<?>) {
         IPropertySet.Prop<T> typedProp = (IPropertySet.Prop<T>) prop;
         set(typedProp, val);
      }
      else if (prop == NamedMerlinObj.NAME) {
         setName((String) val);
      }
   }

   public <T> T get(IPropertySet.Prop<T> prop) { return d_props.get(prop); }
   
   public <T> void set(IPropertySet.Prop<T> prop, T val) {
      // Skips both the write and the event when the new value equals the current one;
      // Objects.equals lets null values compare without error.
      if (!Objects.equals(val, d_props.get(prop))) {
         d_props.setIfNotDefault(prop, val);
         changedEvt(prop);
      }
   }
}
