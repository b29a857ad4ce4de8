package host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Starts the application as a device does: the device's storage is there (DeviceSetup) and the content providers of the
 * manifest are installed before the application's onCreate, so androidx.startup's InitializationProvider initialises
 * WorkManager (and whatever else it lists) first.
 */
public class DeviceRunner extends RobolectricTestRunner {
    public DeviceRunner(Class<?> test) throws InitializationError {
        super(test);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, installsContentProviders());
        sandbox.getRobolectricClassLoader().loadClass(DeviceSetup.class.getName()).getMethod("beforeApplication").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    protected boolean installsContentProviders() {
        return true;
    }
}
