package com.android.qmaker.core.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QProject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QEditorTest {

    @Test
    public void projectIsCreatedCopiedUnderANewIdAndListed() throws Exception {
        QEditor editor = new QEditor(RuntimeEnvironment.getApplication());
        QProject project = editor.newProject("Capitals");
        project.append(new Qcm(new Qcm.Question("Capital of Cameroon?"))
                .addProposition(new Qcm.Proposition("Yaounde", true)));
        editor.save(project);
        assertTrue(editor.exists("capitals"));

        String copyUri = editor.copy(editor.edit(project.getUriString()), "Capitals 2", "copy-id");

        QProject copy = editor.edit(copyUri);
        assertEquals("Capitals 2", copy.getSummary().getTitle());
        assertEquals("copy-id", copy.getSummary().getId());
        assertEquals(project.getSummary().getId(), copy.getSummary().getStringExtra("base_qid"));
        assertEquals(1, copy.getQuestionnaire().getQcms().size());
        assertNotEquals(project.getSummary().getId(), copy.getSummary().getId());
        List<QProject> projects = editor.list();
        assertEquals(2, projects.size());
    }

    @Test
    public void renamedProjectMovesToItsNewName() throws Exception {
        QEditor editor = new QEditor(RuntimeEnvironment.getApplication());
        QProject project = editor.newProject("Draft");

        assertTrue(editor.rename(project, "Final"));

        assertFalse(editor.exists("draft"));
        assertTrue(editor.exists("final"));
        assertEquals("Final", editor.edit(editor.getUri("Final")).getSummary().getTitle());
    }
}
