/*
 * Builds predicates that select packages by the subject in their summary.
 */
package com.solrozo.qcm.utils;

import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;

import functions.Predicate;

public abstract class SubjectFilter {
    /**
     * Matches packages whose subject is set and whose id equals the given one; packages without a
     * subject never match.
     */
    public static Predicate withSubject(String id) {
        return new Predicate<QPackage>() {

            @Override
            public boolean apply(QPackage res) {
                Subject subject = res.getSummary().getSubject();
                return subject != null && subject.getId().equals(id);
            }
        };
    }

    /**
     * Matches packages whose summary has no subject at all.
     */
    public static final Predicate WITHOUT_SUBJECT = new Predicate<QPackage>() {
        @Override
        public boolean apply(QPackage res) {
            return res.getSummary().getSubject() == null;
        }
    };
}
