package core.contract;

import streams.StreamHandle;

/**
 * Combines indexed access with StreamHandle and adds no members.
 */
public interface Cursor2 extends Indexed, StreamHandle {

}
