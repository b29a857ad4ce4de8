/*
 * Holds two static integer resource identifiers in a nested string holder, and neither class can
 * be instantiated.
 */
package com.quasatro.core;

public final class ResourceIds {
    private ResourceIds() {
    }
    public static final class string {
        public static int app_name = 0x7f130129;
        public static int app_name_lib = 0x7f13012c;

        private string() {
        }
    }
}
