/*
 * On pause, sets the shared holder to true and then unregisters the activity from the registry, so
 * the holder records that a pause happened after registration.
 */
package app.engine;

import androidx.fragment.app.FragmentActivity;

import app.events2.LifecycleRegistry;
import app.util.ParcelableHolder;

class ConsentCallback implements LifecycleRegistry.DefaultLifecycleListener {
  final ParcelableHolder holder;
  final LifecycleRegistry registry;
  final FragmentActivity activity;

  final FeedbackManager feedbackManager;

  ConsentCallback(FeedbackManager feedbackManager, ParcelableHolder holder, LifecycleRegistry registry, FragmentActivity activity) {
    this.feedbackManager = feedbackManager;
    this.holder = holder;
    this.registry = registry;
    this.activity = activity;
  }

  @Override
  public void onActivityPaused2() {
    holder.setValue(true);
    registry.unregister(activity);
  }
}
