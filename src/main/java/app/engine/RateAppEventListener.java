/*
 * Decides when to invite the user to rate the app and shows that invitation. Event bus signals set
 * pendingAction in two cases. One is a qxt import with enough Q&A. The other is a finished test
 * whose score, exercise count and play modes meet the remote Communication thresholds. Score
 * cases, and an import whose test is later cancelled, register activityCallback. That callback
 * waits for a suitable resumed activity, removes every listener, then shows the dialog through the
 * main-thread handler. The event handler, the QRunner state listener and the dialog code share
 * pendingAction, importResult, copySheet and dialog.
 */
package app.engine;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.creator.entities.ImportResult;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.solrozo.qcm.activities.DialogActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.RemoteConfiguration;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QPackage;

import istat.android.network.utils.Connectivity;
import app.callbacks.ActivityLifecycleListener;
import app.dialog.MessageDialog;
import app.events2.Arguments;
import app.events2.EventBus;
import app.resid.DrawableIds;
import app.resid.ResourceIds;
import app.util.QcmValidator;
import app.util2.StringUtils;

import java.util.Locale;
import java.util.Objects;

class  RateAppEventListener implements EventBus.EventListener {
  final FeedbackManager feedbackManager;
  final Application application;
  /**
   * Holds "play_qxt_import", "complete_perfect_score" or "complete_good_score", or null when no
   * invitation is pending. Its value picks the dialog text.
   */
  String pendingAction;
  ImportResult importResult;
  CopySheet copySheet;
  MessageDialog dialog;
  EventBus.EventListener registeredListener;

  RateAppEventListener(FeedbackManager feedbackManager, Application application) {
    this.feedbackManager = feedbackManager;
    this.application = application;
  }

  /**
   * A main-looper handler makes the delayed dialog run on the UI thread. Its queue is cleared
   * before each new dialog post.
   */
  final Handler handler = new Handler(Looper.getMainLooper());

  @Override
  public boolean onEvent(String eventName, Arguments args) {
    // The first event stores this listener and registers the state listener once. The stored
    // reference is later used to remove this listener from the EventBus.
    if (registeredListener == null) {
      registeredListener = this;
      QRunner.getInstance().registerStateListener(stateListener);
    }

    AnalyticsTracker analytics = QcmMaker.getAnalytics();
    switch (eventName) {
      case "exercise.signal": {
        final String signal = (String) args.optVariable(1);
        if ("test_end_scoring".equals(signal)) {
          // Unregistering first means a later registration never stacks a second callback. A test
          // that fails any check leaves no callback registered.
          application.unregisterActivityLifecycleCallbacks(activityCallback);
          // Managing score records for rate-app purpose
          TestManager manager = (TestManager) args.optVariable(3);
          if (manager != null) {
            RemoteConfiguration.Communication communication = feedbackManager.getRemoteConfiguration().getCommunication();
            copySheet = manager.getTestCopySheet();
            // Only a test whose state equals 6 is scored. Every nested check must pass, so a null
            // account state or a demo questionnaire stops the invitation.
            if (manager.getCurrentTestState() == 6) {
              double rate = copySheet.getRating().getRatio();
              if (rate >= communication.getRequiredScoreRatioForRateAppInvitation()) {
                DemoFileDeployer demoDeployer = QcmMaker.getInstance2().getAccountState();
                if (demoDeployer != null && !demoDeployer.isDemoId(copySheet.getQuestionnaireId())) {
                  if (copySheet.getSheetCount() >= communication.getRequiredTestExerciseCountForRateAppInvitation()) {
                    if (!communication.isFullPlayModeDiscoveryRequiredForRateAppInvitation() || analytics.isPlayedInBothModes()) {
                      // A ratio of exactly 1 gives the perfect case. With a required ratio of 0.8,
                      // a ratio of 0.85 gives the good case.
                      pendingAction = rate == 1 ? "complete_perfect_score" : "complete_good_score";
                      application.registerActivityLifecycleCallbacks(activityCallback);
                      Monetizer.F3();
                    }
                  }
                }
              }
            }
          }
        } else if ("test_request_cancellation".equals(signal)) {
          application.unregisterActivityLifecycleCallbacks(activityCallback);

          // A pending import invitation is re-armed only when the exercise activity is passed in.
          // Score invitations stay unregistered.
          if (Objects.equals(pendingAction, "play_qxt_import")) {
            ExerciseActivity exerciseActivity = (ExerciseActivity) args.optVariable(4);
            if (exerciseActivity != null) {
              application.registerActivityLifecycleCallbacks(activityCallback);
              Monetizer.F3();
            }
          } else if (Objects.equals(pendingAction, "complete_perfect_score") ||
              Objects.equals(pendingAction, "complete_good_score")) {
            Monetizer.F3();
          }
        }
        break;
      }

      case "q_and_a_import_completed": {
        // importResult is stored for every import event. pendingAction is set only for qxt files
        // with no validation issues and enough Q&A.
        importResult = (ImportResult) args.optVariable(0);
        QcmValidator.ValidationException validationResult = (QcmValidator.ValidationException) args.optVariable(1);
        String extension = (String) args.optVariable(2);
        if (Objects.equals(extension, "qxt") && (validationResult == null || validationResult.hasNoIssues())) {
          RemoteConfiguration.Communication communication = feedbackManager.getRemoteConfiguration().getCommunication();
          if (importResult.contentLength() >= communication.getRequiredImportQAndACountForRateAppInvitation()) {
            if (!communication.isFullPlayModeDiscoveryRequiredForRateAppInvitation() || analytics.isPlayedInBothModes()) {
              pendingAction = "play_qxt_import";
            }
          }
        }
        break;
      }
    }

    // Returns false for every event name, whether it was handled or not.
    return false;
  }

