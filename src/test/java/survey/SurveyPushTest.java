package survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;


import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.DirectoryFileIoInterface;
import com.quasatro.core.utils.PayLoad;
import com.quasatro.survey.core.entities.Form;
import com.quasatro.survey.core.entities.PushOrder;
import com.quasatro.survey.core.entities.Repository;
import com.quasatro.survey.core.entities.Survey;
import com.quasatro.survey.core.pushers.FileIoPusher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pushers.CloudPusher;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SurveyPushTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    PushManager manager;

    @Before
    public void setUp() {
        manager = PushManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        manager.release();
        QRunner.getInstance().release();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Form identityForm() {
        return new Form("identity", new ArrayList<>(Collections.singletonList(new Form.Field("name", "Name", true))));
    }

    @org.junit.Test
    public void filledSurveyPlayedAndCopySheetPushedToFilesAndDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File collects = folder.newFolder("Collects");
        manager.addPusher(new CloudPusher(app));
        manager.addPusher(new FileIoPusher(new DirectoryFileIoInterface()));

        String uri = "file://" + new File(folder.getRoot(), "survey.qcm").getAbsolutePath();
        QcmFile file = Quasatro.newQcmFile(uri);
        file.append(new Qcm(new Qcm.Question("Capital of France?")).addProposition(new Qcm.Proposition("Paris", true)));
        Form form = identityForm();
        Survey.create(file, new Survey.Definition()
                .setForm(form)
                .addRepository(new Repository("files", "file://" + collects.getAbsolutePath() + "/campaign1", FileIoPusher.ACCEPTED_ACCESS_TYPE))
                .addRepository(new Repository(null, "firebase://database/surveys/campaign1", null)));
        file.save();

        form.getField("name").setValue("Ada");

        List<PayLoad> completed = new ArrayList<>();
        manager.addPublishListener(new PushManager.PublishListener() {
            public void onPublishStarted(PayLoad payLoad) {
            }

            public void onPublishProgress(PayLoad payLoad) {
            }

            public void onPublishCompleted(PayLoad payLoad) {
                completed.add(payLoad);
            }
        });
        QRunner runner = QRunner.getInstance();
        assertNull(runner.prepare(uri, null, Test.ExerciseSubmissionType.simultaneously, null, null).getError());
        assertTrue(runner.start());
        runner.getTestManager().getCurrentTest().getExercise(0).setAnswer("paris");
        runner.finish();
        for (int i = 0; i < 100 && completed.isEmpty(); i++) {
            idle();
            Thread.sleep(20);
        }

        assertEquals(1, completed.size());
        assertTrue(((List) completed.get(0).getVariable(2)).isEmpty());
        File[] sheets = new File(collects, "campaign1").listFiles();
        assertEquals(1, sheets.length);
        assertTrue(sheets[0].getName().endsWith(FileIoPusher.EXTENSION));

        List<DataSnapshot> read = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference("surveys/campaign1").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                read.add(snapshot);
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        assertEquals(1, read.size());
        assertEquals(1, read.get(0).getChildrenCount());
    }

    @org.junit.Test
    public void repositoryWithoutAuthorityFailsThroughTheCallback() {
        List<Throwable> failures = new ArrayList<>();
        manager.addPusher(new CloudPusher(RuntimeEnvironment.getApplication()));
        PushOrder order = new PushOrder(new Repository(null, "firebase:/surveys/campaign1", null), null);

        assertNull(manager.push(order, new com.quasatro.survey.core.interfaces.Pusher.Callback() {
            public void onSuccess(com.quasatro.survey.core.engines.PushResult result) {
            }

            public void onError(com.quasatro.survey.core.interfaces.PushProcess.Error error) {
            }

            public void onFailed(Throwable error) {
                failures.add(error);
            }

            public void onFinish(int state) {
            }
        }));
        assertEquals(1, failures.size());
        assertFalse(failures.get(0) instanceof NullPointerException);
    }

    @org.junit.Test
    public void uriSchemeNamesTheCopySheetFilePusher() throws Exception {
        List<Integer> states = Collections.synchronizedList(new ArrayList<>());
        PushOrder order = new PushOrder("order-1", new Repository(null, "cps_file://collect", null), null);

        assertTrue(manager.push(order, new com.quasatro.survey.core.interfaces.Pusher.Callback() {
            public void onSuccess(com.quasatro.survey.core.engines.PushResult result) {
            }

            public void onError(com.quasatro.survey.core.interfaces.PushProcess.Error error) {
            }

            public void onFailed(Throwable error) {
            }

            public void onFinish(int state) {
                states.add(state);
            }
        }) instanceof com.quasatro.survey.core.utils.ThreadPushProcess);
        for (int i = 0; i < 100 && states.isEmpty(); i++)
            Thread.sleep(20);

        assertEquals(Collections.singletonList(com.quasatro.survey.core.utils.ThreadPushProcess.STATE_SUCCESS), states);
        assertTrue(new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Collects"), "order-1").exists());
    }

    @org.junit.Test
    public void thePushWorkerThatTheCodeStartsIsResolvedByThePlatform() {
        Application app = RuntimeEnvironment.getApplication();
        com.android.quasatro.survey.core.engines.PushWorker.start(app,
                com.android.quasatro.survey.core.engines.PushWorker.ACTION_COMMAND_SYNC_RESULT);
        android.content.Intent started = shadowOf(app).getNextStartedService();
        assertTrue(app.getPackageManager().resolveService(started, 0) != null);
    }
}
