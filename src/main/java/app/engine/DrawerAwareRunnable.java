/*
 * Runs a deferred action only when the given activity is still in front and holds window focus. If
 * that activity hosts a drawer which is open, the action is not run. Instead a one-shot drawer
 * listener is added, and when the drawer closes it calls FeedbackManager.showFeedback with the
 * stored request code and permissions. For two specific tags, no listener is added.
 */
package app.engine;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import app.contracts.DrawerHost;

import com.solrozo.qcm.engines.QcmMaker;

import java.util.Objects;

class DrawerAwareRunnable implements Runnable {
  final FragmentActivity activity;
  final String tag;
  final int requestCode;
  final String[] permissions;
  final Runnable onGranted;

  DrawerAwareRunnable(FragmentActivity activity, String tag, int requestCode, String[] permissions, Runnable onGranted) {
    this.activity = activity;
    this.tag = tag;
    this.requestCode = requestCode;
    this.permissions = permissions;
    this.onGranted = onGranted;
  }

  @Override
  public void run() {

    // Both checks must pass; otherwise the action is skipped silently and nothing schedules it
    // again.
    if (QcmMaker.getInstance2().getForegroundActivity() != activity || !activity.hasWindowFocus()) {
      return;
    }
    if (activity instanceof DrawerHost) {
      DrawerLayout drawerLayout = ((DrawerHost) this.activity).getDrawerLayout();
      if (drawerLayout != null && drawerLayout.isOpen()) {
        // While the drawer is open, wait for it to close instead of running now
        if (!Objects.equals(tag, "gplay_vote") && !Objects.equals(tag, "gplay_rate_5_stars")) {
          // The listener removes itself on the first close, so repeated open-close cycles trigger
          // the call once.
          drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
              // On close the prompt is requested again with the stored delay and feedback tags,
              // not run through onGranted.
              drawerLayout.removeDrawerListener(this);
              FeedbackManager.showFeedback(activity, requestCode, permissions);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
          });
        }
        return;
      }
    }
    // Reached only when the activity has no drawer, the drawer is null, or it is closed.
    onGranted.run();
  }
}
