/*
 * Defines the color settings Merlin draws with and builds the color schemes users can pick from.
 * The static properties name each color and give it a fallback value. Each private setter fills a
 * scheme with the same thirteen keys: the ten declared here plus three from SceneColors. The
 * shared DEFAULT scheme gets only its three tool colors, once, in the static block. The
 * constructor registers DEFAULT, makes it current, and then fills and registers the other schemes.
 * After the superclass loads, load writes the built-in colors back into the black, white and
 * default schemes, and store removes those three schemes before the superclass stores.
 */
package merlin.mv;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import merlin.Intl;

import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.scene3d.SceneColors;
import thunderheadeng.util.IPropertySet;

/**
 * User-definable colors for Merlin
 * 
 * @category core
 */

public class MerlinColors extends ColorMgr {
    /**
     * Convenience references to color properties
     */
    // @formatter:off
    public static IPropertySet.Prop<Color>
        BACKGROUND_COLOR        = new IPropertySet.Prop<Color> ("background",         new Color (0x54596E)),
        BACKGROUND_COLOR2       = new IPropertySet.Prop<Color> ("background2",        new Color (0x2E3348)),
        TEXT_COLOR              = new IPropertySet.Prop<Color> ("text",               Color.WHITE),
        AXIS_COLOR              = new IPropertySet.Prop<Color> ("axis",               Color.YELLOW),
        AXIS_BOX_COLOR          = new IPropertySet.Prop<Color> ("axis.box",           new Color (0x696F89)),
        AXIS_TEXT_COLOR         = new IPropertySet.Prop<Color> ("axis.text",          new Color (0xCCCCCC)),
        SNAP_TO_GRID_COLOR      = new IPropertySet.Prop<Color> ("snapto.lines",       new Color (0x61667F)),
        SNAP_TO_POINTS_COLOR    = new IPropertySet.Prop<Color> ("snapto.points",      new Color (0x898FA9)),
        ORIGIN2D_COLOR          = new IPropertySet.Prop<Color> ("origin2D",           new Color (.65f, .65f, .65f)),
        BOUNDARY_COLOR          = new IPropertySet.Prop<Color> ("boundary",           Color.WHITE);
    // @formatter:on
    /**
     * Color schemes
     */
    private ColorScheme d_blackBackground;
    /**
     * Kept in a field, with the black scheme, so that load and store can reach it after
     * construction.
     */
    private ColorScheme d_whiteBackground;
    private ColorScheme d_darkScheme;
    private ColorScheme d_lightScheme;
    private ColorScheme d_custom;
    /**
     * Static, so every MerlinColors instance registers the same scheme object; this class writes
     * only the three tool colors into it.
     */
    public final static ColorScheme DEFAULT = new ColorScheme (Intl.intl("Default"));

    static {
        // Runs once when the class loads, before any constructor, so DEFAULT already holds its
        // tool colors when a constructor adds it.
        setDefaultColors (DEFAULT);
    }

    public MerlinColors() {
        super();
        // default for now
        addScheme (DEFAULT);
        // DEFAULT is made current before the other schemes exist, so each scheme added later is
        // only available for selection.
        setCurrentColorScheme (DEFAULT);
        // black background
        d_blackBackground = new ColorScheme (Intl.intl("Black Background"));
        // Each scheme is filled before addScheme, so it already holds its colors when it is
        // registered.
        setBlackColors (d_blackBackground);
        addScheme (d_blackBackground);
        // white background
        d_whiteBackground = new ColorScheme (Intl.intl("White Background"));
        setWhiteColors (d_whiteBackground);
        addScheme (d_whiteBackground);
        // dark
        d_darkScheme = new ColorScheme (Intl.intl("Dark"));
        setDarkColors (d_darkScheme);
        addScheme (d_darkScheme);
        // light
        d_lightScheme = new ColorScheme (Intl.intl("Light"));
        setLightColors (d_lightScheme);
        addScheme (d_lightScheme);
        // custom, for now just a duplicate of the default black
        ColorScheme customScheme = new ColorScheme (Intl.intl("Custom"));
        // Starts as a copy of the black colors but is kept only in a local variable, so load never
        // resets it and store never removes it.
        setBlackColors (customScheme);
        addScheme (customScheme);
    }

