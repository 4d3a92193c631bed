package merlin.legacy.v0121.geom;

/**
 * The strut boundary calculations as used by the legacy (version 0121 and older)
 * door and corridor classes; the current {@link merlin.geom.StrutUtil} computes
 * them the same way.
 */
public class StrutUtil extends merlin.geom.StrutUtil
{
}
