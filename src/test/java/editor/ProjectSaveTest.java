/*
 * Round-trips quiz projects through Quasatro's save and read, using plain JUnit and a temporary
 * folder. One test builds a question with three propositions and compares labels, truth flags and
 * type after reopening. The other parses Q&A text with QxtParser, wraps the result in an
 * ImportResult, appends its zalmeRel to a new project and checks the saved file.
 */
package editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.quasatro.creator.entities.ImportResult;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.QxtParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.List;

public class ProjectSaveTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aNewProjectWithAQuestionAndThreePropositionsIsReopenedUnchanged() throws Exception {
        File file = new File(folder.getRoot(), "capitals.qcm");
        QcmFile project = Quasatro.newQcmFile(file);
        Qcm qcm = new Qcm(new Qcm.Question("Capital of Peru?"));
        qcm.addProposition(new Qcm.Proposition("Lima", true));
        qcm.addProposition(new Qcm.Proposition("Cusco", false));
        qcm.addProposition(new Qcm.Proposition("Arequipa", false));
        project.append(qcm);
        // Saving must come before reading, since the reopened project is read back from the file
        // on disk.
        Quasatro.save(project);

        QcmFile reopened = Quasatro.read(file);
        List<Qcm> qcms = reopened.getQuestionnaire().getQcms();
        assertEquals(1, qcms.size());
        Qcm read = qcms.get(0);
        assertEquals("Capital of Peru?", read.getQuestion().getLabel());
        assertEquals(3, read.getPropositionCount());
        // Propositions are compared by index, so their order must also survive the save.
        for (int i = 0; i < 3; i++) {
            assertEquals(qcm.getProposition(i).getLabel(), read.getProposition(i).getLabel());
            assertEquals(qcm.getProposition(i).isTruth(), read.getProposition(i).isTruth());
        }
        // The type is never set, so this checks that the default type survives as well.
        assertEquals(qcm.getType(), read.getType());
    }

    @Test
    public void aQandATextIsImportedAsQuestions() throws Exception {
        // The test expects the blank line to split the text into two questions, the "2) "
        // numbering to be dropped from the label, and "[x]" to mark Pacific as the right answer.
        String text = "Capital of Peru?\n+ Lima\n- Cusco\n- Arequipa\n\n2) Largest ocean?\n- Atlantic\n[x] Pacific\n";
        ImportResult result = new ImportResult(QxtParser.parse(text), null, null, "qxt");
        // contentLength counts the two parsed questions.
        assertEquals(2, result.contentLength());

        File file = new File(folder.getRoot(), "imported.qcm");
        QcmFile project = Quasatro.newQcmFile(file);
        // zalmeRel holds the parsed content of the ImportResult; appendAll adds each of its
        // questions, so the saved file must hold two.
        project.appendAll(result.zalmeRel);
        Quasatro.save(project);

        List<Qcm> qcms = Quasatro.read(file).getQuestionnaire().getQcms();
        assertEquals(2, qcms.size());
        assertEquals("Largest ocean?", qcms.get(1).getQuestion().getLabel());
        // Index 1 is Pacific, the option marked "[x]".
        assertTrue(qcms.get(1).getProposition(1).isTruth());
    }
}
