/*
 * Writes one agent's display state into a native mirror stream and forwards visibility changes to
 * the native side. Subclasses supply the raw data: key, location, profile, seeds, colors and
 * display type. writeNativeData derives the avatar model and flags, position, orientation, a
 * collision shape and a default idle animation from that data and writes them in a fixed sequence.
 * Profile values are looked up from distributions with the agent's own seed passed each time.
 * update only marks the mirror dirty rather than writing anything itself.
 */
package merlin.mv.displays;

import inferno.data2.OccAnim;
import inferno.sim.OccVisWriter;

import java.util.Random;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;

import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public abstract class AAgentDisplay extends ANativelyMirrored implements IMerlinDisplay, IDisplayable {
   // Actual members
   private boolean d_visible = true;

   // Helpers
   private static final Quat4d s_occOrientToVehicleOrient = Util3D.shortestArc(OccVisWriter.OCC_ROT_REF,
                                                                               OccVisWriter.VEHICLE_ROT_REF,
                                                                               GeomConstants.VEC3D_ZPOS, 1e-9);
   /**
    * Shared by all agent displays; every distribution lookup also receives the agent's profile or
    * orientation seed.
    */
   private static final Random s_rand = new Random();

   // Nativey stuff
   private static final int method_setVisible = 0;

   protected abstract boolean isTestAgent();

   protected abstract Point3f getColor();

   protected abstract Point3f getGroupColor();

   protected abstract Point3f getGroupTemplateColor();

   protected abstract Point3d getLocation();

   protected abstract OccProfile getProfile();

   protected abstract long getOrientSeed();

   protected abstract long getProfileSeed();

   protected abstract AgentDisplayType getDisplayType();

   /**
    * Returns the base class for every subclass, so all agent displays share one native class
    * identity.
    */
   public Class<?> resolveNativeClass() {
      return AAgentDisplay.class;
   }

   @Override
   public IDisplayable[] getDisplayObjs() {
      // An agent display is its own single displayable object.
      return new IDisplayable[] {this};
   }

   private static void writef(INativeStream xfer, Tuple3d value) {
      // Narrows the doubles to floats and sends them as one three-element float array.
      xfer.writeFloats(new float[] {(float) value.x, (float) value.y, (float) value.z});
   }

   private static void writef(INativeStream xfer, Quat4d q) {
      // Scalar part first, then x, y, z; the native reader must read in this same order.
      xfer.writeFloat((float) q.w);
      xfer.writeFloat((float) q.x);
      xfer.writeFloat((float) q.y);
      xfer.writeFloat((float) q.z);
   }

   /**
    * Picks the avatar: the vehicle shape's model when drawing a vehicle that has a shape,
    * otherwise a model drawn from the profile with the profile seed, otherwise none. Returns the
    * resource path, which is empty when there is no resource avatar, paired with flags that depend
    * on whether an avatar was found and, for humans, whether a vehicle shape is attached.
    */
   private static Pair<String, Integer> getAvatarInfo(AgentDisplayType dispType, VehicleShape shape, // May be null
                                                      OccProfile prof, long profileSeed) {
      IAvatar avatar = null;
      if (shape != VehicleShape.NONE && dispType == AgentDisplayType.VEHICLE) {
         avatar = shape.getProperty(VehicleShape.PROP_MODEL);
      } else if (prof != null) {
         avatar = prof.getDistVal(OccProfile.PROP_OCCMODEL, s_rand, profileSeed);
      }
      String path = avatar instanceof ResourceAvatar ? ((ResourceAvatar) avatar).path : "";

      int flags = dispType == AgentDisplayType.HUMAN
                  ? OccVisWriter.getHumanoidFlags(avatar != null, shape != VehicleShape.NONE)
                  : OccVisWriter.getVehicleFlags(avatar != null);
      return new Pair<String, Integer>(path, flags);
   }
   /**
    * Ordinals of these constants are written to the stream, so their order is part of the native
    * format.
    */
   private enum ShapeType {CYLINDER, POLY}

   /**
    * Writes key, visibility, profile seed, test flag, avatar path and flags, position,
    * orientation, shape, default color, group and template colors, then default animation; this
    * sequence must stay in step with the native reader.
    */
   public void writeNativeData(INativeStream xfer) {
      int key = getKey();
      xfer.writeInt(key);
      xfer.writeBooleans(new boolean[] {d_visible});
      long profileSeed = getProfileSeed();
      xfer.writeLong(profileSeed);
      xfer.writeBoolean(isTestAgent());

      AgentDisplayType dispType = getDisplayType();
      OccProfile prof = getProfile(); // May be null
      // Without a profile the agent has no vehicle shape, which sends it down the cylinder branch
      // below.
      VehicleShape polyShape = prof != null ? prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE) : VehicleShape.NONE;
      Pair<String, Integer> avatarInfo = getAvatarInfo(dispType, polyShape, prof, profileSeed);
      xfer.writeString(avatarInfo.v1);
      xfer.writeInt(avatarInfo.v2);

      // Initial heading in the model's angle unit, drawn with the orientation seed; zero when
      // there is no profile.
      double orientAngle = prof != null
                           ? prof.getDistVal(OccProfile.PROP_INIT_ORIENT, s_rand, getOrientSeed())
                                 .getValue(Geometry.ANGLE_UNIT)
                           : 0.0;
      // Rotation about +Z by the heading, then composed with the fixed occupant-to-vehicle
      // reference rotation to give the orientation that is written.
      Quat4d orient = Util3D.toQuat(0.0, 0.0, 1.0, orientAngle);
      Quat4d vehicleOrient = Util3D.concatenate(s_occOrientToVehicleOrient, orient);

      Point3d pos = getLocation();
      // For a human, the shape's avatar offset is rotated by the heading and added to the
      // location; e.g. an offset of (0.5, 0, 0) under a quarter turn becomes (0, 0.5, 0).
      if (dispType == AgentDisplayType.HUMAN && polyShape != null) {
         // Vehicle origin and occavatar origin are offset
         Point3d vec = (Point3d) Util3D.rotate(orient, polyShape.getProperty(VehicleShape.PROP_OCCAVATAR_OFFSET)
                                                              .getPoint3dValue(Geometry.LENGTH_UNIT));
         pos = Util3D.add(pos, vec);
      }

      writef(xfer, pos);
      writef(xfer, vehicleOrient);

      // A non-human agent with a vehicle shape is sent as a polygon: its height, a point count,
      // then only the x and y of each body point.
      if (polyShape != VehicleShape.NONE && dispType != AgentDisplayType.HUMAN) {
         VehicleShape shape = polyShape;
         xfer.writeInt(ShapeType.POLY.ordinal());
         xfer.writeFloat((float) shape.getProperty(VehicleShape.PROP_HEIGHT).get(Geometry.LENGTH_UNIT));

         Point3d[] points = shape.getBodyPoints();
         int num = points.length;
         xfer.writeInt(num);
         for (int i = 0; i < num; ++i) {
            Point3d p = points[i];
            xfer.writeFloat((float) p.x);
            xfer.writeFloat((float) p.y);
         }
      } else {
         // Cylindrical
         UnitDouble diam, height;
         if (prof != null) {
            diam = prof.getDistVal(OccProfile.PROP_DIAMETER, s_rand, profileSeed);
            height = prof.getDistVal(OccProfile.PROP_HEIGHT, s_rand, profileSeed);
         } else { // If no profile, the dimensions are zero
            height = diam = new UnitDouble(0, SI.METER);
         }
         xfer.writeInt(ShapeType.CYLINDER.ordinal());
         // Radius is half the drawn diameter; e.g. a diameter of 0.5 is written as 0.25.
         xfer.writeFloat((float) (diam.getValue(Geometry.LENGTH_UNIT) * 0.5));
         xfer.writeFloat((float) height.getValue(Geometry.LENGTH_UNIT));
      }

      Point3f defColor = getColor();
      xfer.writeFloats(new float[] {defColor.x, defColor.y, defColor.z});

      // A missing group or template color falls back to the default color, so three colors are
      // written in every case.
      Consumer<Point3f> writeClr = (Point3f c) -> {
         if (c != null)
            xfer.writeFloats(new float[] {c.x, c.y, c.z});
         else
            xfer.writeFloats(new float[] {defColor.x, defColor.y, defColor.z});
      };
      Point3f groupColor = getGroupColor();
      Point3f groupTemplateColor = getGroupTemplateColor();
      writeClr.accept(groupColor);
      writeClr.accept(groupTemplateColor);

      // Default idle animation follows the vehicle shape's animation type; an agent without a
      // shape stands idle.
      OccAnim defAnim = OccAnim.STANDIDLE;
      if (polyShape != VehicleShape.NONE) {
         VehicleShape.AnimType type = polyShape.getProperty(VehicleShape.PROP_ANIM_TYPE);
         switch (type) {
            case BED:
               defAnim = OccAnim.IDLEBEDFLAT;
               break;
            case WHEELCHAIR:
               defAnim = OccAnim.WHEELCHAIR_IDLE;
               break;
            case NORMAL:
               defAnim = OccAnim.STANDIDLE;
               break;
            default:
               assert false;
               break;
         }
      }
      // Written as an ordinal, so the animation enum order is part of the stream format.
      xfer.writeInt(defAnim.ordinal());
   }

   /** Whether the agent is shown. */
   public boolean isVisible() {
      return d_visible;
   }

   /** Radius of the agent's circle in the plan view, in the model's length unit. */
   double getPlanRadius() {
      OccProfile prof = getProfile();
      // Uses the same profile seed and diameter property as the cylinder written to the native
      // side; zero without a profile.
      return prof != null ? prof.getDistVal(OccProfile.PROP_DIAMETER, s_rand, getProfileSeed()).getValue(Geometry.LENGTH_UNIT) * 0.5 : 0.0;
   }

   /** Height of the agent's cylinder, in the model's length unit. */
   double getPlanHeight() {
      OccProfile prof = getProfile();
      // Same seed and height property as the native cylinder; zero without a profile.
      return prof != null ? prof.getDistVal(OccProfile.PROP_HEIGHT, s_rand, getProfileSeed()).getValue(Geometry.LENGTH_UNIT) : 0.0;
   }

   @Override
   public void setSelected(boolean selected) {
      assert false;
   }

   @Override
   public void setVisible(boolean visible) {
      // Only a real change is sent, invoking the native method by its index with the new value.
      if (d_visible != visible) {
         d_visible = visible;
         Native.manager.execMethod(AAgentDisplay.class, this, method_setVisible, new Object[] {visible});
      }
   }

   @Override
   public void update() {
      // Only flags the mirror as stale; the new state is not written here.
      markNativeDirty();
   }
}
