/*
 * Handles a dialog button press by asking for storage access and later deciding whether to record
 * the pressed button as a feedback answer. Two ActivityTaskScheduler callbacks share the press.
 * checkStorageAccessCallback waits on the dialog's activity class, and onRunCallback waits on
 * SplashActivity. The first one to see access granted closes the flow. While a decision is
 * pending, manager is disabled, and a timer or onRunCallback enables it again.
 */
package app.engine;

import android.app.Activity;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import app.dialog.MessageDialog;
import app.events2.ActivityTaskScheduler;
import app.util.PermissionUtils;

import com.solrozo.qcm.activities.SplashActivity;
import com.solrozo.qcm.engines.QcmMaker;

class ConfirmClickListener implements MessageDialog.ButtonClickListener {
  final FragmentActivity activity;
  final String tag;
  final FeedbackManager manager;
  final FeedbackManager feedbackManager;

  ConfirmClickListener(FeedbackManager feedbackManager, FeedbackManager manager, String tag, FragmentActivity activity) {
    this.feedbackManager = feedbackManager;
    this.manager = manager;
    this.tag = tag;
    this.activity = activity;
  }

  @Override
  public void onClick(MessageDialog dialog, int button) {
    // Runs when SplashActivity starts after access was still missing. It records the answer only
    // when access is granted and the previous code version is at least 55. In every path it
    // re-enables manager, after a 500 ms wait on STARTED when it records.
    ActivityTaskScheduler.ActivityCallback onRunCallback = new ActivityTaskScheduler.ActivityCallback() {
      @Override
      public void onRun(Activity activity, int resultCode) {
        Runnable rtn = new Runnable() {
          @Override
          public void run() {
            manager.setEnabled(true);
          }
        };

        if (PermissionUtils.checkStorageAccess(activity)) {
          if (VersionUpgrader.getInstance().getPreviousCodeVersion() >= 55) {
            feedbackManager.recordFeedbackAnswer(tag, button);
            ActivityTaskScheduler.scheduleRunnable(activity.getApplication(), activity.getClass(), rtn, ActivityTaskScheduler.STARTED, 500L);
          } else {
            rtn.run();
          }
        } else {
          rtn.run();
        }
      }
    };

    ActivityTaskScheduler.ActivityCallback checkStorageAccessCallback = new ActivityTaskScheduler.ActivityCallback() {
      @Override
      public void onRun(Activity activity, int resultCode) {
        ActivityTaskScheduler.ActivityCallback self = this;
        Handler handler = new Handler();
        if (PermissionUtils.checkStorageAccess(activity)) {
          // Granted access ends the flow here, so the SplashActivity fallback is cancelled and
          // cannot record the answer a second time.
          ActivityTaskScheduler.cancelByCallback(onRunCallback);
          if (VersionUpgrader.getInstance().getPreviousCodeVersion() < 55) {
            // manager stays disabled for 800 ms in both branches. Below version 55, the update
            // prompt is shown instead of recording the answer.
            manager.setEnabled(false);
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                feedbackManager.showUpdateInfoPrompt((FragmentActivity) activity);
                manager.setEnabled(true);
              }
            }, 800L);
          } else if (activity instanceof FragmentActivity) {
            feedbackManager.recordFeedbackAnswer(tag, button);
            manager.setEnabled(false);
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                manager.setEnabled(true);
              }
            }, 800L);
          }
        } else {
          // Without access, this callback removes itself when the activity class is destroyed.
          // After 1000 ms it re-arms itself for the next STARTED, and onRunCallback takes over for
          // SplashActivity.
          ActivityTaskScheduler.schedule(activity.getApplication(), activity.getClass(), new Runnable() {
            @Override
            public void run() {
              ActivityTaskScheduler.cancelByCallback(self);
            }
          }, ActivityTaskScheduler.DESTROYED);
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              ActivityTaskScheduler.scheduleCallback(activity.getApplication(), activity.getClass(), self, ActivityTaskScheduler.STARTED);
            }
          }, 1000L);
          ActivityTaskScheduler.scheduleCallback(activity.getApplication(), SplashActivity.class, onRunCallback, ActivityTaskScheduler.STARTED);
          manager.setEnabled(false);
        }
      }
    };

    // The check is scheduled before the request so that it runs when the activity is started again
    // after the permission flow.
    ActivityTaskScheduler.scheduleCallback(activity.getApplication(), activity.getClass(), checkStorageAccessCallback, ActivityTaskScheduler.STARTED);
    PermissionUtils.requestStorageAccessWithCallback(activity, 123, (v) -> clearFlag((Boolean) v));
  }

  private static void clearFlag(Boolean granted) {
    QcmMaker.getDataStorage().setFlag(false);
  }
}
