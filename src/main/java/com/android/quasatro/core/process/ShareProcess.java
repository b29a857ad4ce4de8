/*
 * An empty class with no fields, constructors or methods.
 */
package com.android.quasatro.core.process;

public class ShareProcess {
}
