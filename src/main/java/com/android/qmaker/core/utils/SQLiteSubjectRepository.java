/*
 * Fixes SQLiteItemRepository to Subject entities, so callers supply only a database name and get a
 * SubjectRepository.
 */
package com.android.qmaker.core.utils;

import com.android.quasatro.core.interfaces.SubjectRepository;
import com.quasatro.core.entities.Subject;

public class SQLiteSubjectRepository extends SQLiteItemRepository<Subject> implements SubjectRepository {

    public SQLiteSubjectRepository(String dataBaseName) {
        super(dataBaseName, Subject.class);
    }
}
