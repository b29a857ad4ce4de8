package document;

import java.io.Serializable;

/** Base class for objects that can be renamed. */
abstract public class NamedObject
    implements Serializable
{
    /**
     * Returns the renamed object, which implementations may return as this.
     */
    public abstract NamedObject withName(String nameIn);
}
