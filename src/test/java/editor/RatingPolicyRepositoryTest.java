/*
 * Checks, under Robolectric with a plain Application, how the rating-policy repository keeps its
 * list across reopenings. It starts with six seeded definitions. A definition chosen from it
 * survives being written into a saved project and read back. Adding one makes a fresh repository
 * see seven, and deleting one leaves five. Each check of persistence builds a second repository
 * from the same context or reads the saved file again.
 */
package editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.SimpleRatingPolicy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RatingPolicyRepositoryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aScoringPolicyChosenIsKeptInTheProject() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RatingPolicyRepository repository = new RatingPolicyRepository(context);
        List policies = repository.findAll();
        assertEquals(6, policies.size());

        // findAll returns a raw List, so the entry is cast; any seeded entry would do, the test
        // only needs one that came from the repository.
        RatingPolicyDefinition chosen = (RatingPolicyDefinition) policies.get(2);
        File file = new File(folder.getRoot(), "scored.qcm");
        QcmFile project = Quasatro.newQcmFile(file);
        Qcm qcm = new Qcm(new Qcm.Question("Capital of Peru?"));
        qcm.addProposition(new Qcm.Proposition("Lima", true));
        qcm.addProposition(new Qcm.Proposition("Cusco", false));
        project.append(qcm);
        project.getSummary().getConfig().setRatingPolicyDefinition(chosen);
        Quasatro.save(project);

        // The definition is read back from the file, not from the in-memory project, so it has
        // gone through save and load; its type is asserted on its own as well as by equality.
        RatingPolicyDefinition kept = Quasatro.read(file).getSummary().getConfig().getRatingPolicyDefinition();
        assertEquals(chosen, kept);
        assertEquals(chosen.getType(), kept.getType());
    }

    @Test
    public void seededPoliciesAreNotNewButLaterOnesAre() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RatingPolicyRepository repository = new RatingPolicyRepository(context);
        RatingPolicyDefinition seeded = (RatingPolicyDefinition) repository.findAll().get(0);
        // As asserted here and below, contains is false for a seeded definition and true for one
        // added afterwards.
        assertFalse(repository.contains(seeded));

        // The sleep makes the custom definition be built at least 5 ms after the repository was
        // seeded.
        Thread.sleep(5);
        RatingPolicyDefinition custom = SimpleRatingPolicy.createDefinitionAllOrNothing(3.0)
                .buildUpon().setTitle("three or nothing").build();
        repository.add(custom);
        assertTrue(repository.contains(custom));
        // A fresh repository reads the stored list again, so seven means the add outlived this
        // instance.
        assertEquals(7, new RatingPolicyRepository(context).findAll().size());
    }

    @Test
    public void aDeletedPolicyIsGoneOnReopen() {
        Context context = RuntimeEnvironment.getApplication();
        RatingPolicyRepository repository = new RatingPolicyRepository(context);
        RatingPolicyDefinition first = (RatingPolicyDefinition) repository.findAll().get(0);
        // delete takes the repository's key for the entry, cast to String, and reports success; a
        // reopened repository then holds five of the six seeded entries.
        assertTrue(repository.delete((String) repository.getKey(first)));
        assertEquals(5, new RatingPolicyRepository(context).findAll().size());
    }
}
