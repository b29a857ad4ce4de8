/*
 * Deploys a demo quiz file bundled as a raw resource into a workspace cache directory, builds its
 * index, and records the deployed demo version in preferences so the same version is not copied
 * again. The static initialize builds the manager and starts a deployment only when storage read
 * permission is granted, the stored version is below DEMO_VERSION, and either nothing was ever
 * stored or the demo file already exists. Deployment runs as a process registered in a ProcessUnit
 * under the demo package id, so overlapping calls share one process. That same registration is
 * what isDemoDeploying queries.
 */
package com.solrozo.qcm.managers;

import android.Manifest;

import com.android.quasatro.core.memories.FileCache;
import com.android.quasatro.core.process.AdvancedThreadProcess;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.Analytics;
import com.istat.freedev.processor.Process;
import com.istat.freedev.processor.ProcessManager;
import com.istat.freedev.processor.utils.ProcessUnit;
import com.quasatro.core.io.QPackage;

import istat.android.base.tools.ToolKits;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DemoManager {

    /**
     * Preference key holding the demo version last deployed; when absent, the demo has never been
     * deployed.
     */
    public static final String ENTRY_LAST_KNOW_DEMO_VERSION = "last_know_demo_version";
    public static final int DEMO_VERSION = 8;
    public static final int STATE_SUCCEED = 0;
    public static final int STATE_FAILED = 1;
    public static final int STATE_UNCHANGED = 2;


    static final String DIR_WORKSPACE = "qcm-files";
    static final String NAME_FILE_DEMO = "Demo.qcm";

    static final String DEMO_PACKAGE_ID = "d9f890ee-677e-4d72-895d-f84813d5e150";

    /**
     * Written by the deployment callback and read through getState; volatile makes the callback's
     * write visible to other threads.
     */
    volatile int state;

    QcmMaker context;
    ProcessUnit processUnit;

    private DemoManager(QcmMaker context) {
        this.context = context;
        this.processUnit = new ProcessUnit();
    }

    public static final DemoManager initialize(QcmMaker context) {
        DemoManager demoManager = new DemoManager(context);
        demoManager.initialize();
        return demoManager;
    }

    /**
     * A null package gives false; otherwise only the summary id is compared with the demo id.
     */
    public boolean isDemoQpackage(QPackage qPackage) {
        return qPackage != null && DEMO_PACKAGE_ID.equals(qPackage.getSummary().getId());
    }

    /**
     * When execute throws because the id is already registered, a running DeployDemoProcess is
     * returned as is; any other process under that id is cancelled and the call recurses to
     * register a fresh one.
     */
    public DeployDemoProcess deployDemo() {
        DeployDemoProcess deployDemoProcess = new DeployDemoProcess();
        try {
            processUnit.execute(DEMO_PACKAGE_ID, deployDemoProcess);
        } catch (ProcessManager.ProcessException e) {
            e.printStackTrace();
            // a process is already registered under the demo id: reuse it or replace it
            Process process = processUnit.getProcessManager().getProcessById(DEMO_PACKAGE_ID);
            if (process instanceof DeployDemoProcess)
                return (DeployDemoProcess) process;
            else process.cancel();
            return deployDemo();
        }
        return deployDemoProcess;
    }

    private void initialize() {
        state = STATE_UNCHANGED;
        // Trace: nothing stored gives isFirstInit true (default -1) and version 0 < 8 (default 0),
        // so it deploys. A stored 5 deploys only if Demo.qcm still exists. A stored 8 skips,
        // leaving STATE_UNCHANGED.
        if (ToolKits.Software.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) && isNewEmbeddedDemoAvailable() && (isFirstInit() || isDemoAlreadyPresent())) {
            deployDemo().finish(new Process.PromiseCallback<Process>() {
                @Override
                public void onPromise(Process promise) {
                    state = promise.hasSucceed() ? STATE_SUCCEED : STATE_FAILED;
                }
            });
        }
    }

    public int getState() {
        return state;
    }

    private boolean isFirstInit() {
        // The -1 default, unlike the 0 default in isNewEmbeddedDemoAvailable, tells "never stored"
        // apart from any saved version.
        return context.getPreferences().loadInt(ENTRY_LAST_KNOW_DEMO_VERSION, -1) == -1;
    }

    private boolean isDemoAlreadyPresent() {
        FileCache cache = FileCache.newInstance(context, DIR_WORKSPACE);
        return cache.getFile(NAME_FILE_DEMO).exists();
    }

    private boolean isNewEmbeddedDemoAvailable() {
        return context.getPreferences().loadInt(ENTRY_LAST_KNOW_DEMO_VERSION, 0) < DEMO_VERSION;
    }

    public boolean isDemoDeploying() {
        return processUnit.getProcessManager().isRunning(DEMO_PACKAGE_ID);
    }

    public class DeployDemoProcess extends AdvancedThreadProcess<File, Exception> {

        @Override
        protected void run(Process<File, Exception>.ExecutionVariables variables) throws Exception {
            // Resolves the same workspace file that isDemoAlreadyPresent checks.
            FileCache cache = FileCache.newInstance(context, DIR_WORKSPACE);
            File qcmDemoFile = cache.getFile(NAME_FILE_DEMO);
            // Logs an analytics warning when the resolved file lies under the app's internal cache
            // directory.
            if (qcmDemoFile.getAbsolutePath().contains(context.getCacheDir().getAbsolutePath())) {
                Analytics.getInstance(context).logWarningExternalStorageDetected();
            }

            // The nested try/finally blocks close both streams even if copying throws; any
            // existing file is overwritten.
            InputStream in = context.getResources().openRawResource(R.raw.demo);
            try {
                FileOutputStream out = new FileOutputStream(qcmDemoFile);
                try {
                    istat.android.network.utils.ToolKits.Stream.copyStream(in, out, 4096);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            QcmMaker.reader().createQcmFileIndex(qcmDemoFile);
            // The version is saved only after the copy and the indexing succeed, so a failed run
            // leaves the old value and a later initialize can retry.
            context.getPreferences().save(ENTRY_LAST_KNOW_DEMO_VERSION, DEMO_VERSION);
            notifySucceed(qcmDemoFile);
        }

    }
}
