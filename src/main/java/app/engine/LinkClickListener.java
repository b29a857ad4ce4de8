/*
 * Handles link events by opening each clicked href in the in-app web view activity, while long
 * clicks do nothing.
 */
package app.engine;

import androidx.fragment.app.FragmentActivity;

import app.events2.LinkHandler;

import com.solrozo.qcm.activities.WebViewActivity;

class LinkClickListener implements LinkHandler.LinkClickListener {
  final FragmentActivity activity;
  final FeedbackManager feedbackManager;

  LinkClickListener(FeedbackManager feedbackManager, FragmentActivity activity) {
    this.feedbackManager = feedbackManager;
    this.activity = activity;
  }

  @Override
  public void onLinkClicked(String mapTo, LinkHandler.LinkInfo linkInfo, String href) {
    // The mapTo and linkInfo arguments are ignored; only href chooses the page shown.
    WebViewActivity.open(activity, href);
  }

  @Override
  public void onLongClick(String ref) {
  }
}
