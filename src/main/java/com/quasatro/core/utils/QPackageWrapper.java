/*
 * Package that passes every QPackage call, toString included, straight to the target given at
 * construction. A subclass can override single methods and keep the rest delegated; getTarget
 * gives back the typed object.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;

/**
 * A package that stands for another one: every call goes to the wrapped target.
 */
public class QPackageWrapper<T extends QPackage> implements QPackage {
    /**
     * Fixed at construction; every method calls it, so a null target makes any call throw
     * NullPointerException.
     */
    final T target;

    public QPackageWrapper(T target) {
        this.target = target;
    }

    /**
     * Returns the target with its own type T, for calls beyond the QPackage interface.
     */
    public T getTarget() {
        return target;
    }

    @Override
    public Questionnaire getQuestionnaire() {
        return target.getQuestionnaire();
    }

    @Override
    public Resource getResource() {
        return target.getResource();
    }

    @Override
    public QSummary getSummary() {
        return target.getSummary();
    }

    @Override
    public String getUriString() {
        return target.getUriString();
    }

    @Override
    public String getName() {
        return target.getName();
    }

    @Override
    public String getType() {
        return target.getType();
    }

    @Override
    public QSystem getSystem() {
        return target.getSystem();
    }

    @Override
    public boolean exists() {
        return target.exists();
    }

    @Override
    public boolean delete() {
        return target.delete();
    }

    @Override
    public long length() {
        return target.length();
    }

    @Override
    public long lastModifiedAt() {
        return target.lastModifiedAt();
    }

    @Override
    public boolean moveTo(String destination) {
        return target.moveTo(destination);
    }

    @Override
    public int getSupportedOperationFlags() {
        return target.getSupportedOperationFlags();
    }

    @Override
    @Deprecated
    public boolean isEditable() {
        return target.isEditable();
    }

    @Override
    @Deprecated
    public boolean isOperationSupported(IOInterface.Operation operation) {
        return target.isOperationSupported(operation);
    }

    @Override
    public String toString() {
        // Delegated as well, so a wrapper prints exactly like its target.
        return target.toString();
    }
}
