/*
 * Declares an empty class with no fields or methods.
 */
package com.solrozo.qcm.managers;

public class InitializationManager {
}