    /**
     * Reapplies the built-in black, white and default colors after loading
     */
    @Override
    public void load (Properties props) {
        // The superclass loads first and the built-in colors are written afterwards, so for these
        // three schemes the built-in values win over anything in props; Dark, Light and Custom
        // keep what was loaded.
        super.load (props);
        setBlackColors (d_blackBackground);
        setWhiteColors (d_whiteBackground);
        // Only the three tool colors are written back into DEFAULT; its other keys are left as
        // load set them.
        setDefaultColors (DEFAULT);
    }

    /**
     * Dark
     */
    private void setDarkColors (ColorScheme colors) {
        // @formatter:off
        colors.setColor (BACKGROUND_COLOR,         new Color (0x313D));
        // Sets the same thirteen keys as the black and white setters: the ten properties of this
        // class plus three SceneColors keys.
        colors.setColor (BACKGROUND_COLOR2,        new Color (0x2530));
        colors.setColor (TEXT_COLOR,               Color.WHITE);
        colors.setColor (AXIS_COLOR,               new Color (0x268BD2));
        colors.setColor (AXIS_BOX_COLOR,           new Color (0x586E75));
        colors.setColor (AXIS_TEXT_COLOR,          new Color (0xEEE8D5));
        colors.setColor (ORIGIN2D_COLOR,           new Color (0x586E75));
        colors.setColor (SNAP_TO_GRID_COLOR,       new Color (0x073642));
        colors.setColor (SNAP_TO_POINTS_COLOR,     new Color (0x586E75));
        // These three keys belong to SceneColors rather than to this class, so the schemes here
        // give values for keys the scene library also defines.
        colors.setColor (SceneColors.TOOL_COLOR,       new Color (0x38B5FC));
        colors.setColor (SceneColors.TOOL_GUIDES_COLOR,new Color (0x268BD2));
        colors.setColor (SceneColors.SNAP_POINT_COLOR, new Color (0xD33682));
        colors.setColor (BOUNDARY_COLOR,           new Color (0xEEE8D5));
        // @formatter:on
    }

    /**
     * Light
     */
    private void setLightColors (ColorScheme colors) {
        // @formatter:off
        colors.setColor (BACKGROUND_COLOR,         new Color (0xF6EDD8));
        colors.setColor (BACKGROUND_COLOR2,        new Color (0xFFFFEC));
        colors.setColor (TEXT_COLOR,               new Color (0x073642));
        colors.setColor (AXIS_COLOR,               new Color (0x268BD2));
        colors.setColor (AXIS_BOX_COLOR,           new Color (0x93A1A1));
        colors.setColor (AXIS_TEXT_COLOR,          new Color (0x073642));
        colors.setColor (ORIGIN2D_COLOR,           new Color (0x93A1A1));
        colors.setColor (SNAP_TO_GRID_COLOR,       new Color (0xEEE8D5));
        colors.setColor (SNAP_TO_POINTS_COLOR,     new Color (0x93A1A1));
        colors.setColor (SceneColors.TOOL_COLOR,       new Color (0x67A8));
        colors.setColor (SceneColors.TOOL_GUIDES_COLOR,new Color (0x268BD2));
        colors.setColor (SceneColors.SNAP_POINT_COLOR, new Color (0xDC322F));
        colors.setColor (BOUNDARY_COLOR,           new Color (0x073642));
        // @formatter:on
    }

