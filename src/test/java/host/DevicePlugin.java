package host;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.inject.Injector;

import javax.inject.Inject;

/**
 * Gives every Robolectric test, whatever its runner, what DeviceRunner gives: the device's storage (DeviceSetup) and,
 * once the manifest's application is in the build, the manifest's content providers, installed before the
 * application's onCreate (androidx.startup's InitializationProvider initialises WorkManager). Registered in
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public class DevicePlugin implements TestEnvironmentLifecyclePlugin {
    private final Injector injector;

    @Inject
    public DevicePlugin(Injector injector) {
        this.injector = injector;
    }

    @Override
    public void onSetupApplicationState() {
        if (Start.Host.inBuild()) {
            try {
                Object environment = injector.getInstance(org.robolectric.internal.TestEnvironment.class);
                environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        DeviceSetup.beforeApplication();
    }
}
