/*
 * Declares the application's typed preference keys with their defaults, and routes this class's
 * reads and writes through one TeciProps store. instance() returns the store set by
 * installAlternate when there is one, otherwise the running Application's prefs, so an alternate
 * must be installed before the calls that should see it. The typed getters and setters only
 * delegate to that store, while the unit-aware pair converts between UnitDouble and a plain double
 * in a unit the caller gives. An integer key records the prefs format version: save() stamps the
 * newest nested Version ordinal, and getVersion() maps it back, falling back to the oldest when
 * out of range.
 */
package merlin;

import java.io.File;

import merlin.mv.displays.MerlinDispProps;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

public class MerlinPrefs
{
    public static final String SYSTEM_FP = "fp";

    public static final String SYSTEM_DEV = "dev";

    /**
     * Holds the ordinal of the nested Version enum, defaulting to VER_0000's ordinal 0; getVersion
     * reads it and save writes it.
     */
    public static final TypedProp<Integer>   VERSION                                 =
                               new TypedProp<Integer>("Pathfinder.version", Version.VER_0000.ordinal());

    public static final TypedProp<String>    VIDEO_ADAPTER                           =
                                          new TypedProp<String>("System.videoAdapter", "");

    /**
     * The default is the system name of the SIUS singleton, read once when this class loads.
     */
    public static final TypedProp<String>    KEY_UNITSYSTEM_PROP                     =
                                          new TypedProp<String>("KEY_UNITSYSTEM_PROP", SIUS.getInstance().getSystemName());

    public static final TypedProp<Boolean>   BACKUP_AUTOSAVE                         =
                                               new TypedProp<Boolean>("Backup.autosave", true);

    public static final TypedProp<Boolean>   BACKUP_BACKUPONOPEN                        =
                                               new TypedProp<Boolean>("Backup.backupOnOpen", true);

    /**
     * Stored as a plain number of minutes: ModelBackup's default period is converted to minutes
     * when the default is built, so code reading it must treat it as minutes, e.g. through
     * getUnitDouble with NonSI.MINUTE.
     */
    public static final TypedProp<Double>    BACKUP_AUTOSAVE_INTERVAL                =
                                          new TypedProp<Double>("Backup.autosave.interval",
                                               ModelBackup.DEF_AUTOSAVE_PERIOD.getValue(NonSI.MINUTE));

    public static final TypedProp<Boolean>   CHECK_VERSION_STARTUP                  =
                                               new TypedProp<Boolean>("CHECK_VERSION_STARTUP", true);

    public static final TypedProp<Boolean>   KEY_ANNOTATE                           =
                                          new TypedProp<Boolean>("AnnotateFloorNames", false);

        // ModelView settings
    public static final TypedProp<Boolean> KEY_USEVERTEXBUFFERS                        =
                                               new TypedProp<Boolean>("ModelView.useVertexBuffers", false);

    public static final TypedProp<Boolean> KEY_HARDWARE_SKINNING_VP10                  =
                                              new TypedProp<Boolean>("ModelView.useHardwareSkinning", false);

    public static final TypedProp<Boolean> KEY_HARDWARE_SKINNING_GLSL140                =
                                              new TypedProp<Boolean>("ModelView.useHardwareSkinningGLSL140", false);

    /**
     * The L suffix makes 256*1024*1024 = 268,435,456 a long, which it must be to box into the Long
     * this key holds.
     */
    public static final TypedProp<Long>    KEY_RFIXED_MAX_VB_SIZE                       =
                                               new TypedProp<Long>("ModelView.rfixed.maxVBSize", 256L*1024*1024);

        // license manager prefs
    public static final TypedProp<String>    KEY_LICENSEDIR_PROP                        =
                                                       new TypedProp(
                                                                "LicenseDir",
                                                                getDefaultLicenseDir()
                                                       );

    /**
     * Read together with the license directory key by PathfinderLM.startFromPrefs; the default is
     * an empty server name.
     */
    public static final TypedProp<String>    KEY_LICENSEDSERVER_PROP                    =
                                                       new TypedProp("LicenseServer", "");

        //============= file/->Screen Shot... prefs =========

    public static final TypedProp<String>    LastScreenShotAbsoluteProp                 =
                                          new TypedProp<String>("File.lastAbs.ScreenShot", "");

