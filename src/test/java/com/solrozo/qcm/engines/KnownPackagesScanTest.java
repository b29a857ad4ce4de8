package com.solrozo.qcm.engines;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import app.engine.DemoFileDeployer;
import app.engine.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.DeviceRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(DeviceRunner.class)
@Config(application = QcmMaker.class)
public class KnownPackagesScanTest {

    // A scan of the known packages only (flag 0x200), with no result filter: the packages that the engine
    // knows (here the demo that the start deployed) reach the scan's listener.
    @Test
    public void aScanOfTheKnownPackagesHandsThemToTheListener() throws Exception {
        QcmMaker maker = (QcmMaker) RuntimeEnvironment.getApplication();
        shadowOf(maker).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        QcmMakerStartTest.idleUntil(() -> maker.getAccountState() != null, 30000);
        DemoFileDeployer.DemoTask task = maker.getAccountState().getDemoTask();
        QcmMakerStartTest.idleUntil(task::isCompleted, 30000);
        assertTrue(task.isSuccess());

        List<List> heard = new ArrayList<>();
        FileManager.ScanListener listener = (packages, complete, sign) -> heard.add(packages);
        QcmMaker.getFileManager().scanWorkspace(0x200, null, new ArrayList(), listener);
        QcmMakerStartTest.idleUntil(() -> !heard.isEmpty(), 30000);
        assertFalse(heard.isEmpty());
        assertFalse(heard.get(0).isEmpty());
    }
}
