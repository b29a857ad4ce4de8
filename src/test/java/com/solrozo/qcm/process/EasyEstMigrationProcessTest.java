package com.solrozo.qcm.process;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.engines.QcmMaker;

import host.DeviceRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(DeviceRunner.class)
public class EasyEstMigrationProcessTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A package that cannot be copied is told to the listeners as failed at its index. */
    @Test
    public void aPackageThatCannotBeCopiedIsReportedFailed() throws Exception {
        File source = new File(folder.getRoot(), "capitals.qcm");
        QcmFile file = Quasatro.newQcmFile("file://" + source.getAbsolutePath());
        file.setTitle("Capitals");
        file.append(new Qcm(new Qcm.Question("Capital of Cameroon?"))
                .addProposition(new Qcm.Proposition("Yaounde", true)));
        file.save();
        // The destination folder would sit under a plain file, so the copy cannot be written.
        String destination = folder.newFile("blocker").getAbsolutePath() + "/recovered";
        List<String> progress = new ArrayList<>();
        boolean[] finished = {false};
        new MigrationUnit().proceedEasyEstMigration(Collections.<QPackage>singletonList(QcmMaker.reader().read(source)), destination,
                new EasyEstMigrationProcess.ExecutionListener() {
                    public void onProgress(List<QPackage> data, QPackage current, int index, int state) {
                        progress.add(index + ":" + state);
                    }
                    public void onStart() { }
                    public void onSuccess(EasyEstMigrationProcess.ExecutionJournal journal) { }
                    public void onError(Exception error) { }
                    public void onFail(Throwable e) { }
                    public void onAborted() { }
                    public void onFinished(int state) {
                        finished[0] = true;
                    }
                });
        for (int i = 0; i < 300 && !finished[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        assertEquals("[0:" + EasyEstMigrationProcess.ProgressionListener.STATE_FAILED + "]", progress.toString());
    }
}