    /**
     * Screenshot size defaults to 1024 wide by 768 high, kept under separate width and height
     * keys.
     */
    public static final TypedProp<Integer>   LastScreenShotWidth                        =
                                          new TypedProp<Integer>("File.screenShot.width", 1024);

    public static final TypedProp<Integer>   LastScreenShotHeight                       =
                                          new TypedProp<Integer>("File.screenShot.height", 768);

    public static final TypedProp<Boolean>   LastScreenShotPyroButton                   =
                                          new TypedProp<Boolean>("File.screenShot.pyroButton", true);

    public static final TypedProp<Boolean>   POVScreenShotPOVFile                       =
                                          new TypedProp<Boolean>("File.screenShot.POVFile", false);

    public static final TypedProp<Boolean>   POVScreenShotAntiAlias                     =
                                          new TypedProp<Boolean>("File.screenShot.AntiAlias", true);

    public static final TypedProp<Boolean>   POVScreenShotShadows                       =
                                          new TypedProp<Boolean>("File.screenShot.Shadows", true);

        //================================================

        //============= profiles panel ===================

    public static final TypedProp<Boolean>   ShowCustomProfilesWarning                =
                                          new TypedProp<Boolean>("ProfilesPanel.showProfilesWarning", true);

        //================================================

    public static final TypedProp<Boolean> ShowGuidesProp                  =
                                               new TypedProp<Boolean>("ModelView.showGuides", true);

    public static final TypedProp<Boolean> ShowSystemMouseProp                       =
                                               new TypedProp<Boolean>("ModelView.showSystemMouse", true);

        // ModelView 3d settings
    public static final TypedProp<Boolean> ShowTexturesProp3d                     =
                                               new TypedProp<Boolean>("ModelView.3d.showTextures", true);

    public static final TypedProp<Boolean> ShowOutlinesProp3d                       =
                                               new TypedProp<Boolean>("ModelView.3d.showOutlines", true);

    public static final TypedProp<Boolean> DrawWireframeProp3d                      =
                                               new TypedProp<Boolean>("ModelView.3d.drawWireframe", false);

    public static final TypedProp<Boolean> UseSmoothLightingProp3d                  =
                                               new TypedProp<Boolean>("ModelView.3d.useSmoothLighting", true);

        // ModelView 2d settings
    public static final TypedProp<Boolean> ShowTexturesProp2d                     =
                                               new TypedProp<Boolean>("ModelView.2d.showTextures", true);

    public static final TypedProp<Boolean> ShowOutlinesProp2d                       =
                                               new TypedProp<Boolean>("ModelView.2d.showOutlines", true);

    public static final TypedProp<Boolean> DrawWireframeProp2d                      =
                                               new TypedProp<Boolean>("ModelView.2d.drawWireframe", false);

    public static final TypedProp<Boolean> UseSmoothLightingProp2d                 =
                                                   new TypedProp<Boolean>("ModelView.2d.useSmoothLighting", false);

    /**
     * Keeps a ColorBy choice as its integer prefId, defaulting to SET_COLOR's id, so the stored
     * value is a number and not the enum name.
     */
    public static final TypedProp<Integer>   ColorByProp                                 =
                                          new TypedProp<Integer>("ModelView.colorBy",
                                               MerlinDispProps.ColorBy.SET_COLOR.prefId);

    public static final TypedProp<Boolean> SCENE_SHADERS                           =
                                               new TypedProp<Boolean>("ModelView.scene.shaders", true);

    public static final TypedProp<Boolean> OPEN_RESULTS_THROUGH_SOCKET             =
                                               new TypedProp<Boolean>("Results.openThroughSocket", true);

    public static final TypedProp<Double>  DISPLAY_EDGE_ERROR                       =
                                               new TypedProp<Double>("Display.edgeError", 0.01);

    public static final TypedProp<Double>  DISPLAY_FACE_ERROR                       =
                                               new TypedProp<Double>("Display.faceError", 0.1);

    /**
     * This key and the next are built from the value type alone, String.class, so they carry no
     * default value.
     */
    public static final TypedProp<String>    OPEN_DIR_PREF                           =
                                               new TypedProp<String>("LastDir.Open", String.class);

    public static final TypedProp<String>    LIB_DLG_LAST_LIB                        =
                                               new TypedProp<String>("LastLib.LibraryDlg", String.class);

