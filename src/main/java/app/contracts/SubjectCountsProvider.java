package app.contracts;

import app.core.QEngine;

/**
 * Counts the packages of each subject, for the subject filter menu.
 */
public interface SubjectCountsProvider {
    QEngine.SubjectCounts getSubjectCounts();
}
