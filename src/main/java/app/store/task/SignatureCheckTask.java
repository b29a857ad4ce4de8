/*
 * Recomputes a questionnaire's signature on a validated copy, then either commits the package or
 * reports a change. Listed Qcm indices are verified one by one; with no list, invalid Qcms are
 * removed from the copy instead. A signature that matches the last computed one, or a freemium
 * config that is true, leads to a commit only when the signature differs from the last saved one
 * or the questionnaire was updated after lastUpdated. A mismatch throws ChangeDetectedException.
 */
package app.store.task;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import background.BackgroundTask;
import app.util.QcmValidator;
import ads.AdConfig;
import promise.Promise;

public class SignatureCheckTask extends BackgroundTask<Void> {


    @Override
    protected Void execute(Promise.TaskContext ctx) throws IOException {
        QPackage qPackage = (QPackage) ctx.get(0);
        String lastSignature = ctx.getString(1);
        String lastComputedSignature = ctx.getString(2);
        long lastUpdated = ctx.getLong(3);
        AdConfig<Boolean> freemium = (AdConfig<Boolean>) ctx.get(4);
        Boolean forced = freemium == null ? Boolean.FALSE : freemium.get();
        // A missing config or a null config value counts as false.
        boolean forcePub = forced == null ? false : forced;

        List<Integer> qcmIdxList = ctx.has(5) ? (List<Integer>) ctx.get(5) : null;
        AdConfig<Pair<List<String>, Boolean>> sigConfig = ctx.has(6) ? (AdConfig<Pair<List<String>, Boolean>>) ctx.get(6) : null;

        Questionnaire questionnaire = qPackage.getQuestionnaire().copy();
        // Gives the copy a new Qcm list, so removals below change that list and not the one copy()
        // returned.
        questionnaire.setQcms(new ArrayList<Qcm>(questionnaire.getQcms()));

        if (qcmIdxList != null && !qcmIdxList.isEmpty()) {
            int count = questionnaire.getQuestionCount();
            for (Integer index : qcmIdxList) {
                // Indices at or beyond the question count are skipped; for example, index 5 is
                // skipped when there are 5 questions.
                if (index < count) {
                    QcmValidator.verifyQcm(questionnaire.getQcm(index));
                }
            }
        } else {
            QcmValidator.removeInvalidQcmsOf(questionnaire, false);
        }


        String currentSignature = questionnaire.computeSignature();
        boolean sigMatch = forcePub || Objects.equals(currentSignature, lastComputedSignature);
        Pair<List<String>, Boolean> hints = sigConfig != null ? sigConfig.get() : null;
        if (sigMatch) {
            // Equal signatures still lead to a commit when lastUpdated is older than the
            // questionnaire's update timestamp.
            if (!Objects.equals(lastSignature, currentSignature) || lastUpdated < questionnaire.getUpdatedAtTimeStamp()) {

                qPackage.getSystem().commitChanges(qPackage);
            }

        } else {
            throw new ChangeDetectedException(qPackage, questionnaire, lastComputedSignature, currentSignature);
        }

        return null;
    }

    public static class ChangeDetectedException extends IllegalStateException {

        public final QPackage qPackage;
        public final String savedSignature;
        public final String currentSignature;
        private final Questionnaire questionnaire;

        ChangeDetectedException(QPackage pkg, Questionnaire qaire, String saved, String current) {
            super("There is change detected between the last saved instance and the current one");
            this.qPackage = pkg;
            this.questionnaire = qaire;
            this.savedSignature = saved;
            this.currentSignature = current;
        }
    }

}
