/*
 * Pushes a filled copy sheet into a Firebase Realtime Database tree rooted at surveyBucket, acting
 * as the Pusher for access type "firebase". push creates a FirebasePushProcess. Its onProceed
 * reads the campaign id from the last path segment of the repository URI and fetches the campaign
 * through findCampaignById. proceedPushing runs only when that campaign exists, and stores a
 * Collect under collect/<campaignId>. Every database call is asynchronous, and outcomes are passed
 * on through callbacks as a Result holding a value (possibly null) or a DatabaseError. The
 * questionnaire lookups read the survey node and parse stored JSON text; the push path does not
 * call them.
 */
package com.solrozo.qcm.plugins.survey;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.survey.admin.core.models.Campaign;
import com.quasatro.survey.admin.core.models.Collect;
import com.quasatro.survey.core.engines.PushError;
import com.quasatro.survey.core.engines.PushResult;
import com.quasatro.survey.core.entities.PushOrder;
import com.quasatro.survey.core.interfaces.Pusher;

import istat.android.base.tools.TextUtils;

import java.util.Iterator;

/**
 * Holds only a Context, and each method obtains FirebaseDatabase.getInstance() itself, so every
 * read and write uses the default Firebase app's database.
 */
public final class FirebaseDataBasePusher implements Pusher {

    /**
     * Value returned by getSupportedAccessType and used to name the processor that runs pushes.
     */
    public static final String TYPE = "firebase";
    public static final String DB_KEY_QUESTIONNAIRE = "questionnaire";
    public static final String DB_KEY_SURVEY = "survey";
    public static final String DB_KEY_CAMPAIGN_ID = "campaignId";
    public static final String DB_KEY_QUESTIONNAIRE_ID = "questionnaireId";
    public static final String DB_KEY_CAMPAIGN = "campaign";
    public static final String DB_KEY_COLLECT = "collect";
    /**
     * Top-level node of every path here: campaigns live at surveyBucket/campaign/<id>, surveys
     * under surveyBucket/survey, and pushed records at surveyBucket/collect/<campaignId>.
     */
    public static final String DB_KEY_SURVEY_BUCKET = "surveyBucket";
    public static final int VERSION_CODE = 1;
    /**
     * Only handed back by getContext; no database call below uses it.
     */
    Context context;

