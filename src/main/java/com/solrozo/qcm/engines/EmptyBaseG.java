/*
 * Abstract class with no members; it adds nothing when extended.
 */
package com.solrozo.qcm.engines;

public abstract class EmptyBaseG {
}
