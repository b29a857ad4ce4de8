/*
 * Maps string ids to public static int fields: three lettered literal series plus a block read
 * from the generated R.string class. No field is final, so readers pick up the value at run time
 * instead of a copy fixed when they were compiled.
 */
package app.resources;

/**
 * Abstract and holding only static members, so it is used through the class name and never
 * instantiated directly; a reassignment of any field is seen by every later reader.
 */
public abstract class StringIds {
    /**
     * In the upper series, values rise strictly with the letter, from stringIdUpperA, exactly one
     * above stringIdZ, up to stringIdUpperZ.
     */
    public static int stringIdUpperA = 2131952521;

    public static int stringIdUpperB = 2131952527;

    public static int stringIdUpperC = 2131952530;

    public static int stringIdUpperD = 2131952573;

    public static int stringIdUpperE = 2131952692;

    public static int stringIdUpperF = 2131952698;

    public static int stringIdUpperG = 2131952710;

    public static int stringIdUpperH = 2131952711;

    public static int stringIdUpperI = 2131952790;

    public static int stringIdUpperJ = 2131952839;

    public static int stringIdUpperK = 2131952860;

    public static int stringIdUpperL = 2131952861;

    public static int stringIdUpperM = 2131952863;

    public static int stringIdUpperN = 2131952865;

    public static int stringIdUpperO = 2131952866;

    public static int stringIdUpperP = 2131952885;

    public static int stringIdUpperQ = 2131952935;

    public static int stringIdUpperR = 2131953103;

    public static int stringIdUpperS = 2131953148;

    public static int stringIdUpperT = 2131953549;

    public static int stringIdUpperU = 2131953601;

    public static int stringIdUpperV = 2131953647;

    public static int stringIdUpperW = 2131953648;

    public static int stringIdUpperX = 2131953699;

    public static int stringIdUpperY = 2131953700;

    public static int stringIdUpperZ = 2131953701;

    /**
     * The lower series is declared interleaved with the 0 series, so source order is not value
     * order: stringIdA through stringIdZ rise strictly, and all of them lie below the upper
     * series.
     */
    public static int stringIdA = 2131951679;

    /**
     * The 0 series runs only from A0 to O0, rises strictly and lies above stringIdUpperZ. Since
     * the three series rise strictly and occupy separate ranges, no two lettered fields share a
     * value.
     */
    public static int stringIdA0 = 2131953714;

    public static int stringIdB = 2131951685;

    public static int stringIdB0 = 2131953743;

    public static int stringIdC = 2131951689;

    public static int stringIdC0 = 2131953758;

    public static int stringIdD = 2131951841;

    public static int stringIdD0 = 2131953777;

    public static int stringIdE = 2131951847;

    public static int stringIdE0 = 2131953790;

    public static int stringIdF = 2131951852;

    public static int stringIdF0 = 2131953794;

    public static int stringIdG = 2131951870;

    public static int stringIdG0 = 2131953796;

    public static int stringIdH = 2131951874;

    public static int stringIdH0 = 2131953846;

    public static int stringIdI = 2131951895;

    public static int stringIdI0 = 2131953858;

    public static int stringIdJ = 2131951902;

    public static int stringIdJ0 = 2131953859;

    public static int stringIdK = 2131952024;

    public static int stringIdK0 = 2131953864;

    public static int stringIdL = 2131952146;

    public static int stringIdL0 = 2131953869;

    public static int stringIdM = 2131952179;

    public static int stringIdM0 = 2131953880;

    public static int stringIdN = 2131952180;

    public static int stringIdN0 = 2131953882;

    public static int stringIdO = 2131952280;

    public static int stringIdO0 = 2131953895;

    /**
     * From here on the lower series continues alone, because stringIdP to stringIdZ have no 0
     * partner.
     */
    public static int stringIdP = 2131952281;

    public static int stringIdQ = 2131952292;

    public static int stringIdR = 2131952371;

    public static int stringIdS = 2131952384;

    public static int stringIdT = 2131952398;

    public static int stringIdU = 2131952415;

    public static int stringIdV = 2131952420;

    public static int stringIdW = 2131952430;

