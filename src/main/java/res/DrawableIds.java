/*
 * Collects drawable resource IDs from R.drawable under one abstract holder with no behavior of its
 * own.
 */
package res;

public abstract class DrawableIds {
    /**
     * checkDialogIconId, dialogIconId and profileDialogIconId are drawable resources whose file
     * names end in _id; they are not view IDs from R.id.
     */
    public static final int checkDialogIconId = com.solrozo.qcm.R.drawable.check_dialog_icon_id;
    public static final int dialogIconId = com.solrozo.qcm.R.drawable.dialog_icon_id;
    public static final int expiringIcon = com.solrozo.qcm.R.drawable.expiring_icon;
    public static final int ic_migration = com.solrozo.qcm.R.drawable.ic_migration;
    public static final int lockedIcon = com.solrozo.qcm.R.drawable.locked_icon;
    public static final int pointsIcon = com.solrozo.qcm.R.drawable.points_icon;
    public static final int profileDialogIconId = com.solrozo.qcm.R.drawable.profile_dialog_icon_id;
    public static final int renewIcon = com.solrozo.qcm.R.drawable.renew_icon;
    public static final int trialIcon = com.solrozo.qcm.R.drawable.trial_icon;
}
