package editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.quasatro.creator.activities.EditorActivity;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.engines.QcmMaker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EditorSessionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    static Qcm question(String label, String truth, String... others) {
        Qcm qcm = new Qcm(new Qcm.Question(label));
        qcm.addProposition(new Qcm.Proposition(truth, true));
        for (String other : others)
            qcm.addProposition(new Qcm.Proposition(other, false));
        return qcm;
    }

    File file;

    // A two-question project opened the way the app opens it: QcmMaker's editor launcher.
    EditorActivity openEditor() throws Exception {
        file = new File(folder.getRoot(), "capitals.qcm");
        QcmFile project = Quasatro.newQcmFile(file);
        project.append(question("Capital of Peru?", "Lima", "Cusco"));
        project.append(question("Largest ocean?", "Pacific", "Atlantic"));
        Quasatro.save(project);

        boolean[] ready = new boolean[1];
        QcmMaker.getInstance().ensureComponentsReady().onComplete(result -> ready[0] = true);
        idleUntil(() -> ready[0]);
        QcmMaker.getInstance().newEditorLauncher().setPackageFile(project).launch(RuntimeEnvironment.getApplication());
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, started[0]).setup().get();
        idleUntil(() -> editor.getCount() == 2);
        return editor;
    }

    @Test
    public void theEditorOpensTheProjectFromItsLauncher() throws Exception {
        EditorActivity editor = openEditor();
        assertEquals(2, editor.getCount());
    }
}
