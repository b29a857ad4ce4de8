package core.contract;

import callback.OpenedStream;

/**
 * A single-method contract that yields an OpenedStream on each call.
 */
public interface Opener {

    OpenedStream open();
}
