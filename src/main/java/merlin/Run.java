/*
 * Entry point that builds and shows the main application window on the Swing event thread; setting
 * the iresults system property swaps in a results-test application loaded by reflection.
 */
package merlin;

import javax.swing.SwingUtilities;

public class Run
{
    /**
     * Only presence is checked, so any value, even an empty one, enables the test path.
     */
    private static final boolean DEBUG_RESULTS =
                                        System.getProperty("iresults") != null;

    /**
     * @param args the command line arguments
     */
    public static void main(final String args[])
    {
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    if (DEBUG_RESULTS) {
                        try {
                            // The class must extend MerlinApp, have a String[] constructor and a
                            // public no-argument connect method.
                            Class c = Class.forName("merlin.MerlinAppResultsTest");
                            // Wrapping args in an Object[] stops newInstance's varargs from
                            // spreading the strings into separate constructor arguments.
                            MerlinApp app = (MerlinApp) c.getConstructor(
                                                  String[].class).newInstance(
                                                  new Object[] {args});


                            app.getMainFrame().setVisible(true);
                            c.getMethod("connect").invoke(app);

                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        new MerlinApp(args).getMainFrame().setVisible(true);
                    }
                }
            }
        );
    }
}
