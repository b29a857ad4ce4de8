package com.solrozo.qcm.process;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.istat.freedev.processor.Process;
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
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(DeviceRunner.class)
public class EasyEstMigrationProcessTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A package that cannot be copied is told to the listeners as failed at its index, by both copying processes. */
    @Test
    public void aPackageThatCannotBeCopiedIsReportedFailed() throws Exception {
        final List<QPackage> packages = Collections.singletonList(newPackage(new File(folder.getRoot(), "capitals.qcm")));
        // The destination folder would sit under a plain file, so the copy cannot be written.
        String destination = folder.newFile("blocker").getAbsolutePath() + "/recovered";
        List<String> progress = new ArrayList<>();
        await(new MigrationUnit().proceedEasyEstMigration(packages, destination,
                new EasyEstMigrationProcess.ExecutionListener() {
                    public void onProgress(List<QPackage> data, QPackage current, int index, int state) {
                        progress.add(index + ":" + state);
                    }
                    public void onStart() { }
                    public void onSuccess(EasyEstMigrationProcess.ExecutionJournal journal) { }
                    public void onError(Exception error) { }
                    public void onFail(Throwable e) { }
                    public void onAborted() { }
                    public void onFinished(int state) { }
                }));
        MigrationProcess migration = new MigrationProcess();
        migration.progressionListeners.add((data, current, index, state) -> progress.add(index + ":" + state));
        await(new MigrationUnit().execute(migration, (Callable<List<QPackage>>) () -> packages, destination));
        assertEquals("[0:" + EasyEstMigrationProcess.ProgressionListener.STATE_FAILED
                + ", 0:" + MigrationProcess.ProgressionListener.STATE_FAILED + "]", progress.toString());
    }

    /** A package that cannot be saved back where it was read is told to the listeners as failed. */
    @Test
    public void aPackageThatCannotBeSavedIsReportedFailed() throws Exception {
        File quizzes = folder.newFolder("quizzes");
        QPackage read = newPackage(new File(quizzes, "capitals.qcm"));
        // The package's folder becomes a plain file, so the patched package cannot be saved.
        new File(quizzes, "capitals.qcm").delete();
        quizzes.delete();
        quizzes.createNewFile();
        CountDownLatch listening = new CountDownLatch(1);
        List<String> progress = new ArrayList<>();
        QuiziEstMigrationProcess process = new MigrationUnit().proceedQuiziEstMigration(
                QuiziEstMigrationProcess.TYPE_MIGRATION_PATCH_FOR_NEWEST_COMPATIBILITY, () -> {
                    listening.await();
                    return Collections.singletonList(read);
                });
        process.addProgressionListener((data, current, index, state) -> progress.add(index + ":" + state + ":" + (current == read)));
        listening.countDown();
        await(process);
        assertEquals("[0:" + QuiziEstMigrationProcess.ProgressionListener.STATE_FAILED + ":true]", progress.toString());
    }

    private static QPackage newPackage(File source) throws Exception {
        QcmFile file = Quasatro.newQcmFile("file://" + source.getAbsolutePath());
        file.setTitle("Capitals");
        file.append(new Qcm(new Qcm.Question("Capital of Cameroon?"))
                .addProposition(new Qcm.Proposition("Yaounde", true)));
        file.save();
        return QcmMaker.reader().read(source);
    }

    private static void await(Process<?, ?> process) throws InterruptedException {
        boolean[] finished = {false};
        process.finish(p -> finished[0] = true);
        for (int i = 0; i < 300 && !finished[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }
}
