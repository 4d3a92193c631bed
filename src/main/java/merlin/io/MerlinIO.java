/*
 * Opens and saves models as Java-serialized files, and defines the numbered file-format versions
 * used to tell old, current and newer files apart. openModel wraps the file in a MerlinOIS,
 * rejects versions it cannot read, asks the user whether to go on with a newer file, passes a
 * DecisionMaker whose callback shows a dialog, then reads the model and gathers its warnings. User
 * refusals surface as CancelledException, and other read failures as BadVersionException or
 * IOException. isTopologyResetNeeded reflects the last successful openModel call on this instance.
 * writeModel writes through MerlinOOS, whose constructor puts Version.curr() into the file header.
 */
package merlin.io;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.data.MerlinData;

import thunderheadeng.util.CancelledException;
import thunderheadeng.util.IWarning;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.WarningReport;

public class MerlinIO
{
  /**
   * Pairs a loaded model with the warnings collected while reading it.
   */
  public static class OpenResult
  {
    public final MerlinData data;
    public final WarningReport<? extends IWarning> warnings;

    public OpenResult(final MerlinData data,
                      final WarningReport<? extends IWarning> warnings)
    {
      this.data = data;
      this.warnings = warnings;
    }
  }

  /**
   * Signals a file version that cannot be loaded; tooNew is true when the file came from a newer
   * release and false when it is too old.
   */
  public static class BadVersionException extends Exception
  {
    public final boolean tooNew;

    public BadVersionException(final String reason, final boolean tooNew)
    {
      super(reason);
      this.tooNew = tooNew;
    }
  }

  public static final int FS_OPTIONS = 3;

  /**
   * MerlinOOS writes this as the second int of every file header, right after Version.curr().num.
   */
  public static final int TECI_VERSION = 15;

  /**
   * Set only after readModel succeeds; a failed or cancelled open leaves the value from the
   * previous successful open.
   */
  private boolean d_topologyResetNeeded = false;

  public boolean isTopologyResetNeeded()
  {
    return d_topologyResetNeeded;
  }

  public static void writeModel(final String filename, final MerlinData data)
      throws IOException
  {
    try (final MerlinOOS oos = new MerlinOOS(
        new BufferedOutputStream(new FileOutputStream(filename))))
    {
      oos.writeModel(data);
    }
  }

