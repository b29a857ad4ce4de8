package core.contract;

import callback.Receiver;

/**
 * Adds a match test on any object to the Receiver contract.
 */
public interface Filter2 extends Receiver {
    boolean matches(Object source);
}
