/*
 * Groups three dimension resource IDs from R.dimen; the abstract class is only a namespace for
 * these constants.
 */
package res;

public abstract class Dimensions {
    public static final int authorPhotoSize = com.solrozo.qcm.R.dimen.authorPhotoSize;
    public static final int subjectDescriptionTextSize = com.solrozo.qcm.R.dimen.subjectDescriptionTextSize;
    public static final int subjectTitleTextSize = com.solrozo.qcm.R.dimen.subjectTitleTextSize;
}
