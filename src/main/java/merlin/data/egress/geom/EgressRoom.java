/*
 * Models a walkable egress room as an nmt Model whose face groups mark blockage ids and whose
 * edges in group 1 mark the room boundary. Alongside the model it keeps a map of blockages keyed
 * by face id and a transient topology map from connection category to an identity set of connected
 * agents, waypoints, connectors and corridors. Geometry edits (add, subtract, addBoundary,
 * subdivide2) work on a clone of the model, fix up the face and edge groups, and only then install
 * the result and fire a change event. Those events clear the cached display model and overlap
 * flag, and are passed on to every blockage between pauseUpdates and resumeUpdates.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import lombok.SneakyThrows;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class EgressRoom extends AEgressComp implements Serializable, IEgressOccupiable {
   
   static final long serialVersionUID = 1L;

   /**
    * Cleanup options applied when a room is created from a model.
    */
   public static final int DEFAULT_CLEANUP_OPTIONS = 23;
   
   public static final Object AREA_ADDED          = "CopPolyNavGeom.AREA_ADDED";
   public static final Object AREA_SUBTRACTED     = "CopPolyNavGeom.AREA_SUBTRACTED";
   public static final Object CLEARED             = "CopPolyNavGeom.CLEARED";
   
   // the order matters: getTopType() picks the first matching type
   private static final Class<? extends IEgressObj>[] s_topTypes = 
      new Class[] { EgressAgent.class, GotoWaypoint.class, IEgressConnector.class, EgressCorridor.class };
   
   /**
    * The room's own properties; getPropTypes(1) returns exactly this set, and
    * getProperty/setProperty send any property outside it to the blockages through Composite.
    */
   public static final Set<Object> PROP_TYPES = 
      Sets.appendLHS(AEgressComp.PROP_TYPES, 
                     AREA, OCC_COUNT, SPEED_MODIFIER, TAGS);

   private static final Matrix4d s_identity;
   static {
      s_identity = new Matrix4d();
      s_identity.setIdentity();
   }

   /**
    * Faces may carry blockage ids as groups, and edges in group 1 are boundary edges (see
    * BoundaryEdgeFilter and subtract). Most edits replace this reference with a modified clone
    * rather than editing it in place.
    */
   private Model d_geometry;
   
   /**
    * Key is the blockage's face id, which is also the group number its faces carry in the model;
    * addBlockage refuses a second blockage with a taken id.
    */
   private Map<Integer, EgressBlockage> d_blockages;
   
   private SpeedModifier d_speedModifier; 

   /**
    * Null means not yet computed; overlapsSelf fills it lazily and markOverlapDirty resets it
    * whenever the geometry changes.
    */
   private Boolean       d_overlapsSelf   = null;
   
   /**
    * Cached model used only for graphical display: a copy of {@link #d_geometry}
    * with the shared edges of the enabled doors and corridors added.
    */
   private transient SoftReference<Model> d_displayGeom;
   
   private IOccCount     d_capacity            = new ConstOccCount(50);
   private boolean       d_capacityEnabled     = false;   
   
   /**
    * Never null once constructed or deserialized; defaults to the immutable empty set.
    */
   private Set<String>   d_tags;
   
   /**
    * Transient, so readObject rebuilds it empty and readTopology refills it. Each key is the
    * category chosen by getTopType, and each value is made by newSet.
    */
   private transient Map<Class<? extends IEgressObj>, Set<IEgressObj>> d_topology;
   
   /**
    * Identity sets: connected objects are told apart by reference, not equals(), and keep
    * insertion order.
    */
   private static Function<Class<? extends IEgressObj>, Set<IEgressObj>> newSet = 
         c -> new LinkedIdentityHashSet<>();
   
   public EgressRoom(String name) {
      // Passes options 0 to the cleanup in the main constructor.
      this(name, new Model(), 0);
   }

   public EgressRoom(String name, Model geom) {
      this(name, geom, DEFAULT_CLEANUP_OPTIONS);
   }

   public EgressRoom(String name, Model geometry, int options) {
      super(name);

      d_geometry = geometry; 
      
      // The cleanup may return a different Model object, so the room may not hold the instance the
      // caller passed in; the predicate accepts every edge.
      d_geometry = RoomUtil.cleanup(d_geometry, options, Predicates.alwaysTrue());
      
      d_speedModifier = null;
      d_topology = new ListMap<>();
      d_blockages = new LinkedHashMap<>();
      d_speedModifier = SpeedModifier.DEFAULT;
      d_tags = Collections.emptySet();
   }

   
   private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
      // Set before defaultReadObject so that a stream with no value for these fields leaves the
      // defaults in place.
      d_capacity            = new ConstOccCount(50);
      d_capacityEnabled     = false;
      
      stream.defaultReadObject();
      
      // Topology is transient and is filled later by readTopology; the null checks cover streams
      // that carry no value for these fields.
      d_topology = new ListMap<>();
      if (d_blockages == null) d_blockages = new LinkedHashMap<>();
      if (d_speedModifier == null) d_speedModifier = SpeedModifier.DEFAULT;
      if (d_tags == null) d_tags = Collections.emptySet();
      
   }
   
   @Override
   public Point3d astarGetTestPoint() {
      Point3d rv;
      for (Face f : d_geometry.getFaces()) {
         rv = d_geometry.findPointInFace(f);
         if (rv != null) {
            return rv;
         }
      }
      return new Point3d();
   }

   @Override
   public Point3d astarProject(IEgressObj from, Point3d to) {
      if (isConnected(from))
         return astarGetSharedPt(from);
      Point3d rvBest = null;
      double minDistSq = Double.POSITIVE_INFINITY;
      for (Set<IEgressObj> connectedSet : d_topology.values()) {
         for (IEgressObj connected : connectedSet) {
            Point3d temp = astarGetSharedPt(connected);
            double distSq = to.distanceSquared(temp);
            if (distSq < minDistSq) {
               minDistSq = distSq;
               rvBest = temp;
               if (distSq <= 1.0e-12)
                  return rvBest;
            }
         }         
      }
      if (rvBest == null) 
         rvBest = astarGetTestPoint();
      return rvBest;
   }

   @Override
   public Point3d astarGetSharedPt(IEgressObj from) {
      // The shared point is always computed by the other object, given this room.
      return from.astarGetSharedPt(this);
   }

   @Override
   public Set<String> getTags() {
      return d_tags;
   }

   @Override
   public void setTags(Set<String> tags) {
      // An equal set fires no event. The given set is stored as is, so it becomes the room's tag
      // set.
      if (Objects.equals(tags, d_tags)) return;
      d_tags = tags;
      changedEvt(TAGS);
   }

   
   @Override
   public void writeTopology(ObjectOutputStream oos) throws IOException {
      // The whole category map is written first and then each blockage's topology in map order;
      // readTopology reads them back in that same order.
      oos.writeObject(d_topology);
      
      for (EgressBlockage b : d_blockages.values()) {
         b.writeTopology(oos);
      }
   }
   
   @Override
   public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
      // Streams before VER_0018 hold three sets in a fixed order (agents, connectors, corridors),
      // plus a waypoint set only at exactly VER_0006. Streams before VER_0108 hold one flat set
      // that addTop regroups. Later streams hold the map itself. Blockage topology is read only in
      // the two newer branches.
      if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0018)) {
         d_topology.clear();
         ((Set<EgressAgent>) ois.readObject()).forEach(this::addTop);
         ((Set<IEgressConnector>) ois.readObject()).forEach(this::addTop);
         ((Set<EgressCorridor>) ois.readObject()).forEach(this::addTop);
         
         // also read in the waypoints from the save file
         if (MerlinOIS.isVersion(ois, MerlinIO.Version.VER_0006)) {
            Set<?> acts = (Set<?>) ois.readObject();
            // Keeps only the IEgressObj members of that set before filing them.
            theUtil.filter(acts, IEgressObj.class).forEach(this::addTop);
         }
      } else {
         if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0108)) {
            d_topology.clear();
            ((Set<IEgressObj>) ois.readObject()).forEach(this::addTop);
         } else {
            d_topology = (Map<Class<? extends IEgressObj>, Set<IEgressObj>>) ois.readObject();
         }
         for (EgressBlockage b : d_blockages.values()) {
            b.readTopology(ois);
         }
      }
   }

   private void addTop(IEgressObj o) {
      // Files the object under its category, creating that category's identity set on first use.
      d_topology.computeIfAbsent(getTopType(o), newSet).add(o);
   }
      
   private void removeTop(IEgressObj o) {
      Class<? extends IEgressObj> cls = getTopType(o);
      Set<IEgressObj> ts = d_topology.get(cls);
      if (ts == null) return;
      // An emptied category is dropped, so d_topology.isEmpty() means no connections at all.
      if (ts.remove(o) && ts.isEmpty())
         d_topology.remove(cls);
   }
   
   // first type in s_topTypes (in array order) that the object is assignable to; else null
   private static Class<? extends IEgressObj> getTopType(IEgressObj o) {
      // Because the first match in array order wins, an object that is assignable to two
      // categories is filed under the earlier one.
      Class<?> cls = o.getClass();
      for (Class<? extends IEgressObj> t : s_topTypes) {
         if (t.isAssignableFrom(cls)) return t;
      }
      assert(false);
      return null;
   }
   
   @Override
   public boolean getOccupantsAllowed() {
      return true;
   }

   /**
    * allProps drops the display cache and geomProps the overlap flag. The parent event carries no
    * properties, and the blockages get an empty property array.
    */
   private void changedEvt(boolean allProps, boolean geomProps) {
      if (allProps) markDisplayDirty();
      if (geomProps) markOverlapDirty();
      pauseUpdates();
      super.changedEvt();
      changedEvt(d_blockages.values(), new Object[0]);
      resumeUpdates();
   }
   
   // passes a change of the room on to its blockages
   private static void changedEvt(Collection<EgressBlockage> blockages, Object[] props) {
      for (EgressBlockage b : blockages) b.changedEvt(props);
   }
   
   private void changedEvt(boolean geomProps) {
      // Geometric changes affect both caches, so one flag sets both.
      changedEvt(geomProps, geomProps);
   }
   
   @Override
   public boolean changedEvt(Object... props) {
      pauseUpdates();
      boolean rv = super.changedEvt(props);
      changedEvt(d_blockages.values(), props);
      resumeUpdates();
      return rv;
   }
   
   @Override
   public Object getRestoreObj() {
      // The snapshot shares the blockage objects but owns a copy of the model, so restoreFrom can
      // match blockages against the current ones while later edits leave the snapshot's geometry
      // untouched.
      return clone(false, true, null);
   }

   @Override
   public void restoreFrom(Object restore) {
      pauseUpdates();
      super.restoreFrom(restore);
      
      // Fires TOPOLOGY before the state is swapped in.
      markTopoDirty();
      
      EgressRoom r = (EgressRoom) restore;
      
      // Cloned again so the snapshot stays intact and can be restored more than once.
      d_geometry = (Model) r.d_geometry.clone();
      d_overlapsSelf = r.d_overlapsSelf;
      d_speedModifier = r.d_speedModifier;
      d_tags = r.d_tags;
      
      List<IMerlinObj> toRemove = new ArrayList<>();
      List<ICompElement> toAdd = new ArrayList<>();
      
      // Blockages only in the current room are detached, and those only in the snapshot are
      // attached. Matching uses containsValue, so it goes by the blockages' equals().
      for (EgressBlockage b : d_blockages.values()) {
         if (!r.d_blockages.containsValue(b)) {
            toRemove.add(b);
         }
      }

      for (ICompElement oc : r.d_blockages.values()) {
         if (!d_blockages.containsValue(oc)) {
            toAdd.add(oc);
         }
      }
      
      // The map is replaced before the child calls, so it already matches the snapshot when
      // removeChildren and addChildren run.
      d_blockages.clear();
      d_blockages.putAll(r.d_blockages);

      removeChildren(toRemove);
      addChildren(toAdd);
      
      // Restored through the setters, which fire their own events only when a value differs.
      setCapacity(r.getCapacity());
      setCapacityEnabled(r.getCapacityEnabled());      

      // The overlap flag is left alone because it was just copied from the snapshot and matches
      // the restored model.
      changedEvt(true, false);
      resumeUpdates();
   }
   
   private void markDisplayDirty() {
      // Dropping the soft reference makes the next getDisplayGeom rebuild the display model.
      d_displayGeom = null;
   }
   
   private void markOverlapDirty() {
      d_overlapsSelf = null;
   }
   
   /**
    * Override to compare properties
    */
   @Override
   public boolean propEquals(Object o) {
      if (o == this) return true;
      if (!(o instanceof EgressRoom)) return false;
      EgressRoom other = (EgressRoom) o;
      
      // Compares model, occupant set and speed modifier on top of the parent's properties;
      // blockages, tags and capacity take no part.
      return super.propEquals(other) &&
             d_geometry.equals(other.d_geometry) &&
             getOccupants().equals(other.getOccupants()) &&
             theUtil.equal(d_speedModifier, other.d_speedModifier);
   }
   
   /**
    * Clone the room; the topology of the clone starts out empty.
    * @param cloneBlockages if true, the blockages are cloned too, otherwise they are shared
    * @param cloneGeometry if true, the model is cloned too, otherwise it is shared
    * @param copies if not null, receives the mapping from each original blockage to its clone
    * @return the clone
    */
   @SneakyThrows
   public EgressRoom clone(boolean cloneBlockages, boolean cloneGeometry, Map<IMerlinObj, IMerlinObj> copies) {
      // Topology always starts empty and the blockage map is always new; with both flags false the
      // model and blockage objects are shared with this room.
      EgressRoom clone = (EgressRoom)super.clone();

      if (cloneGeometry) {
         clone.d_geometry = (Model) d_geometry.clone();
      }
      
      clone.d_topology = new ListMap<>();
      clone.d_blockages = new LinkedHashMap<>();
      
      for (Map.Entry<Integer, EgressBlockage> entry : d_blockages.entrySet()) {
         EgressBlockage blk = entry.getValue();
         if (cloneBlockages) {
            blk = (EgressBlockage) blk.clone();
            // Points the cloned blockage at the new room so its face id is read against the
            // clone's model.
            blk.setRoom(clone);
            if (copies != null) copies.put(entry.getValue(), blk);
         }
         clone.d_blockages.put(entry.getKey(), blk);
      }
   
      // The clone builds its own display model instead of reusing this room's cached one.
      clone.markDisplayDirty();

      return clone;
   }

   @Override
   public EgressRoom clone() {
      // Deep copy: blockages and model are both cloned.
      return clone(true, true, null);
   }

   @Override
   public boolean updateTopo() {
      return false;
   }

   @Override
   public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
      return true;
   }

   
   private void markTopoDirty() {
      changedEvt(MerlinData.TOPOLOGY);
   }
   
   @Override
   public Class<? extends IEgressObj>[] getTopoTypes() {
      return s_topTypes;
   }
   
   public boolean isConnected(IEgressObj o) {
      Class<? extends IEgressObj> type = getTopType(o);
      if (type == null) return false;      
      // Membership is tested by reference within the object's category; an object that matches no
      // category is never connected.
      return d_topology.getOrDefault(type, Collections.emptySet()).contains(o);
   }

   @Override
   public Collection<? extends IEgressObj> getConnections() {
      // Every branch returns a list the caller does not share with d_topology; the empty case
      // returns the immutable empty list.
      if (d_topology.isEmpty())
         return Collections.EMPTY_LIST;
      if (d_topology.size() == 1) {
         // copy, so the caller never holds the live set
         return new ArrayList<>(d_topology.values().iterator().next());
      }
      
      List<IEgressObj> rv = new ArrayList<>();
      for (Set<IEgressObj> set : d_topology.values()) {
         rv.addAll(set);
      }
      return rv;
   }

   @Override
   public void connectTo(IEgressObj newConnection) {
      // Doors and corridors add shared edges to the display model, so they clear both caches.
      // Other objects, such as agents and waypoints, only fire CONNECTION.
      boolean allProps = newConnection instanceof IEgressConnector || 
                         newConnection instanceof EgressCorridor;
      addTop(newConnection);
      if (allProps) {
         changedEvt(allProps);
      } else {
         changedEvt(MerlinData.CONNECTION);
      }
   }
   
   @Override
   public void disconnectFrom(IEgressObj disconnect) {
      boolean allProps = disconnect instanceof IEgressConnector || 
                         disconnect instanceof EgressCorridor;
      removeTop(disconnect);
      if (allProps) {
         changedEvt(allProps);
      } else {
         changedEvt(MerlinData.CONNECTION);
      }
   }

   @Override
   public void getConnectors(Collection<? super IEgressConnector> add) {
   }
   
   public SpeedModifier getSpeedModifier() {
      return d_speedModifier;
   }
   
   public void setSpeedModifier(SpeedModifier speedModifier) {
      // A speed change is not geometric, so changedEvt(false) keeps both caches.
      if (theUtil.equal(d_speedModifier, speedModifier)) return;
      d_speedModifier = speedModifier;
      changedEvt(false);
   }
   
   @Override
   public Model getModel() {
      return d_geometry;
   }
   
   public void setModel(Model model) {
      // No cleanup is applied; the model is installed as given, and TOPOLOGY and a geometric
      // change are fired.
      d_geometry = model;
      markTopoDirty();
      changedEvt(true);
   }

   public boolean getModificationsAllowed() {
      return true;
   }
   
   @SneakyThrows
   public boolean add(EgressRoom other) {
      Model thisGeom = (Model)d_geometry.clone();
      Model otherGeom = (Model)other.d_geometry.clone();
      
      // Ids are reserved here as they are handed out, so two unmatched blockages in one call never
      // get the same id.
      Set<Integer> takenFaceIds = new LinkedHashSet<>(d_blockages.keySet());

      List<EgressBlockage> newBlks = new ArrayList<>();
      // key = face in otherGeom 
      // value = int[2]: 0=old id, 1=new
      Map<Face, int[]> changeMe = new LinkedIdentityHashMap<>();
      
      // match the other room's blockages to this room's blockages by name
      for (Map.Entry<Integer, EgressBlockage> otherEntry : other.d_blockages.entrySet()) {
         
         EgressBlockage otherBlk = otherEntry.getValue();
         String name = otherBlk.getName();
         int newFaceId = -1;
         
         boolean found = false;
         for (EgressBlockage thisBlk : d_blockages.values()) {
            if (!thisBlk.getName().equals(name)) {
               continue;
            }
            found = true;
            if (thisBlk.getFaceId() != otherBlk.getFaceId()) {
               // same name on another face id: move the other faces to this blockage's id
               newFaceId = thisBlk.getFaceId();
               break;
            }
         }
         // The new blockages are only added after a successful merge, so a false return adds none.
         if (!found) {
            int addId = getNextCustomId(takenFaceIds);
            takenFaceIds.add(addId);
            EgressBlockage newBlk = (EgressBlockage) otherBlk.clone();
            newBlk.setFaceId(addId);
            newBlks.add(newBlk);

            newFaceId = addId;
         }

         // Example: this room has "Table" on 100; the other has "Table" on 101 and "Desk" on 100.
         // Table's faces are queued 101→100, and Desk gets the new id 101, with its faces queued
         // 100→101.
         if (newFaceId != -1) {
            int[] temp = new int[]{otherBlk.getFaceId(), newFaceId};
            for (Face f : otherGeom.getFaces(otherBlk.getFaceId())) {
               changeMe.put(f, temp);
            }
         }
      }

      // adjust the face groups
      for (Map.Entry<Face, int[]> entry : changeMe.entrySet()) {
         Face f = entry.getKey();
         int[] temp = entry.getValue();
         
         f.removeGroups(new int[]{temp[0]});
         f.addGroup(temp[1]);
      }
      
      // temporarily tag the faces by the room they come from
      final int defGroup = Integer.MAX_VALUE;
      final int myGroup  = defGroup - 1;
      for (Face f : otherGeom.getFaces()) {
         f.addGroup(myGroup);
      }
      for (Face f : thisGeom.getFaces()) {
         f.addGroup(defGroup);
      }
      
      // union all the edges
      thisGeom.merge(otherGeom);

      // collect the edges shared by faces of both rooms
      List<Edge> adjEdges = new ArrayList<>();
      // An edge counts as shared only if its faces include at least one from each room; with none,
      // the rooms do not touch and the merged clone is discarded.
      for (Edge e : thisGeom.getEdges()) {
         if (e.faces.size() > 1) {
            boolean seenThis = false;
            boolean seenOther = false;
            for (Face f : e.faces) {
               if (f.partOfGroup(defGroup)) {
                  seenThis = true;
               }
               if (f.partOfGroup(myGroup)) {
                  seenOther = true;
               }
            }
            if (seenThis && seenOther) {
               adjEdges.add(e);
            }
         }
      }
      if (adjEdges.isEmpty()) {
         return false;
      }

      // clear the boundary marking of the edges between this and other
      final int[] none = new int[]{0};
      // A shared edge lies inside the combined room, so its boundary marking is replaced with
      // group 0.
      for (Edge e : adjEdges) {
         if      (e.partOfGroup(1))       e.groups = none;
         else if (e.partOfGroup(myGroup)) e.groups = none;
      }
      
      // remove temporary tags
      int[] tempTags = new int[]{defGroup, myGroup};
      // Removes both temporary tags, leaving the faces with only their own groups.
      for (Face f : thisGeom.getFaces()) {
         f.removeGroups(tempTags);
      }
      
      d_geometry = thisGeom;

      // Batches the blockage additions with the topology and geometry events.
      pauseUpdates();

      for (EgressBlockage newBlk : newBlks) {
         addBlockage(newBlk);
      }

      markTopoDirty();
      changedEvt(true);
      resumeUpdates();

      return true;
   }

   public boolean sub(EgressRoom other) {
      // Subtracts the other room's faces without the inside test.
      return subtract(other.getModel(), false);
   }
   
   public boolean subVolume(Model vol2) {
      return subtract(vol2, true);
   }
   
   private static boolean delFace(Model model1, Model model2, Face cand, boolean checkInside) {
      // Faces tagged Integer.MAX_VALUE came from the subtracted model and always go.
      if (cand.partOfGroup(Integer.MAX_VALUE)) return true;
      if (!checkInside) return false;
      
      // can't take center; may be bounded INSIDE model2
      Point3d p = model1.findPointInFace(cand);
      // With the inside test, a room face goes when its interior point lies inside model2, or when
      // no interior point can be found.
      return p==null || model2.contains(p);            
   }
   
   
   // @return the faces of group 0 that would be deleted if the specified 
   //   model were subtracted from this room
   public List<Face> haveCommonFaces(Model subtrahend, boolean checkInside) {
      // Works on clones only, so the room is never changed here; the subtrahend's faces are tagged
      // Integer.MAX_VALUE to tell them apart after the merge.
      Model model2 = (Model)subtrahend.clone();
      
      int [] defGroups = new int[]{Integer.MAX_VALUE};
      for (Face f : model2.getFaces())
         f.groups = defGroups;
      
      Model model1 = (Model)d_geometry.clone();
      model1.merge(model2);
      
      List<Face> delFaces = new ArrayList<>();
      
      return haveCommonFaces(model1, model2, checkInside, delFaces);
   }
   
   // faces to be destroyed will be added to delFaces;
   // returns those of them that are part of group 0
   private List<Face> haveCommonFaces(Model model1, Model model2,
         boolean checkInside, List<Face> delFaces) {
      List<Face> cmnFaces = new ArrayList<>();
      
      for (Face f : model1.getFaces()) {
         if (delFace(model1, model2, f, checkInside)) {
            delFaces.add(f);
            // delFaces gets every face to delete, while the result holds only those in group 0.
            if (f.partOfGroup(0)) {
               cmnFaces.add(f);
            }
         }
      }
      
      return cmnFaces;
   }

   public boolean subtract(Model vol2, boolean checkInside) {
      // All work is done on a merged clone. If no group-0 face would be deleted, it returns false
      // and the room is unchanged.
      Model model2 = (Model)vol2.clone();
      
      int [] defGroups = new int[]{Integer.MAX_VALUE};
      for (Face f : model2.getFaces())
         f.groups = defGroups;
      
      Model model1 = (Model)d_geometry.clone();
      model1.merge(model2);
      
      // faces of this room that are on the region within vol2
      List<Face> delFaces = new ArrayList<>();
      List<Face> cmnFaces = haveCommonFaces(model1, vol2, checkInside, delFaces);
      
      if (cmnFaces.isEmpty())
         return false;
      
      for (Face f : delFaces) {
         model1.deleteFace(f, true, true);
      }
      
      int[] groups = new int[]{1};
      for (Edge e : model1.getEdges()) {
   
         // An edge left with a single face that is not internal to it now lies on the outer edge
         // of the room, so it becomes a boundary edge.
         if (e.faces.size() == 1 && ! e.faces.get(0).isInternalEdge(e)) {
            e.groups = groups;
         }
      }      
      
      pauseUpdates();
      
      // remove the blockages whose faces are gone
      List<Integer> delIds = new ArrayList<>();
      List<EgressBlockage> blockages = new ArrayList<>(d_blockages.values());
      for (EgressBlockage blockage : blockages) {
         // A blockage whose face group has no faces left in the new model is removed.
         List<Face> access = model1.getGroup(blockage.getFaceId(), true, false, false).faces;
         if (access.isEmpty()) {
            // cleanup is false because removeBlockage would clean d_geometry, which is still the
            // old model at this point.
            removeBlockage(blockage, false);
            delIds.add(blockage.getFaceId());
         }
      }
      // Strips the removed ids from the new model's faces before it is installed.
      removeMarkings(model1, theUtil.toIntArray(delIds));

      d_geometry = model1;
      markTopoDirty();
      changedEvt(true);
      resumeUpdates();
      
      return true;
   }

   private static LineSeg3D toLineSeg3D(LineSeg ls) {
      return new LineSeg3D(ls.p1, ls.p2);
   }
   
   /**
    * @return a predicate which returns true for each edge which corresponds to a door or corridor edge of this room
    */
   public Predicate<Edge> getInUseEdgeFilter() {
      // Endpoints are rounded to 9 decimal places so small floating-point differences between a
      // door's edge and the model's edge still match.
      final Set<LineSeg3D> inUseEdges = new LinkedHashSet<>();
      final BiFunction<Point3d, Point3d, LineSeg3D> round = 
            (p1, p2) -> new LineSeg3D(Util3D.round(p1, 9), Util3D.round(p2, 9));
      
      Consumer<LineSeg3D> c = seg -> inUseEdges.add(round.apply(seg.p1, seg.p2));
      
      for (EgressDoor door : theUtil.filter(getDoors(), EgressDoor.class)) {
         // Room1 and room2 are checked separately, so a door with both sides in this room adds
         // both edges.
         if (door.getRoom1() == this) {
            c.accept(door.getEdge1());
         }
         if (door.getRoom2() == this) {
            c.accept(door.getEdge2());
         }
      }
      
      for (EgressCorridor corr : getCorridors()) {
         EgressCorridor.DoorInfo di1 = corr.getDoor1();
         EgressCorridor.DoorInfo di2 = corr.getDoor2();
                  
         if (di1.getRoom() == this) {
            c.accept(toLineSeg3D(di1.getEdge()));
         }
         if (di2.getRoom() == this) {
            c.accept(toLineSeg3D(di2.getEdge()));
         }
      }
      // With no doors or corridors, the returned predicate matches no edge.
      if (inUseEdges.isEmpty()) {
         return Predicates.alwaysFalse();
      } else {
         return new Predicate<Edge>() {
            @Override
            public boolean test(Edge e) {
               // Non-linear edges never match. A linear edge matches on either its vertex
               // locations or its curve's points at parameters 0 and 1.
               if (!e.curve.isLinear()) return false;
               return inUseEdges.contains(round.apply(e.v1.loc, e.v2.loc)) || 
                      inUseEdges.contains(round.apply(e.curve.get(0.0), e.curve.get(1.0)));
            }
         };
      }
   }
   
   public Model cleanup(Model model) {
      // The door and corridor filter is built from the current connections, which is why the
      // static cleanup updates the topology first.
      Predicate<Edge> closeSkip = getInUseEdgeFilter();
      return RoomUtil.cleanup(model, RoomUtil.CLEANUP_ALL, closeSkip);
   }
   
   public void cleanupModel() {
      setModel(cleanup(getModel()));
   }
   
   public static void cleanup(MerlinData data, Collection<? extends EgressRoom> rooms) {
      if (!rooms.isEmpty()) {
         // Topology is refreshed before any room is cleaned, since each room's cleanup reads its
         // doors and corridors.
         data.updateTopology();
         rooms.forEach(EgressRoom::cleanupModel);
      }
   }
   
   /**
    * Determine if the specified point can be walked upon, i.e., is the point in the room?
    * 
    * @param loc the point to test if walkable
    * @return true iff the point is on a face of the room
    */
   @Override
   public boolean isWalkable(Point3d loc) {
      // No face filter is applied, so a point on a blockage's face also counts as walkable.
      return d_geometry.findFace(loc) != null;
   }
   
   public List<EgressRoom> addBoundary(Collection<? extends ICurve> boundary, double tol) {

      // Curves are cut into segments, which are added under the temporary group Integer.MAX_VALUE.
      List<IParametric3D> parms = toParms(boundary, tol);
      final int group = Integer.MAX_VALUE;
      
      d_geometry.addEdges(group, parms);
      
      List<Edge> remove = new ArrayList<>();
      int[] sub = new int[]{1};
      // Added edges that ended up touching no face are deleted; the rest are relabelled to
      // boundary group 1.
      for (Edge e : d_geometry.getEdges()) {
         boolean add = e.partOfGroup(group);
         if (add && e.faces.isEmpty()) {
            remove.add(e);
         } else if (add) {
            e.groups = sub;
         }
      }
      
      for (Edge e : remove) {
         d_geometry.deleteEdge(e, true);
      }
      
      markTopoDirty();
      changedEvt(true);
      // Returns this room alone, or one new room per disconnected island when the boundary split
      // it; in the split case the caller gets rooms other than this one.
      return separate();
   }
   
   @Override
   public IGeomNode getGeom() {
      return GeomNodeUtil.newNode(getRoomGeom());
   }
   
   public EgressModelGeom getRoomGeom() {
      return getGeom(true);
   }

   // allFaces==false --> walkable only
   public EgressModelGeom getGeom(boolean allFaces) {
      // allFaces false hides blockage faces through getFaceFilter. Door and corridor edges are
      // passed as the in-use filter.
      Predicate<Face> faceFilter = allFaces ? Filters.acceptAll(Face.class) : getFaceFilter();
      int flags = EgressModelGeom.OPT_SNAP_TO_CREASES;
      if (getModificationsAllowed()) flags |= EgressModelGeom.OPT_MANIP;
      return new EgressModelGeom(d_geometry, getInUseEdgeFilter(), faceFilter, new BoundaryEdgeFilter(), flags);
   }
   
   @Override
   public void setGeom(IGeomNode geom) {
      // Only an EgressModelGeom at the flattened node's local geometry is taken; anything else is
      // ignored.
      geom = geom.flatten();
      IGeom g = geom.getLocalGeom();
      if (g instanceof EgressModelGeom) {
         setGeom((EgressModelGeom)g);
      }
   }
   
   public void setGeom(IGeom geom) {
      if (!(geom instanceof EgressModelGeom)) return;
      EgressModelGeom g = (EgressModelGeom) geom;
      
      // Takes the geometry's model as is, with no clone or cleanup.
      d_geometry = g.model;
      markTopoDirty();
      changedEvt(true);
   }
   
   @Override
   public DisplayGeom getDisplayGeom(IDisplayProps props) {
      // Non-Merlin display properties get an empty display.
      if (!(props instanceof IMerlinDispProps)) return DisplayGeom.EMPTY;
      
      IMerlinDispProps dprops = (IMerlinDispProps) props;
      
      Model model = null;
      if (d_displayGeom != null) {
         model = d_displayGeom.get();
      }
      
      // The cached model is rebuilt only after markDisplayDirty or after the garbage collector
      // clears the soft reference.
      if (model == null) {
         // avoid modifying d_geometry
         model = (Model) d_geometry.clone();
         
         // only do the mods if there are actually doors/corridors ...
         List<IParametric3D> doorEdges = new ArrayList<>();
         for (IEgressConnector conn : getDoors(true)) {
            doorEdges.addAll(conn.getSharedEdges(this));
         }
         for (EgressCorridor corr : getCorridors(true)) {
            doorEdges.addAll(corr.getSharedEdges(this));
         }
         // Edges shared with enabled doors and corridors are added under Integer.MAX_VALUE and
         // then set to group 0. BoundaryEdgeFilter accepts only group 1, so it does not treat them
         // as boundary.
         if (!doorEdges.isEmpty()) {
            model.addEdges(Integer.MAX_VALUE, doorEdges);
            int[] zero = new int[]{0};
            for (Edge e : model.getEdges()) {
               if (e.partOfGroup(Integer.MAX_VALUE)) {
                  e.groups = zero;
               }
            }
         }
         
         d_displayGeom = new SoftReference<>(model);
      }
      
      int flags = EgressModelGeom.OPT_SNAP_TO_CREASES | EgressModelGeom.OPT_OPTIMIZE_FOR_DISPLAY;
      if (getModificationsAllowed()) flags |= EgressModelGeom.OPT_MANIP;
      
      // No edge is in use here, and blockage faces are hidden. The primitive counts for types 1
      // and 2 size the face props and the edge props in that order.
      EgressModelGeom geom = new EgressModelGeom(model, Filters.rejectAll(Edge.class), getFaceFilter(), new BoundaryEdgeFilter(), flags);
      int nPrimTris  = geom.getNumPrims(1);
      int nPrimLines = geom.getNumPrims(2);
      IPrimProps t1 = dprops.getFaceProps(this, IMerlinDispProps.EgressType.ROOM, getColor(), getOpacity());
      IPrimProps t2 = dprops.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, getOpacity());
      PropsBuilder pBuilder = new PropsBuilder();
      pBuilder.add(t1, nPrimTris);
      pBuilder.add(t2, nPrimLines);
      
      return new DisplayGeom(GeomNodeUtil.newNode(geom), pBuilder);
   }
   
   // rejects the faces that belong to a blockage
   protected Predicate<Face> getFaceFilter() {
      // With no blockages the filter accepts every face. Otherwise it reads d_blockages live, so
      // blockages added later are also hidden.
      if (d_blockages.isEmpty()) {
         return Filters.acceptAll();
      } else {
         return new Predicate<Face>() {
            @Override
            public boolean test(Face t) {
               for (Integer id : d_blockages.keySet()) {
                  if (t.partOfGroup(id)) return false;
               }
               return true;
            }
         };
      }
   }

   @Override
   public void getInfernoGeom(List<InfernoGeom> rv) {

      List<EgressRoom> extra = new ArrayList<>(1);

      // Works on a deep clone, so the extra door geometry never reaches this room's model.
      EgressRoom r = clone();

      for (IEgressConnector door : getDoors()) {
         EgressRoom t = door.getExtraGeom(this);
         if (t != null) {
            extra.add(t);
         }
      }
      
      // Each door's extra geometry is cut out of the clone, this room is cut out of it, and then
      // the two are merged. This removes the overlap before the extra area is joined.
      for (EgressRoom t : extra) {
         r.sub(t);
         t.sub(this);
         r.add(t);
      }

      r.setModel(RoomUtil.cleanup(r.getModel(), DEFAULT_CLEANUP_OPTIONS, Predicates.alwaysTrue(), true));
      
      EgressModelGeom geom = r.getGeom(true);
      
      // The same geometry is reported once as open area and once as boundary, followed by each
      // blockage's own geometry.
      rv.add(new InfernoGeom(this, InfernoType.OPEN,     geom));
      rv.add(new InfernoGeom(this, InfernoType.BOUNDARY, geom));
      
      for (EgressBlockage b : d_blockages.values()) {
         b.getInfernoGeom(rv);
      }
   }
   
   @SneakyThrows
   public List<EgressRoom> separate() {
      // With one island or none, the room itself is returned unchanged.
      List<Model> islands = RoomUtil.separate(d_geometry);
      
      if (islands.size() <= 1) {
         return Arrays.asList(this);
      }
      
      List<EgressRoom> rv = new ArrayList<>(islands.size());
      for (Model mdl : islands) {
         // The clone shares blockages and model, so the model is replaced and the blockage map
         // cleared before copying.
         EgressRoom r = clone(false, false, null);
         r.d_geometry = mdl;
         r.setVisible(isVisible());
         r.setColor(getColor());
         r.setOpacity(getOpacity());
         r.setTags(getTags());
         
         r.d_blockages.clear();
         for (EgressBlockage blk : d_blockages.values()) {
            // A blockage goes to an island only if its face group has faces there, and each island
            // gets its own clone.
            if (!r.d_geometry.getGroup(blk.getFaceId(), true, false, false).faces.isEmpty()) {
               r.addBlockage((EgressBlockage)blk.clone());
            }
         }

         rv.add(r);
      }
      
      // the biggest room goes first
      int biggest = getBiggestRoom(rv);
      EgressRoom putFirst = rv.get(biggest);
      rv.remove(biggest);
      rv.add(0, putFirst);
      
      return rv;
   }
   
   private static int getBiggestRoom(List<EgressRoom> rooms) {
      // Starting at -1 lets any real area win. Because the test is strictly greater, the first of
      // equally large rooms is kept.
      UnitDouble biggest = new UnitDouble(-1.0, SIUS.unit(4));
      int biggestIdx = 0;
      for (int i=0; i<rooms.size(); i++) {
         EgressRoom room = rooms.get(i);
         UnitDouble val = room.getArea();
         if (val.compareTo(biggest) > 0) {
            biggest = val;
            biggestIdx = i;
         }
      }

      return biggestIdx;
   }
   
   public boolean overlapsSelf() {
      // Computed only when the flag was cleared, and the time taken is printed to standard output.
      if (d_overlapsSelf == null) {
         theTimer t = new theTimer();
         d_overlapsSelf = RoomUtil.overlapsSelf(d_geometry);
         double time = t.curr();
         System.out.printf("Recalculated overlap for %s: %g sec%n", getName(), time);
      }
      return d_overlapsSelf;
   }
   
   public Set<IEgressConnector> getDoors(boolean forEnabled) {
      // Connectors that are not AEgressComp have no enabled flag and always count as enabled.
      if (forEnabled)
         return theUtil.filter(getDoors(), (conn) ->
               !(conn instanceof AEgressComp) || 
               ((AEgressComp) conn).isEnabled());
      else
         return getDoors();
   }
   
   public Set<IEgressConnector> getDoors() {
      return getTop(IEgressConnector.class);
   }
   
   public Set<EgressCorridor> getCorridors(boolean forEnabled) {
      if (forEnabled)
         return theUtil.filter(getCorridors(), c -> c.isEnabled());
      else
         return getCorridors();
   }
   
   public Set<EgressCorridor> getCorridors() {
      return getTop(EgressCorridor.class);
   }

   @Override
   public Set<EgressAgent> getOccupants() {
      return getTop(EgressAgent.class);
   }

   @Override
   public Set<GotoWaypoint> getWaypoints() {
      return getTop(GotoWaypoint.class);
   }

   private <T extends IEgressObj> Set<T> getTop(Class<T> cls) {
      assert Arrays.asList(s_topTypes).contains(cls);
      // A read-only view of the live category set. If that category empties, removeTop drops the
      // set and a later add makes a new one, so a view held across that no longer follows the
      // room.
      return Collections.unmodifiableSet(
            (Set<T>) d_topology.getOrDefault(cls, Collections.EMPTY_SET));
   }

   @Override
   public Occupancy getOccupancy() {
      return new Occupancy(this);
   }

   @Override
   public UnitDouble getArea() {
      double area = 0.0;
      // Sums every face, blockage faces included.
      for (Face f : d_geometry.getFaces()) {
         area += f.getArea();
      }
      return new UnitDouble(area, Geometry.AREA_UNIT);
   }
   
   public double getRoomArea() {
      return getArea().getRawValue();
   }
   
   public int getNextCustomId() {
      return getNextCustomId(d_blockages.keySet());
   }
   
   private static int getNextCustomId(Set<Integer> blkIds) {
      // Returns the smallest id of 100 or more that is not taken; for {100, 101, 103} it returns
      // 102.
      int id = 100;
      while (blkIds.contains(id)) {
         id++;
      }
      return id;
   }
   
   public int subdivide(IFaceClassifier includeFaces, Collection<? extends ICurve> boundary, double tol) throws Exception {
      List<IParametric3D> parms = toParms(boundary, tol);
      // Cuts the curves into segments with tolerance tol and splits the faces along them.
      return subdivide2(includeFaces, parms);
   }

   protected static List<IParametric3D> toParms(Collection<? extends ICurve> boundary, double tol) {
      List<IParametric3D> parms = new ArrayList<>(boundary.size());
      
      for (ICurve r : boundary) {
         Mesh mesh = r.getSegments(tol);
         // Indices come in pairs, and each pair of mesh vertices gives one segment.
         for (int i=0; i<mesh.indices.length; i+=2) {
            parms.add(new LineSeg3D(mesh.vertices[mesh.indices[i]], 
                                    mesh.vertices[mesh.indices[i+1]]));
         }
      }
      return parms;
   }
   
   /**
    * Subdivide an existing EgressRoom into submodels (which share geometry).
    * 
    * @param includeFaces determines which Faces (from inside or outside the boundary) to tag/group as part of the subdivision
    * @param boundary the segments that split the room's faces
    * @return the group for the tagged model (or -1 if no tagged model)
    */
   public int subdivide2(IFaceClassifier includeFaces, Collection<? extends IParametric3D> boundary) throws Exception {
      // The new id is chosen before the split. Everything is done on a clone, so a -1 return or an
      // exception leaves the room unchanged.
      int addedId = getNextCustomId();

      int exploded = Integer.MAX_VALUE;
      
      Model subdiv = (Model)d_geometry.clone();
      
      subdiv.addEdges(exploded, boundary);
      
      // get a COPY of the edges added for the boundary
      List<Edge> result = new ArrayList<>(subdiv.getGroup(exploded, false, true, false).edges);
      
      Set<Face> tested = new LinkedIdentityHashSet<>();
      for (Edge e : result) {
         for (Face f : e.faces) {
            // Each region is classified only once, even though many boundary edges touch it.
            if (tested.contains(f)) {
               continue;
            }

            Set<Face> adj = findTouchingFaces(f, exploded);
            tested.addAll(adj);
            
            boolean fill = includeFaces.test(subdiv, adj);
            
            if (fill) {
               int inside = 0;
               for (Face t : e.faces) {
                  if (adj.contains(t))
                     inside++;
               }
               
               // If two faces on one boundary edge fall in the same filled region, the boundary
               // did not separate them, i.e. it does not enclose a region.
               if (inside > 1) {
                  throw new Exception(String.format(Intl.intl("Boundary does not completely enclose a region in room %s."), getName()));
               }
               
               // add the flooded set as part of the group...
               for (Face t : adj) {
                  t.addGroup(addedId);
               }
            }
         }
      }
      
      if (subdiv.getGroup(addedId, true, false, false).faces.isEmpty()) {
         return -1;
      }
      
      int[] removeGroup = new int[]{exploded};
      // The temporary boundary group is removed, while the split edges stay in the model.
      for (Edge e : result) {
         e.removeGroups(removeGroup);
      }
      setGeom(new EgressModelGeom(subdiv));
      return addedId;
   }

   // flood fill from f across edges that are not part of the exploded group
   private static Set<Face> findTouchingFaces(Face f, int exploded) {
      // Depth-first fill using a stack, through pollLast. Edges in the exploded group stop the
      // fill, so the result is one region enclosed by the boundary.
      Set<Face> rv = new LinkedIdentityHashSet<>();

      Deque<Face> faces = new ArrayDeque<>();
      faces.addLast(f);
      rv.add(f);
      
      while (!faces.isEmpty()) {
         f = faces.pollLast();

         for (FaceLoop loop : f.edgeLoops) {
            for (EdgeUse e : loop.edges) {
               if (e.edge.partOfGroup(exploded)) {
                  continue;
               }
               
               for (Face o : e.edge.faces) {
                  if (rv.add(o)) {
                     faces.addLast(o);
                  }
               }
            }
         }
      }
      return rv;
   }
   
   @Override
   protected <T extends IMerlinObj> void addChild(T child) {
      // Sets the back-reference before the parent records the child.
      if (child instanceof EgressBlockage) ((EgressBlockage)child).setRoom(this);      
      super.addChild(child);
   }
   
   @Override
   protected <T extends IMerlinObj> void removeChild(T child) {
      // Clears the back-reference on removal.
      if (child instanceof EgressBlockage) ((EgressBlockage)child).setRoom(null);
      super.removeChild(child);
   }

   public boolean addBlockage(EgressBlockage blk) {
      // Does not touch the model: faces are linked to the blockage only through the group that
      // equals its face id.
      if (d_blockages.containsKey(blk.getFaceId())) {
         return false;
      } else {
         d_blockages.put(blk.getFaceId(), blk);
         addChild(blk);
         changedEvt(false);
         return true;
      }
   }

   /**
    * Remove the specified blockage from the room.
    * Cleanup adjusts the geometry...
    * 
    * @param blk the blockage to remove
    * @param cleanup if true, the blockage's face markings are removed and the model is cleaned up
    * @return true iff a blockage with the face id of blk was removed
    */
   public boolean removeBlockage(EgressBlockage blk, boolean cleanup) {
      int id = blk.getFaceId();
      // The entry is found by face id.
      EgressBlockage o = d_blockages.remove(id);
      boolean rv = o!=null;
      if (rv) {
         pauseUpdates();
         if (cleanup) {
            // Strips the id from the current model's faces in place, then cleans up. A new model
            // is installed only if cleanup returned a different object.
            Model model = d_geometry;
            removeMarkings(model, id);
            model = cleanup(model);
            if (model != d_geometry) {
               setGeom(new EgressModelGeom(model));
            }
         }
         removeChild(blk);
         changedEvt(false);
         resumeUpdates();
      }
      return rv;
   }
   
   private static void removeMarkings(Model geom, int...ids) {
      // Removes the given ids from every face's groups.
      for (Face f : geom.getFaces()) {
         f.removeGroups(ids);
      }
   }

   public Collection<EgressBlockage> getBlockages() {
      // A live view of the map's values.
      return d_blockages.values();
   }

   @Override
   public Collection<? extends IMerlinObj> getChildren() {
      return getBlockages();
   }

   @Override
   public Set<Object> getPropTypes(int flags) {
      // Flag bit 1 asks for the room's own properties only. Otherwise the blockages' properties
      // come first, followed by the room's.
      if (MerlinUtil.test(flags, 1)) {
         return PROP_TYPES;
      }
      Set<Object> propTypes = Composite.getPropTypes(flags, d_blockages.values());
      Set<Object> props = new LinkedHashSet<>(propTypes);
      props.addAll(getPropTypes(1));
      return props;
   }

   @Override
   public Object getProperty(Object prop) {
      // Anything outside the room's own set is read from the blockages through Composite.
      if (!getPropTypes(1).contains(prop)) {
         return Composite.getProperty(prop, d_blockages.values());
      } else if (prop == AREA) {
         return getArea();
      } else if (prop == OCC_COUNT) {
         return getOccupants().size();
      } else if (prop == SPEED_MODIFIER) {
         return getSpeedModifier();
      } else if (prop == TAGS) {
         return getTags();
      } else if (prop == PROP_CAPACITY) {
         return getCapacity();         
      } else if (prop == PROP_CAPACITY_ENABLED) {
         return getCapacityEnabled();
      } else {
         return super.getProperty(prop);
      }
   }

   @Override
   public void setProperty(Object prop, Object value) {
      // Anything outside the room's own set is written to all the blockages.
      if (!getPropTypes(1).contains(prop)) {
         Composite.setProperty(prop, value, d_blockages.values());
      } else if (prop == SPEED_MODIFIER) {
         setSpeedModifier((SpeedModifier) value);
      } else if (prop == TAGS) {
         setTags((Set<String>) value);
      } else if (prop == PROP_CAPACITY) {
         setCapacity((IOccCount) value);
      } else if (prop == PROP_CAPACITY_ENABLED) {
         // Unboxing means a null value throws NullPointerException.
         setCapacityEnabled((boolean)value);
      } else {
         super.setProperty(prop, value);
      }
   }

   @Override
   public IOccCount getCapacity() {
      return d_capacity;
   }

   @Override
   public void setCapacity(IOccCount c) {
      // Compared by reference, so an equal but distinct capacity object still fires an event.
      if (d_capacity != c) {
         d_capacity = c;
         changedEvt();
      }
   }

   @Override
   public boolean getCapacityEnabled() {
      return d_capacityEnabled;
   }

   @Override
   public void setCapacityEnabled(boolean b) {
      if (d_capacityEnabled != b) {
         d_capacityEnabled = b;
         changedEvt();
      }
   }

   @Override
   public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData data) {
      // Collects the objects tied to this room. Since it is a plain list, an object reached by
      // more than one route appears more than once.
      Collection<AMerlinObj> rv = new ArrayList<>();
      
      // pull in human occupants
      rv.addAll(getOccupants());
      
      // pull in connected components
      for (IEgressObj obj : getConnections()) {
         if (obj instanceof IEgressComp) {
            rv.add((AEgressComp) obj);
         }
         // corridors and doors pull in their own connected objects
         if (obj instanceof EgressCorridor || obj instanceof EgressDoor) {
            // Doors and corridors add their own connected objects as well.
            rv.addAll(((AEgressComp) obj).getConnObjectsForEnable(data));
         }
      }
      
      // pull in occupant sources that reference this room
      List<AMerlinObj> refs = new ArrayList<>();
      // Scans the whole data set for objects that reference this room by identity, and keeps those
      // that are occupant sources.
      Dependencies.getObjReferences(data, r -> r == this, (o, p) -> refs.add((AMerlinObj) o));
      rv.addAll(theUtil.filter(refs, OccSourceObj.class));
      
      return rv;
   }
   
   /**
    * Accepts edges in boundary group 1 that still have at least one face.
    */
   public static class BoundaryEdgeFilter implements Predicate<Edge> {
      @Override
      public boolean test(Edge cand) {
         if (cand.faces.isEmpty()) {
            return false;
         }
         return cand.partOfGroup(1);
      }
   }

   /**
    * Decides, given the model being split and one flood-filled region of its faces, whether
    * subdivide2 tags that region with the new group.
    */
   public static interface IFaceClassifier {
      public boolean test(Model model, Collection<Face> faces);
   }
}
