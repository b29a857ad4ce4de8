/*
 * Exposes the string id of an object that carries one.
 */
package com.quasatro.core.interfaces;

public interface IDHolder {
    String getId();
}