  public OpenResult openModel(final Component parent, final String filename,
      final Consumer<TaskProgress> prog)
      throws IOException, CancelledException, BadVersionException
  {
    MerlinOIS ois = null;

    try
    {
      final FileInputStream fstream = new FileInputStream(filename);
      final BufferedInputStream bstream = new BufferedInputStream(fstream);
      ois = new MerlinOIS(bstream, prog);

      if (!ois.canOpenVersion())
      {
        final String msg = String.format(
            Intl.intl("The file was made with an old version of %s."),
            "Pathfinder");
        throw new BadVersionException(msg, false);
      }

      // Reached only after canOpenVersion passed; declining the dialog throws
      // CancellationException, which the catch below turns into CancelledException.
      if (ois.isNewer())
      {
        final String reason = String.format(
            Intl.intl("This file was created with %s, which is newer\n"
                + "than this version.  Would you like to try to open it anyway?\n"
                + "NOTE: Some newer features may be lost if the file is resaved."),
            "Pathfinder " + ois.getRevision());
        final String title = String.format(Intl.intl("Newer %s File"), "Pathfinder");

        if (JOptionPane.showConfirmDialog(parent, reason, title,
            JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
          throw new CancellationException();
      }

      final MerlinOIS.DecisionMaker decisionMaker =
          new MerlinOIS.DecisionMaker();

      // Ask user if they want new defaults
      decisionMaker.pre104UseNewDefaults = () -> {
        final String msg = Intl.intl("Some occupant profile defaults have changed. Would you like to\n"
            + "use the new defaults where old defaults were used previously?\n"
            + "NOTE: The new defaults can be loaded later in the Advanced tab\n"
            + "of the profiles dialog.");
        final String title = Intl.intl("Use New Defaults?");
        switch (JOptionPane.showConfirmDialog(parent, msg, title,
            JOptionPane.YES_NO_CANCEL_OPTION))
        {
          case JOptionPane.YES_OPTION:
            return true;
          case JOptionPane.NO_OPTION:
            return false;
          default:
            throw new CancellationException();
        }
      };

      final MerlinData data = ois.readModel(decisionMaker);

      d_topologyResetNeeded = ois.isTopologyResetNeeded();

      return new OpenResult(data, ois.getWarnings());
    } catch (CancellationException e)
    {
      throw new CancelledException();
    } catch (BadVersionException e)
    {
      throw e;
    } catch (Throwable e)
    {
      // Check for being newer than current version
      if (ois != null && ois.isNewer())
      {
        final String msg = String.format(
            Intl.intl("The file was made with a newer version of %s."),
            "Pathfinder");
        throw new BadVersionException(msg, true);
      }
      if (e instanceof IOException)
        throw (IOException) e;
      throw new IOException(e);
    } finally
    {
      if (ois != null)
      {
        try
        {
          ois.close();
        } catch (Throwable e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * File-format versions, compared by num rather than ordinal. Constants without an explicit
   * number take it from the trailing digits of their name, so VER_0104 gets 104, and VER_0127 gets
   * 127.
   */
  public static enum Version
  {
    /**
     * Given 0 explicitly, because parseNum throws on a name with no trailing digits.
     */
    VER_ALPHA(0),
    VER_0001,
    VER_0002,
    VER_0003,
    VER_0004,
    VER_0005,
    VER_0006,
    VER_0007,
    VER_0008,
    VER_0009("2009.1.0408"),
    VER_0010,
    VER_0011,
    VER_0012("2009.2.1018"),
    VER_0013("Internal"),
    VER_0014("Internal"),
    VER_0015,
    VER_0016("up to 2011.0.0214 (Beta)"),
    VER_0017,
    VER_0018("up through 2011.0.0419 (Beta)"),
    VER_0019,
    VER_0020,
    VER_0021,
    VER_0022,
    VER_0023,
    VER_0024,
    VER_0025,
    VER_0026("2012.1.0802"),
    VER_0027,
    VER_0028,
    VER_0029,
    VER_0030("2013.1.0730"),
    VER_0031,
    VER_0032("2013.1.1011"),
    VER_0033,
    VER_0100,
    VER_0101,
    VER_0102,
    VER_0103,
    VER_0104,
    VER_0105,
    VER_0106,
    VER_0107,
    VER_0108,
    VER_0109,
    VER_0110,
    VER_0111,
    VER_0112,
    VER_0113,
    VER_0114,
    VER_0115,
    VER_0116,
    VER_0117,
    VER_0118,
    VER_0119,
    VER_0120,
    VER_0121,
    VER_0122,
    VER_0123,
    VER_0124,
    VER_0125,
    VER_0126,
    VER_0127,
    ;

    public final String version;
    public final int num;

    /**
     * Chains through the String and Integer constructors with nulls, so num ends up coming from
     * parseNum(name()).
     */
    private Version() throws InvalidParameterException
    {
      this((String) null);
    }

    private Version(final String version) throws InvalidParameterException
    {
      this(version, (Integer) null);
    }

    private Version(final Integer i)
    {
      this((String) null, i);
    }

    private Version(final String version, final Integer i)
    {
      this.version = version;
      if (i != null)
        this.num = i.intValue();
      else
        this.num = parseNum(this.name());
    }

    /**
     * Walks back from the end of the name while characters are digits. For "VER_0104" the last
     * non-digit is '_' at index 3, so beg becomes 4 and "0104" parses to 104. If the last
     * character is not a digit, beg stays at the length and InvalidParameterException is thrown.
     */
    private static int parseNum(final String verName)
        throws InvalidParameterException
    {
      // determine ending num
      int beg = verName.length();
      for (int i = beg - 1; i >= 0; --i)
      {
        if (Character.isDigit(verName.charAt(i)))
          continue;
        beg = i + 1;
        break;
      }
      if (beg >= verName.length())
        throw new InvalidParameterException();
      return Integer.parseInt(verName.substring(beg));
    }

    /**
     * Returns the last declared constant, so a new format version must be appended at the end of
     * the list.
     */
    public static Version curr()
    {
      return values()[values().length - 1];
    }

    public boolean isPrior(final Version version)
    {
      return this.num < version.num;
    }

    public boolean isPrior(final int version)
    {
      return this.num < version;
    }

    public boolean isVersion(final Version version)
    {
      return this.num == version.num;
    }

    public boolean isVersion(final int version)
    {
      return this.num == version;
    }

    public boolean isLater(final Version version)
    {
      return this.num > version.num;
    }

    public boolean isLater(final int version)
    {
      return this.num > version;
    }

    /**
     * Linear search by num; returns null for a number with no constant, such as 34, which falls
     * between VER_0033 and VER_0100.
     */
    public static Version getVersion(final int version)
    {
      for (final Version v : Version.values())
        if (v.num == version)
          return v;
      return null;
    }
  }
}
