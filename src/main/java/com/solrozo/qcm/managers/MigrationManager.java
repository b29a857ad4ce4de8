/*
 * Starts migration processes through one shared MigrationUnit and records each finish in the
 * MigrationManager preference store. The two global migrations supply their package lists through
 * a Callable. The EasyEst one uses every package from QcmMaker.qpm() and writes to a recovered
 * folder, while the QuiziEst one uses every editor project. Both record a finish state, the
 * version code and the time when their process finishes. The per-package QuiziEst migration
 * records nothing and instead invalidates in the editor each package in the result.
 */
package com.solrozo.qcm.managers;

import com.android.quasatro.core.memories.FileCache;
import app.core.QuasatroApp;
import app.storage.PreferenceStore;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.process.EasyEstMigrationProcess;
import com.solrozo.qcm.process.MigrationUnit;
import com.solrozo.qcm.process.QuiziEstMigrationProcess;
import com.istat.freedev.processor.Process;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class MigrationManager {

    static final String PREF_ENTRY_LAST_MIGRATION_FINISH_STATE = "last_migration_finish_state";
    static final String PREF_ENTRY_LAST_MIGRATION_VERSION_CODE = "last_migration_version_code";
    static final String PREF_ENTRY_LAST_MIGRATION_FINISH_TIME = "last_migration_finish_time";
    static final String TAG = "MigrationManager";
    static final String DIR_RECOVERED = "recovered";
    static MigrationManager instance;

    MigrationUnit processUnit;

    public MigrationManager() {
        processUnit = new MigrationUnit();
    }

    /**
     * Creates the shared instance on first call; the public constructor still allows separate
     * instances, each with its own MigrationUnit.
     */
    public static MigrationManager getInstance() {
        if (instance == null) {
            instance = new MigrationManager();
        }
        return instance;
    }

    public MigrationUnit getProcessUnit() {
        return processUnit;
    }

    public EasyEstMigrationProcess proceedEasyEstGlobalMigration(final EasyEstMigrationProcess.ExecutionListener listener) {

        final EasyEstMigrationProcess process = getProcessUnit().proceedEasyEstMigration(new Callable<List<QPackage>>() {

            @Override
            public List<QPackage> call() throws Exception {
                return QcmMaker.qpm().list();
            }
        }, FileCache.newInstance(QcmMaker.getInstance(), DIR_RECOVERED).getRootDir().getAbsolutePath(), listener);
        process.finish(new Process.PromiseCallback<Process>() {
            @Override
            public void onPromise(Process promise) {


                // Records the result's state, or the fixed value 111 when the process produced no
                // result.
                notifyMigrationCompleted(process.getResult() != null ? process.getResult().getState() : 111);

            }
        });

        return process;
    }

    public QuiziEstMigrationProcess proceedQuiziEstGlobalMigration(final int inputSource) {


        final QuiziEstMigrationProcess process = getProcessUnit().proceedQuiziEstMigration(inputSource, new Callable<List<QPackage>>() {


            @Override
            public List<QPackage> call() {
                List<QPackage> packageList = new ArrayList<>();
                // Each QProject is added directly to a List<QPackage>, so QProject is a QPackage
                // subtype.
                for (QProject p : QcmMaker.editor().list())
                    packageList.add(p);

                return packageList;
            }
        });


        process.finish(new Process.PromiseCallback<Process>() {
            @Override
            public void onPromise(Process promise) {
                notifyMigrationCompleted(process.getResult() != null ? process.getResult().getState() : 111);
            }
        });
        return process;
    }

    /**
     * Packages arrive as varargs and are wrapped with Arrays.asList, so a call with none gives an
     * empty list.
     */
    public QuiziEstMigrationProcess proceedQuiziEstMigration(final int inputSource, final QPackage... packages) {


        final QuiziEstMigrationProcess process = getProcessUnit().proceedQuiziEstMigration(inputSource, new Callable<List<QPackage>>() {


            @Override
            public List<QPackage> call() {
                return Arrays.<QPackage>asList(packages);
            }
        });

        if (process != null)
            process.then(new Process.PromiseCallback<QuiziEstMigrationProcess.ExecutionJournal>() {
                @Override
                public void onPromise(QuiziEstMigrationProcess.ExecutionJournal promise) {

                    for (QPackage ip : promise.getData()) {
                        QcmMaker.editor().invalidate(ip);
                    }
                }
            });

        return process;
    }

    /**
     * Also stores the fixed version code 23 and the current time in milliseconds; the three
     * getters below return -1 when nothing has been recorded.
     */
    public void notifyMigrationCompleted(int state) {
        PreferenceStore preferences = QuasatroApp.getStorage(TAG);
        preferences.save(PREF_ENTRY_LAST_MIGRATION_FINISH_STATE, state);
        preferences.save(PREF_ENTRY_LAST_MIGRATION_VERSION_CODE, 23);
        preferences.save(PREF_ENTRY_LAST_MIGRATION_FINISH_TIME, System.currentTimeMillis());

    }

    public int getLastMigrationVersionCode() {
        return QuasatroApp.getStorage(TAG).loadInt(PREF_ENTRY_LAST_MIGRATION_VERSION_CODE, -1);
    }

    public int getLastMigrationFinishState() {
        return QuasatroApp.getStorage(TAG).loadInt(PREF_ENTRY_LAST_MIGRATION_FINISH_STATE, -1);
    }

    public long getLastMigrationFinishTime() {
        return QuasatroApp.getStorage(TAG).loadLong(PREF_ENTRY_LAST_MIGRATION_FINISH_TIME, -1);
    }


}
