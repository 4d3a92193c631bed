/*
 * Holds the settings for placing one occupant (profile, behavior, random seed and a checked
 * location) and turns them into an agent that is added to the model under undo. setLocation asks
 * the data for a valid occupant location. It records a room only when the spot passes every check,
 * and the room is what canCreate and createAgent test. update replaces a removed profile or
 * behavior with the first remaining one.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collections;
import java.util.Random;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.stat.ICurve;

/**
 * Agent placement controller.
 */
public class AgentDropper extends MerlinProps implements IEventObserver
{
   /**
    * called when agent name changes
    */
   public static final Object NAME_CHANGED = "AgentDropper.NAME_CHANGED";
   public static final Object LOC_CHANGED = "AgentDropper.LOC_CHANGED";
   /**
    * called when agent is created
    */
   public static final Object CREATE_AGENT = "AgentDropper.CREATE_AGENT";
   public static final Object PROFILE_CHANGED = "AgentDropper.PROFILE_CHANGED";
   public static final Object BEHAVIOR_CHANGED = "AgentDropper.BEHAVIOR_CHANGED";
   
   private final MerlinData d_data;

   private String d_name;
   private UnitPoint3D d_location = new UnitPoint3D(0,0,0,SI.METER);
   // null if no valid location
   private IEgressOccupiable d_room = null;
   private OccProfile d_currentProfile;
   private Behavior d_behavior;
   /**
    * Used both to sample the preview orientation and to create the agent; it is replaced after
    * each agent is added.
    */
   private long d_profileSeed = OccProfile.newSeed();
   
   public AgentDropper(MerlinData data)
   {
      d_data = data;
      // Starts from the first profile and behavior in the model; if either collection is empty,
      // next() throws NoSuchElementException.
      d_currentProfile = (OccProfile)d_data.profiles.getMembers().iterator().next();
      d_behavior = (Behavior)d_data.behaviors.getMembers().iterator().next();
      d_name = null;
      
      d_data.getEvents().addObserver(this);
   }
   public void setProfile(OccProfile profile)
   {
      if (!lock())
         return;
      d_currentProfile = profile;
      firePropChanged(PROFILE_CHANGED);
      release();
   }
   public OccProfile getProfile()
   {
      return d_currentProfile;
   }
   public void setBehavior(Behavior behavior)
   {
      if (!lock())
         return;
      d_behavior = behavior;
      firePropChanged(BEHAVIOR_CHANGED);
      release();
   }
   public Behavior getBehavior()
   {
      return d_behavior;
   }
   public void update(Events evt)
   {
      // A removed selection is replaced through the setter, so listeners still receive the change
      // event.
      if (evt.getEvents(OccProfile.class).getRemovedObjs().contains(d_currentProfile))
         setProfile(d_data.profiles.getMembers(OccProfile.class).iterator().next());
      if (evt.getEvents(Behavior.class).getRemovedObjs().contains(d_behavior))
         setBehavior(d_data.behaviors.getMembers(Behavior.class).iterator().next());
   }
   
   public long getProfileSeed()
   {
      return d_profileSeed;
   }
   
   public boolean canCreate()
   {
      return d_room != null;
   }

   public void setName(String name)
   {
      if (!lock())
         return;
      d_name = name;
      firePropChanged(NAME_CHANGED);
      release();
   }
   public String getName()
   {
      return d_name;
   }

   public void setLocation(UnitPoint3D location)
   {
      if (!lock())
         return;

      Predicate roomFilter = EgressAgent.getRoomFilter(d_currentProfile);
      // The initial orientation is drawn from the profile's distribution with the current seed and
      // converted to the application's angle unit.
      double orientation = ((UnitDouble)d_currentProfile.getDistVal(
            OccProfile.PROP_INIT_ORIENT, new Random(), d_profileSeed)).getValue(
            MerlinApp.getApp().getUnitSystem().getAngle());
      
      OccLocation l = d_data.findValidOccLocation(
            d_currentProfile.getProperty(OccProfile.PROP_SHAPE),
            location.getPoint3dValue(Geometry.LENGTH_UNIT), getShoulderWidth(),
            orientation, MerlinData.FOPT_VISIBLE_GEOM_ONLY, roomFilter);
      // On any failure the requested point is kept for display but the room is cleared, which
      // turns canCreate false. A valid result stores the located point, converted from the
      // geometry length unit back into the caller's unit.
      if (l.room == null || l.isOverlappingAgents() || l.overlapsWalls || l.failsFilter)
      {
         d_location = location;
         d_room = null;
      }
      else
      {
         d_location = UnitPoint3D.convert(l.point, Geometry.LENGTH_UNIT,
               location.getUnit());
         d_room = l.room;
      }
      
      firePropChanged(LOC_CHANGED);
      release();
   }
   public UnitPoint3D getLocation()
   {
      return d_location;
   }
   public IEgressOccupiable getRoom()
   {
      return d_room;
   }
   public OccLocation getOccLocation()
   {
      // Rebuilds a location from the stored room and point, with an empty list and both boolean
      // flags false.
      return new OccLocation(d_room, Collections.EMPTY_LIST, false, false,
            d_location.getPoint3dValue(Geometry.LENGTH_UNIT));
   }
   public UnitDouble getShoulderWidth()
   {
      // Placement is checked against the largest diameter that the profile's curve allows.
      return ((ICurve)d_currentProfile.getProperty(OccProfile.PROP_DIAMETER)).getMax();
   }

   public EgressAgent createAgent()
   {
      if (d_room == null)
         return null;
      
      // The agent gets a new OccProfile built from the current one and the same seed used for the
      // preview. Its name comes from the model's name generator, not from d_name.
      EgressAgent a = new EgressAgent(new OccProfile(d_currentProfile),
            d_behavior, d_profileSeed);
      a.setName(d_data.occNameGen.nextName(false));
      a.setLocation(getOccLocation());
      
      return a;
   }
   public void createAndAddAgent(Component invoker)
   {
      final EgressAgent a = createAgent();
      if (a == null)
         return;

      // reset profile seed
      d_profileSeed = OccProfile.newSeed();
      
      // The seed has already been replaced at this point, so later previews and agents sample new
      // values while this agent keeps the old seed.
      UIHook.run(invoker, "AgentDropper.createAndAddAgent",
            new AMerlinOp()
            {
               public void run(MerlinApp app, MerlinData data)
               {
                  data.beginWrite();
                  try
                  {
                     Undo.begin(Intl.intl("New Occupant"));
                     // The undo entry deletes the agent, so undoing this step removes it; the new
                     // agent is then selected.
                     Undo.insertUndoEntry_delete(d_data, d_data.agents, a);
                     d_data.agents.add(a);
                     d_data.selection.set(a);
                     Undo.end(data);
                  } finally
                  {
                     data.endWrite();
                  }
               }
            }, UIHook.RESTORE_FOCUS);
      pause();
      firePropChanged(CREATE_AGENT);
      resume();
   }
}
