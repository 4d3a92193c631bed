package merlin.data.value;

import java.io.Serializable;

/**
 * A value that may change over (simulation) time.
 */
public interface IVariant<ValType> extends Serializable
{
}
