package core.contract;

import callback.ReadResult;

/**
 * A single-method contract that returns a ReadResult on each call.
 */
public interface Reader {
    ReadResult read();
}