    public static int stringIdX = 2131952434;

    public static int stringIdY = 2131952451;

    /**
     * stringIdZ is the largest lower-series value, and stringIdUpperA follows it by exactly one.
     */
    public static int stringIdZ = 2131952520;

    /**
     * The named entries copy R.string fields with identical names and are listed alphabetically;
     * their values are not written here, so they follow whatever the generated class holds.
     */
    public static int actionUnavailable = com.solrozo.qcm.R.string.actionUnavailable;
    public static int answerCorrect = com.solrozo.qcm.R.string.answerCorrect;
    public static int answerHint = com.solrozo.qcm.R.string.answerHint;
    public static int answerPending = com.solrozo.qcm.R.string.answerPending;
    public static int answerWrong = com.solrozo.qcm.R.string.answerWrong;
    public static int appendButtonLabel = com.solrozo.qcm.R.string.appendButtonLabel;
    public static int autoSwipeStatus = com.solrozo.qcm.R.string.autoSwipeStatus;
    public static int correctionMode1Text = com.solrozo.qcm.R.string.correctionMode1Text;
    public static int correctionModeOtherText = com.solrozo.qcm.R.string.correctionModeOtherText;
    public static int elapsedTimeLabel = com.solrozo.qcm.R.string.elapsedTimeLabel;
    public static int emptyPolicyDescription = com.solrozo.qcm.R.string.emptyPolicyDescription;
    public static int emptyQuestionLabel = com.solrozo.qcm.R.string.emptyQuestionLabel;
    public static int errorOccurred = com.solrozo.qcm.R.string.errorOccurred;
    public static int exerciseLoadError = com.solrozo.qcm.R.string.exerciseLoadError;
    public static int exerciseTreated = com.solrozo.qcm.R.string.exerciseTreated;
    public static int finish = com.solrozo.qcm.R.string.finish;
    public static int finishReview = com.solrozo.qcm.R.string.finishReview;
    public static int finishRunning = com.solrozo.qcm.R.string.finishRunning;
    public static int finishTest = com.solrozo.qcm.R.string.finishTest;
    public static int infinite = com.solrozo.qcm.R.string.infinite;
    public static int negativeButtonLabel = com.solrozo.qcm.R.string.negativeButtonLabel;
    public static int negativeButtonLabelCorrectionMode1 = com.solrozo.qcm.R.string.negativeButtonLabelCorrectionMode1;
    public static int negativeButtonLabelNotDismissable = com.solrozo.qcm.R.string.negativeButtonLabelNotDismissable;
    public static int neutralButtonLabel = com.solrozo.qcm.R.string.neutralButtonLabel;
    public static int nextExercise = com.solrozo.qcm.R.string.nextExercise;
    public static int noRatingPolicyHint = com.solrozo.qcm.R.string.noRatingPolicyHint;
    public static int noRatingPolicyText = com.solrozo.qcm.R.string.noRatingPolicyText;
    public static int positiveButtonLabel = com.solrozo.qcm.R.string.positiveButtonLabel;
    public static int questionSkipped = com.solrozo.qcm.R.string.questionSkipped;
    public static int ratingPolicyLabel = com.solrozo.qcm.R.string.ratingPolicyLabel;
    public static int replayNegativeText = com.solrozo.qcm.R.string.replayNegativeText;
    public static int restart = com.solrozo.qcm.R.string.restart;
    public static int resultDialogTitle = com.solrozo.qcm.R.string.resultDialogTitle;
    public static int scoreLabel = com.solrozo.qcm.R.string.scoreLabel;
    public static int showCorrectionLabel = com.solrozo.qcm.R.string.showCorrectionLabel;
    public static int skipQuestion = com.solrozo.qcm.R.string.skipQuestion;
    public static int testNotStarted = com.solrozo.qcm.R.string.testNotStarted;
    public static int testNotStartedMessage = com.solrozo.qcm.R.string.testNotStartedMessage;
    /**
     * trainerAction closes the alphabetical block; each field name in it equals its R.string name,
     * with no case change.
     */
    public static int trainerAction = com.solrozo.qcm.R.string.trainerAction;
}
