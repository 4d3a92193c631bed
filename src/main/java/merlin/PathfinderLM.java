/*
 * Supplies the Pathfinder license manager as a lazily created shared instance and starts a manager
 * from the stored license directory and server preferences.
 */
package merlin;

import java.util.Collections;

import thunderheadeng.license3.LicenseManager;
import thunderheadeng.util.TeciProps;

public class PathfinderLM extends LicenseManager
{
    public PathfinderLM()
    {
        super("Pathfinder",
              "<>",
              "2017.12",
              Collections.<String>emptySet()
             );
    }
    /**
     * Synchronized so that concurrent first calls create only one instance; later calls return
     * that same object.
     */
    public synchronized static PathfinderLM getInstance()
    {
        if (d_instance == null)
            d_instance = new PathfinderLM();

        return d_instance;
    }

    public static boolean startFromPrefs(LicenseManager lm, TeciProps props)
    {
        return lm.startFromPrefs(props,
                                 MerlinPrefs.KEY_LICENSEDIR_PROP,
                                 MerlinPrefs.KEY_LICENSEDSERVER_PROP);

    }

    private static PathfinderLM    d_instance = null;
}
