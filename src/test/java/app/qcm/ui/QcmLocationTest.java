/*
 * Round-trips media locations through encode and decode and checks which fields survive. Plain
 * JUnit is used, with no Android runtime.
 */
package app.qcm.ui;

import static org.junit.Assert.assertEquals;

import com.quasatro.core.entities.Qcm;

import org.junit.Test;

public class QcmLocationTest {

    @Test
    public void aSoundPickedForAPropositionComesBackToThatProposition() {
        Qcm qcm = new Qcm(new Qcm.Question("Which are fruits?"));
        qcm.addProposition(new Qcm.Proposition("Apple", true));
        qcm.addProposition(new Qcm.Proposition("Stone", false));
        qcm.addProposition(new Qcm.Proposition("Pear", true));

        // Traced: the proposition at index 2 comes back with target 1 and childIndex 2, and the
        // two int arguments come back as type and mediaType.
        QcmLocation location = QcmLocation.decode(QcmLocation.of(qcm, qcm.getProposition(2), 1, 1).encode());

        assertEquals(1, location.type);
        assertEquals(1, location.target);
        assertEquals(2, location.childIndex);
        assertEquals(1, location.mediaType);
    }

    @Test
    public void aPictureCapturedForTheQuestionTargetsTheQuestion() {
        Qcm qcm = new Qcm(new Qcm.Question("Where is Lima?"));
        QcmLocation location = QcmLocation.decode(QcmLocation.of(qcm, qcm.getQuestion(), 0, 0).encode());
        assertEquals(0, location.type);
        assertEquals(0, location.target);
        assertEquals(0, location.mediaType);
    }

    @Test
    public void aCommentIsTargetedByItsIndex() {
        Qcm qcm = new Qcm(new Qcm.Question("Capital of Peru?"));
        qcm.addComment("first");
        qcm.addComment("second");
        Qcm.Comment second = qcm.getComments().get(1);
        // The target code follows the element kind: 0 for the question above, 1 for a proposition
        // and 2 for a comment. childIndex is the comment's position in its list, here 1.
        QcmLocation location = QcmLocation.decode(QcmLocation.of(qcm, second, 1, 0).encode());
        assertEquals(2, location.target);
        assertEquals(1, location.childIndex);
    }
}
