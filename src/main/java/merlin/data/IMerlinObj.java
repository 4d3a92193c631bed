package merlin.data;

import java.io.Serializable;
import java.util.Collection;

import thunderheadeng.gui.IDomainObject;

/**
 * Base interface for all objects in the data model.
 */
public interface IMerlinObj extends IDomainObject<MerlinData>, Serializable, Cloneable {

    /**
     * Generically gets the children of this data node. Useful for recursive
     * tree traversal in a universal way. If the node is terminal or topological
     * in nature, this method should return an empty collection or null.
     *
     * @return the children
     */
    public abstract Collection<? extends IMerlinObj> getChildren();

    public abstract void setDomain(MerlinData d, IMerlinObj parent);

    /**
     * Redeclared public without a throws clause, so callers can clone through the interface
     * without handling CloneNotSupportedException.
     */
    public abstract Object clone();

}
