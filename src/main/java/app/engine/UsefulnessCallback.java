/*
 * Turns the answer to a usefulness question into a follow-up. A value of -1 shows a short toast,
 * and any other value opens the vote prompt one second later. Every value is recorded as a
 * feedback answer and logged.
 */
package app.engine;

import app.callback.Callback2;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsTracker;

class UsefulnessCallback implements Callback2 {
  final FragmentActivity activity;
  final AnalyticsTracker analytics;

  final FeedbackManager feedbackManager;

  UsefulnessCallback(FeedbackManager feedbackManager, FragmentActivity activity, AnalyticsTracker analytics) {
    this.feedbackManager = feedbackManager;
    this.activity = activity;
    this.analytics = analytics;
  }

  void onUsefulnessSelected(Integer value) {
    if (value == -1) {
      ToastHelper.makeToast(activity, "\ud83d\ude0e Cool...", Toast.LENGTH_SHORT).show();
    } else {
      // An Exception from the delayed prompt is printed rather than thrown on the main thread.
      QcmMaker.postOnMainThreadDelayed(new Runnable() {
        @Override
        public void run() {
          try {
            feedbackManager.showGplayVotePromptDialog(activity);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }, 1000L);
    }
    feedbackManager.recordFeedbackAnswer("usefulness", value);
    analytics.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), "usefulness", value);
  }

  @Override
  public void onComplete(Object result) {
    // The result is cast to Integer, so callers must pass an Integer.
    onUsefulnessSelected((Integer) result);
  }
}
