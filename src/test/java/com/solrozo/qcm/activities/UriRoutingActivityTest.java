package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.creator.activities.EditorActivity;

import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.engines.QcmMaker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(DeviceRunner.class)
public class UriRoutingActivityTest {

    static UriRoutingActivity route(Intent intent) throws InterruptedException {
        UriRoutingActivity activity = Robolectric.buildActivity(UriRoutingActivity.class, intent).create().get();
        // The engine starts on a worker thread, so real time passes along with the looper's.
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        return activity;
    }

    @Test
    public void aQcmFileSentAsContentReachesThePreviewer() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("content://com.example.files/docs/Demo.qcm"), "application/octet-stream");
        intent.setClass(RuntimeEnvironment.getApplication(), UriRoutingActivity.class);
        UriRoutingActivity activity = route(intent);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(PreviewerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anIntentWithoutDataOnlyFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UriRoutingActivity.class);
        UriRoutingActivity activity = Robolectric.buildActivity(UriRoutingActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLinkFromOutsideChangesNoPreferenceWhileTheAppsOwnLinkDoes() throws InterruptedException {
        String link = "qcmmaker://commands/updatePref/remote_config/base_id/";
        route(new Intent(Intent.ACTION_VIEW, Uri.parse(link + "outside")).setClass(RuntimeEnvironment.getApplication(), UriRoutingActivity.class));
        route(new Intent(Intent.ACTION_VIEW, Uri.parse("qcmmaker://commands/open/" + Uri.encode(link + "nested"))).setClass(RuntimeEnvironment.getApplication(), UriRoutingActivity.class));
        assertFalse(QcmMaker.getPreferences("remote_config").hasKey("base_id"));

        QcmMaker.buildUriRouter().open(RuntimeEnvironment.getApplication(), link + "inside");
        assertEquals("inside", QcmMaker.getPreferences("remote_config").getString("base_id"));
    }

    // What a link of the app's schemes opens: the class of each started activity, or the action and data of an intent without one.
    static List<String> opened(String link, int waits) throws InterruptedException {
        route(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), UriRoutingActivity.class));
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < waits && opened.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                opened.add(started.getComponent() != null ? started.getComponent().getClassName() : started.getAction() + " " + started.getData());
        }
        return opened;
    }

    @Test
    public void readerEditorAndUnknownLinksOpenTheirScreenOnceWithoutRoutingAgain() throws Exception {
        QcmFile project = Quasatro.newQcmFile(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "capitals.qcm"));
        project.append(new Qcm(new Qcm.Question("Capital of Peru?")).addProposition(new Qcm.Proposition("Lima", true)));
        Quasatro.save(project);
        String file = Uri.encode(project.getUriString());
        promise.Promise ready = QcmMaker.ensureAppComponentsReady();
        for (int i = 0; i < 600 && !ready.isCompleted(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(List.of(ExerciseActivity.class.getName()), opened("qcmmaker://reader/" + file, 600));
        assertEquals(List.of(EditorActivity.class.getName()), opened("qcmmakerpro://editor/" + file, 600));
        assertEquals(List.of(), opened("qcmmaker://nothing/here", 20));
    }
}
