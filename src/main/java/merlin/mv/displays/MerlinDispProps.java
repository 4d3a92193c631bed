/*
 * Supplies the drawing properties for egress geometry: edge width, color and stipple, and face
 * color, are chosen from the egress type and then given the caller's alpha. For rooms and
 * corridors, the face color can instead come from occupant density or room tags, as selected by
 * the ColorBy mode. Stair and door draw options are kept as bit masks that setters toggle. As an
 * event observer, it reloads the curve and face error tolerances when preferences change and keeps
 * the inherited material registry in line with added, removed and changed materials.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.material.Material;
import merlin.geom.IMerlinDispProps;
import merlin.mv.MerlinColors;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.DefNativeDisplayProps;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

public class MerlinDispProps
    extends DefNativeDisplayProps
    implements IMerlinDispProps, IEventObserver
{
    public static final Color DOORWAY_COLOR = new Color(.9f, .7f, 0.0f, 1);
    public static final Color CORRIDOR_COLOR = new Color(.9f, .7f, .6f, 1);
    public static final Color STAIR_EDGE_COLOR = Color.BLACK;
    public static final Color GOAL_COLOR = new Color(50, 255, 50);
    public static final Color FLOOR_COLOR = new Color(.7f, .7f, .9f, 1);

    // Variables
    private MerlinData d_md;
    /**
     * Starts as SET_COLOR and is read by getFaceColor on every face request, so a change takes
     * effect on the next getFaceProps call.
     */
    private ColorBy d_colorByType;


    // Any combination of the STAIR_* options
    private int d_stairDrawOptions;

    // Any combination of the DOOR_* options
    private int d_doorDrawOptions;

    
    public MerlinDispProps(MerlinData md)
    {
        d_md = md;
        d_colorByType = ColorBy.SET_COLOR;

        // Initial bit masks: stair options start with the two lowest bits set (3), and door
        // options start with the lowest bit set (1).
        d_stairDrawOptions = 3;
        d_doorDrawOptions = 1;

        updateDisplayError();
    }

    /**
     * Reads both tolerances from the preferences; it runs at construction and again on every
     * PREFS_CHANGED event.
     */
    private void updateDisplayError()
    {
        double d = MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR);
        setCurveError(d);
        d = MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR);
        setFaceError(d);
    }

    // ---------- MerlinDispProps methods ----------
    /**
     * The ColorBy type controls how room faces on the plan are drawn on the screen.
     * Default behavior is to color according to the room's color.
     * Alternatively, we can draw rooms based on the density (number of occupants/room area) of the room.
     * 
     * @param type The ColorBy type.
     */
    public void setColorBy(ColorBy type) {
        d_colorByType = type;
    }

    public ColorBy getColorBy() {
        return d_colorByType;
    }


    // ---------- IMerlinDispProps methods ----------
    @Override
    public IPrimProps getEdgeProps(IEgressObj obj, IMerlinDispProps.EgressType type, float alpha)
    {
        double width = getLineWidth(type);
        Color c = getLineColor(type);
        int stipple = getLineStipple(type);

        c = applyAlpha(c, alpha);

        return new IPrimProps.Edge(c, width, stipple, 0);
    }

    private static int getLineStipple(IMerlinDispProps.EgressType type)
    {
        switch (type) {
            case BLOCKAGE: return IPrimProps.Edge.makeStipple(1, (short)0xff00);
            default: return IPrimProps.DEF_STIPPLE;
        }
    }

    private static double getLineWidth(IMerlinDispProps.EgressType type)
    {
        switch (type) {
            case BOUNDARY:
            case BLOCKAGE:   return 2;
            case THIN_DOOR:  return 3;
            case EXIT_DOOR:  return 5;
            default:         return 1;
        }
    }

    private static Color getLineColor(IMerlinDispProps.EgressType type)
    {
        switch (type) {
            case THIN_DOOR: return DOORWAY_COLOR;
            case CORRIDOR:  return STAIR_EDGE_COLOR;
            case EXIT_DOOR: return GOAL_COLOR;
            case BLOCKAGE:
            case BOUNDARY:
                // Boundary and blockage colors are looked up in the application's color manager on
                // each call, so a change there is seen on the next call.
                return MerlinApp.getApp().getColorManager().getColor(MerlinColors.BOUNDARY_COLOR);
            default: return Color.WHITE;
        }
    }

    @Override
    public IPrimProps getFaceProps(IEgressObj ei, IMerlinDispProps.EgressType type, Color c, float alpha)
    {
        c = getFaceColor(ei, type, c);

        c = applyAlpha(c, alpha);

        return new IPrimProps.Face(c, null, 0);
    }

    private Color getFaceColor(IEgressObj ei, IMerlinDispProps.EgressType type, Color c)
    {
        // Density and tag coloring apply only to rooms and corridors, which are cast to
        // IEgressOccupiable; other types go straight to the switch below.
        if (type == IMerlinDispProps.EgressType.ROOM || type == IMerlinDispProps.EgressType.CORRIDOR) {

            if (d_colorByType == ColorBy.OCC_DENSITY || d_colorByType == ColorBy.MIXED) {

                IOccArea occArea = ((IEgressOccupiable)ei).getOccupancy().getOccDensity(d_md.occAreas);

                double normalizedDensity = 0.0;

                // A room that uses the default occupancy area keeps a normalized density of 0.
                if (!d_md.occAreas.isDefault(occArea)) {
                    Unit occDensUnit = SIUS.getInstance().getOccDensity();

                    double density = occArea.getArea().getValue(occDensUnit);
                    double min = d_md.occAreas.getMinDensity().getValue(occDensUnit);
                    double max = d_md.occAreas.getMaxDensity().getValue(occDensUnit);

                    // The value is inverted so the lowest density maps to 1 and the highest to 0;
                    // for example, with min 0.1, max 0.5 and density 0.2, the result is 1 -
                    // 0.1/0.4 = 0.75.
                    normalizedDensity = 1 - (density - min) / (max - min);
                }
                
                // OCC_DENSITY always uses the intensity map. MIXED uses it only for a nonzero
                // value and otherwise falls through to the room or corridor color below, which
                // also happens when the density equals the maximum.
                if (d_colorByType == ColorBy.OCC_DENSITY)
                    return IntensityColorMap.color(normalizedDensity, 1);
                else if (normalizedDensity != 0.0)
                    return IntensityColorMap.color(normalizedDensity, 1);
            }

            if (d_colorByType == ColorBy.TYPE) {
                Set<String> tags = ((IEgressOccupiable)ei).getTags();
                // Only the "safe" tag is checked: tagged rooms and corridors draw in green, and
                // all others draw in FLOOR_COLOR.
                return tags.contains("safe") ? Color.GREEN : FLOOR_COLOR;
            }
        }

        switch (type) {
            case THICK_DOOR: return DOORWAY_COLOR;
            // For corridors and rooms, a non-null color from the caller takes precedence over the
            // default; door and exit colors ignore it.
            case CORRIDOR:   return c != null ? c : CORRIDOR_COLOR;
            case EXIT_DOOR:  return GOAL_COLOR;
            case ROOM:       return c != null ? c : FLOOR_COLOR;
            default: return Color.WHITE;
        }
    }

    private Color applyAlpha(Color c, float alpha)
    {
        // alpha is expected in 0..1; for example, 0.5 gives (int)127.5 = 127, while values outside
        // that range give a component that the Color constructor rejects.
        int a = (int)(alpha * 255);
        // A new Color is made only when the alpha differs, so the shared constants are returned as
        // they are when no change is needed.
        if (a != c.getAlpha()) {
            c = new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
        }
        return c;
    }

    public void setStairDrawOptions(int option, boolean draw)
    {
        if (draw) {
            // Sets or clears the given bits; with options at 3, clearing option 1 leaves 2, and
            // setting 1 again restores 3.
            d_stairDrawOptions |= option;
        }
        else {
            d_stairDrawOptions &= ~option;
        }
    }

    @Override
    public int getCorridorDrawOptions()
    {
        // Corridor draw options are read from the stair mask.
        return d_stairDrawOptions;
    }

    public void setDoorDrawOptions(int option, boolean draw)
    {
        if (draw) {
            d_doorDrawOptions |= option;
        }
        else {
            d_doorDrawOptions &= ~option;
        }
    }

    @Override
    public int getDoorDrawOptions()
    {
        return d_doorDrawOptions;
    }

    // ---------- IEventObserver methods ----------
    @Override
    public void update(Events events)
    {
        // Preference changes reset the error tolerances; material additions, removals and changes
        // are then applied in that order through the inherited material methods.
        IEventRecord<MerlinData> mde = events.getEvents(MerlinData.class);
        if (mde.containsChange(MerlinData.PREFS_CHANGED))
            updateDisplayError();

        IEventRecord<Material> rmat = events.getEvents(Material.class);
        for (Material mat : rmat.getAddedObjs())
            registerMat(mat);
        for (Material mat : rmat.getRemovedObjs())
            removeMat(mat);
        for (Material mat : rmat.getChangedObjs())
            updateMat(mat);
    }

    public enum ColorBy
    {
        SET_COLOR(1, Intl.intl("Default"), Intl.intl("Show the color set on each room.")),
        OCC_DENSITY(0, Intl.intl("By Occupant Density"), Intl.intl("Use an intensity map to show number of occupants/room area.")),
        MIXED(2, Intl.intl("Mixed"), Intl.intl("If no occupants in a room, use room color; otherwise, use occupant density.")),
        TYPE(3, Intl.intl("By Room Type"), Intl.intl("Color by the type of room, such as \"normal\" or \"refuge\".")),
        ;

        public final String desc;
        public final String longDesc;
        /**
         * prefId does not follow declaration order (OCC_DENSITY is 0, SET_COLOR is 1), so prefId
         * and ordinal() are not interchangeable.
         */
        public final int prefId;

        private ColorBy(int id, String desc, String longDesc)
        {
            this.desc = desc;
            this.longDesc = longDesc;
            this.prefId = id;
        }
    }
}
