/*
 * Extends FileIoInterface and, when constructed, registers an SQLite connection named DB_NAME at
 * DB_VERSION with the SQLite helper library. The create and upgrade callbacks do nothing. Each
 * overridden I/O method returns null or false, so reads yield no stream and delete, exists and
 * moveTo report false.
 */
package com.android.qmaker.core.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.FileIoInterface;

import istat.android.data.access.sqlite.SQLite;

import java.io.InputStream;
import java.net.URI;

public class SQLiteIoInterface extends FileIoInterface {


    static final String DB_NAME = "qpmdb";
    /**
     * Passed to the connection as its version; onUpgradeDb is empty, so raising it changes no
     * schema.
     */
    final int DB_VERSION = 1;
    Context context;

    public SQLiteIoInterface(Context context) {
        this.context = context;
        SQLite.addConnection(new SQLite.SQLiteConnection(context, DB_NAME, DB_VERSION) {
            @Override
            public void onCreateDb(SQLiteDatabase sqLiteDatabase) {

            }

            @Override
            public void onUpgradeDb(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

            }
        }, true);

    }

    @Override
    public InputStream openInputStream(URI uri) {
        return null;
    }

    @Override
    public boolean delete(String uri) {
        return false;
    }

    @Override
    public boolean exists(String uri) {
        return false;
    }

    @Override
    public boolean moveTo(String oldName, String newName) {
        return false;
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage qpackage) {
        return null;
    }
}
