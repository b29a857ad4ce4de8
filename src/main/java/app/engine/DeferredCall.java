/*
 * Captures the arguments of a vote request so the FeedbackManager call can be passed around as a
 * Runnable, for example to be posted with a delay. run forwards the arguments unchanged.
 */
package app.engine;

import app.callback.Callback2;

import androidx.fragment.app.FragmentActivity;

class DeferredCall implements Runnable {
  final FragmentActivity activity;
  final String tag, label;
  final boolean enabled;
  final Callback2 callback;

  final FeedbackManager feedbackManager;

  DeferredCall(FeedbackManager feedbackManager, FragmentActivity activity, String tag, String label, boolean enabled, Callback2 callback) {
    this.feedbackManager = feedbackManager;
    this.activity = activity;
    this.tag = tag;
    this.label = label;
    this.enabled = enabled;
    this.callback = callback;
  }

  @Override
  public void run() {
    feedbackManager.showGplayVoteFor(activity, tag, label, enabled, callback);
  }
}
