/*
 * Holds layout ids: nine lettered literals rising strictly from layoutA to layoutI, plus named
 * entries read from R.layout with snake_case names turned into camelCase.
 */
package app.resources;

/**
 * A different class from the resid.LayoutIds that AccessRestrictionOrchestrator imports; the
 * fields are non-final, so readers see any reassignment.
 */
public abstract class LayoutIds {
    public static int layoutA = 2131492900;

    public static int layoutB = 2131492914;

    public static int layoutC = 2131492919;

    public static int layoutD = 2131493031;

    public static int layoutE = 2131493076;

    public static int layoutF = 2131493176;

    public static int layoutG = 2131493178;

    public static int layoutH = 2131493179;

    public static int layoutI = 2131493180;

    /**
     * For example, activityQuiz reads R.layout.activity_quiz.
     */
    public static int activityQuiz = com.solrozo.qcm.R.layout.activity_quiz;
    public static int activityTrainer = com.solrozo.qcm.R.layout.activity_trainer;
    public static int exerciseItem = com.solrozo.qcm.R.layout.exercise_item;
    public static int exercisePage = com.solrozo.qcm.R.layout.exercise_page;
    public static int fieldItem = com.solrozo.qcm.R.layout.field_item;
    public static int fragmentExerciseDashboard = com.solrozo.qcm.R.layout.fragment_exercise_dashboard;
    public static int quizActionBar = com.solrozo.qcm.R.layout.quiz_action_bar;
    public static int quizPage = com.solrozo.qcm.R.layout.quiz_page;
    public static int undisplayableExercisePage = com.solrozo.qcm.R.layout.undisplayable_exercise_page;
}
