package core.contract;

import disposables.Disposable;

/**
 * Combines indexed access with Disposable and adds no members.
 */
public interface CountedSource extends Indexed, Disposable {

}
