/*
 * Holds a behavior action that points at a group object and either joins or leads it, depending on
 * its Type. Its editable state goes through a generic property interface with two keys, name and
 * group, which setProperty and getProperty match by identity. The shown name is built from type
 * and group, so writes to the name are ignored. Restoring copies another instance's group between
 * paused updates, and the restore snapshot is a clone.
 */
package merlin.data.egress.scripting;

import java.util.Set;

import lombok.SneakyThrows;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupObj;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

public class JoinOccGroup 
extends AMerlinObj 
implements IBehaviorAction {
   static final long serialVersionUID = 1L;
   
   public static final IPropertySet.Prop<OccGroupObj> PROP_GROUP = 
         new IPropertySet.Prop<>("JoinOccGroup.GROUP", null);
   
   /**
    * Both keys reported by getPropTypes; reads of any other key return NOT_SUPPORTED and writes of
    * one do nothing.
    */
   public static final Set<Object> PROP_TYPES =
         Sets.fromArrayLHS(NamedMerlinObj.NAME, PROP_GROUP);
   

   public static enum Type { JOIN_GROUP, LEAD_GROUP };


   private OccGroupObj d_group;
   /**
    * Not exposed as a property, so only the constructor or direct assignment sets it; it must be
    * non-null because getName switches on it.
    */
   public Type type;
   
   
   public JoinOccGroup(OccGroupObj group, Type type) {
      d_group = group;
      this.type = type;
   }
   
   @Override
   public Set<Object> getPropTypes(int flags) {
      return PROP_TYPES;
   }
   
   @Override
   public <T> void setProperty(Object type, T val) {
      if (type == NamedMerlinObj.NAME) {
         setName((String) val);
      }
      else if (type == PROP_GROUP) {
         setGroup((OccGroupObj) val);
      }
   }

   public void setGroup(OccGroupObj group) {
      d_group = group;
      // Fires a change event on every call, even when the same group is set again.
      changedEvt();
   }

   @Override
   public Object getProperty(Object type) {
      if (type == NamedMerlinObj.NAME) {
         return getName();
      }
      else if (type == PROP_GROUP) {
         return getGroup();
      }
      else {
         return ICompElement.NOT_SUPPORTED;
      }
   }

   public OccGroupObj getGroup() {
      return d_group;
   }

   @Override
   public String getName() {
      // Example: LEAD_GROUP with a group named "Exit" formats the translated "Lead Group <Exit>",
      // and with no group gives "Lead Group"; JOIN_GROUP uses the Join wording the same way.
      switch (type) {
      case LEAD_GROUP:  
         return d_group != null ?
            String.format(Intl.intl("Lead Group <%s>"), d_group.getName()):
            Intl.intl("Lead Group");

      case JOIN_GROUP:
      default:
         return d_group != null ?
            String.format(Intl.intl("Join Group <%s>"), d_group.getName()):
            Intl.intl("Join Group");
      }
   }

   @Override
   public void setName(String name) {
      // Ignore -- name is locked to value of group.
   }

   @Override
   public void restoreFrom(Object restore) {
      if (!(restore instanceof JoinOccGroup)) return;
      
      JoinOccGroup other = (JoinOccGroup) restore;
      
      pauseUpdates();
      {
         // Only the group is copied; type keeps its current value.
         setGroup(other.d_group);
      }
      resumeUpdates();
   }

   @Override
   @SneakyThrows
   public JoinOccGroup getRestoreObj() {
      // SneakyThrows lets the checked CloneNotSupportedException from clone escape without a
      // throws clause.
      return (JoinOccGroup) clone();
   }

   @Override
   public boolean isTerminal() {
      return false;
   }
}
