/*
 * Holds integer view identifiers as public static fields, with no methods, so other code reads
 * them without making an instance. Two groups are fixed integer literals, and the last group
 * copies its values from R.id when the class is initialized. No field is final, so any code may
 * reassign one, and every later reader then sees the new value.
 */
package app.resources;

/**
 * Being abstract, with only static members, the class serves purely as a holder and needs no
 * instance.
 */
public abstract class ViewIds {
    /**
     * The 25 viewIdUpper fields are literals, so they keep their value whatever R.id holds. Their
     * values rise strictly from A to Y, for example 2131297072 then 2131297074, so no two are
     * equal.
     */
    public static int viewIdUpperA = 2131297072;

    public static int viewIdUpperB = 2131297074;

    public static int viewIdUpperC = 2131297080;

    public static int viewIdUpperD = 2131297081;

    public static int viewIdUpperE = 2131297083;

    public static int viewIdUpperF = 2131297103;

    public static int viewIdUpperG = 2131297110;

    public static int viewIdUpperH = 2131297120;

    public static int viewIdUpperI = 2131297134;

    public static int viewIdUpperJ = 2131297279;

    public static int viewIdUpperK = 2131297287;

    public static int viewIdUpperL = 2131297305;

    public static int viewIdUpperM = 2131297306;

    public static int viewIdUpperN = 2131297314;

    public static int viewIdUpperO = 2131297317;

    public static int viewIdUpperP = 2131297334;

    public static int viewIdUpperQ = 2131297336;

    public static int viewIdUpperR = 2131297340;

    public static int viewIdUpperS = 2131297341;

    public static int viewIdUpperT = 2131297342;

    public static int viewIdUpperU = 2131297344;

    public static int viewIdUpperV = 2131297345;

    public static int viewIdUpperW = 2131297346;

    public static int viewIdUpperX = 2131297347;

    public static int viewIdUpperY = 2131297351;

    /**
     * The 26 viewId fields A to Z also rise strictly, from 2131296318 to 2131297057. Even the
     * largest of them is below the smallest viewIdUpper value, 2131297072, so all 51 literals are
     * distinct. Keeping them distinct stops two names from matching the same identifier in an
     * equality test.
     */
    public static int viewIdA = 2131296318;

    public static int viewIdB = 2131296365;

    public static int viewIdC = 2131296432;

    public static int viewIdD = 2131296444;

    public static int viewIdE = 2131296473;

    public static int viewIdF = 2131296505;

    public static int viewIdG = 2131296513;

    public static int viewIdH = 2131296547;

    public static int viewIdI = 2131296586;

    public static int viewIdJ = 2131296606;

    public static int viewIdK = 2131296607;

    public static int viewIdL = 2131296608;

    public static int viewIdM = 2131296609;

    public static int viewIdN = 2131296610;

    public static int viewIdO = 2131296612;

    public static int viewIdP = 2131296676;

    public static int viewIdQ = 2131296677;

    public static int viewIdR = 2131296744;

    public static int viewIdS = 2131296796;

    public static int viewIdT = 2131296858;

    public static int viewIdU = 2131296891;

    public static int viewIdV = 2131296892;

    public static int viewIdW = 2131296894;

    public static int viewIdX = 2131297002;

    public static int viewIdY = 2131297042;

    public static int viewIdZ = 2131297057;

    /**
     * These 45 fields each copy an R.id value once, at class initialization. Reassigning a field
     * here later does not change R.id. Because the fields are not final, they are not constant
     * expressions and cannot serve as switch case labels; compare them with if and == instead.
     */
    public static int actionButton = com.solrozo.qcm.R.id.actionButton;
    public static int checkBox = com.solrozo.qcm.R.id.checkBox;
    public static int commentImage = com.solrozo.qcm.R.id.commentImage;
    public static int commentImageContainer = com.solrozo.qcm.R.id.commentImageContainer;
    public static int commentImageProgress = com.solrozo.qcm.R.id.commentImageProgress;
    public static int commentLabel = com.solrozo.qcm.R.id.commentLabel;
    public static int commentMediaDivider = com.solrozo.qcm.R.id.commentMediaDivider;
    public static int commentSoundContainer = com.solrozo.qcm.R.id.commentSoundContainer;
    public static int composedCount = com.solrozo.qcm.R.id.composedCount;
    public static int contentLayout = com.solrozo.qcm.R.id.contentLayout;
    public static int correctionContainer = com.solrozo.qcm.R.id.correctionContainer;
    public static int currentPosition = com.solrozo.qcm.R.id.currentPosition;
    public static int duration = com.solrozo.qcm.R.id.duration;
    public static int exerciseList = com.solrozo.qcm.R.id.exerciseList;
    public static int fieldInput = com.solrozo.qcm.R.id.fieldInput;
    public static int fieldInputLayout = com.solrozo.qcm.R.id.fieldInputLayout;
    public static int gestureArea = com.solrozo.qcm.R.id.gestureArea;
    public static int inputContainer = com.solrozo.qcm.R.id.inputContainer;
    public static int itemRoot = com.solrozo.qcm.R.id.itemRoot;
    public static int magnifierHint = com.solrozo.qcm.R.id.magnifierHint;
    public static int menuReview = com.solrozo.qcm.R.id.menuReview;
    public static int menuStop = com.solrozo.qcm.R.id.menuStop;
    public static int navigationButton = com.solrozo.qcm.R.id.navigationButton;
    public static int notProspectedCount = com.solrozo.qcm.R.id.notProspectedCount;
    /**
     * The field name differs from its source: propositionImage reads R.id.image, so a search for
     * the R.id name will not reach it under this name.
     */
    public static int propositionImage = com.solrozo.qcm.R.id.image;
    /**
     * The same applies here: propositionSoundButton reads R.id.sound rather than an identically
     * named R.id member.
     */
    public static int propositionSoundButton = com.solrozo.qcm.R.id.sound;
    public static int prospectedCount = com.solrozo.qcm.R.id.prospectedCount;
    public static int questionImage = com.solrozo.qcm.R.id.questionImage;
    public static int questionImageContainer = com.solrozo.qcm.R.id.questionImageContainer;
    public static int questionImageProgress = com.solrozo.qcm.R.id.questionImageProgress;
    public static int questionLabel = com.solrozo.qcm.R.id.questionLabel;
    public static int questionSoundContainer = com.solrozo.qcm.R.id.questionSoundContainer;
    public static int quizArrow = com.solrozo.qcm.R.id.quizArrow;
    public static int quizRoot = com.solrozo.qcm.R.id.quizRoot;
    public static int ratingText = com.solrozo.qcm.R.id.ratingText;
    public static int scrollView = com.solrozo.qcm.R.id.scrollView;
    public static int soundLoadingView = com.solrozo.qcm.R.id.soundLoadingView;
    public static int soundPlayButton = com.solrozo.qcm.R.id.soundPlayButton;
    public static int soundSeekBar = com.solrozo.qcm.R.id.soundSeekBar;
    public static int timeLeft = com.solrozo.qcm.R.id.timeLeft;
    public static int timeProgress = com.solrozo.qcm.R.id.timeProgress;
    public static int timerLayer = com.solrozo.qcm.R.id.timerLayer;
    public static int timerText = com.solrozo.qcm.R.id.timerText;
    public static int title = com.solrozo.qcm.R.id.title;
    /**
     * As the last field, touchArea is assigned after every other one during static initialization,
     * which follows the order in the source.
     */
    public static int touchArea = com.solrozo.qcm.R.id.touchArea;
}
