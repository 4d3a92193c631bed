package merlin.io.inferno;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the results file that {@link PFRWriter} writes: one <code>key=value</code> entry a line (see
 * {@link PFRFile}).
 */
public class PFRReader
{
  public static Map<String, String> read(final File resultsFn) throws IOException
  {
    final Map<String, String> props = new LinkedHashMap<>();
    for (final String line : Files.readAllLines(resultsFn.toPath(), StandardCharsets.UTF_8))
    {
      final int eq = line.indexOf('=');
      if (eq > 0)
        props.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
    }
    return props;
  }

  /** @return the version of the results file; the first version when the file names none */
  public static PFRFile.Version getVersion(final Map<String, String> props)
  {
    final String v = props.get(PFRFile.VERSION.key);
    final int i = v == null ? PFRFile.VERSION.defVal : Integer.parseInt(v);
    if (i < 0 || i >= PFRFile.Version.values().length)
      throw new IllegalArgumentException("Unknown results file version: " + v);
    return PFRFile.Version.values()[i];
  }
}
