package document;

import java.io.Serializable;

import structure.Namespace;

/** Interface for objects that follow a chain of mappings. */
public interface Walker
    extends Serializable
{
    /**
     * Advances to the next mapped node; false means the chain has ended.
     */
    boolean moveNext();

    boolean isSsn();

    Namespace getTarget();

    /* Return whether or not this element is not within the SSN. */
    boolean isNotSsn();
}
