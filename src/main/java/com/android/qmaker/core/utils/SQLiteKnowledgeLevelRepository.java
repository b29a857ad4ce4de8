/*
 * Binds the title-searchable SQLite repository to KnowledgeLevel rows in the named database.
 */
package com.android.qmaker.core.utils;

import com.android.quasatro.core.interfaces.KnowledgeLevelRepository;
import com.quasatro.core.entities.KnowledgeLevel;

public class SQLiteKnowledgeLevelRepository extends SQLiteItemRepository<KnowledgeLevel> implements KnowledgeLevelRepository {
    public SQLiteKnowledgeLevelRepository(String dbName) {
        super(dbName, KnowledgeLevel.class);
    }
}
