package host;

import android.os.Environment;
import android.os.UserHandle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.TempDirectory;

import java.io.File;

/**
 * What a device has before any application starts, run inside the sandbox by DeviceRunner and DevicePlugin (once per
 * test): a primary, emulated, mounted external storage (Robolectric lists none, so Environment's calls that read the
 * external dirs find nothing).
 */
public class DeviceSetup {
    public static void beforeApplication() {
        // A new application starts in a new process: the tasks that the previous test's application ran end with it, and
        // so does the access orchestrator that its engine made once (left, the next engine's start fails on it), and the
        // activity task scheduler that took its activities' callbacks (left, the launcher's player hooks never run).
        tasks.TaskManager.getDefaultExecutor().cancelAll();
        try {
            java.lang.reflect.Field orchestrator = app.editor2.AccessRestrictionOrchestrator.class.getDeclaredField("instance");
            orchestrator.setAccessible(true);
            orchestrator.set(null, null);
            java.lang.reflect.Field scheduler = app.events2.ActivityTaskScheduler.class.getDeclaredField("instance");
            scheduler.setAccessible(true);
            scheduler.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (new ShadowStorageManager().getVolumeList().length > 0)
            return;
        if (RuntimeEnvironment.getTempDirectory() == null)
            RuntimeEnvironment.setTempDirectory(new TempDirectory("device"));
        File external = ShadowEnvironment.addExternalDir("emulated/0");
        new ShadowStorageManager().addStorageVolume(new StorageVolumeBuilder("emulated", external, "Internal shared storage",
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
    }
}
