package com.solrozo.qcm.utils;

import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;

import istat.android.base.interfaces.Filter;

public class QPFilterFactory {
    /**
     * Create a filter based on the subjects. The returned filter will filter all {@link com.quasatro.core.io.QPackage.Summary} which have a {@link Subject#getId()} equal to the given one
     *
     * @param subjectId the Subject id
     * @return the new filter
     */
    public static Filter<QPackage> createSubjectFilter(final String subjectId) {
        return new Filter<QPackage>() {
            @Override
            public boolean apply(QPackage qPackage) {
                Subject thatSubject = qPackage.getSummary().getSubject();
                // Packages without a subject never match. A null subjectId matches nothing, since
                // equals(null) is false.
                return thatSubject != null && thatSubject.getId().equals(subjectId);
            }
        };
    }

    /**
     * A filter to filter {@link com.quasatro.core.io.QPackage} without subject.
     */
    public final static Filter<QPackage> FILTER_UNDEFINED_SUBJECT = new Filter<QPackage>() {
        @Override
        public boolean apply(QPackage qPackage) {
            // This matches exactly the packages that every subject filter rejects.
            return qPackage.getSummary().getSubject() == null;
        }
    };
}
