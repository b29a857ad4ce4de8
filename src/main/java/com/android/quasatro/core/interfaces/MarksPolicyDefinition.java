/*
 * Deprecated; combines the core marks policy definition with IconItem and adds a String id.
 */
package com.android.quasatro.core.interfaces;

import com.quasatro.core.interfaces.IconItem;

@Deprecated
public interface MarksPolicyDefinition extends
        com.quasatro.core.interfaces.MarksPolicyDefinition, IconItem {
    String getId();
}
