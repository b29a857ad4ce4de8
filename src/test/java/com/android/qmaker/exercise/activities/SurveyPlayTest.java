package com.android.qmaker.exercise.activities;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quasatro.core.io.QcmFile;
import com.quasatro.survey.core.entities.Repository;
import com.quasatro.survey.core.entities.Survey;
import com.quasatro.survey.core.pushers.FileIoPusher;
import com.solrozo.qcm.engines.QcmMaker;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.android.qmaker.exercise.activities.PlayerTest.answer;
import static com.android.qmaker.exercise.activities.PlayerTest.await;
import static com.android.qmaker.exercise.activities.PlayerTest.finish;
import static com.android.qmaker.exercise.activities.PlayerTest.playDefault;
import static org.junit.Assert.assertEquals;

/**
 * A survey played as the app plays it; in its own class since it needs the engine that the
 * application starts (its pushers), which a process starts once.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyPlayTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void release() {
        new PlayerTest().release();
    }

    @Test
    public void playedSurveyPushesItsResult() throws Exception {
        promise.Promise engine = QcmMaker.ensureEngineStarted();
        for (int i = 0; i < 6 && !engine.isCompleted(); i++)
            await(engine::isCompleted);
        QcmFile file = PlayerTest.newPackage(folder.getRoot(), "survey");
        Survey.create(file, new Survey.Definition().setAnonymous(true)
                .addRepository(new Repository("files", "campaign1", FileIoPusher.ACCEPTED_ACCESS_TYPE))
                .addRepository(new Repository(null, "firebase://database/surveys/campaign1", null)));
        file.save();
        ExerciseActivity activity = playDefault(file);
        answer(activity, "paris");

        finish(activity);
        File collects = new File(QcmMaker.getWorkspaceStorage().getChildFile("Collects/"), "campaign1");
        await(() -> collects.listFiles() != null && collects.listFiles().length > 0);

        assertEquals(1, collects.listFiles().length);
        List<DataSnapshot> read = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference("surveys/campaign1").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                read.add(snapshot);
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        await(() -> !read.isEmpty());
        assertEquals(1, read.get(0).getChildrenCount());
    }
}
