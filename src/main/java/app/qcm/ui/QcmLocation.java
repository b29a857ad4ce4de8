package app.qcm.ui;

import com.quasatro.core.entities.Qcm;

/**
 * Locates one entity of a question for a media request and packs it into a single int: the
 * request type (0 capture or record, 1 pick), the target entity (0 question, 1 proposition,
 * 2 comment), its index and the media type (0 image, 1 sound).
 */
public class QcmLocation {
    public final int type, target, childIndex, mediaType;

    public QcmLocation(int type, int target, int childIndex, int mediaType) {
        this.type = type;
        this.target = target;
        this.childIndex = childIndex;
        this.mediaType = mediaType;
    }

    public static QcmLocation of(Qcm qcm, Qcm.QcmEntity entity, int type, int mediaType) {
        int target = 0, childIndex = 0;
        // Any other entity keeps target 0 and child 0.
        if (entity instanceof Qcm.Question) {
            target = 0;
        } else if (entity instanceof Qcm.Proposition) {
            target = 1;
            childIndex = qcm.indexOfProposition((Qcm.Proposition) entity);
        } else if (entity instanceof Qcm.Comment) {
            target = 2;
            childIndex = qcm.indexOfComment((Qcm.Comment) entity);
        }

        return new QcmLocation(type, target, childIndex, mediaType);
    }

    /**
     * Inverse of encode when target is 0-9, childIndex 0-99 and mediaType 0-9. For example, 12051
     * gives type 1, target 2, child 5, media type 1.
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

        return new QcmLocation(parts[0], parts[1], parts[2], parts[3]);
    }

    /**
     * Fields out of range spill into their neighbours: child 0 with media type 12 decodes as
     * child 1, media type 2. A type above 214748 overflows int.
     */
    public int encode() {
        return type * 10000 + target * 1000 + childIndex * 10 + mediaType;
    }
}
