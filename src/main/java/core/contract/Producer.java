package core.contract;

import callback.Product;

/**
 * A single-method contract that returns a Product on each call.
 */
public interface Producer {
    Product produce();
}
