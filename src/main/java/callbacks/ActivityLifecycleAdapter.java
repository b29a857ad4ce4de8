package callbacks;

import app.callbacks.ActivityLifecycleListener;

/**
 * Activity lifecycle callbacks that do nothing until a subclass overrides an event.
 */
public abstract class ActivityLifecycleAdapter implements ActivityLifecycleListener {
}