    /**
     * Black
     */
    private void setBlackColors(ColorScheme colors) {
        colors.setColor (BACKGROUND_COLOR, Color.BLACK);
        colors.setColor (BACKGROUND_COLOR2, Color.BLACK);
        colors.setColor (TEXT_COLOR, Color.WHITE);
        colors.setColor (AXIS_COLOR, Color.YELLOW);
        colors.setColor (AXIS_BOX_COLOR, Color.DARK_GRAY);
        colors.setColor (AXIS_TEXT_COLOR, Color.WHITE);
        // The float constructor rounds each channel as c*255+0.5, so 0.45f gives 114.75+0.5, which
        // truncates to 115, a gray of (115,115,115).
        colors.setColor (ORIGIN2D_COLOR, new Color (.45f, .45f, .45f));
        colors.setColor (SNAP_TO_GRID_COLOR, Color.DARK_GRAY);
        colors.setColor (SNAP_TO_POINTS_COLOR, Color.LIGHT_GRAY);
        colors.setColor (SceneColors.TOOL_COLOR, Color.GREEN);
        // Each darker() call scales the channels by 0.7 and truncates, so green goes 255 to 178 to
        // 124, giving (0,124,0).
        colors.setColor (SceneColors.TOOL_GUIDES_COLOR, Color.GREEN.darker().darker());
        colors.setColor (SceneColors.SNAP_POINT_COLOR, Color.GREEN.brighter());
        colors.setColor (BOUNDARY_COLOR, Color.WHITE);
    }

    /**
     * White
     */
    private static void setWhiteColors (ColorScheme colors) {
        colors.setColor (BACKGROUND_COLOR, Color.white);
        colors.setColor (BACKGROUND_COLOR2, Color.white);
        colors.setColor (TEXT_COLOR, Color.black);
        colors.setColor (AXIS_COLOR, Color.blue);
        colors.setColor (AXIS_BOX_COLOR, Color.lightGray);
        colors.setColor (AXIS_TEXT_COLOR, Color.black);
        colors.setColor (ORIGIN2D_COLOR, Color.black);
        colors.setColor (SNAP_TO_GRID_COLOR, new Color (0.9f, 0.9f, 0.9f));
        colors.setColor (SNAP_TO_POINTS_COLOR, new Color (0.55f, 0.55f, 0.55f));
        // The float channels round to (64,64,255) here and to (96,184,255) on the next line, and
        // setDefaultColors uses these same values.
        colors.setColor (SceneColors.TOOL_COLOR, new Color (0.251f, 0.251f, 1.0f));
        colors.setColor (SceneColors.TOOL_GUIDES_COLOR, new Color (0.376f, 0.722f, 1.0f));
        colors.setColor (SceneColors.SNAP_POINT_COLOR, Color.BLUE.brighter());
        colors.setColor (BOUNDARY_COLOR, Color.BLACK);
    }

    /**
     * Tool colors of the default scheme
     * @param defScheme
     */
    private static void setDefaultColors (ColorScheme defScheme) {
        // Uses the same three tool colors as the white scheme.
        defScheme.setColor (SceneColors.TOOL_COLOR, new Color (0.251f, 0.251f, 1.0f));
        defScheme.setColor (SceneColors.TOOL_GUIDES_COLOR, new Color (0.376f, 0.722f, 1.0f));
        defScheme.setColor (SceneColors.SNAP_POINT_COLOR, Color.BLUE.brighter());
    }

    /// detach listeners and do not store the black, white and default schemes
    public void store(Properties props) {
        // Loops over a copy of the listeners, so removing each listener does not change the list
        // being walked.
        for(ColorChangedListener ccl : new ArrayList<ColorChangedListener>(getListeners())) {
            removeColorChangedListener(ccl);
        }
        // Schemes are removed by name before super.store runs, so these three are not among the
        // schemes handed to it.
        removeScheme(d_blackBackground.getName());
        removeScheme(d_whiteBackground.getName());
        removeScheme(DEFAULT.getName());
        super.store(props);
    }

}
