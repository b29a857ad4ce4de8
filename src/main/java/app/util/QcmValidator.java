/*
 * Validates quiz items (Qcm), their questions and propositions, and whole packages, by walking
 * package to summary, questionnaire, each qcm, its question and then its propositions, and adding
 * a ValidationIssue to a shared list for every problem found. Callers choose the outcome: the
 * check methods gather every issue and throw one checked ValidationException, the assert methods
 * pass a list whose add throws the first issue at once, and verifyQcm gathers everything but
 * throws the checked exception undeclared. An optional PropositionListener hears each checked
 * entity along the way. Other helpers trim bad propositions in place, stamp origin extras on a
 * questionnaire and hold a static certificate expiration time.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import app.checkup.CheckupStrings;
import app.core.QuasatroApp;
import app.callbacks.LoadListener;
import app.util2.StringUtils;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Qcm.Proposition;
import com.quasatro.core.entities.Qcm.QcmEntity;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class QcmValidator {
    /**
     * Static and shared by every caller; it stays null until setCertificateExpirationTime is
     * called, and the getter then falls back to a built-in constant.
     */
    static Long certificateExpirationTime;

    /**
     * Exclude the invalid qcm from the qcms list.
     *
     * @param qcms   The list of qcms that needs to purge from invalid ones
     * @param strict True to check the full validity of each qcm, false to drop the qcms that were never edited
     * @return The count of the removed qcms
     */
    public static int removeInvalidQcms(final List<Qcm> qcms, boolean strict) {
        // Rejected qcms are gathered first and removed after the loop, because removing from the
        // list inside the for-each would throw ConcurrentModificationException.
        List<Qcm> invalids = new ArrayList<>();
        for (Qcm qcm : qcms) {
            try {
                // Trimming runs in both modes and changes the qcm before any check: it can drop
                // propositions and overwrite eval types. A null proposition list throws a plain
                // RuntimeException, which the ValidationIssue catch below does not stop.
                QcmValidator.trimPropositions(qcm);
                // Strict mode stops at the first issue, thrown by the fail-fast list. Non-strict
                // mode runs no validity check at all and drops only qcms that were never edited.
                if (strict) QcmValidator.assertQcmValid(qcm);
                else if (!qcm.hasBeenEdited()) invalids.add(qcm);
            } catch (ValidationIssue e) {
                invalids.add(qcm);
            }
        }

        for (Qcm qcm : invalids) {
            // Removal goes through equals, so for each rejected qcm the first element equal to it
            // is removed.
            qcms.remove(qcm);
        }

        return invalids.size();
    }

    /**
     * Exclude the invalid qcm from the qcms list.
     *
     * @param questionnaire The questionnaire
     * @return The count of the invalid qcms
     */
    public static int removeInvalidQcmsOf(Questionnaire questionnaire) {
        return QcmValidator.removeInvalidQcmsOf(questionnaire, true);
    }

    /**
     * Exclude the invalid qcm from the qcms list.
     *
     * @param questionnaire The questionnaire
     * @param strict        True to check the full validity of each qcm, false to drop the qcms that were never edited
     * @return The count of the removed qcms
     */
    public static int removeInvalidQcmsOf(Questionnaire questionnaire, boolean strict) {
        return removeInvalidQcms(questionnaire.getQcms(), strict);
    }

    /**
     * @param qp the qpackage that needs to be validate
     * @throws ValidationIssue
     */
    public static void assertPackageValid(QPackage qp) {
        assertPackageValid(qp, null);
    }

    /**
     * @param qp                  the qpackage that needs to be validate
     * @param propositionListener The listener notified for each checked entity
     * @throws ValidationIssue
     */
    public static void assertPackageValid(QPackage qp, PropositionListener propositionListener) {
        // The anonymous list turns the collector into a fail-fast check: the first add throws the
        // issue itself, an unchecked ValidationIssue, which aborts the traversal. The remaining
        // checks never run.
        collectPackageIssues(qp, new ArrayList<ValidationIssue>() {
            @Override
            public boolean add(ValidationIssue issue) {
                return rejectIssue(issue);
            }

            boolean rejectIssue(ValidationIssue issue) {
                throw issue;
            }
        }, propositionListener);
    }

    /**
     * @param qcm the qcm to validate
     * @throws ValidationIssue
     */
    public static void assertQcmValid(Qcm qcm) {
        assertQcmValid(qcm, null);
    }

    /**
     * @param qcm       the qcm to validate
     * @param listener
     * @throws ValidationIssue
     */
    public static void assertQcmValid(Qcm qcm, PropositionListener listener) {
        // Same fail-fast list as for packages, so the first problem in the question or
        // propositions is thrown at once.
        collectQcmIssues(qcm, new ArrayList<ValidationIssue>() {
            @Override
            public boolean add(ValidationIssue issue) {
                return rejectIssue(issue);
            }

            boolean rejectIssue(ValidationIssue issue) {
                throw issue;
            }
        }, listener);
    }

    /**
     * @param qcm   the qcm to validate
     * @param index the index of the proposition
     * @throws ValidationIssue
     */
    public static void assertPropositionValid(Qcm qcm, int index) {
        // Checks a single proposition by index; trimPropositions relies on this and catches the
        // thrown issue to decide which entries to drop.
        collectPropositionIssues(qcm, index, new ArrayList<ValidationIssue>() {
            @Override
            public boolean add(ValidationIssue issue) {
                return rejectIssue(issue);
            }

            boolean rejectIssue(ValidationIssue issue) {
                throw issue;
            }
        });
    }

    /**
     * @param qcm the qcm to validate
     * @throws ValidationException
     */
    public static void checkQcm(Qcm qcm) throws ValidationException {
        checkQcm(qcm, null);
    }

    /**
     * @param qcm                 The qcm that needs to be checked
     * @param propositionListener The listener that will be notified
     * @throws ValidationException
     */
    public static void checkQcm(Qcm qcm, PropositionListener propositionListener) throws ValidationException {
        // Only the proposition list is checked here, not the question; isQcmValid pairs this with
        // checkQcmQuestion to cover both.
        List<ValidationIssue> issues = new ArrayList<>();
        collectPropositionListIssues(qcm, issues, propositionListener);
        if (!issues.isEmpty()) throw new ValidationException(qcm, issues);
    }

    /**
     * @param qp
     * @throws ValidationException
     */
    public static void checkPackage(QPackage qp) throws ValidationException {
        checkPackage(qp, null);
    }

    /**
     * @param qp                  The qpackage that needs to be checked
     * @param propositionListener The listener that will be notified
     * @throws ValidationException
     */
    public static void checkPackage(QPackage qp, PropositionListener propositionListener) throws ValidationException {
        List<ValidationIssue> issues = new ArrayList<>();
        // Every issue is gathered before throwing, and the package is the subject, so
        // describeIssues can resolve qcm positions through the package's questionnaire.
        collectPackageIssues(qp, issues, propositionListener);
        if (!issues.isEmpty()) throw new ValidationException(qp, issues);
    }

    private static void collectPackageIssues(QPackage qp, List<ValidationIssue> issues, PropositionListener listener) {
        // A null package yields one code 1000 issue and stops, so the issue constructors below,
        // which read qp.getUriString(), are never reached with null.
        if (qp == null) {
            issues.add(new ValidationIssue("Invalid qpackage. Given qpackage can't be NULL", 1000));
            return;
        }

        QSummary summary = qp.getSummary();

        // Without a summary, every other check is skipped, including the questionnaire and its
        // qcms.
        if (summary == null) {
            issues.add(new MissingSummaryIssue(qp));
        } else {
            // getConfig() is dereferenced without a null check, so a summary must carry a config.
            if (summary.getConfig().getRatingPolicyDefinition() == null) {
                issues.add(new MissingMarksPolicyIssue(qp));
            }

            if (TextUtils.isEmpty(summary.getDescription())) {
                issues.add(new MissingDescriptionIssue(qp));
            }

            if (summary.getLevel() == null) {
                issues.add(new MissingLevelIssue(qp));
            }

            if (summary.getSubject() == null) {
                issues.add(new MissingSubjectIssue(qp));
            }

            // Only the core security manager's SecurityException is turned into an issue (code
            // 1003); any other exception from reading the questionnaire propagates.
            try {
                Questionnaire questionnaire = qp.getQuestionnaire();
                // A null questionnaire gives code 1002, and one without qcms gives code 1003; qcms
                // are only walked when both checks pass.
                if (questionnaire == null) {
                    issues.add(new MissingQcmDefinitionIssue(qp));
                } else if (!questionnaire.hasQcms()) {
                    issues.add(new MissingQuestionnaireIssue(qp));
                } else collectQuestionnaireIssues(questionnaire, issues, listener);
            } catch (com.quasatro.core.security.SecurityManager.SecurityException e) {
                issues.add(new UnreadableContentIssue(qp, e));
            }
        }
    }

    /**
     * @param qp       The qpackage that needs to be checked
     * @param listener The listener to be notified
     * @return The created thread
     */
    public static Thread checkPackageAsync(QPackage qp, LoadListener listener) {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one, such as the main thread.
        Handler handler = new Handler();
        final Thread thread = new ValidationThread(qp, listener, handler);
        // The thread is already started when returned; the caller may keep it to join or interrupt
        // it.
        thread.start();
        return thread;
    }

    /**
     * @param qcm the qcm that needs to be validated
     */
    public static void verifyQcm(Qcm qcm) {
        verifyQcm(qcm, null);
    }

    /**
     * @param qcm the qcm that needs to be validated
     * @param pvl The listener
     */
    public static void verifyQcm(Qcm qcm, PropositionListener pvl) {
        List<ValidationIssue> issues = new ArrayList<>();
        collectQcmIssues(qcm, issues, pvl);
        // the checked exception is thrown without being declared
        if (!issues.isEmpty()) throw QcmValidator.<RuntimeException>sneakyThrow(new ValidationException(qcm, issues));
    }

    /**
     * At the call site T is inferred as RuntimeException, so the compiler asks for no throws
     * clause. The cast is erased at runtime, and the original checked exception propagates
     * unchanged. Callers can only catch it through a broader type such as Exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static void collectQcmIssues(Qcm qcm, List<ValidationIssue> issues, PropositionListener pvl) {
        // A null qcm yields a code 0 issue with a null qcm, and neither the question nor the
        // propositions are checked.
        if (qcm == null)
            issues.add(new QcmIssue(null, "Given Qcm is NULL", 0));
        else {
            // The question is checked first, and the order matters: collectQuestionIssues reports
            // validity to the listener as issues.isEmpty() over the whole shared list. When
            // several qcms share one list, an earlier qcm's issue makes a later valid question
            // report false.
            collectQuestionIssues(qcm, issues, pvl);
            collectPropositionListIssues(qcm, issues, pvl);
        }
    }

    private static boolean collectPropositionIssues(Qcm qcm, int index, List<ValidationIssue> issues) {
        // The returned flag only covers null and content checks; the open-ended media rule below
        // can add issue 889 while valid stays true.
        QcmEntity proposition = qcm.getProposition(index);
        boolean valid = false;
        if (proposition == null) {
            issues.add(new PropositionIssue(qcm, index, "Null proposition instance for proposition at createIndex: " + index, 2));
        } else if (TextUtils.isEmpty(proposition.getLabel()) && proposition.isUriMapEmpty()) {
            // Code 888 is the one describeIssues turns into the per-proposition message, using
            // this index.
            issues.add(new PropositionIssue(qcm, index, "Neither proposition label nor media has been defined for proposition at createIndex: " + index, 888));
        } else valid = true;

        // A qcm counts as open-ended when its type is "open", or when its type is null, "auto",
        // "select_all" or "select_each" and it has exactly one proposition. Example: an "auto" qcm
        // whose single proposition has a label and an image passes the content check but gets
        // issue 889.
        if ("open".equals(qcm.getType()) || ((qcm.getType() == null || "auto".equals(qcm.getType()) || "select_all".equals(qcm.getType()) || "select_each".equals(qcm.getType())) && qcm.getPropositionCount() == 1)) {
            if (proposition != null && !proposition.isUriMapEmpty()) {
                issues.add(new PropositionIssue(qcm, index, "Open-ended question can't contain answer proposal which contains medias: error index= " + index, 889));
            }
        }

        return valid;
    }

    private static void collectPropositionListIssues(Qcm qcm, List<ValidationIssue> issues, PropositionListener pvl) {
        // A null list gives MissingPropositionListIssue (code 2), and an empty list gives
        // EmptyPropositionListIssue (code 3); either way no per-proposition checks run.
        if (qcm.getPropositions() == null) {
            issues.add(new MissingPropositionListIssue(qcm));
        } else if (qcm.getPropositions().isEmpty()) {
            issues.add(new EmptyPropositionListIssue(qcm));
        } else {
            List<Proposition> propositions = qcm.getPropositions();
            // With exactly one proposition, checked starts true, so a lone proposition needs no
            // truth flag. With two or more, at least one valid proposition must have getTruth set,
            // or code 5 is added.
            boolean checked = propositions.size() == 1;
            // Set to true as soon as any proposition is valid; if it stays false, code 4 is added.
            boolean remove = false;
            for (int i = 0; i < propositions.size(); i++) {
                Proposition proposition = propositions.get(i);
                boolean valid = collectPropositionIssues(qcm, i, issues);
                if (pvl != null) {
                    try {
                        pvl.onEntityChecked(proposition, valid);
                    } catch (Exception e) {
                        issues.add(new ValidationIssue("Exception checking the proposition at index" + proposition, -1, e, proposition));
                        // When the listener throws, the issue (code -1) carries the proposition as
                        // payload, and continue skips the checked and remove updates. Such a
                        // proposition never counts as valid or true.
                        continue;
                    }
                }

                if (valid) {
                    checked |= proposition.getTruth();
                    remove = true;
                }
            }

            if (!remove) {
                issues.add(new QcmIssue(qcm, "No valid proposition found", 4));
            }

            if (!checked) {
                issues.add(new QcmIssue(qcm, "No answer found on given propositions.", 5));
            }

            // Column-matching types need an even count of at least 4, read as A/B pairs. Example:
            // 3 propositions gives the first issue, 5 gives the odd-count issue, and 6 passes.
            // put_in_order only needs 2 or more.
            if ("match_each_column".equals(qcm.getType()) || "match_all_column".equals(qcm.getType())) {
                if (qcm.getPropositionCount() < 4)
                    issues.add(new QcmIssue(qcm, "No suitable number for ordering qcm type : you should have at least two (2) answer-correspondence proposal.", 4));
                else if (qcm.getPropositionCount() % 2 != 0)
                    issues.add(new QcmIssue(qcm, "The last answer has no proposition to match with from column-B.", 4));
            } else if ("put_in_order".equals(qcm.getType())) {
                if (qcm.getPropositionCount() < 2)
                    issues.add(new QcmIssue(qcm, "No suitable number for ordering qcm type : you should have at least two (2) answer proposal.", 4));
            }
        }
    }

    private static void collectQuestionIssues(Qcm qcm, List<ValidationIssue> issues, PropositionListener pvl) {
        QcmEntity question = qcm.getQuestion();
        // A null question (code 1) or one with neither label nor media (code 123) is reported, and
        // the listener is not told. It hears only about questions that pass both checks.
        if (question == null) issues.add(new MissingQuestionIssue(qcm));
        else if (TextUtils.isEmpty(question.getLabel()) && question.isUriMapEmpty())
            issues.add(new QuestionLabelIssue(qcm, "Given Qcm:Question:Label is NULL or undefined with no media resource", 123));
        else {
            if (pvl != null) {
                try {
                    pvl.onEntityChecked(question, issues.isEmpty());
                } catch (Exception e) {
                    issues.add(new ValidationIssue("Exception checking the Qcm instance(" + qcm.getId() + ") question", -1, e, qcm.getQuestion()));
                }
            }
        }
    }

    /**
     * @param qcms the qcm list to be checked
     * @throws ValidationException
     */
    public static void checkQcms(List<Qcm> qcms, PropositionListener pvl) throws ValidationException {
        // The list itself is the subject of the exception, so QcmIssue.indexOfQcm resolves
        // positions directly against it.
        List<ValidationIssue> issues = new ArrayList<>();
        collectQcmsIssues(qcms, issues, pvl);
        if (!issues.isEmpty()) throw new ValidationException(qcms, issues);
    }

    private static void collectQcmsIssues(List<Qcm> qcms, List<ValidationIssue> issues, PropositionListener pvl) {
        // Each null element contributes its own code 0 issue; the loop goes on to the remaining
        // qcms.
        for (Qcm qcm : qcms) {
            collectQcmIssues(qcm, issues, pvl);
        }
    }

    /**
     * @param qcm the qcm to check the question validity
     * @throws ValidationException
     */
    public static void checkQcmQuestion(Qcm qcm) throws ValidationException {
        List<ValidationIssue> issues = new ArrayList<>();
        collectQuestionIssues(qcm, issues, null);
        if (!issues.isEmpty()) throw new ValidationException(qcm, issues);
    }

    private static void collectQuestionnaireIssues(Questionnaire questionnaire, List<ValidationIssue> issues, PropositionListener pvl) {
        collectQcmsIssues(questionnaire.getQcms(), issues, pvl);
    }

    /**
     * Builds "android:<package name>:<version name>". Without a context, the package part is this
     * class's canonical name, e.g. "android:app.util.QcmValidator:X".
     */
    public static String buildOriginTag(Context context) {
        // "X" is used whenever there is no context, the version name is empty, or the package
        // lookup fails.
        String marketName = "X";
        String packageId = context != null ? context.getPackageName() : QcmValidator.class.getCanonicalName();

        try {
            if (context != null) {
                PackageInfo inf = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                marketName = inf.versionName;
                if (TextUtils.isEmpty(marketName)) {
                    marketName = "X";
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (TextUtils.isEmpty(marketName)) {
                marketName = "X";
            }
        }

        return "android:" + packageId + ":" + marketName;
    }

    public static long getCertificateExpirationTime() {
        return certificateExpirationTime != null ? certificateExpirationTime : 1750352822617L;
    }

    /**
     * Example: null package gives 2; version 8.0 or 8.1 gives 0; 8.5 gives 1, since its int cast 8
     * is not above 8; 9.2 gives 2. Summary and config are read without null checks.
     */
    public static int getBuildToolsCompatibility(QPackage qPackage) {
        if (qPackage == null) return 2;
        else if (8.1F >= qPackage.getSummary().getConfig().getBuildToolsVersion())
            return 0;
        else if ((int) qPackage.getSummary().getConfig().getBuildToolsVersion() > 8) return 2;
        else return 1;
    }

    /**
     * Checks the question first, then the propositions, and returns false at the first
     * ValidationException. The qcm must be non-null, because collectQuestionIssues dereferences it
     * directly.
     */
    public static boolean isQcmValid(Qcm qcm) {
        try {
            QcmValidator.checkQcmQuestion(qcm);
        } catch (QcmValidator.ValidationException e) {
            return false;
        }
        try {
            QcmValidator.checkQcm(qcm);
            return true;
        } catch (QcmValidator.ValidationException e1) {
            return false;
        }
    }

    /**
     * Unlike isQcmValid, this catches every Exception, including a NullPointerException from
     * accessors or a listener; a null qcm is reported as an issue and also ends in false.
     */
    public static boolean isQcmValidQuietly(Qcm qcm) {
        try {
            QcmValidator.assertQcmValid(qcm);
            return true;
        } catch (Exception ignored) {

        }

        return false;
    }

    /**
     * @param certificateExpirationTime The time
     */
    public static void setCertificateExpirationTime(Long certificateExpirationTime) {
        // Passing null brings back the fallback constant in getCertificateExpirationTime for every
        // later call.
        QcmValidator.certificateExpirationTime = certificateExpirationTime;
    }

    /**
     * The context is used to track down this method launch flow
     *
     * @param questionnaire The questionnaire to stamp its origin
     */
    public static void stampOrigin(Questionnaire questionnaire, Context context) {
        stampOrigin(questionnaire, context, null);
    }

    /**
     * The context is used to track down this method launch flow
     *
     * @param questionnaire The questionnaire to stamp its origin
     * @param bundle        Extras to add to the given questionnaire
     */
    public static void stampOrigin(Questionnaire questionnaire, Context context, Bundle bundle) {
        if (context != null) {
            QuasatroApp app = QuasatroApp.getInstance();
            // The hash of the app's package id, or of the static instance id when no app instance
            // exists, is widened from int to long before being stored.
            long instanceId = (app != null ? app.getPackageId() : QuasatroApp.getInstanceId()).hashCode();
            questionnaire.putExtra("quasatro_context_instance_id_hash_code", instanceId);
        }

        // The origins extra is a comma-separated list of "tag:millis" entries, one per origin tag.
        String base = questionnaire.getExtras().getString("quasatro_app_origins", "");
        String packageId = buildOriginTag(context);

        if (base != null) {
            // The lookbehind (?<![^,]) lets a match start only at the beginning or right after a
            // comma, and Pattern.quote makes the dots and colons literal. Example: base
            // "android:a:X:100,android:b:X:200" with tag "android:a:X" becomes "android:b:X:200",
            // gets a trailing comma, and then "android:a:X:<now>" is appended. A tag such as
            // "android:a:X2" does not match, because a comma or the end must follow.
            base = base.replaceAll("(?<![^,])" + Pattern.quote(packageId) + "(:\\d*)?(,|$)", "");
            if (!StringUtils.isEmpty(base) && !base.endsWith(","))
                base += ",";
        }
        questionnaire.putExtra("quasatro_app_origins", base + packageId + ":" + System.currentTimeMillis());

        if (bundle != null && bundle.isNotEmpty()) {
            questionnaire.putExtras(bundle);
        }

        // The expiration time is written after the bundle extras, as the last step of stamping.
        questionnaire.putExtra("quasatro_context_build_tools_certificate_expiration_time", QcmValidator.getCertificateExpirationTime());
    }


    /**
     * @param propositions the proposition list that needs to be adjusted
     * @return The number of the trimmed propositions
     */
    public static int trimPropositionList(List<Proposition> propositions) {
        // The temporary Qcm has no type, so the null-type rules apply: non-null eval types become
        // "equals", and a single-element list falls under the open-ended media rule.
        Qcm qcm = new Qcm();
        qcm.setPropositions(propositions);
        return trimPropositions(qcm);
    }

    /**
     * @param qcm The qcm that needs to be adjusted
     * @return The number of the trimmed propositions
     */
    public static int trimPropositions(Qcm qcm) {
        List<Qcm.Proposition> propositions = qcm.getPropositions();
        if (propositions == null)
            throw new RuntimeException("Proposition to trim can't be null");

        List<Proposition> propositionToRemove = new ArrayList<>();
        int index = 0;
        String type = qcm.getType();

        for (Proposition proposition : propositions) {
            try {
                // Only an eval type that is already set is overwritten; for "open" and any type
                // not listed, it is kept.
                if (proposition.getEvalType() != null) {
                    if (type == null || "auto".equals(type) || "select_all".equals(type) || "select_each".equals(type) || "match_all_column".equals(type) || "match_each_column".equals(type) || "put_in_order".equals(type))
                        proposition.setEvalType("equals");
                }

                QcmValidator.assertPropositionValid(qcm, index);
            } catch (ValidationIssue e) {
                // New removals stop once size - 1 entries are pending. Example: a select_all qcm
                // with 3 invalid propositions loses the first two and keeps the third; a single
                // proposition is never removed. A pair removal adds two at once, so for column
                // types this limit can be passed.
                if (propositions.size() - 1 > propositionToRemove.size()) {
                    // For column types only odd indices act, judging the pair (index - 1, index);
                    // an invalid entry at an even index is never removed on its own.
                    if ("match_all_column".equals(type) || "match_each_column".equals(type)) {
                        if (index % 2 != 0) {

                            Proposition pp = propositions.get(index - 1);

                            // The pair is kept if either side has a label, and this entry's label
                            // is trimmed. Example: index 0 "Paris" with an empty index 1 and no
                            // media keeps both.
                            if (!TextUtils.isEmpty(proposition.getLabel()) || !TextUtils.isEmpty(pp.getLabel())) {
                                if (!TextUtils.isEmpty(proposition.getLabel()))
                                    proposition.setLabel(proposition.getLabel().trim());
                                // The index must be advanced before continue, because continue
                                // skips the increment at the loop's end; without it, later entries
                                // would be checked at the wrong position.
                                index++;
                                continue;
                            }

                            if (!proposition.isUriMapEmpty() || !pp.isUriMapEmpty()) {
                                index++;
                                continue;
                            }

                            // Both sides are removed only when neither has a label or media.
                            propositionToRemove.add(proposition);
                            propositionToRemove.add(pp);
                        }
                    } else propositionToRemove.add(proposition);
                }
            }

            index++;
        }

        for (Proposition proposition : propositionToRemove) {
            // Removal by equals happens after the loop so the list being iterated is never
            // modified during iteration.
            propositions.remove(proposition);
        }

        return propositionToRemove.size();
    }

    /**
     * Called once for a question that passes its checks and once for each proposition; anything it
     * throws is recorded as a code -1 issue rather than propagated.
     */
    public interface PropositionListener {
        void onEntityChecked(QcmEntity qcmEntity, boolean valid);
    }

    public static class EmptyPropositionListIssue extends QcmIssue {

        public EmptyPropositionListIssue(Qcm qcm) {
            super(qcm, "No proposition found for given questionnaire. question can't be null", 3);
        }
    }

    public static class MissingPropositionListIssue extends QcmIssue {
        public MissingPropositionListIssue(Qcm qcm) {
            super(qcm, "No question found for given questionnaire. question can't be null", 2);
        }
    }

    public static class MissingQuestionIssue extends QcmIssue {
        public MissingQuestionIssue(Qcm qcm) {
            super(qcm, "No question found for given questionnaire. question can't be null", 1);
        }
    }

    public static class PropositionIssue extends QcmIssue {
        /**
         * Position in the qcm's proposition list at check time; describeIssues shows it plus 1.
         */
        int index;

        public PropositionIssue(Qcm qcm, int index, String errorMessage, int errorCode) {
            super(qcm, errorMessage, errorCode);
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    public static class QcmIssue extends ValidationIssue {
        Qcm qcm;

        public QcmIssue(Qcm qcm, String errorMessage, int errorCode) {
            super(errorMessage, errorCode);
            this.qcm = qcm;
        }

        public Qcm getQcm() {
            return qcm;
        }

        /**
         * Give the index of the qcm.
         * The owner CAN be either:
         * - {QPackage pkg}//qpackage instance
         * - {Questionnaire}//questionnaire instance
         * - {List<Qcm>}//the qcm List
         *
         * @param owner the owner where the qcm is located
         * @return Returns -1 if the owner is not accepted. Otherwise return the index of the {@link #getQcm()} in the owner
         */
        public int indexOfQcm(Object owner) {

            // A package is first resolved to its questionnaire, and any exception while reading it
            // leads to -1. A questionnaire without qcms falls through the List test, and any other
            // owner type also gives -1.
            if (owner != null && owner instanceof QPackage) {
                QPackage qPackage = (QPackage) owner;
                try {
                    owner = qPackage.getQuestionnaire();
                } catch (Exception ignored) {
                    owner = null;
                }
            }

            if (owner != null && owner instanceof Questionnaire) {
                Questionnaire questionnaire = (Questionnaire) owner;
                if (questionnaire.hasQcms())
                    return questionnaire.getQcms().indexOf(qcm);
            }

            if (owner != null && owner instanceof List) {
                return ((List) owner).indexOf(qcm);
            }

            return -1;
        }
    }

    public abstract static class AbstractQcmIssue extends QcmIssue {
        int index;

        public AbstractQcmIssue(Qcm qcm, String errorMessage, int errorCode) {
            super(qcm, errorMessage, errorCode);
            index = index;
        }
    }

    public static class QuestionLabelIssue extends AbstractQcmIssue {

        public QuestionLabelIssue(Qcm qcm, String errorMessage, int errorCode) {
            super(qcm, errorMessage, errorCode);
        }
    }

    public static class MissingZalmeRelIssue extends PackageIssue {
        public MissingZalmeRelIssue(QPackage qPackage) {
            super(qPackage, "No ZalmeRel found attached to the Questionnaire instance for package located at: " + qPackage.getUriString(), 1003);
        }
    }

    /**
     * Extends IllegalStateException so it is unchecked and can be thrown from a list's add. The
     * error code chooses the describeIssues message, and the payload holds the entity involved
     * when a listener threw.
     */
    public static class ValidationIssue extends IllegalStateException {
        public final Object payload;
        int errorCode;

        public ValidationIssue(String message, int errorCode) {
            this(message, errorCode, null, null);
        }

        public ValidationIssue(String message, int errorCode, Throwable t) {
            this(message, errorCode, t, null);
        }

        public ValidationIssue(String message, int errorCode, Throwable t, Object issuedInstance) {
            super(message, t);
            this.errorCode = errorCode;
            this.payload = issuedInstance;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Carries every gathered issue plus the subject that was checked (qcm, package or qcm list);
     * indexOfQcm uses that subject to turn an issue into a qcm position.
     */
    public static class ValidationException extends Exception {
        private final List<ValidationIssue> issues;
        Object subject;

        public ValidationException(Object subject, List<ValidationIssue> issues) {
            super("checkup error for " + subject);
            this.issues = issues;
            this.subject = subject;
        }

        /**
         * Check if this exception contains issues instances with given types
         *
         * @param types the issue type that may or may not be included in this exception
         * @return true if at least one issues instance is included in this exception
         */
        public boolean hasIssueOfType(Class<?>... types) {
            // isAssignableFrom also matches subclasses. Example:
            // hasIssueOfType(PackageIssue.class) is true when a MissingLevelIssue is present.
            if (issues == null || issues.isEmpty() || types == null || types.length == 0)
                return false;

            for (Class<?> type : types) {
                for (ValidationIssue issue : issues) {
                    if (issue != null && type.isAssignableFrom(issue.getClass()))
                        return true;
                }
            }

            return false;
        }

        public ValidationIssue getIssue(int position) {
            // Only the upper bound is checked; a negative position throws from the list's get.
            if (position >= getIssueCount())
                return null;
            return getIssues().get(position);
        }

        public int getIssueCount() {
            return issues.size();
        }

        public List<ValidationIssue> getIssues() {
            return issues;
        }

        /**
         * Builds numbered lines such as "1-<text>\n2-<text>\n". The counter and newline advance
         * for every issue, so codes without a case, like 889 or -1, or a qcm index of -1, leave a
         * bare numbered line. The casts expect QcmIssue for codes 3, 4 and 5, QuestionLabelIssue
         * for 123 and PropositionIssue for 888.
         */
        public String describeIssues(Context context) {
            String msg = "";

            if (issues == null || issues.isEmpty())
                return msg;

            int i = 1;
            for (ValidationIssue issue : issues) {
                int code = issue.getErrorCode();
                switch (code) {
                    case 3:
                        msg += i + "-" + String.format(context.getString(CheckupStrings.checkup_no_valid_proposition), ((QcmIssue) issue).indexOfQcm(subject) + 1);
                        break;
                    case 5: {
                        int qcmIndex = ((QcmIssue) issue).indexOfQcm(subject);
                        if (qcmIndex >= 0)
                            msg += i + "-" + String.format(context.getString(CheckupStrings.checkup_no_answer), qcmIndex + 1);
                        break;
                    }
                    // Code 4 covers both "no valid proposition" and the column and ordering count
                    // issues, so all of them share one message.
                    case 4: {
                        int qcmIndex = ((QcmIssue) issue).indexOfQcm(subject);
                        if (qcmIndex >= 0)
                            msg += i + "-" + String.format(context.getString(CheckupStrings.checkup_no_valid_proposition), qcmIndex + 1);
                        break;
                    }
                    case 1001:
                        msg += i + "-" + context.getString(CheckupStrings.checkup_missing_level);
                        break;
                    case 1002:
                        msg += i + "-" + context.getString(CheckupStrings.checkup_missing_questionnaire);
                        break;
                    case 1004:
                        msg += i + "-" + context.getString(CheckupStrings.checkup_missing_description);
                        break;
                    case 1003:
                        msg += i + "-" + context.getString(CheckupStrings.checkup_missing_questionnaire);
                        break;
                    case 1005:
                        msg += i + "-" + context.getString(CheckupStrings.checkup_missing_marks_policy);
                        break;
                    case 1000:
                        msg += i + "-" + context.getString(CheckupStrings.checkup_invalid_package);
                        break;
                    case 123: {
                        int qcmIndex = ((QuestionLabelIssue) issue).indexOfQcm(subject);
                        if (qcmIndex >= 0)
                            msg += i + "-" + String.format(context.getString(CheckupStrings.checkup_invalid_question), qcmIndex + 1);
                        break;
                    }

                    case 888:
                        // This is the last case, so no break is needed; it passes the proposition
                        // position and then the qcm position, both plus 1.
                        msg += i + "-" + String.format(context.getString(CheckupStrings.checkup_invalid_proposition), ((PropositionIssue) issue).getIndex() + 1, ((QcmIssue) issue).indexOfQcm(subject) + 1);
                }

                i++;
                msg += "\n";
            }

            return msg;
        }

        public boolean hasNoIssues() {
            return getIssueCount() == 0;
        }
    }

    /**
     * Every subclass constructor reads qp.getUriString(), so these issues need a non-null package;
     * collectPackageIssues returns before creating any of them when the package is null.
     */
    public abstract static class PackageIssue extends ValidationIssue {
        QPackage qp;

        public PackageIssue(QPackage qp, String message, int errorCode, Exception e) {
            super(message, errorCode, e);
            this.qp = qp;
        }

        public PackageIssue(QPackage qp, String message, int errorCode) {
            this(qp, message, errorCode, null);
        }


    }

    /**
     * Shares code 1000 with MissingSubjectIssue and the null-package issue, so describeIssues
     * shows the same invalid-package text for all three.
     */
    public static class MissingSummaryIssue extends PackageIssue {
        public MissingSummaryIssue(QPackage qPackage) {
            super(qPackage, "No summary found for package located at: " + qPackage.getUriString(), 1000);
        }
    }

    public static class MissingLevelIssue extends PackageIssue {
        public MissingLevelIssue(QPackage qPackage) {
            super(qPackage, "No study level found for package located at: " + qPackage.getUriString(), 1001);
        }
    }


    public static class MissingDescriptionIssue extends PackageIssue {

        public MissingDescriptionIssue(QPackage qPackage) {
            super(qPackage, "No description defined for package located at: " + qPackage.getUriString(), 1004);
        }
    }

    public static class MissingMarksPolicyIssue extends PackageIssue {
        public MissingMarksPolicyIssue(QPackage qPackage) {
            super(qPackage, "No marks policy definition defined for package located at: " + qPackage.getUriString(), 1005);
        }
    }


    public static class UnreadableSummaryIssue extends PackageIssue {
        public UnreadableSummaryIssue(QPackage qp, IOException e) {
            super(qp, "summary for package located at: " + qp.getUriString() + " is unreadable.", 1003, e);
        }
    }

    public static class MissingSubjectIssue extends PackageIssue {
        public MissingSubjectIssue(QPackage qPackage) {
            super(qPackage, "No subject found for package located at: " + qPackage.getUriString(), 1000);
        }
    }

    /**
     * Code 1003, which describeIssues shows with the same missing-questionnaire text as code 1002.
     */
    public static class MissingQuestionnaireIssue extends PackageIssue {

        public MissingQuestionnaireIssue(QPackage qPackage) {
            super(qPackage, "No questionnaire found for package located at: " + qPackage.getUriString(), 1003);
        }
    }


    public static class MissingQcmDefinitionIssue extends PackageIssue {
        public MissingQcmDefinitionIssue(QPackage qPackage) {
            super(qPackage, "No qcm definition found for package located at: " + qPackage.getUriString(), 1002);
        }
    }

    /**
     * Also code 1003, carrying the security exception as its cause.
     */
    public static class UnreadableContentIssue extends PackageIssue {
        public UnreadableContentIssue(QPackage qp, Exception e) {
            super(qp, "Unable to read content for package located at: " + qp.getUriString() + " is unreadable.", 1003, e);
        }
    }

    public static boolean isValid(Qcm qcm) {
        return isQcmValid(qcm);
    }

    /**
     * Checks the package on a worker thread; the listener hears the outcome.
     */
    public static Thread validate(QPackage qp, LoadListener listener) {
        // Same as checkPackageAsync, including the need for a Looper on the calling thread.
        return checkPackageAsync(qp, listener);
    }
}
