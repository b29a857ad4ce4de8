/*
 * Wraps an argument array as an Arguments payload, and using builds one from varargs.
 */
package com.quasatro.core.utils;

import app.events2.Arguments;

public class PayLoad extends Arguments {

    public PayLoad(Object[] args) {
        super(args);
    }

    public static PayLoad using(Object... param) {
        return new PayLoad(param);
    }
}