    /**
     * Defaults to MerlinApp's application data directory for Pathfinder, worked out once during
     * static initialization.
     */
    public static final TypedProp<String>    LIB_DLG_OPEN_DIR_PREF                   =
                                          new TypedProp<String>
                                                        ("LastDir.LibraryDlg",
                                                         MerlinApp.getAppDataDir("Pathfinder"));

    public static final TypedProp<Boolean>   MESH_OPTIMIZATION                        =
                                               new TypedProp<Boolean>("Mesh.optimize", true);

    /**
     * Null until installAlternate is given a store; while null, instance() uses the running
     * application's prefs.
     */
    private static TeciProps s_installedPrefs = null;

    /**
     * Redirects every later read and write in this class to prefs; passing null switches back to
     * the application's prefs.
     */
    public static void installAlternate(TeciProps prefs)
    {
        s_installedPrefs = prefs;
    }

    /**
     * Joins ALLUSERSPROFILE, Application Data, Pathfinder and license with the platform separator;
     * e.g. with ALLUSERSPROFILE set to C:\ProgramData on Windows the result is
     * C:\ProgramData\Application Data\Pathfinder\license. If the variable is unset, getenv returns
     * null and concatenation yields a path starting with the text null. It runs during class
     * loading to build the default for KEY_LICENSEDIR_PROP.
     */
    private static String getDefaultLicenseDir()
    {
        String licDir;

        String SEP = File.separator;

        String allUsers     = System.getenv("ALLUSERSPROFILE");
        String appDataStr   = "Application Data";
        String lmDataSubDir = "Pathfinder";
        String licSubDir    = "license";

        licDir = allUsers + SEP + appDataStr +
                 SEP + lmDataSubDir + SEP + licSubDir;

        return licDir;
    }
    /**
     * The VERSION key stores ordinals of these constants, so existing ones must keep their order
     * and new ones go at the end.
     */
    public static enum Version
    {
        VER_0000,
        VER_0001;

        /**
         * The latest version is the last declared constant, now VER_0001 with ordinal 1.
         */
        static Version curr()
        {
            return Version.values()[Version.values().length - 1];
        }
    }

    public static TeciProps instance()
    {
        // An installed alternate takes priority over the application's prefs.
        if (s_installedPrefs != null) {
            return s_installedPrefs;
        }

        return Application.getApp().getPrefs();
    }

    /**
     * This getter and the ones after it resolve instance() on each call rather than caching a
     * store, so they follow a later installAlternate.
     */
    public static double getDouble(TypedProp<Double> prop)
    {
        return instance().getDouble(prop);
    }

    public static UnitDouble getUnitDouble(TypedProp<Double> prop, Unit units)
    {
        // Wraps the stored double with the given unit without converting it, so units must be the
        // unit the value was saved in.
        return new UnitDouble(instance().getDouble(prop), units);
    }

    public static float getFloat(TypedProp<Float> prop)
    {
        return instance().getFloat(prop);
    }

    public static String getString(TypedProp<String> prop)
    {
        return instance().getString(prop);
    }

    public static int getInt(TypedProp<Integer> prop)
    {
        return instance().getInt(prop);
    }

    public static boolean getBoolean(TypedProp<Boolean> prop)
    {
        return instance().getBoolean(prop);
    }

    public static long getLong(TypedProp<Long> prop)
    {
        return instance().getLong(prop);
    }

    public static <T> T get(TypedProp<T> prop)
    {
        return instance().get(prop);
    }

    public static <T> void set(TypedProp<T> prop, T value)
    {
        instance().set(prop, value);
    }

    /**
     * Converts d into units before storing the bare double; e.g. a 300-second value saved with
     * minutes stores 5.0, and getUnitDouble with minutes reads it back as 5 minutes.
     */
    public static void set(TypedProp<Double> prop, UnitDouble d, Unit units)
    {
        MerlinPrefs.set(prop, d.getValue(units));
    }

    /**
     * Maps the stored ordinal back to the enum: 1 gives VER_0001, while a negative value, or one
     * of 2 or more (out of range for two constants), falls back to VER_0000.
     */
    public static Version getVersion()
    {
        int value = instance().getInt(VERSION);
        if (value < Version.values().length && value >= 0) {
            return Version.values()[value];
        }
        else {
            return Version.VER_0000;
        }
    }

    /**
     * Writes only the latest version ordinal into the store, 1 at present; nothing here writes the
     * store out to disk.
     */
    public static void save()
    {
        instance().set(VERSION, Version.curr().ordinal());
    }
}
