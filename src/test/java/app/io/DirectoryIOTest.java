package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import androidx.core.content.FileProvider;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QcmFile;
import com.quasatro.survey.core.engines.PushResult;
import com.quasatro.survey.core.entities.PushOrder;
import com.quasatro.survey.core.entities.Repository;
import com.quasatro.survey.core.interfaces.PushProcess;
import com.quasatro.survey.core.interfaces.Pusher;
import com.quasatro.survey.core.pushers.FileIoPusher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DirectoryIOTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aCopySheetPushedThroughTheDirectoryLandsAsAFileInsideIt() throws Exception {
        File root = folder.newFolder("Collects");
        PushOrder order = new PushOrder("order-1", new Repository("local", "", FileIoPusher.ACCEPTED_ACCESS_TYPE), new CopySheet());
        BlockingQueue<Integer> states = new ArrayBlockingQueue<>(1);
        new FileIoPusher(new DirectoryIO(root, false)).push(order, new Pusher.Callback() {
            public void onSuccess(PushResult result) {
            }

            public void onError(PushProcess.Error error) {
            }

            public void onFailed(Throwable error) {
                error.printStackTrace();
            }

            public void onFinish(int state) {
                states.add(state);
            }
        });
        assertEquals(Integer.valueOf(1), states.poll(10, TimeUnit.SECONDS));
        File written = new File(root, "order-1" + FileIoPusher.EXTENSION);
        assertTrue(written.exists());
        assertEquals(order.getCopySheet().toString(), new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aReadOnlyDirectoryRefusesWritesAndDeletesButReads() throws Exception {
        File root = folder.newFolder("ro");
        File kept = new File(root, "kept.cps");
        Files.write(kept.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        DirectoryIO io = new DirectoryIO(root, true);
        assertTrue(io.exists("kept.cps"));
        assertFalse(io.delete("kept.cps"));
        assertTrue(kept.exists());
        assertEquals(IOInterface.FLAG_READ, io.getSupportedOperationFlags("kept.cps"));
        try {
            io.getWriter(new QSystem(io).packageBuilder().setUri("other.cps").create());
            fail();
        } catch (QException expected) {
        }
    }

    @Test
    public void deletingAnEntryOfAPackageBehindAContentUriKeepsThePackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "capitals.qcm");
        QcmFile project = Quasatro.newQcmFile(file);
        project.append(new Qcm(new Qcm.Question("Capital of Peru?")).addProposition(new Qcm.Proposition("Lima", true)));
        Quasatro.save(project);
        try (FileSystem zip = FileSystems.newFileSystem(file.toPath())) {
            Files.write(zip.getPath("map.png"), new byte[]{1, 2, 3});
        }
        String uri = FileProvider.getUriForFile(app, "com.solrozo.qcm.provider.file", file) + "#map.png";

        ZipContentIoInterface io = new ZipContentIoInterface(app);
        assertTrue(io.delete(uri));
        assertFalse(io.exists(uri));
        assertTrue(file.exists());
    }
}
