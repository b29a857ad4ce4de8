package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.workers.QMService;

import host.DeviceRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

@RunWith(DeviceRunner.class)
public class WatchedFolderNotificationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    static List<Notification> posted() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static Notification latest() {
        List<Notification> posted = posted();
        return posted.isEmpty() ? null : posted.get(posted.size() - 1);
    }

    // the text of the posted announcement of the quiz with this title, once there is one
    static String announcement(String title) throws InterruptedException {
        Supplier<String> find = () -> posted().stream().map(n -> n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()).filter(t -> t.contains(": " + title)).findFirst().orElse(null);
        idleUntil(() -> find.get() != null);
        return find.get();
    }

    // The platform tells the manager's own watcher that a file was written and closed in its folder;
    // told again while nothing is announced, as the watcher drops a close-write on a path that had
    // another event (the host's own watcher's create/modify/delete) less than a second before.
    static String dropped(File made, File dropped) throws Exception {
        dropped.getParentFile().mkdirs();
        Files.copy(made.toPath(), dropped.toPath(), StandardCopyOption.REPLACE_EXISTING);
        List<Notification> before = posted();
        QPackageManager manager = QuasatroApp.getUserEngine();
        for (int i = 0; i < 600 && before.containsAll(posted()); i++) {
            if (i % 20 == 0)
                for (FileObserver observer : manager.observers)
                    observer.onEvent(FileObserver.CLOSE_WRITE, dropped.getAbsolutePath());
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        return posted().stream().filter(n -> !before.contains(n)).findFirst().get().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    @Test
    public void theFirstStartOfTheServiceScansTheStorage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        promise.Promise ready = com.solrozo.qcm.engines.QcmMaker.ensureAppComponentsReady();
        idleUntil(ready::isCompleted);
        Robolectric.buildService(QMService.class).create();
        idleUntil(() -> QMService.getLastScanCompletedTime() > 0);
        assertTrue(QMService.getLastScanCompletedTime() > 0);
    }

    @Test
    public void aNewQcmIsNotifiedAsNewAndAChangedOneAsChanged() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File made = new File(folder.getRoot(), "capitals.qcm");
        QcmFile project = Quasatro.newQcmFile(made);
        project.append(new Qcm(new Qcm.Question("Capital of Peru?")));
        Quasatro.save(project);

        // the start's own scan of the storage is over
        promise.Promise ready = com.solrozo.qcm.engines.QcmMaker.ensureAppComponentsReady();
        idleUntil(ready::isCompleted);
        Robolectric.buildService(QMService.class).create();
        idleUntil(() -> QuasatroApp.getUserEngine() != null && !QuasatroApp.getUserEngine().observers.isEmpty());
        File quizzes = new File(Environment.getExternalStorageDirectory(), "Quizzes");

        String text = dropped(made, new File(quizzes, "capitals.qcm"));
        assertEquals(RuntimeEnvironment.getApplication().getString(com.solrozo.qcm.R.string.new_package_message), text.split("\n")[0]);
        // a changed version of the same quiz in another file
        project.append(new Qcm(new Qcm.Question("Capital of Chile?")));
        Quasatro.save(project);
        text = dropped(made, new File(quizzes, "capitals-v2.qcm"));
        assertEquals(RuntimeEnvironment.getApplication().getString(com.solrozo.qcm.R.string.changed_package_message), text.split("\n")[0]);
    }

    @Test
    public void aQuizRewrittenInPlaceIsNotifiedAsChangedWithItsNewTitle() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File made = new File(folder.getRoot(), "rivers.qcm");
        QcmFile project = Quasatro.newQcmFile(made);
        project.setTitle("Rivers");
        project.append(new Qcm(new Qcm.Question("Longest river?")));
        Quasatro.save(project);
        promise.Promise ready = com.solrozo.qcm.engines.QcmMaker.ensureAppComponentsReady();
        idleUntil(ready::isCompleted);
        Robolectric.buildService(QMService.class).create();
        idleUntil(() -> QuasatroApp.getUserEngine() != null && !QuasatroApp.getUserEngine().observers.isEmpty());
        File dropped = new File(Environment.getExternalStorageDirectory(), "Quizzes/rivers.qcm");
        dropped(made, dropped);

        project.setTitle("Rivers of Asia");
        Quasatro.save(project);
        dropped(made, dropped);
        // the platform's own watcher may announce the first copy again meanwhile
        idleUntil(() -> latest().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains(": Rivers of Asia"));
        String[] lines = latest().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().split("\n");
        assertEquals(RuntimeEnvironment.getApplication().getString(com.solrozo.qcm.R.string.changed_package_message), lines[0]);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.solrozo.qcm.R.string.label_title) + ": Rivers of Asia", lines[2]);
    }

    @Test
    public void anotherQuizUnderAReusedFileNameIsNotifiedAsNew() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File made = new File(folder.getRoot(), "capitals.qcm");
        QcmFile project = Quasatro.newQcmFile(made);
        project.setTitle("Capitals");
        project.append(new Qcm(new Qcm.Question("Capital of Peru?")));
        Quasatro.save(project);
        promise.Promise ready = com.solrozo.qcm.engines.QcmMaker.ensureAppComponentsReady();
        idleUntil(ready::isCompleted);
        Robolectric.buildService(QMService.class).create();
        idleUntil(() -> QuasatroApp.getUserEngine() != null && !QuasatroApp.getUserEngine().observers.isEmpty());
        File dropped = new File(Environment.getExternalStorageDirectory(), "Quizzes/capitals.qcm");
        dropped(made, dropped);

        // rewritten in place: the same quiz (same id) is changed
        project.setTitle("Capitals of the world");
        Quasatro.save(project);
        dropped(made, dropped);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.solrozo.qcm.R.string.changed_package_message), announcement("Capitals of the world").split("\n")[0]);

        // deleted, then another quiz (a new id) saved under the same file name is new
        dropped.delete();
        for (FileObserver observer : QuasatroApp.getUserEngine().observers)
            observer.onEvent(FileObserver.DELETE, dropped.getAbsolutePath());
        File oceans = new File(folder.getRoot(), "oceans.qcm");
        QcmFile other = Quasatro.newQcmFile(oceans);
        other.setTitle("Oceans of the world");
        other.append(new Qcm(new Qcm.Question("Largest ocean?")));
        Quasatro.save(other);
        dropped(oceans, dropped);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.solrozo.qcm.R.string.new_package_message), announcement("Oceans of the world").split("\n")[0]);
    }
}