  /**
   * When a new test starts, the old copy sheet and any score-based invitation are cleared. A
   * pending import invitation survives.
   */
  final QRunner.StateListener stateListener = new QRunner.DefaultStateListener() {
    @Override
    public boolean onStartRunning(QPackage qPackage, @NonNull Test test) {
      copySheet = null;
      if (Objects.equals(pendingAction, "complete_perfect_score") || Objects.equals(pendingAction, "complete_good_score")) {
        pendingAction = null;
      }
      return false;
    }
  };

  final ActivityLifecycleListener activityCallback = new ActivityLifecycleListener() {
    @Override
    public void onActivityResumed(Activity activity) {
      if (activity instanceof FragmentActivity) {
        // Resuming the exercise screen drops this callback without a dialog. The cancellation
        // signal may register it again for an import.
        if (activity instanceof ExerciseActivity) {
          application.unregisterActivityLifecycleCallbacks(this);
        } else if (!(activity instanceof DialogActivity) && Connectivity.isConnected(activity) && feedbackManager.isExperimentationUsage()) {
          application.unregisterActivityLifecycleCallbacks(this);
          // Everything is torn down before posting, so this set of listeners shows at most one
          // invitation.
          handler.removeCallbacksAndMessages(null);

          if (registeredListener != null) {
            EventBus.getInstance().removeListener(registeredListener);
          }
          QRunner.getInstance().unregisterStateListener(stateListener);
          handler.postDelayed(() -> showRateDialog(activity), 500L);
        }
      }
    }

    private void showRateDialog(Activity activity) {
      if (pendingAction != null) {
        // No second dialog opens while one is still shown, and a null pendingAction shows nothing.
        if (dialog != null && dialog.isShown()) {
          return;
        }

        String message = null;
        String title = null;
        switch (pendingAction) {
          // For example, 40 imported items give "<font color='#48a459'>40</font>" as the message
          // argument.
          case "play_qxt_import": {
            if (importResult != null) {
              title = activity.getString(ResourceIds.rateAppTitleQxtImport);
              message = activity.getString(
                  ResourceIds.rateAppMessageQxtImport,
                  "<font color='#48a459'>" + importResult.contentLength() + "</font>"
              );
            }
            break;
          }
          case "complete_perfect_score": {
            title = activity.getString(ResourceIds.rateAppTitlePerfectScore);
            message = activity.getString(ResourceIds.rateAppMessagePerfectScore);
            break;
          }
          case "complete_good_score": {
            if (copySheet != null) {
              title = activity.getString(ResourceIds.rateAppTitleGoodScore);
              // The ratio becomes a truncated percent: 0.875 gives 87.5, which the cast turns into
              // 87.
              message = activity.getString(ResourceIds.rateAppMessageGoodScore, "" + (int) (copySheet.getRating().getRatio() * 100));
            }
            break;
          }
        }

        // A null message gets no footer. The newlines added here become <br/> tags further down.
        if (message != null) {
          message += "\n\n";
          message += activity.getString(ResourceIds.rateAppMessageFooter);
        }

        Locale locale = QcmMaker.getInstance2().getCurrentLocale();
        RemoteConfiguration.Communication communication = feedbackManager.getRemoteConfiguration().getCommunication();
        // Remote configuration may replace the local title and message per action and locale. It
        // receives the local text as its default.
        title = communication.getRateAppInvitationTitle(pendingAction, locale, title);
        message = communication.getRateAppInvitationMessage(pendingAction, locale, message);

        dialog = feedbackManager.showGplayVotePromptDialog((FragmentActivity) activity)
            .setIconResource(DrawableIds.iconStar)
            .setPositiveText(communication.getRateAppInvitationActionLabel(pendingAction, locale, activity.getString(ResourceIds.buttRateNow)))
            .setNeutralText(null);

        // Marks flash_rate_app as ineligible once this invitation is built.
        feedbackManager.setEligible("flash_rate_app", false);
        if (!StringUtils.isEmpty(title)) {
          dialog.setTitle3(title);
        }
        if (!StringUtils.isEmpty(message)) {
          dialog.setMessage(message.replaceAll("\n", "<br/>"));
          // Actions are cleared only when a message is set.
          dialog.clearAction();
        }

        // Logged under the lowercased simple class name of the resumed activity.
        AnalyticsTracker.getInstance(activity).logShown(activity.getClass().getSimpleName().toLowerCase(), "flash_rate_app");
      }
    }
  };
}
