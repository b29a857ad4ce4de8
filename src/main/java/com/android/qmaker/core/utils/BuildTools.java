/*
 * Checks and repairs questionnaire data at three levels: single qcms (a question plus
 * propositions), questionnaires holding qcm lists, and packages whose summary and questionnaire
 * are checked together. Each private checkup appends ValidationException objects to a list it is
 * given. The public checkup wrappers collect every error and throw one CheckupException, while the
 * validate wrappers pass a list whose add throws, so the first error stops the run. The trim
 * methods reuse these checks to drop failing propositions or qcms in place, and
 * CheckupException.getMessage turns the collected codes into numbered, localized lines.
 */
package com.android.qmaker.core.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.Callback;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Useful tools to check questionnaire and qcm-instance data consistency
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class BuildTools {
    // Read-safety levels returned by getReadSafety, in rising order of risk.
    public static final int SAFETY_GOOD = 0;
    public static final int SAFETY_UNSAFE = 1;
    public static final int SAFETY_DANGEROUS = 2;

    public static final String DATE_DATA_REF = "2018-03-19T14:10:11.904+0000";

    // Same as trimQcms(list, true): every qcm is fully validated and removed at its first error.
    public static int trimQcms(List<Qcm> zalmeRel) {
        return trimQcms(zalmeRel, true);
    }

    // Trims each qcm's propositions first, then decides whether to drop the qcm. With checkData
    // true, a qcm is dropped when full validation still fails. With checkData false, it is dropped
    // only when hasBeenEdited is false, meaning both its question and its propositions fail. A qcm
    // with a null proposition list makes trimPropositions throw a plain RuntimeException, which is
    // not caught here and ends the whole call. Returns the number of qcms removed.
    public static int trimQcms(List<Qcm> zalmeRel, boolean checkData) {

        List<Qcm> qcmToRemove = new ArrayList<>();
        for (Qcm qcm : zalmeRel) {
            try {
                trimPropositions(qcm);
                // validate throws ValidationException on the first error, which the catch below
                // turns into removal.
                if (checkData)
                    BuildTools.validate(qcm);
                else if (!BuildTools.hasBeenEdited(qcm)) {
                    qcmToRemove.add(qcm);
                }
            } catch (BuildTools.ValidationException e) {
                qcmToRemove.add(qcm);
            }
        }

        // Deferred removal avoids modifying zalmeRel while iterating over it.
        for (Qcm qcm : qcmToRemove)
            zalmeRel.remove(qcm);

        // Counts removals made by the loop above. With duplicates in the list, remove drops one
        // equal element per entry.
        return qcmToRemove.size();
    }

    // Trims propositions in every qcm and sums the propositions removed. The qcms themselves
    // always stay in the list.
    public static int trimPropositionQcms(List<Qcm> zalmeRel) {
        int count = 0;
        for (Qcm qcm : zalmeRel) {
            try {
                count += trimPropositions(qcm);
            } catch (ValidationException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Remove all the propositions that produce a validation exception
     *
     * @param propositions proposition list to trim
     * @return number of propositions removed
     */
    public static int trimPropositions(List<Qcm.Proposition> propositions) {

        // The temporary Qcm only carries the list into the Qcm overload, which reads it back
        // through getPropositions, so the count comes from that overload.
        Qcm virtual = new Qcm();
        virtual.setPropositions(propositions);

        return trimPropositions(virtual);
    }

    // Walks the propositions by index and checks each one with the fail-fast validate(qcm, index).
    // Failing propositions are collected and removed only after the loop, so the list is not
    // changed while it is being iterated. Besides trimming, this also resets the eval type of
    // propositions for the listed qcm types. The return value is the number of list entries handed
    // to remove.
    public static int trimPropositions(Qcm qcm) {
        List<Qcm.Proposition> propositions = qcm.getPropositions();
        if (propositions == null)
            throw new RuntimeException("Proposition to trim can't be null");
        List<Qcm.Proposition> removableList = new ArrayList<>();
        int index = 0;
        for (Qcm.Proposition proposition : propositions) {
            try {
                if (qcm != null && proposition.getEvalType() != null) {
                    // For a null type and each of the listed types, any proposition that has an
                    // eval type is forced to EVAL_TYPE_EQUALS before validation, so trimming also
                    // normalizes how answers are compared.
                    if (qcm.getType() == null || "auto".equals(qcm.getType()) || "select_all".equals(qcm.getType()) || "select_each".equals(qcm.getType()) || "match_all_column".equals(qcm.getType())
                            || "match_each_column".equals(qcm.getType())
                            || "put_in_order".equals(qcm.getType()))
                        proposition.setEvalType(Qcm.Proposition.EVAL_TYPE_EQUALS);
                }
                // Throws at the first problem found for this index: a null proposition, a
                // proposition with neither label nor media, or media on an open-ended proposal.
                validate(qcm, index);
            } catch (BuildTools.ValidationException e) {

                // The guard runs before each addition. Example for a plain type with 3
                // propositions that all fail: index 0 passes 2 > 0, index 1 passes 2 > 1, index 2
                // fails 2 > 2, so one proposition is left. In the column branch a whole pair is
                // added at once, so the count can step past this bound.
                if (propositions.size() - 1 > removableList.size()/*keep at least one proposition*/) {
                    // Column-matching qcms store propositions as pairs at indexes (0,1), (2,3) and
                    // so on. A failure at an even index removes nothing; the pair is judged when
                    // its odd partner is reached.
                    if ("match_all_column".equals(qcm.getType()) || "match_each_column".equals(qcm.getType())) {
                        if (index % 2 != 0) { // Make sure we have the second matched element
                            Qcm.Proposition p = propositions.get(index - 1);
                            // A pair is removed only when both halves have no label and no media.
                            // For example, a failing index 3 whose partner at index 2 still has a
                            // label is left in place.
                            if (TextUtils.isEmpty(proposition.getLabel()) && TextUtils.isEmpty(p.getLabel()) && proposition.isUriMapEmpty() && p.isUriMapEmpty()) {
                                removableList.add(proposition);
                                removableList.add(p);
                            }
                        }
                    } else removableList.add(proposition);
                }
            }
            index++;
        }

        // Deferred removal uses remove(Object), so it relies on the proposition's equality to find
        // the entry.
        for (Qcm.Proposition proposition : removableList) {
            propositions.remove(proposition);
        }
        return removableList.size();
    }

    /**
     * Check if package is valid
     *
     * @param qPackage package to check
     * @throws ValidationException if package is invalid
     */
    public static void validate(QPackage qPackage) throws ValidationException {
        // The anonymous list turns the collecting checkup into a fail-fast one. Its add throws the
        // first ValidationException instead of storing it, and this works because
        // ValidationException is unchecked.
        checkup(qPackage, new ArrayList<ValidationException>() {
            @Override
            public boolean add(ValidationException object) {
                throw object;
            }
        });
    }

    // Fail-fast check of one proposition slot; trimPropositions relies on it throwing so it can
    // catch per index.
    public static void validate(Qcm qcm, int index) {
        checkup(qcm, index, new ArrayList<ValidationException>() {
            @Override
            public boolean add(ValidationException object) {
                throw object;
            }
        });
    }

    // Fail-fast check of every qcm in the questionnaire, stopping at the first error of the first
    // failing qcm.
    public static void validate(Questionnaire qcm) {
        checkup(qcm, new ArrayList<ValidationException>() {
            @Override
            public boolean add(ValidationException object) {
                throw object;
            }
        });
    }

    /**
     * Check qcm list consistency
     *
     * @param zalmeRel check qcm list content for invalid qcm
     * @throws CheckupException if qcm list is invalid
     */
    public static void checkup(List<Qcm> zalmeRel) throws CheckupException {
        // Unlike validate, this gathers every error across all qcms before throwing, so the caller
        // sees the complete list.
        List<ValidationException> exceptions = new ArrayList<>();
        checkup(zalmeRel, exceptions);
        if (!exceptions.isEmpty())
            throw new CheckupException(zalmeRel, exceptions);
    }

    /**
     * Check qcm data consistency
     *
     * @param qcm qcm to check
     * @throws CheckupException if data is invalid
     */
    public static void checkup(Qcm qcm) throws CheckupException {
        // Runs both the question and the proposition checks and reports all of their errors
        // together.
        List<ValidationException> exceptions = new ArrayList<>();
        checkup(qcm, exceptions);
        if (!exceptions.isEmpty())
            throw new CheckupException(qcm, exceptions);
    }

    /**
     * Check qcm data consistency
     *
     * @param qcm qcm to check
     * @throws CheckupException if data is invalid
     */
    public static void checkupPropositions(Qcm qcm) throws CheckupException {
        // Only the proposition side is checked here. hasBeenEdited uses this to judge propositions
        // apart from the question.
        List<ValidationException> exceptions = new ArrayList<>();
        checkupPropositions(qcm, exceptions);
        if (!exceptions.isEmpty())
            throw new CheckupException(qcm, exceptions);
    }


    // Checks one proposition slot. Errors from several slots are not merged here.
    public static void checkup(Qcm qcm, int index) throws CheckupException {
        List<ValidationException> exceptions = new ArrayList<>();
        checkup(qcm, index, exceptions);
        if (!exceptions.isEmpty())
            throw new CheckupException(qcm, exceptions);
    }

    /**
     * Check qcm question data
     *
     * @param qcm to evaluate
     * @throws CheckupException if something weird
     */
    public static void checkupQuestion(Qcm qcm) throws CheckupException {
        // Reports only a missing question, or a question with neither label nor media.
        List<ValidationException> errors = new ArrayList<>();
        checkupQuestion(qcm, errors);
        if (!errors.isEmpty())
            throw new CheckupException(qcm, errors);
    }

    /**
     * Check questionnaire data consistency
     *
     * @param questionnaire questionnaire to check
     * @throws CheckupException if data is invalid
     */
    public static void checkup(Questionnaire questionnaire) throws CheckupException {
        // Wraps the errors with the questionnaire as checked entity, so getMessage can compute qcm
        // positions from it.
        List<ValidationException> exceptions = new ArrayList<>();
        checkup(questionnaire, exceptions);
        if (!exceptions.isEmpty())
            throw new CheckupException(questionnaire, exceptions);
    }

    /**
     * Check qpackage data consistency. This method does not progress through deep structure such as medias file check
     *
     * @param qPackage qpackage to check
     * @throws CheckupException if data is invalid
     */
    public static void checkup(QPackage qPackage) throws CheckupException {
        // The package is kept as the checked entity. getQcmIndex resolves it back to its
        // questionnaire when a message is built.
        List<ValidationException> exceptions = new ArrayList<>();
        checkup(qPackage, exceptions);
        if (!exceptions.isEmpty())
            throw new CheckupException(qPackage, exceptions);
    }

    // Any exception counts as invalid, not only ValidationException, so a failure inside the
    // entity getters also gives false.
    public static boolean isValid(Qcm qcm) {
        try {
            BuildTools.validate(qcm);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }


    // Returns true when either the question or the propositions pass. For example, a qcm with an
    // empty question but one labelled proposition still counts as edited, because a single
    // proposition passes the answer check on its own. It is false only when both sides fail.
    public static boolean hasBeenEdited(Qcm qcm) {
        try {
            checkupQuestion(qcm);
            return true;
        } catch (CheckupException ex) {
            try {
                checkupPropositions(qcm);
                return true;
            } catch (CheckupException ed) {
                return false;
            }
        }
    }

    // Fail-fast full validation of one qcm, covering the question first and then each proposition,
    // stopping at the first error.
    public static void validate(Qcm qcm) throws ValidationException {
        checkup(qcm, new ArrayList<ValidationException>() {
            @Override
            public boolean add(ValidationException object) {
                throw object;
            }
        });
    }

    // Keeps a comma-separated list of builder signatures in the questionnaire extra and appends
    // this app's signature only when it is not already there. For example, an origin "A" with
    // signature "B" becomes "A,B", and calling again leaves it unchanged.
    public static void signUp(Questionnaire questionnaire, Context context) {
        String originSignature = questionnaire.getStringExtra("quasatro_app_origin");
        String signature = getBuilderNameSignature(context);
        if (istat.android.base.tools.TextUtils.isEmpty(originSignature))
            questionnaire.putExtra("quasatro_app_origin", signature);
        else if (!originSignature.equals(signature) && !originSignature.contains(signature + ",") && !originSignature.contains("," + signature))
            questionnaire.putExtra("quasatro_app_origin", originSignature + "," + signature);
    }

    // Builds "android:<package name>:". Without a context, the canonical class name takes the
    // place of the package name.
    public static String getBuilderNameSignature(Context context) {
        return "android:" + (context != null ? context.getPackageName() : BuildTools.class.getCanonicalName()) + ":";
    }

    /**
     * Remove all the qcms that fail validation
     *
     * @param questionnaire questionnaire to trim
     * @return number of qcms removed
     */
    public static int trim(Questionnaire questionnaire) {
        // Removes qcms that fail full validation, after trimming their propositions.
        return trim(questionnaire, true);
    }

    // Works on the list returned by getQcms, so changes land in the questionnaire only if that
    // getter returns its own list.
    public static int trim(Questionnaire questionnaire, boolean checkData) {
        return trimQcms(questionnaire.getQcms(), checkData);
    }

    // Delegates to the list check. A questionnaire with a null qcm list leads to an exception when
    // the loop starts.
    private static void checkup(Questionnaire questionnaire, List<ValidationException> stack) {
        checkup(questionnaire.getQcms(), stack);
    }

    // Each null entry in the list is reported as its own InvalidQcmException rather than stopping
    // the loop, unless the stack throws.
    private static void checkup(List<Qcm> zalmeRel, List<ValidationException> stack) {
        for (Qcm qcm : zalmeRel) {
            checkup(qcm, stack);
        }
    }

    // Checks summary fields, then loads and checks the questionnaire. This does not go deeper, for
    // example into media files.
    private static void checkup(QPackage qPackage, List<ValidationException> stack) {

        // Nothing else can be read from a null package, so the method returns after reporting it.
        if (qPackage == null) {
            stack.add(new BuildTools.ValidationException("Invalid qpackage. Given qpackage can't be NULL", BuildTools.QPackageValidationException.STATE_NO_SUBJECT_DEF_FOUND));
            return;
        }

        QSummary summary = qPackage.getSummary();

        if (summary == null) stack.add(new NoSummaryDefFoundException(qPackage));
        else {
            // Assumes getConfig() is non-null whenever a summary exists.
            if (summary.getConfig().getRatingPolicyDefinition() == null)
                stack.add(new NoRatingPolicyDefFoundException(qPackage));

            if (TextUtils.isEmpty(summary.getDescription()))
                stack.add(new NoDescriptionDefFoundException(qPackage));

            if (summary.getLevel() == null) stack.add(new NoKnowledgeLevelDefFoundException(qPackage));

            if (summary.getSubject() == null) stack.add(new NoSubjectDefFoundException(qPackage));

            // getQuestionnaire may read from storage. Only IOException is turned into a validation
            // error here.
            try {
                Questionnaire questionnaire = qPackage.getQuestionnaire();
                // A null questionnaire and a questionnaire without qcms get different error types,
                // but both appear under the no-qcm message in getMessage.
                if (questionnaire == null) stack.add(new NoQcmDefFoundException(qPackage));
                else if (!questionnaire.hasQcms()) stack.add(new QuestionnaireNotFoundException(qPackage));
                else checkup(questionnaire, stack);
            } catch (Exception e) {
                // Any other exception is rethrown, including a ValidationException thrown by a
                // fail-fast stack from the nested checks inside this try.
                if (!(e instanceof IOException)) throw e;
                stack.add(new NoReadableQuestionnaireException(qPackage));
            }
        }
    }

    // A null qcm gets one error and stops, because both sub-checks dereference it.
    private static void checkup(Qcm qcm, List<ValidationException> stack) {

        if (qcm == null) {
            stack.add(new BuildTools.InvalidQcmException(qcm, "Given Qcm is NULL", BuildTools.InvalidQcmException.STATE_NULL_QCM_INSTANCE));
            return;
        }

        checkupQuestion(qcm, stack);
        checkupPropositions(qcm, stack);
    }

    // The question is checked separately; this covers the proposition list as a whole and then
    // each slot by index. A null list and an empty list each give one error and skip the per-slot
    // loop.
    private static void checkupPropositions(Qcm qcm, List<ValidationException> stack) {

        if (qcm.getPropositions() == null)
            stack.add(new NoPropositionDefFoundException(qcm));
        else if (qcm.getPropositions().isEmpty())
            stack.add(new EmptyPropositionException(qcm));
        else {

            int index = 0;
            boolean validPropositionFound = false;
            // A single proposition counts as answered from the start, since it is the open-ended
            // case. Otherwise at least one valid proposition must have getTruth() true.
            boolean answerFound = qcm.getPropositions().size() == 1;
            for (Qcm.Proposition proposition : qcm.getPropositions()) {
                // Only propositions that pass the label-or-media check can supply the answer or
                // mark the list as usable. For example, if only index 2 of 3 is valid and true,
                // both flags end up true.
                if (checkup(qcm, index, stack)) {
                    answerFound = answerFound | proposition.getTruth();
                    validPropositionFound = true;
                }
                index++;
            }

            if (!validPropositionFound)
                stack.add(new InvalidQcmException(qcm, "No valid proposition found", InvalidQcmException.STATE_NO_VALID_PROPOSITION_FOUND));

            if (!answerFound)
                stack.add(new InvalidQcmException(qcm, "No answer found on given propositions.", InvalidQcmException.STATE_NO_ANSWER_FOUND));

            // Column types need complete pairs. A count of 2 fails the minimum of 4, and a count
            // of 5 passes the minimum but fails the even-count check.
            if ("match_each_column".equals(qcm.getType()) || "match_all_column".equals(qcm.getType())) {

                if (qcm.getPropositionCount() < 4)
                    stack.add(new BuildTools.InvalidQcmException(qcm, "No suitable number for " +
                            "ordering qcm type : you should have at least two (2) answer-correspondence " +
                            "proposal.", BuildTools.InvalidQcmException.STATE_NO_VALID_PROPOSITION_FOUND));
                else if (qcm.getPropositionCount() % 2 != 0)
                    stack.add(new BuildTools.InvalidQcmException(qcm, "The last answer has no " +
                            "proposition to match with from column-B.", BuildTools.InvalidQcmException.STATE_NO_VALID_PROPOSITION_FOUND));
            } else if ("put_in_order".equals(qcm.getType())) {
                // Ordering needs at least two items. This adds to any errors already recorded
                // above.
                if (qcm.getPropositionCount() < 2)
                    stack.add(new BuildTools.InvalidQcmException(qcm, "No suitable number for " +
                            "ordering qcm type : you should have at least two (2) answer proposal.",
                            BuildTools.InvalidQcmException.STATE_NO_VALID_PROPOSITION_FOUND));
            }
        }
    }

    /**
     * Check qcm question data
     *
     * @param qcm   to evaluate
     * @param stack stack that hold error encountered user during check
     */
    private static void checkupQuestion(Qcm qcm, List<ValidationException> stack) {
        // Question rule: the question must exist and have a label, a media resource, or both.
        Qcm.Question question = qcm.getQuestion();
        if (question == null)
            stack.add(new NoQuestionDefFoundException(qcm));

        else if (TextUtils.isEmpty(question.getLabel()) && question.isUriMapEmpty())
            stack.add(new InvalidQuestionException(qcm, "Given Qcm:Question:Label is NULL or undefined with no media resource", InvalidQuestionException.STATE_LABEL_NOT_DEFINED));
    }

    /**
     * Check data validity to given qcm. Invalid data may break qcm
     * display and behavior on a questionnaire
     *
     * @param qcm   qcm to check
     * @param index propositionIndex to check in given qcm index
     * @param stack stack that hold error encountered user during check
     * @return true if a valid proposition exists at given index
     */
    private static boolean checkup(Qcm qcm, int index, List<ValidationException> stack) {

        // Validates one slot: it must exist and have a label or media. The media rule below adds
        // an error but does not clear the valid flag, so such a proposition still counts as valid
        // for the answer check.
        Qcm.Proposition proposition = qcm.getProposition(index);
        boolean valid = true;

        if (proposition == null) {
            valid = false;
            stack.add(new InvalidPropositionException(qcm, index, "Null proposition instance " +
                    "for proposition at createIndex: " + index, InvalidQcmException.STATE_NULL_PROPOSITION_INSTANCE));

        } else if (TextUtils.isEmpty(proposition.getLabel()) && proposition.isUriMapEmpty()) {
            valid = false;
            stack.add(new InvalidPropositionException(qcm, index, "Neither proposition label " +
                    "nor media has been defined for proposition at createIndex: " + index, InvalidPropositionException.STATE_EMPTY_LABEL));
        }

        // The media ban applies to "open" qcms, and to the default selection types when the qcm
        // has exactly one proposition.
        if ("open".equals(qcm.getType()) || ((qcm.getType() == null || "auto".equals(qcm.getType()) || "select_all".equals(qcm.getType()) || "select_each".equals(qcm.getType()))
                && qcm.getPropositionCount() == 1)) {
            // A null proposition was reported above, so it is skipped here.
            if (proposition != null && !proposition.isUriMapEmpty())
                stack.add(new InvalidPropositionException(qcm, index, "Open-ended question can't contain answer proposal which contains medias: error index= " + index, InvalidPropositionException.STATE_MEDIA_NOT_SUPPORTED));
        }

        return valid;
    }

    // Runs the package checkup on a new thread and delivers the result through a Handler made on
    // the calling thread. That thread needs a Looper, because the Handler constructor requires
    // one. A QcmFile is synced before being checked. Either onSuccess or onError is called,
    // followed by onComplete(false), on the caller's thread. Returns the thread, which has already
    // been started.
    public static <T extends QPackage> Thread checkup(final T qPackage, final Callback<T> promise) {

        final Handler handler = new Handler();
        Thread thread = new Thread() {
            @Override
            public void run() {
                Runnable runnable;
                try {
                    if(qPackage instanceof QcmFile)
                        ((QcmFile) qPackage).sync();
                    // A CheckupException from here and any other failure, including one from sync,
                    // both end up in onError.
                    BuildTools.checkup(qPackage);

                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            promise.onSuccess(qPackage);
                            promise.onComplete(false);
                        }
                    };

                } catch (final Exception e) {
                    e.printStackTrace();
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            promise.onError(e);
                            promise.onComplete(false);
                        }
                    };
                }
                // Only the posting happens on the worker thread; the callback calls run on the
                // Handler's thread.
                handler.post(runnable);
            }
        };

        thread.start();
        return thread;
    }

    /*****************************************************************/
    /***                 Exception Class                           ***/
    /*****************************************************************/

    /**
     * Exception class for invalid question data
     */
    public static class QuestionException extends InvalidQcmException {
        int questionIndex;

        /**
         * Question errors are qcm errors, so getQcmIndex is inherited for message building.
         */
        public QuestionException(Qcm qcm, String msg, int state) {
            super(qcm, msg, state);
            this.questionIndex = questionIndex;
        }

        /**
         * Reads the question from the qcm at call time.
         */
        public Qcm.Question getQuestion() {
            return this.qcm.getQuestion();
        }
    }

    // Base type for package-level errors. Codes 1000 to 1005 stay apart from the qcm codes so the
    // switch in getMessage can branch on the code alone.
    public static class QPackageValidationException extends ValidationException {

        public static final int STATE_NO_SUBJECT_DEF_FOUND = 1000;
        public static final int STATE_NO_STUDY_LEVEL_DEF_FOUND = 1001;
        public static final int STATE_NO_QCM_DEF_FOUND = 1002;
        public static final int STATE_QUESTIONNAIRE_NOT_FOUND = 1003;
        public static final int STATE_NO_DESCRIPTION_DEF_FOUND = 1004;
        public static final int STATE_NO_MARKS_DEF_DEF_FOUND = 1005;

        QPackage qPackage;

        /**
         * The cause is passed on to Throwable; the short constructor passes null.
         */
        public QPackageValidationException(QPackage qPackage, String msg, int code, Exception cause) {
            super(msg, code, cause);
            this.qPackage = qPackage;
        }

        public QPackageValidationException(QPackage qPackage, String msg, int code) {
            this(qPackage, msg, code, null);
        }

        public QPackage getQPackage() {
            return qPackage;
        }
    }

    /**
     * Exception class for invalid proposition instance
     */
    public static class InvalidPropositionException extends InvalidQcmException {

        /**
         * The code values are distinct from the other state constants. getMessage casts by code,
         * so a colliding value would break those casts.
         */
        public static final int STATE_EMPTY_LABEL = 888;
        public static final int STATE_MEDIA_NOT_SUPPORTED = 889;
        int propositionIndex;

        public InvalidPropositionException(Qcm qcm, int index, String msg, int state) {
            super(qcm, msg, state);
            this.propositionIndex = index;
        }

        public int getPropositionIndex() {
            return propositionIndex;
        }

        /**
         * Looks the proposition up by the stored index when called, so if the list changed after
         * the check, a different proposition may come back.
         */
        public Qcm.Proposition getProposition() {
            return this.qcm.getProposition(propositionIndex);
        }
    }

    /**
     * Exception class for invalid Qcm instance
     */
    public static class InvalidQcmException extends ValidationException {

        /**
         * Codes for qcm-level errors. getMessage turns several of them into text and casts to this
         * type to find the qcm position.
         */
        public static final int STATE_EMPTY_PROPOSITION = 3;
        public static final int STATE_NO_VALID_PROPOSITION_FOUND = 4;
        public static final int STATE_NO_ANSWER_FOUND = 5;
        public static final int STATE_NULL_PROPOSITION_INSTANCE = 2;
        public static final int STATE_NULL_QCM_INSTANCE = 0;
        public static final int STATE_NULL_QUESTION_INSTANCE = 1;
        Qcm qcm;

        public InvalidQcmException(Qcm qcm, String msg, int state) {
            super(msg, state);
            this.qcm = qcm;
        }

        public Qcm getQcm() {
            return qcm;
        }

        /**
         * Return qcm index
         *
         * @return qcm index if found, otherwise return -1
         */
        public int getQcmIndex(Object questionnaire) {
            if (questionnaire != null && (questionnaire instanceof QPackage)) {
                QPackage qpackage = (QPackage) questionnaire;
                try {
                    questionnaire = qpackage != null ? qpackage.getQuestionnaire() : null;
                } catch (Exception e) {
                    questionnaire = null;
                }
            }

            if (questionnaire != null && questionnaire instanceof Questionnaire && ((Questionnaire) questionnaire).hasQcms())
                return ((Questionnaire) questionnaire).getQcms().indexOf(qcm);
            if (questionnaire != null && questionnaire instanceof List)
                return ((List<Qcm>) questionnaire).indexOf(qcm);
            return -1;
        }

        /**
         * Return qcm index
         *
         * @param questionnaire questionnaire that contains given qcm
         * @return qcm index if found, otherwise return -1
         */
        public int getQcmIndex(Questionnaire questionnaire) {
            if (questionnaire == null) return -1;
            return questionnaire.getQcms().indexOf(qcm);
        }
    }

    /**
     * Exception class for invalid question instance
     */
    public static class InvalidQuestionException extends QuestionException {

        /**
         * Code for a question with neither label nor media; checkupQuestion raises it.
         */
        public static final int STATE_LABEL_NOT_DEFINED = 123;

        public InvalidQuestionException(Qcm qcm, String msg, int state) {
            super(qcm, msg, state);
        }
    }

    /**
     * Exception class for null Qcm:Question instance
     */
    public static class NoQuestionDefFoundException extends InvalidQcmException {

        public NoQuestionDefFoundException(Qcm qcm) {
            // Carries STATE_NULL_QUESTION_INSTANCE; getMessage has no case for that code.
            super(qcm, "No question found for given questionnaire. question can't be null", InvalidQcmException.STATE_NULL_QUESTION_INSTANCE);
        }
    }

    public static class NoPropositionDefFoundException extends InvalidQcmException {

        public NoPropositionDefFoundException(Qcm qcm) {
            // Raised when the proposition list itself is null, with code
            // STATE_NULL_PROPOSITION_INSTANCE.
            super(qcm, "No question found for given questionnaire. question can't be null", InvalidQcmException.STATE_NULL_PROPOSITION_INSTANCE);
        }
    }

    public static class EmptyPropositionException extends InvalidQcmException {

        public EmptyPropositionException(Qcm qcm) {
            // Raised for an empty proposition list. getMessage prints it with the
            // no-valid-proposition text.
            super(qcm, "No proposition found for given questionnaire. question can't be null", InvalidQcmException.STATE_EMPTY_PROPOSITION);
        }
    }

    /**
     * Root validation exception type
     */
    public static class ValidationException extends IllegalStateException {

        public static final int STATE_UNKNOWN = -1;

        /**
         * Each constructor sets this, so STATE_UNKNOWN is only the field's default.
         */
        int code = STATE_UNKNOWN;

        public ValidationException(String msg, int code) {
            super(msg);
            this.code = code;
        }

        public ValidationException(String msg, int code, Throwable cause) {
            super(msg, cause);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Utility exception type for qcm check
     */
    public static class CheckupException extends Exception {

        private final List<ValidationException> exceptions;
        Object checkedEntity;

        public CheckupException(Object checkedEntity, List<ValidationException> exceptions) {
            super("checkup error for " + checkedEntity);
            this.exceptions = exceptions;
            this.checkedEntity = checkedEntity;
        }

        public List<ValidationException> getExceptions() {
            return exceptions;
        }

        /**
         * Unchecked cast: the caller picks T, and a wrong choice fails with ClassCastException
         * where the result is used.
         */
        public <T> T getCheckedEntity() {
            return (T) checkedEntity;
        }

        /**
         * Tell if given stack exception type has been raised during checkup
         *
         * @param exceptionTypes exception types classes
         * @return true if at least one of the given exception classes has been raised during chekup
         */
        public boolean contains(Class<?>... exceptionTypes) {
            if (exceptions == null || exceptions.isEmpty() || (exceptionTypes == null || exceptionTypes.length == 0))
                return false;
            for (Class<?> type : exceptionTypes) {
                for (ValidationException e : exceptions) {
                    if (e != null && type.isAssignableFrom(e.getClass())) return true;
                }
            }
            return false;
        }


        /**
         * Builds one line per recorded error, numbered from 1 in list order. Every error takes a
         * number and a newline even when its code has no case or its qcm position is not found, so
         * such an entry leaves a bare line break. Codes from every error type share one switch, so
         * each cast relies on the codes being distinct. The context must be non-null whenever a
         * case that loads a string is reached.
         */
        public String getMessage(Context context) {
            String message = "";

            if (exceptions != null && !exceptions.isEmpty()) {
                int c = 1;
                for (ValidationException e : exceptions) {

                    int qcmIndex;
                    int propositionIndex;

                    switch (e.getCode()) {
                        case InvalidQcmException.STATE_EMPTY_PROPOSITION:
                            // No position check in this case, so an unknown position (-1) is shown
                            // as 0.
                            qcmIndex = ((InvalidQcmException) e).getQcmIndex(checkedEntity);
                            message += c + "-" + String.format(context.getString(R.string.message_error_qcm_no_valid_proposition_at_index), qcmIndex + 1);
                            break;
                        case InvalidQcmException.STATE_NO_VALID_PROPOSITION_FOUND:
                            qcmIndex = ((InvalidQcmException) e).getQcmIndex(checkedEntity);
                            // Positions are zero-based, so the message shows qcmIndex + 1. For
                            // example, the third qcm is reported as 3.
                            if (qcmIndex >= 0)
                                message += c + "-" + String.format(context.getString(R.string.message_error_qcm_no_valid_proposition_at_index), qcmIndex + 1);
                            break;
                        case InvalidQcmException.STATE_NO_ANSWER_FOUND:
                            qcmIndex = ((InvalidQcmException) e).getQcmIndex(checkedEntity);
                            if (qcmIndex >= 0)
                                message += c + "-" + String.format(context.getString(R.string.message_error_proposition_no_answer_found_at_index), qcmIndex + 1);

                            break;
                        case InvalidQuestionException.STATE_LABEL_NOT_DEFINED:
                            qcmIndex = ((InvalidQuestionException) e).getQcmIndex(checkedEntity);
                            if (qcmIndex >= 0)
                                message += c + "-" + String.format(context.getString(R.string.message_error_question_no_label_def_found), qcmIndex + 1);
                            break;
                        case InvalidPropositionException.STATE_EMPTY_LABEL:
                            // Both positions are shown one-based. For example, proposition index 0
                            // of qcm index 4 is shown as proposition 1 of qcm 5.
                            qcmIndex = ((InvalidQcmException) e).getQcmIndex(checkedEntity);
                            propositionIndex = ((InvalidPropositionException) e).getPropositionIndex();
                            message += c + "-" + String.format(context.getString(R.string.message_error_proposition_no_label_def_found), propositionIndex + 1, qcmIndex + 1);
                            break;
                        case QPackageValidationException.STATE_NO_DESCRIPTION_DEF_FOUND:
                            message += c + "-" + context.getString(R.string.message_error_no_description_def_found);
                            break;
                        case QPackageValidationException.STATE_NO_MARKS_DEF_DEF_FOUND:
                            message += c + "-" + context.getString(R.string.message_error_no_marks_def_def_found);
                            break;
                        case QPackageValidationException.STATE_NO_QCM_DEF_FOUND:
                            message += c + "-" + context.getString(R.string.message_error_no_qcm_def_found);
                            break;
                        case QPackageValidationException.STATE_NO_STUDY_LEVEL_DEF_FOUND:
                            message += c + "-" + context.getString(R.string.message_error_no_knowledge_level_def_found);
                            break;
                        case QPackageValidationException.STATE_NO_SUBJECT_DEF_FOUND:
                            message += c + "-" + context.getString(R.string.message_error_no_subject_def_found);
                            break;
                        // The no-qcm text is reused here, so unreadable and missing questionnaires
                        // both read as having no qcm.
                        case QPackageValidationException.STATE_QUESTIONNAIRE_NOT_FOUND:
                            message += c + "-" + context.getString(R.string.message_error_no_qcm_def_found);
                            break;
                    }
                    // The counter moves on for every error, including ones that produced no text.
                    c++;
                    message += "\n";
                }
            }
            return message;
        }

        /**
         * Returns null past the end. A negative index reaches List.get and throws
         * IndexOutOfBoundsException.
         */
        public ValidationException getException(int index) {
            if (index >= getExceptionCount())
                return null;
            return getExceptions().get(index);
        }

        /**
         * Return exception count that have occurred during questionnaire generation
         *
         * @return exception count
         */
        public int getExceptionCount() {
            // Assumes the list given to the constructor is non-null.
            return exceptions.size();
        }

        /**
         * Tells if there is no error generated for this questionnaire
         *
         * @return true if no error has been generated, otherwise return false
         */
        public boolean isEmpty() {
            return getExceptionCount() == 0;
        }
    }

    public static class NoSubjectDefFoundException extends QPackageValidationException {
        public NoSubjectDefFoundException(QPackage qPackage) {
            // Each package subclass builds its message from getUriString, so a non-null package is
            // required.
            super(qPackage, "No subject found for package located at: " + qPackage.getUriString(), QPackageValidationException.STATE_NO_SUBJECT_DEF_FOUND);
        }
    }

    public static class NoSummaryDefFoundException extends QPackageValidationException {
        public NoSummaryDefFoundException(QPackage qPackage) {
            // Uses the subject code, so getMessage shows a missing summary with the no-subject
            // text.
            super(qPackage, "No summary found for package located at: " + qPackage.getUriString(), QPackageValidationException.STATE_NO_SUBJECT_DEF_FOUND);
        }
    }

    public static class NoKnowledgeLevelDefFoundException extends QPackageValidationException {
        public NoKnowledgeLevelDefFoundException(QPackage qPackage) {
            super(qPackage, "No study level found for package located at: " + qPackage.getUriString(), QPackageValidationException.STATE_NO_STUDY_LEVEL_DEF_FOUND);
        }
    }

    public static class NoDescriptionDefFoundException extends QPackageValidationException {
        public NoDescriptionDefFoundException(QPackage qPackage) {
            super(qPackage, "No description defined for package located at: " + qPackage.getUriString(), QPackageValidationException.STATE_NO_DESCRIPTION_DEF_FOUND);
        }
    }

    public static class NoRatingPolicyDefFoundException extends QPackageValidationException {
        public NoRatingPolicyDefFoundException(QPackage qPackage) {
            super(qPackage, "No marks policy definition defined for package located at: " + qPackage.getUriString(), QPackageValidationException.STATE_NO_MARKS_DEF_DEF_FOUND);
        }
    }

    public static class NoQcmDefFoundException extends QPackageValidationException {
        public NoQcmDefFoundException(QPackage qPackage) {
            super(qPackage, "No qcm definition found for package located at: " + qPackage.getUriString(), QPackageValidationException.STATE_NO_QCM_DEF_FOUND);
        }
    }

    public static class QuestionnaireNotFoundException extends QPackageValidationException {
        public QuestionnaireNotFoundException(QPackage qPackage) {
            super(qPackage, "No questionnaire found for package located at: " + qPackage.getUriString(), QPackageValidationException.STATE_QUESTIONNAIRE_NOT_FOUND);
        }
    }

    public static class NoReadableQuestionnaireException extends QPackageValidationException {
        public NoReadableQuestionnaireException(QPackage qPackage) {
            // Shares the questionnaire-not-found code, which getMessage renders with the no-qcm
            // text.
            super(qPackage, "summary for package located at: " + qPackage.getUriString() + " is unreadable.", QPackageValidationException.STATE_QUESTIONNAIRE_NOT_FOUND);
        }
    }

    /**
     * <p>Return Build-Tools readsafety description</p>
     * <ol>
     *     <li>{@link #SAFETY_GOOD} - Read this questionnaire package is safe</li>
     *     <li>{@link #SAFETY_UNSAFE} - Read this questionnaire may generate unexpected result</li>
     *     <li>{@link #SAFETY_DANGEROUS} - Read this questionnaire will generate unexpected result</li>
     * </ol>
     *
     * @param qPackage qpackage to check
     * @return readsafety
     */
    public static int getReadSafety(QPackage qPackage) {
        // Requires a summary with a config; only a null package is handled here. Versions up to
        // 4.0 give GOOD. Above that, the truncated integer part decides: 4.5 truncates to 4 and
        // gives UNSAFE, while 5.0 truncates to 5 and gives DANGEROUS.
        if (qPackage == null)
            return SAFETY_DANGEROUS;
        return qPackage.getSummary().getConfig().getBuildToolsVersion() > 4.0F ? (((int) qPackage.getSummary().getConfig().getBuildToolsVersion()) > 4 ? SAFETY_DANGEROUS : SAFETY_UNSAFE) : SAFETY_GOOD;
    }

    /**
     * <p> Tell if given qpackage is read safe. Read safe means that the questionnaire
     * was built with a build tools version not higher than 4 and can be read safely
     * using this system. </p>
     *
     * @param qPackage the package to check
     * @return true to read safe otherwise false
     */
    public static boolean isReadSafe(QPackage qPackage) {
        // Same threshold as the GOOD case of getReadSafety, so this is true exactly when that
        // method would return SAFETY_GOOD for a non-null package.
        if (qPackage == null)
            return false;
        return qPackage.getSummary().getConfig().getBuildToolsVersion() <= 4.0F;
    }

}
