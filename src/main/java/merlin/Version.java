/*
 * Holds the product name, build revision and platform bitness, and derives the display name from
 * the revision's first dot-separated part, plus x64 when the JVM looks 64-bit.
 */
package merlin;

import java.util.StringTokenizer;

public class Version
{
    public final static String                NAME = "Pathfinder";
    public final static String                FULL_NAME;
    public final static String                BASE_TITLE;
    public static final String                BITS = is64Bit() ? "x64" : "x86";
    public static final String         REVISION = "2018.1.1220";
    public static final String        LM_VERSION = "2017.12";

    static {
       // E.g. a revision of 5.2.7 yields the token 5, giving FULL_NAME "Pathfinder 5 x64" on a
       // 64-bit JVM or "Pathfinder 5" otherwise.
       StringTokenizer tk = new StringTokenizer(REVISION, ".");
       assert tk.countTokens() >= 2;
       String year = tk.nextToken();
       String bits = is64Bit() ? " x64" : "";
       FULL_NAME         = String.format("%s %s%s", NAME, year, bits);
       BASE_TITLE = FULL_NAME;
    }

    /**
     * Uses sun.arch.data.model when the JVM sets it; otherwise it looks for "64" anywhere in the
     * lowercased VM name.
     */
    public static boolean is64Bit()
    {
       String datamodel = System.getProperty("sun.arch.data.model", null);
       if (datamodel == null) {
           return System.getProperty("java.vm.name").toLowerCase().indexOf("64") >= 0;
       } else {
           return datamodel.equals("64");
       }
    }
}
