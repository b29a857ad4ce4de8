/*
 * Exercises the application class under Robolectric through a test subclass. The tests create a
 * project in the app-directory engine, check that the default marks policy is registered, and
 * check that location strings map to the system registered for their scheme. Each test starts from
 * fresh statics because the @After step unregisters the application's system providers and clears
 * its static instance.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.io.QProject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = QuasatroAppTest.App.class)
public class QuasatroAppTest {
    /**
     * Supplies the two values the application class needs: a fixed key and the package name of the
     * Robolectric application.
     */
    public static class App extends QuasatroApp {
        @Override
        protected String getAppKey() {
            return "test";
        }

        @Override
        public String getPackageId() {
            return RuntimeEnvironment.getApplication().getPackageName();
        }
    }

    @After
    public void forgetTheApplication() throws Exception {
        // A device runs one application: the next test's sandbox must not see this one through the statics.
        java.lang.reflect.Field providers = Quasatro.class.getDeclaredField("qSystemProviders");
        providers.setAccessible(true);
        ((List<?>) providers.get(null)).removeIf(provider -> provider.getClass().getName().startsWith(QuasatroApp.class.getName()));
        QuasatroApp.instance = null;
    }

    @Test
    public void aProjectCreatedInTheAppDirectoryIsListedAndReadBackThroughItsSystem() throws Exception {
        ProjectEngine engine = QuasatroApp.getAppDirEngine();
        QcmFile created = engine.createProject("Geography");
        assertNotNull(created);
        List<QProject> projects = engine.getProjects();
        // Exactly one project is expected, so the app directory must start empty in each sandbox.
        assertEquals(1, projects.size());
        assertEquals("Geography", projects.get(0).getSummary().getTitle());
        assertSame(engine.getSystem(), Quasatro.resolveQSystem(projects.get(0).getUriString()));
        assertEquals(true, engine.isNameTaken("Geography"));
    }

    @Test
    public void theDefaultMarksPolicyIsRegisteredWithItsDescription() {
        com.quasatro.core.interfaces.MarksPolicyDefinition definition = QuasatroApp.getAppDirEngine().getMarksPolicyRegistry()
                .get(com.quasatro.core.interfaces.MarksPolicyDefinition.DEFAULT.getDescription());
        assertNotNull(definition);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.android.qmaker.core.R.string.rating_policy_marks_per_success_description, "1"),
                definition.getDescription());
    }

    @Test
    public void locationsAreMappedToTheSystemOfTheirScheme() {
        QSystem raw = Quasatro.resolveQSystem("raw://quasatro/demo.qcm");
        assertSame(QuasatroApp.getRawEngine().getSystem(), raw);
        assertNull(Quasatro.resolveQSystem("ftp://example.invalid/quiz.qcm"));
    }
}
