package app.licence;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.quasatro.core.io.QPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BatchTaskTest {

    /** A package without a summary, so its copy fails. */
    private static QPackage packageWithoutSummary() {
        return (QPackage) Proxy.newProxyInstance(QPackage.class.getClassLoader(), new Class[]{QPackage.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    if (method.getName().equals("equals")) return proxy == args[0];
                    return null;
                });
    }

    @Test
    public void everyFailedCopyIsCountedAndTheBatchReportsAllFailed() throws Exception {
        QPackage first = packageWithoutSummary();
        QPackage second = packageWithoutSummary();
        Callable<List<QPackage>> job = () -> Arrays.asList(first, second);
        BatchTask task = new BatchTask();

        task.launch(job, "exports");
        task.getWorker().join(5000);

        BatchTask.BatchResult result = task.getResult();
        assertEquals(2, result.getErrorCount());
        assertEquals(Arrays.asList(first, second), result.getFailedPackages());
        assertEquals(111, result.getStatus());
    }
}
