/*
 * Returns one fixed key, given at construction, as the password for every package; getPassword
 * casts its argument to QPackage, and keyFor ignores which package it gets.
 */
package com.solrozo.qcm.utils;

import com.android.quasatro.core.interfaces.PasswordProvider;

import com.quasatro.core.io.QPackage;

public class PackageKeyProvider implements PasswordProvider<Object> {
    final String packageKey;

    public PackageKeyProvider(String packageKey) {
        this.packageKey = packageKey;
    }

    @Override
    public String getPassword(Object o) {
        return keyFor((QPackage) o);
    }

    public String keyFor(QPackage qPackage) {
        return packageKey;
    }
}
