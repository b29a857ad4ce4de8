package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.engines.QcmMaker;

import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

// Its own class (its own process): a route leaves the engine's tasks to the next test's application.
@RunWith(DeviceRunner.class)
public class UriRoutingRoutesTest {

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    static Intent started(Intent intent) throws InterruptedException {
        intent.setClass(RuntimeEnvironment.getApplication(), UriRoutingActivity.class);
        Robolectric.buildActivity(UriRoutingActivity.class, intent).create();
        // The engine starts and the file is read on worker threads.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theEditorAndReaderRoutesOpenTheirScreenOnTheFileUnderOneScheme() throws Exception {
        QcmFile project = Quasatro.newQcmFile(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "capitals.qcm"));
        Qcm qcm = new Qcm(new Qcm.Question("Capital of Peru?"));
        qcm.addProposition(new Qcm.Proposition("Lima", true));
        project.append(qcm);
        Quasatro.save(project);
        String packageUri = project.getUriString();
        // opened while the app runs: the editor's launch listener comes with the app's components
        promise.Promise ready = QcmMaker.ensureAppComponentsReady();
        idleUntil(ready::isCompleted);

        Intent started = started(new Intent(Intent.ACTION_VIEW, Uri.parse("qcmeditor://" + Uri.encode(packageUri))));
        assertEquals(ProjectViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(packageUri, started.getDataString());

        started = started(new Intent(Intent.ACTION_EDIT, Uri.parse(packageUri)).putExtra("file_path", packageUri));
        assertEquals(ProjectViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(packageUri, started.getDataString());

        started = started(new Intent(Intent.ACTION_VIEW, Uri.parse("qcmreader://" + Uri.encode(packageUri))));
        assertEquals(PreviewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(packageUri, started.getDataString());
    }
}
