/*
 * Declares the keys, and their defaults, of a results index file whose values PFRWriter writes as
 * key=value lines. Version.curr() is the last constant, V01, so writers store ordinal 1, while the
 * VERSION key itself defaults to V00, ordinal 0.
 */
package merlin.io.inferno;

import thunderheadeng.util.TypedProp;

public class PFRFile
{
  public static enum Version
  {
    V00,
    V01,
    ;
    public static Version curr()
    {
      return values()[values().length - 1];
    }
  }

  public static final TypedProp<Integer> VERSION = new TypedProp<Integer>(
      "Version", Version.V00.ordinal());

  public static final TypedProp<String> OCC_ANIM_PROP = new TypedProp<String>(
      "AnimFile", "");
  public static final TypedProp<String> GEOM_ANIM_PROP = new TypedProp<String>(
      "GeomAnimFile", "");
  public static final TypedProp<String> MESH_PROP = new TypedProp<String>(
      "MeshFile", "");
  public static final TypedProp<String> IMPORT_GEOM_PROP = new TypedProp<String>(
      "ImportedGeomFile", "");
}
