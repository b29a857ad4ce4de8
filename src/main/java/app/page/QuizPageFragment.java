/*
 * Builds and runs one quiz page. For multi-proposition or select-type questions it creates its own
 * proposition list as the answer input; otherwise it uses the base class's input and may turn on a
 * missing-character indicator on a keyboard view. Style and state come from providers when they
 * are set, and fresh defaults otherwise. On start it schedules a scroll toward the comment unless
 * correction mode is on. When a question is shown it schedules the question sound and rechecks the
 * test state when that task runs.
 */
package app.page;

import app.adapter.PropositionAdapter;

import app.util.CommonUtils;

import android.os.Bundle;

import com.android.quasatro.core.uis.views.ExerciseKeyboardView;
import com.android.quasatro.core.uis.views.QuizPropositionView;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import exercise.ExerciseView;

import app.resources.LayoutIds;

import app.util2.StringUtils;

public class QuizPageFragment extends ExercisePageFragment {
    @Override
    protected QuizActivity.PlayerSettings getStyle() {
        // The provider's result is cast, so it must be a QuizActivity.PlayerSettings or the cast
        // throws ClassCastException; with no provider a new default is created on every call.
        return (QuizActivity.PlayerSettings) (activityStyleProvider != null ? activityStyleProvider.getExerciseView() : QuizActivity.PlayerSettings.createPlayerSettings());
    }

    @Override
    protected QuizActivity.QuizState getStyleSheet() {
        // The same pattern as getStyle: the provider's state is cast to QuizState, or a new
        // default is built each call.
        return (QuizActivity.QuizState) (styleSheetProvider != null ? styleSheetProvider.getExerciseState() : QuizActivity.QuizState.createQuizState());
    }
    @Override
    public void onStart() {
        // Read before super.onStart() runs, so the comment decision uses the mode at entry.
        boolean correctionMode = isCorrectionMode();
        super.onStart();
        if(!correctionMode){
            Exercise exercise = getExercise();
            if(exercise != null && exercise.hasComment()){
                // The scroll happens half a second later, so showComment checks again that the
                // fragment is still attached.
                postDelayed(()->showComment(), 500);
            }
        }
    }

    @Override
    protected ExerciseView createInputView() {
        final QuizActivity.PlayerSettings settings = getStyle();

        Exercise exercise  = getExercise();

        if(exercise == null)
            return null;

        Qcm qcm = exercise.getQcm();

        if(qcm == null)
            return null;

        int correctionMode = getPackage().getSummary().getConfig().getShowCorrectionMode();
        // Only show-correction mode 0 displays the good answer during correction; any other value
        // hides it.
        boolean displayGoodAnswerOnCorrection = correctionMode == 0;

        String qType = qcm.getType();
        // "auto" uses the list only with two or more propositions, so an "auto" question with
        // exactly one proposition falls through to the base input view; "select_all" and
        // "select_each" always use the list.
        if(("auto".equals(qType) && exercise.getPropositionCount() > 1) || "select_all".equals(qType) || "select_each".equals(qType) ) {
            // Smart input defaults to true when the extra is absent, unlike the keyboard branch
            // below, which defaults to alwaysCheckBox.
            boolean smartInputEnable = qcm.getExtras().getBoolean("quasatro_allow_smart_input", true);
            final QuizPropositionView view = new QuizPropositionView(getContext());
            view.setImageLoader(getImageLoader());
            view.setInputMode(2);
            view.setSmartInputEnable(smartInputEnable);
             view.setDisplayGoodAnswerOnCorrection(displayGoodAnswerOnCorrection);
            view.setOnItemViewClickListener(itemClickListener);
            view.setDisplayCorrectionSuspenseDuration(settings.getSuspenseDuration());
            // The multiple flag comes from the question type; the choice mode itself is NONE.
            view.setChoiceMode(PropositionAdapter.ChoiceMode.NONE, qcm.isTypeMultiple());
            ExerciseActivity.ThemeStyle holder = getStyleSheet();
            if(holder != null){
                Float textSize = holder.getAnswerProposalsTextSize();
                // The text size is applied only when the style sheet supplies one; otherwise the
                // view keeps its own size.
                if(textSize != null)
                    view.setTextSize(textSize);
            }
            return view;
        }

        ExerciseView view = super.createInputView();
        // Only keyboard views are adjusted; any other base view is returned unchanged.
        if(view instanceof ExerciseKeyboardView) {

            // The indicator is decided only for a single proposition; with more, the view keeps
            // its default.
            if (qcm.getPropositionCount() == 1) {
                boolean smartInputEnable = qcm.getExtras().getBoolean("quasatro_allow_smart_input", alwaysCheckBox);
                Qcm.Proposition proposition = qcm.getProposition(0);
                boolean printable = CommonUtils.isPrintableText(proposition.getLabel());
                // only exact ("equals") or unspecified evaluation shows the missing character count
                boolean exactEval = "equals".equals(proposition.getEvalType()) || proposition.getEvalType() == null;
                ((ExerciseKeyboardView) view).setMissingAnswerCharacterCountIndicatorEnable(smartInputEnable && printable && exactEval);
            }
        }

        return view;
    }

    @Override
    public void onShowQuestion() {
        super.onShowQuestion();
        final QuizActivity.PlayerSettings settings = getStyle();
        // The sound is scheduled only when a controller exists and the question has a non-empty
        // sound URI; settings are read now but checked one second later.
        if(questionSoundController != null && !StringUtils.isEmpty(getQuestion().getSoundUri())){
            handler.postDelayed(() -> playQuestionSound(settings), 1000);
        }
    }

    private void showComment() {
        if (getContext() != null && isAdded()) {
            // Scrolls down 130 pixels. The guard matters because this runs from a delayed task,
            // when the fragment may already be detached.
            scrollView.smoothScrollBy(0, 130);
        }
    }

    /**
     * Runs from the task posted in onShowQuestion, using the settings captured at that moment.
     */
    private void playQuestionSound(QuizActivity.PlayerSettings settings) {
        if(settings.isReplayEnabled()) {
            // Rechecked when the delayed task runs: it plays only if enabled, a controller exists,
            // no test manager is attached or the test is running, and the test is not paused.
            if (questionSoundController != null && (getTestManager() == null || isTestRunning()) && !isTestPaused()) {
                questionSoundController.play();
            }
        }
    }

    /**
     * Uses the default quiz layout.
     */
    public static QuizPageFragment newInstance(int pageNumber, boolean alwaysCheckBox ){
        return newInstanceWithLayout(pageNumber, alwaysCheckBox, null);
    }

    /**
     * A null layoutId selects LayoutIds.quizPage. The page number and flag are set on the fields
     * and also stored in the arguments bundle.
     */
    public static QuizPageFragment newInstanceWithLayout(int pageNumber, boolean alwaysCheckBox, Integer layoutId){
        QuizPageFragment fragment = new QuizPageFragment();
        fragment.alwaysCheckBox = alwaysCheckBox;
        fragment.pageNumber = pageNumber;
        Bundle args = new Bundle();
        args.putInt("layout_id", layoutId != null ? layoutId : LayoutIds.quizPage);
        args.putInt("pageNumber", pageNumber);
        args.putBoolean("alwaysCheckBox", alwaysCheckBox);
        fragment.setArguments(args);
        return fragment;
    }
}
