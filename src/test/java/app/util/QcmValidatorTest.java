package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.callbacks.LoadListener;

import com.quasatro.core.entities.Qcm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QcmValidatorTest {

    @Test
    public void anAsyncCheckReportsTheFailureOnTheCallingThread() throws Exception {
        List<Object> heard = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        Thread worker = QcmValidator.checkPackageAsync(null, new LoadListener<Object>() {
            @Override
            public void onError(Throwable error) {
                heard.add(error);
                threads.add(Thread.currentThread());
            }

            @Override
            public void onFinished(boolean success) {
                heard.add(success);
            }
        });
        worker.join(5000);
        assertTrue(heard.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, heard.size());
        QcmValidator.ValidationException error = (QcmValidator.ValidationException) heard.get(0);
        assertEquals(1000, error.getIssue(0).getErrorCode());
        assertEquals(Boolean.FALSE, heard.get(1));
        assertEquals(Looper.getMainLooper().getThread(), threads.get(0));
    }

    @Test
    public void aColumnPairWithNeitherLabelNorMediaIsTrimmed() {
        Qcm qcm = new Qcm(new Qcm.Question("Match the capitals"))
                .addProposition(new Qcm.Proposition("France", true))
                .addProposition(new Qcm.Proposition("Paris", true))
                .addProposition(new Qcm.Proposition("", true))
                .addProposition(new Qcm.Proposition("", true));
        qcm.setType("match_all_column");

        assertEquals(2, QcmValidator.trimPropositions(qcm));
        assertEquals(2, qcm.getPropositions().size());
        assertEquals("France", qcm.getPropositions().get(0).getLabel());
        assertEquals("Paris", qcm.getPropositions().get(1).getLabel());
    }
}
