package app.qcm.ui;

import com.quasatro.core.entities.Qcm;

/**
 * Locates one entity in a questionnaire and packs it into a single int.
 */
public class QcmLocation {
    public final int qcmIndex, type, childIndex, choice;

    public QcmLocation(int qcmIndex, int type, int childIndex, int choice) {
        this.qcmIndex = qcmIndex;
        this.type = type;
        this.childIndex = childIndex;
        this.choice = choice;
    }

    public static QcmLocation of(Qcm qcm, Qcm.QcmEntity entity, int qcmIndex, int choiceIndex) {
        int type = 0, childIndex = 0;
        // Types: 0 question, 1 proposition, 2 comment. Any other entity keeps type 0 and child 0.
        if (entity instanceof Qcm.Question) {
            type = 0;
        } else if (entity instanceof Qcm.Proposition) {
            type = 1;
            childIndex = qcm.indexOfProposition((Qcm.Proposition) entity);
        } else if (entity instanceof Qcm.Comment) {
            type = 2;
            childIndex = qcm.indexOfComment((Qcm.Comment) entity);
        }

        QcmLocation result = new QcmLocation(qcmIndex, type, childIndex, choiceIndex);

        return result;
    }

    /**
     * Inverse of encode when type is 0-9, childIndex 0-99 and choice 0-9. For example, 32051 gives
     * qcm 3, type 2, child 5, choice 1.
     */
    public static QcmLocation decode(int hashCode) {
        int[] measures = new int[]{10000, 1000, 10, 1};
        int[] parts = new int[4];
        int remainder = hashCode;
        for (int i = 0; i < measures.length; i++) {
            int measure = measures[i];
            parts[i] = remainder / measure;
            remainder -= parts[i] * measure;
        }

        QcmLocation result = new QcmLocation(parts[0], parts[1], parts[2], parts[3]);
        return result;
    }

    /**
     * Fields out of range spill into their neighbours: child 0 with choice 12 decodes as child 1,
     * choice 2. A qcmIndex above 214748 overflows int.
     */
    public int encode() {
        return qcmIndex * 10000 + type * 1000 + childIndex * 10 + choice;
    }
}
