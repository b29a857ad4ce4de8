/*
 * Robolectric tests for EditorBuilder. Each launch test configures a builder and captures its
 * result in an AtomicReference, filled either by an interceptor with the outgoing Intent or by an
 * error handler with the Throwable. The callbacks may arrive after launch returns, so waitFor
 * pumps the main looper until the reference is set. throughParcel then round-trips the captured
 * Intent, so its extras are read back the way a receiving activity would read them. The last test
 * queries the permission checker directly and starts nothing.
 */
package com.android.quasatro.core.app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.android.quasatro.creator.activities.EditorActivity;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditorBuilderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates and saves a project in a "project" subfolder of the rule's temporary folder, holding
     * one question with a single true proposition. TemporaryFolder.newFolder throws when the name
     * already exists, so a test can call this only once.
     */
    QcmFile newProject() throws Exception {
        QcmFile project = Quasatro.newQcmFile("file://" + folder.newFolder("project").getAbsolutePath() + "/");
        Qcm qcm = new Qcm(new Qcm.Question("Where is Lima?"));
        qcm.addProposition(new Qcm.Proposition("Peru", true));
        project.append(qcm);
        project.save();
        return project;
    }

    /**
     * Polls for at most 10 seconds, idling the main looper and then sleeping 20 ms each round. On
     * timeout it returns quietly, so the caller's assertions are what report a callback that never
     * came.
     */
    static void waitFor(AtomicReference<?> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (value.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Marshalling and unmarshalling forces the Parcelable extras to be rebuilt, so the assertions
     * prove that EditorAuthor and PendingLaunch survive a Parcel. The class loader is set on the
     * copy so those nested classes can be found when the extras are read.
     */
    static Intent throughParcel(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent read = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        read.setExtrasClassLoader(EditorBuilder.class.getClassLoader());
        return read;
    }

    @Test
    public void theEditorReadsTheAuthorAndThePlayersTheLaunchCarries() throws Exception {
        QcmFile project = newProject();
        AtomicReference<Intent> launched = new AtomicReference<>();
        new EditorBuilder()
                .setPackageFile(project)
                .setEditorClass(EditorActivity.class)
                .setAuthor(new Author("a1", "Ada"))
                .setTestRunnerProvider(qPackage -> {
                    // Whatever Intent the builder starts must carry this one-entry player list,
                    // keyed "quiz" with the action "play".
                    List<EditorBuilder.PendingLaunch> players = new ArrayList<>();
                    players.add(new EditorBuilder.PendingLaunch("quiz", new Intent("play")));
                    return players;
                })
                .addInterceptor(launch -> {
                    launched.set(launch.getIntent());
                    return true;
                })
                .launch(RuntimeEnvironment.getApplication());
        // The interceptor can run later on the main looper, so the captured Intent is read only
        // after waiting for it.
        waitFor(launched);

        Intent intent = throughParcel(launched.get());
        assertEquals(EditorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(project.getUriString(), intent.getDataString());
        // The builder is expected to store the author under "editor_author" and the players under
        // "test_runner_list". The assertions read them back from the parcelled copy.
        EditorBuilder.EditorAuthor author = intent.getParcelableExtra("editor_author");
        assertEquals("Ada", author.getName());
        List<EditorBuilder.PendingLaunch> players = intent.getParcelableArrayListExtra("test_runner_list");
        assertEquals(1, players.size());
        assertEquals("quiz", players.get(0).key);
        assertEquals("play", players.get(0).intent.getAction());
    }

    @Test
    public void aMissingFileReachesTheErrorHandlerAndNothingStarts() throws Exception {
        AtomicReference<Throwable> error = new AtomicReference<>();
        AtomicReference<Intent> launched = new AtomicReference<>();
        new EditorBuilder()
                .setFilePath("file://" + folder.getRoot().getAbsolutePath() + "/missing.qcm")
                .setEditorClass(EditorActivity.class)
                .addInterceptor(launch -> {
                    launched.set(launch.getIntent());
                    return true;
                })
                .addErrorHandler((session, throwable) -> {
                    error.set(throwable);
                    return true;
                })
                .launch(RuntimeEnvironment.getApplication());
        waitFor(error);

        // The error handler received a Throwable, and the interceptor was never called, so no
        // Intent was built for the missing file.
        assertNotNull(error.get());
        assertNull(launched.get());
    }

    @Test
    public void onlyAnUnprotectedPackageIsAllowedWithoutAnOwnerPassword() throws Exception {
        EditorBuilder builder = new EditorBuilder();
        // A null package is refused, while a freshly created project with no owner password is
        // allowed.
        assertFalse(builder.getPermissionChecker().isAllowed(null));
        assertTrue(builder.getPermissionChecker().isAllowed(newProject()));
    }
}