    public FirebaseDataBasePusher(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public com.quasatro.survey.core.interfaces.PushProcess push(PushOrder order, Callback callback) throws Exception {

        FirebasePushProcess process = new FirebasePushProcess();

        return process.proceed(order, callback) ? process : null;
    }

    @Override
    public String getSupportedAccessType() {
        return TYPE;
    }


    /**
     * Reads surveyBucket/campaign/<campaign> a single time and converts it to Campaign. An absent
     * node produces a Result with a null value, not an error, and a cancelled read produces an
     * error Result with source 127. A null listener means the outcome is dropped.
     */
    public void findCampaignById(String campaign, CompletionListener<Result<Campaign>> completionListener) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference reference = database.getReference();

        reference
                .child(DB_KEY_SURVEY_BUCKET)
                .child(DB_KEY_CAMPAIGN)
                .child(campaign)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        final Campaign campaign = dataSnapshot.getValue(Campaign.class);
                        if (completionListener != null) {
                            completionListener.onComplete(new Result<>(campaign));
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        if (completionListener != null) {
                            completionListener.onComplete(new Result<>(databaseError, 127));
                        }
                    }
                });
    }

    /**
     * Queries surveys whose questionnaireId child equals the given id and inspects only the first
     * match for a child keyed "questionnaire", whose text goes through Questionnaire.fromJson. If
     * nothing matches, or the first match has no such child, the listener receives a Result with a
     * null value.
     */
    public void findQuestionnaireById(String questionnaire, CompletionListener<Result<Questionnaire>> completionListener) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference reference = database.getReference();

        reference
                .child(DB_KEY_SURVEY_BUCKET)
                .child(DB_KEY_SURVEY)
                .orderByChild(DB_KEY_QUESTIONNAIRE_ID)
                .equalTo(questionnaire)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                        if (iterator.hasNext()) {
                            // Only the first matching survey is inspected.
                            for (DataSnapshot dChild : iterator.next().getChildren()) {
                                if (!dChild.getKey().equals(DB_KEY_QUESTIONNAIRE)) continue;

                                // The questionnaire is kept in the database as JSON text, so it is
                                // parsed here instead of being mapped by the client.
                                final Questionnaire questionnaire = Questionnaire.fromJson(dChild.getValue(String.class));

                                if (completionListener != null) {
                                    completionListener.onComplete(new Result<>(questionnaire));
                                }

                                // The early return makes the listener fire once and skips the null
                                // completion after the loop.
                                return;
                            }
                        }

                        if (completionListener != null) {
                            completionListener.onComplete(new Result<Questionnaire>(null));
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        if (completionListener != null) {
                            completionListener.onComplete(new Result<>(databaseError, 127));
                        }
                    }
                });
    }

    /**
     * Reads surveyBucket/survey/<campaignId> directly instead of querying. It completes with the
     * parsed questionnaire child, or with a null value when the node or that child is missing.
     */
    public void findQuestionnaireByCampaignId(String campaignId, CompletionListener<Result<Questionnaire>> completionListener) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference reference = database.getReference();

        reference
                .child(DB_KEY_SURVEY_BUCKET)
                .child(DB_KEY_SURVEY)
                .child(campaignId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        for (DataSnapshot dChild : dataSnapshot.getChildren()) {

                            if (!dChild.getKey().equals(DB_KEY_QUESTIONNAIRE)) continue;

                            final Questionnaire questionnaire = Questionnaire.fromJson(dChild.getValue(String.class));

                            if (completionListener != null) {
                                completionListener.onComplete(new Result<>(questionnaire));
                            }

                            return;
                        }

                        if (completionListener != null) {
                            completionListener.onComplete(new Result(null));
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        if (completionListener != null) {
                            completionListener.onComplete(new Result<>(databaseError, 127));
                        }
                    }
                });
    }

    /**
     * Wraps either a value, possibly null, or a DatabaseError with an error-source code; the
     * lookups in this class pass 127 each time.
     */
    public static class Result<T> extends istat.android.base.utils.Result<T, DatabaseError> {

        public Result(DatabaseError error, int errorSource) {
            super(error, errorSource);
        }

        public Result(T value) {
            super(value);
        }
    }

    /**
     * Inner class, so it reaches the outer findCampaignById; its superclass receives TYPE as its
     * name.
     */
    class FirebasePushProcess extends PushProcess {


        public FirebasePushProcess() {
            super(TYPE);
        }

        @Override
        protected void onProceed(PushOrder order) {
            // The campaign id is taken from the last path segment; for a URI path of
            // /campaign/abc42, this gives abc42.
            String uri = Uri.parse(order.getRepository().getUri()).getLastPathSegment();
            findCampaignById(uri, new CompletionListener<Result<Campaign>>() {
                @Override
                public void onComplete(Result<Campaign> result) {
                    // Exceptions thrown while handling the result, including any from
                    // proceedPushing, go to notifyFailed rather than out of the database callback.
                    try {
                        if (result.hasError()) {
                            notifyError(new PushError(result.getError().toException(), order));
                        } else if (null == result.getValue()) {
                            notifyError(new PushError(new IllegalArgumentException("Aucune campagne portant sur ce questionnaire n'a été lancé."), order));
                        } else {
                            proceedPushing(order, result.getValue());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyFailed(e);
                    }
                }
            });

        }


        /**
         * Creates a Collect from the campaign id and copy sheet, and stamps it with the server
         * time from the database client's repository, reached through getRepo, which the lint
         * suppression covers. It then stores the record at a new push key under
         * surveyBucket/collect/<campaignId>.
         */
        @SuppressLint("RestrictedApi")
        private void proceedPushing(final PushOrder order, Campaign campaign) {

            String campaignRef = campaign.getId();
            CopySheet copySheet = order.getCopySheet();
            DatabaseReference root = FirebaseDatabase.getInstance().getReference();
            long serverTime = root.getRepo().getServerTime();
            Collect collect = Collect.from(campaignRef, copySheet);
            collect.setLastModified(serverTime);

            DatabaseReference rCollect = root
                    .child(DB_KEY_SURVEY_BUCKET)
                    .child(DB_KEY_COLLECT)
                    .child(campaignRef);

            // A policy that is empty is replaced by attempt_policy_none before the switch.
            String attemptPolicy = TextUtils.isEmpty(campaign.getAttemptPolicy()) ?
                    "attempt_policy_none" : campaign.getAttemptPolicy();

            DatabaseReference ref = null;
            // Every branch calls push(), so whatever the policy, each record gets its own
            // generated, time-ordered key and older records for the campaign stay in place.
            switch (attemptPolicy) {
                case "attempt_policy_once_only":
                    ref = rCollect.push();
                    break;
                case "attempt_policy_best_score":
                    ref = rCollect.push();
                    break;
                default:
                    ref = rCollect.push();
            }


            // Completion is reported only after the write finishes: no error gives a PushResult,
            // and any error is converted into a PushError.
            ref.setValue(collect, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                    if (databaseError == null) {
                        notifySucceed(new PushResult(order));
                    } else {
                        notifyError(createError(order, databaseError));
                    }
                }
            });
        }

        /**
         * Bundles the DatabaseError's exception, message and numeric code with the order that
         * failed.
         */
        private PushError createError(PushOrder order, DatabaseError databaseError) {
            return new PushError(databaseError.toException(), databaseError.getMessage(), databaseError.getCode(), order);
        }
    }

}
