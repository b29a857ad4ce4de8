/*
 * Exposes the Test held by the implementer.
 */
package com.android.quasatro.core.interfaces;

import com.quasatro.core.entities.Test;

public interface TestHolder
{
    Test getTest();
}
