/*
 * Holds a fixed set of default ids, 7 and 20, built once. It can be read statically through
 * getDefaultIds or through the Companion instance, whose getter forwards to the static one. The
 * marker constructor only delegates to the private constructor.
 */
package app.settings;

import app.collections.Sets;

import app.internal.ConstructorMarker;

import java.util.Set;

public abstract class DefaultTypes {
    public static final Companion2 Companion = new Companion2(null);
    private static final Set defaultIds = Sets.setOf(new Integer[]{7, 20});
    private static final int VERSION = 1;

    public static final class Companion2 {
        private Companion2() {
        }

        public /* synthetic */ Companion2(ConstructorMarker marker) {
            this();
        }

        public final Set getDefaultIds() {
            return DefaultTypes.getDefaultIds();
        }
    }

    public static final Set getDefaultIds() {
        return defaultIds;
    }
}
