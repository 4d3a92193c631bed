/*
 * Watches the selection to decide which behavior receives a new scripted action and after which
 * action it goes, then builds the action through the subclass hooks and inserts it under undo.
 * commit checks isValid, calls create, computes the insertion index inside a write lock and undo
 * block, and then calls reset. cancel calls reset directly. BEHAVIOR_CHANGED, COMMITTED and
 * CANCELLED report each step to listeners.
 */
package merlin.builders;

import java.awt.Component;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.MerlinProps;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * builds a new behavior action and provides hooks for viewing the current
 * behavior.
 */
public abstract class ABehaviorActionBuilder extends MerlinProps implements
      IEventObserver
{
   /**
    * called when the current behavior or insert-after action changes
    */
   public static final Object BEHAVIOR_CHANGED = "ABehaviorActionBuilder.BEHAVIOR_CHANGED";
   /**
    * called when this builder is committed or cancelled
    */
   public static final Object COMMITTED = "ABehaviorActionBuilder.COMMITTED",
                              CANCELLED = "ABehaviorActionBuilder.CANCELLED";
   /**
    * called when this builder's validity changes
    */
   public static final Object VALIDITY = "ABehaviorActionBuilder.VALID";

   /**
    * Creates a behavior action from the current builder properties (must not
    * change these properties while creating).
    */
   protected abstract IBehaviorAction create();
   /**
    * wipes out any current settings.
    */
   protected abstract void reset();

   private final MerlinData d_data;
   
   private Behavior d_currentBehavior;
   private IBehaviorAction d_insertAfterAction;

   public ABehaviorActionBuilder(MerlinData data)
   {
      d_data = data;
      // Registering here is what drives update; without it the current behavior would stay null
      // and commit's assertion would fail.
      SelectionObserver.add(this, Behavior.class, IBehaviorAction.class);
   }
   
   /**
    * called when selection changes.
    */
   @Override
   public void update(Events evt)
   {
      // An exclusive behavior selection targets that behavior with no insertion point. An
      // exclusive action selection targets the action's parent and inserts after it. Any other
      // selection clears both to null.
      Behavior b = null;
      IBehaviorAction insertAfter = null;
      if (d_data.selection.isExclusive(Behavior.class))
         b = d_data.selection.getSelected(Behavior.class).iterator().next();
      else if (d_data.selection.isExclusive(IBehaviorAction.class))
      {
         insertAfter = d_data.selection.getSelected(IBehaviorAction.class).iterator().next();
         b = (Behavior)d_data.hierarchy.getParent(insertAfter);
      }
      
      setCurrentBehavior(b, insertAfter);
   }
   /**
    * sets current behavior and insertion point.
    */
   protected void setCurrentBehavior(Behavior b, IBehaviorAction insertAfter)
   {
      // If lock() returns false, nothing is stored and no BEHAVIOR_CHANGED event fires.
      if (!lock())
         return;
      d_currentBehavior = b;
      d_insertAfterAction = insertAfter;
      firePropChanged(BEHAVIOR_CHANGED);
      release();
   }
   public Behavior getCurrentBehavior()
   {
      return d_currentBehavior;
   }
   public IBehaviorAction getInsertAfterAction()
   {
      return d_insertAfterAction;
   }
   
   public void cancel()
   {
      reset();
      firePropChanged(CANCELLED);
   }
   public abstract boolean isValid();
   public void commit(Component invoker)
   {
      // Precondition: a behavior must be current, because the insertion loop below reads its
      // members.
      assert(d_currentBehavior != null);
      
      if (!isValid())
         return;

      final IBehaviorAction newAction = create();

      UIHook.run(invoker, "ABehaviorActionBuilder.commit",
            new AMerlinOp()
            {
               public void run(MerlinApp app, MerlinData data)
               {
                  data.beginWrite();
                  try
                  {
                     Undo.begin(Intl.intl("Add Action"));
                     IBehaviorAction insertAfter = d_insertAfterAction;

                     // terminal actions go after the last action
                     if (newAction.isTerminal())
                     {
                        // A terminal action targets the last action that flatten returns,
                        // overriding the selected insertion point.
                        for (Object b : d_currentBehavior.flatten(IBehaviorAction.class))
                           insertAfter = (IBehaviorAction)b;
                     }

                     // i becomes the insertion position: one past insertAfter, but never past the
                     // first terminal action. With members [A, B, T], where T is terminal,
                     // insertAfter A gives 1. A null insertAfter counts A and B, stops at T and
                     // gives 2, so the new action lands before T.
                     int i = 0;
                     for (IBehaviorAction b : d_currentBehavior.getMembers(IBehaviorAction.class))
                     {
                        if (b.isTerminal())
                           break;
                        ++i;
                        if (b == insertAfter)
                           break;
                     }

                     IBehaviorAction[] toInsert = new IBehaviorAction[] { newAction };
                     AddObject.add(data, d_currentBehavior, i, toInsert);
                     Undo.end(data);
                  } finally
                  {
                     data.endWrite();
                  }
                  // Runs after the write lock is released, clearing the subclass settings for the
                  // next action.
                  ABehaviorActionBuilder.this.reset();
               }
            }, UIHook.RESTORE_FOCUS);
      
      firePropChanged(COMMITTED);
   }
}
