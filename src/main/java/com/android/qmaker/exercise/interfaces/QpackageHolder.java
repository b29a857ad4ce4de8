package com.android.qmaker.exercise.interfaces;

import com.quasatro.core.io.QPackage;

import java.io.IOException;

/**
 * Interface for page fragment who holds reference of QPackage
 */
public interface QpackageHolder {

    /**
     * Return the QPackage which holds this page exercise
     * An IOException is thrown if the requested QPackage instance can't be obtained
     */
    <T extends QPackage> T getQPackage() throws IOException;
}
