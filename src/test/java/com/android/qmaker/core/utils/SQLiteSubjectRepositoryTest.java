/*
 * Checks SQLiteSubjectRepository against a connection registered before each test under the name
 * subjects.db. A persisted subject is found by its id and by its title. In the non-strict title
 * search case is ignored, while the strict search must match the title exactly, so "GEOGRAPHY"
 * finds nothing.
 */
package com.android.qmaker.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.quasatro.core.entities.Subject;

import istat.android.data.access.sqlite.SQLite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SQLiteSubjectRepositoryTest {

    @Before
    public void connect() {
        // Version 1, with create and upgrade callbacks that do nothing, so these callbacks add no
        // schema of their own.
        SQLite.addConnection(new SQLite.SQLiteConnection(RuntimeEnvironment.getApplication(), "subjects.db", 1) {
            @Override
            public void onCreateDb(SQLiteDatabase db) {
            }

            @Override
            public void onUpgradeDb(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }, true);
    }

    @Test
    public void subjectIsFoundByIdAndByTitleIgnoringCaseUnlessStrict() {
        // The repository refers to the connection by the same name registered in connect.
        SQLiteSubjectRepository repository = new SQLiteSubjectRepository("subjects.db");
        Subject subject = new Subject();
        subject.setId("geo");
        subject.setTitle("Geography");
        repository.persist(subject);

        assertEquals("Geography", repository.findById("geo").getTitle());
        // false ignores case, so upper-case "GEOGRAPHY" still finds the subject.
        assertEquals("geo", repository.findByTitle("GEOGRAPHY", false).getId());
        // true demands the exact case, so the same upper-case title finds nothing.
        assertNull(repository.findByTitle("GEOGRAPHY", true));
        assertEquals("geo", repository.findByTitle("Geography", true).getId());
    }
}
