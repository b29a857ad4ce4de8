/*
 * Shows one exercise of a test as a page. The page looks up the exercise by page number from the
 * host, picks a proposition view that suits the question type, and fills in the question text,
 * comment, picture and sound. It reports answer changes and scrolling back to the host. onAttach
 * takes its collaborators from the host context: exercise provider, package holder, media player
 * provider, speller, test runner and listener. Each of these stays null when the host does not
 * implement that interface. onCreate decides validity and layout; onViewCreated then binds the
 * views, builds the proposition panel, fills the content and schedules a text resize 200 ms later.
 * While a test runs, focus calls add up the time spent on the exercise, and the page registers
 * with the QRunner singleton so it can pause its question audio.
 */
package com.android.qmaker.exercise.pages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.android.qmaker.core.engines.AndroidQuasatro;
import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.quasatro.core.interfaces.ExerciseHandler;
import com.android.quasatro.core.interfaces.ExerciseHolder;
import com.android.quasatro.core.interfaces.ExerciseStateChangeListener;
import com.android.quasatro.core.interfaces.Focusable;
import com.android.quasatro.core.interfaces.MediaPlayerProvider;
import com.android.quasatro.core.interfaces.TestRunner;
import com.android.qmaker.core.uis.adapters.PropositionAdapter;
import com.android.qmaker.core.uis.dialogs.AudioPlayerDialog;
import com.android.qmaker.core.uis.dialogs.DialogFactory;
import com.android.qmaker.core.uis.dialogs.PictureDialog;
import com.android.quasatro.core.uis.pages.BasicPage;
import com.android.qmaker.core.uis.presenters.AudioPlayerPresenter;
import com.android.qmaker.core.uis.views.EnumerationPropositionView;
import com.android.qmaker.core.uis.views.ExercisePropositionRecycleView;
import com.android.qmaker.core.uis.views.ExercisePropositionSmartEdiText;
import com.android.qmaker.core.uis.views.FillInBlankPropositionRecyclerView;
import com.android.qmaker.core.uis.views.JumbledSentencePropositionRecyclerView;
import com.android.qmaker.core.uis.views.JumbledWordPropositionRecyclerView;
import com.android.qmaker.core.uis.views.MatchColumnPropositionView;
import com.android.qmaker.core.uis.views.OrderablePropositionRecyclerView;
import com.android.qmaker.core.uis.views.SpeechRecognitionPropositionEditText;
import com.android.qmaker.core.utils.BuildTools;
import com.android.qmaker.exercise.R;
import com.android.qmaker.exercise.interfaces.ExerciseSpeller;
import com.android.qmaker.exercise.interfaces.QpackageHolder;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.ExerciseProvider;
import com.quasatro.core.io.QPackage;

import istat.android.base.tools.ToolKits;
import istat.android.base.utils.ImageLoader;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Of the runner state callbacks, only the pause callback does any work; the others do nothing and
 * return false.
 */
public class ExercisePage extends BasicPage
        implements
        ExerciseStateChangeListener,
        ExerciseHolder,
        View.OnClickListener, Focusable, QpackageHolder, QRunner.StateListener {

    /**
     * Bundle keys shared by newInstance arguments, onSaveInstanceState and checkRestoreState.
     * Stored bundles depend on these string values, not on the constant names.
     */
    protected static final String EXTRA_SMART_CHOOSER_ENABLE = "alwaysCheckBox";
    protected static final String EXTRA_SCROLLING_HEIGHT = "arrowDownEnable";
    protected static final String EXTRA_CORRECTION_MODE = "correctionMode";
    protected static final String EXTRA_RESTORE_COUNT = "restoreCount";
    protected static final String EXTRA_PAGE_NUMBER = "pageNumber";
    protected static final String EXTRA_PAGE_IS_VALID = "isValid";

    View layoutPicture, pictureProgressBar;
    ImageView img_picture;
    TextView txt_question_label;
    TextView txt_comment_label;
    View audioPlayerView;
    ViewGroup inf_qcm;
    MediaPlayerProvider mediaPlayerProvider;
    ExerciseSpeller exerciseSpeller;
    /**
     * Default for smart input, used only when the qcm extras lack "quasatro_allow_smart_input".
     */
    boolean smartChooserEnable = false;
    boolean correctionMode = false;
    /**
     * Grows by one each time checkRestoreState reads a non-null bundle.
     */
    protected int restoreCount = 0;
    NestedScrollView scrollView;
    /**
     * Stays -1 until newInstance or a restore sets it; getExercise passes it unchanged to the
     * exercise provider.
     */
    protected int pageNumber = -1;
    /**
     * Decides the layout in onCreate and gates fillPageContent and speaking; it is saved so a
     * restored page keeps the same layout.
     */
    protected boolean valid = false;
    String scrollerHeight;
    /**
     * Bundle last passed to checkRestoreState; a non-null value means restoring mode.
     */
    Bundle savedState;
    QpackageHolder qpackageHolder;
    ExerciseProvider exerciseProvider;
    ExerciseHandler exerciseHandler;
    ExercisePageStateListener mExerciseListener;
    ImageLoader mResImageLoader;
    AudioPlayerPresenter questionAudioPlayerPresenter;
    /**
     * Main-thread handler for delayed UI work; onDetach clears all its pending callbacks.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    TestRunner testRunner;
    boolean focused = false;
    /**
     * Set by the first requestFocus and never cleared in this class, unlike focused.
     */
    boolean prospected = false;
    /**
     * -1 means the question text size has not been recorded yet; resizeQuestionLabelText fills it
     * the first time it shrinks the text.
     */
    float defaultTextSize = -1;

    /**
     * Sets the fields directly and also stores them as arguments, so a page recreated from
     * arguments alone gets the same number and flag back through checkRestoreState.
     */
    public static ExercisePage newInstance(int pageNumber, boolean alwaysCheckBox) {
        ExercisePage page = new ExercisePage();
        page.smartChooserEnable = alwaysCheckBox;
        page.pageNumber = pageNumber;
        Bundle extras = new Bundle();
        extras.putInt(ExercisePage.EXTRA_PAGE_NUMBER, pageNumber);
        extras.putBoolean(ExercisePage.EXTRA_SMART_CHOOSER_ENABLE, alwaysCheckBox);
        page.setArguments(extras);
        return page;
    }

    /**
     * Fragment lifecycle calls onAttach before this method, so the exercise provider is already
     * available to getExercise here. Validity is computed before checkRestoreState runs, so on
     * first creation it uses the pageNumber set by newInstance.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            valid = savedInstanceState.getBoolean(EXTRA_PAGE_IS_VALID, false);
        } else {
            Exercise exercise = getExercise();
            if (exercise != null) valid = BuildTools.isValid(exercise.getQcm());
        }
        // An invalid page gets the error layout; fillPageContent then returns at once because
        // valid is false.
        setContentView(valid ? R.layout.page_exercise : R.layout.page_exercise_error);
        // On first creation the arguments act as the restore bundle. They hold no restore count,
        // so restoreCount becomes 0 + 1 = 1; a later restore from saved state 1 gives 2.
        checkRestoreState(savedInstanceState == null ? getArguments() : savedInstanceState);
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Returns null when no exercise can be resolved, for example when there is no provider.
     */
    public String getExerciseId() {
        return getExercise() != null ? getExercise().getId() : null;
    }

    /**
     * Each collaborator is assigned only if the host implements its interface. mExerciseListener
     * and qpackageHolder are later used without a null check, so the page expects the host to
     * implement those two.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ExercisePageStateListener)
            mExerciseListener = (ExercisePageStateListener) context;
        if (context instanceof ExerciseProvider) exerciseProvider = (ExerciseProvider) context;
        if (context instanceof QpackageHolder) qpackageHolder = (QpackageHolder) context;
        if (context instanceof MediaPlayerProvider)
            mediaPlayerProvider = (MediaPlayerProvider) context;
        if (context instanceof ExerciseSpeller)
            exerciseSpeller = (ExerciseSpeller) context;
        if (context instanceof TestRunner)
            this.testRunner = (TestRunner) context;
    }

    /**
     * Dropping pending runnables keeps the delayed onPageReady and posted audio starts from
     * running after the page is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txt_question_label = findViewById(R.id.txt_question);
        txt_comment_label = findViewById(R.id.txt_comment);
        img_picture = findViewById(R.id.img_picture);
        scrollView = findViewById(R.id.scrollView);
        layoutPicture = findViewById(R.id.layoutPicture);
        pictureProgressBar = findViewById(R.id.pictureProgressBar);
        audioPlayerView = findViewById(R.id.audioPlayerView);
        // The panel is built only when no handler exists yet, so a second onViewCreated on the
        // same instance keeps the existing handler.
        if (exerciseHandler == null) preparePropositionPanel();
        // Links found in the comment text become tappable.
        txt_comment_label.setLinksClickable(true);
        txt_comment_label.setAutoLinkMask(Linkify.ALL);
        // A tap reads the exercise aloud through the speller. A long press shows the exercise id
        // and vibrates for 90 ms.
        txt_question_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startExerciseSpeaking();
            }
        });
        txt_question_label.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                toast(getExerciseId());
                ToolKits.Hardware.vibrate(getActivity(), 90);
                return true;
            }
        });
        // View.setOnScrollChangeListener exists only from API 23. Older versions get no scroll
        // forwarding here until scroll() installs the NestedScrollView listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) scrollView.setOnScrollChangeListener(new
         View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                mExerciseListener.onPageScroll(scrollView);
            }
        });
        img_picture.setOnClickListener(this);
        // Runs after the panel is built, so the handler exists when it receives the exercise and
        // this page as its state listener.
        fillPageContent();
        // The 200 ms delay lets the views be measured, because resizeQuestionLabelText reads their
        // heights.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onPageReady();
            }
        }, 200);
    }

    /**
     * Any exception while choosing, adding or refreshing the handler goes to
     * onErrorPreparingProposal. That includes a null handler returned when the exercise or qcm is
     * missing. exerciseHandler keeps whatever value was assigned before the failure.
     */
    private void preparePropositionPanel() {
        inf_qcm = findViewById(R.id.inf_qcm);
        try {
            exerciseHandler = chooseMostSuitablePropositionContainerType();
            ViewGroup.LayoutParams layoutParams= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            inf_qcm.addView((View) exerciseHandler, layoutParams);
            exerciseHandler.refresh();
        } catch (Exception e) {
            onErrorPreparingProposal(e);
        }
    }

    /**
     * Puts a centred red message in the proposition container, but only while the activity exists
     * and is not finishing. Errors raised while showing it are only printed.
     */
    private void onErrorPreparingProposal(Exception e) {
        try {
            if (e != null)
                e.printStackTrace();

            if (getActivity() != null && !getActivity().isFinishing()) {
                TextView textView = new TextView(getActivity());
                textView.setVisibility(View.VISIBLE);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(20);
                textView.setTextColor(getResources().getColor(R.color.red_quizzer));
                textView.setText(R.string.message_something_gone_wrong);
                ViewGroup.LayoutParams layoutParams= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                inf_qcm.addView(textView, layoutParams);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns early for an invalid page or a missing exercise or question. The comment text is
     * always set, even to null, which clears it.
     */
    private void fillPageContent() {
        if (!valid) return;
        Exercise exercise = getExercise();
        if (exercise == null) return;
        Qcm.Question question = exercise.getQuestion();
        if (question == null) return;
        String questionLabel = question.getLabel();
        Qcm.Comment comment = exercise.getFirstComment();
        String commentlabel = comment != null ? comment.getLabel() : null;
        txt_comment_label.setText(commentlabel);
        // The handler receives the exercise and this listener only when the exercise has
        // propositions.
        if (exerciseHandler != null && exercise.hasProposition()) {
            exerciseHandler.setExercise(getExercise());
            exerciseHandler.setExerciseStateChangeListener(this);
        }

        // A non-empty label is turned into a sentence ending with "?" and also becomes the page
        // title. An empty label keeps its place in the layout (INVISIBLE, not GONE) at text size
        // 10.
        if (!TextUtils.isEmpty(questionLabel)) {
            questionLabel = ToolKits.Word.toSentence(questionLabel, "?");
            txt_question_label.setVisibility(View.VISIBLE);
            txt_question_label.setText(questionLabel);
            setTitle(questionLabel);
        } else {
            txt_question_label.setTextSize(10);
            txt_question_label.setVisibility(View.INVISIBLE);
        }

        // The picture and audio sections are hidden when their URI is empty. The null checks cover
        // layouts that lack those views.
        if (layoutPicture != null) {
            if (!TextUtils.isEmpty(question.getImageUri())) {
                displayQuestionPicture(question);
            } else layoutPicture.setVisibility(View.GONE);
        }

        if (audioPlayerView != null) {
            if (!TextUtils.isEmpty(question.getSoundUri())) {
                prepareAudioPlayer(question);
            } else audioPlayerView.setVisibility(View.GONE);
        }

    }

    /**
     * The media player is obtained lazily through a Callable and is null when there is no media
     * player provider. The player loops and is bound to the seek bar, toggle button and progress
     * indicator inside audioPlayerView.
     */
    private void prepareAudioPlayer(final Qcm.Question question) {
        try {
            questionAudioPlayerPresenter = new AudioPlayerPresenter.Builder().setMediaPlayer(new Callable<MediaPlayer>() {
                @Override
                public MediaPlayer call() throws Exception {
                    return mediaPlayerProvider != null ? mediaPlayerProvider.getMediaPlayer(question.getSoundUri()) : null;
                }
            }).setLooping(true).setSeekBarId(R.id.seekBar).setTogglePlayButtonId(R.id.actionButton).setPreparingIndicatorViewId(R.id.progressBar).setTargetView(audioPlayerView).create(getActivity());
            // On KitKat and older, the play button is replaced by a caution dialog. The runner is
            // paused while the dialog shows and resumed when it completes.
            if (audioPlayerView != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                View actionButton = audioPlayerView.findViewById(R.id.actionButton);
                if (actionButton == null) return;
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        QRunner.getInstance().pause();
                        DialogFactory.showObsoleteAndroidVersionCautionDialog(getActivity(), getString(R.string.message_android_v_obsolete_can_not_play_sound), new CompletionListener<Integer>() {
                            @Override
                            public void onComplete(Integer result) {
                                QRunner.getInstance().resume();
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            // If building the player fails, the player view is hidden so no broken controls remain
            // visible.
            e.printStackTrace();
            if (audioPlayerView != null) audioPlayerView.setVisibility(View.GONE);
        }
    }

    /**
     * Assumes getExercise is non-null; it throws when no exercise can be resolved.
     */
    protected Qcm.Question getQuestion() {
        return getExercise().getQuestion();
    }

    /**
     * Every field that checkRestoreState reads back is written here, together with validity, which
     * onCreate reads directly.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_SMART_CHOOSER_ENABLE, smartChooserEnable);
        outState.putString(EXTRA_SCROLLING_HEIGHT, scrollerHeight);
        outState.putBoolean(EXTRA_CORRECTION_MODE, correctionMode);
        outState.putInt(EXTRA_RESTORE_COUNT, restoreCount);
        outState.putInt(EXTRA_PAGE_NUMBER, pageNumber);
        outState.putBoolean(EXTRA_PAGE_IS_VALID, valid);
        super.onSaveInstanceState(outState);
    }

    /**
     * True when the content is taller than the scroll view plus an eighth of its height; for
     * example, an 800 px view needs content over 900 px.
     */
    @Deprecated
    public boolean canScroll() {
        LinearLayout mainLayout = findViewById(R.id.lyt_scrl_base_page);
        NestedScrollView scrollView = findViewById(R.id.scrollView);
        return mainLayout != null && scrollView != null &&
                mainLayout.getHeight() > (scrollView.getHeight() + (scrollView.getHeight() / 8));
    }

    /**
     * Index 0 is true when the content is taller than the viewport plus a tenth (800 px view: over
     * 880 px). Index 1 is true when scrollY is at least a quarter of getMaxScrollAmount. Both are
     * false when either view is missing.
     */
    public boolean[] getScrollState() {
        LinearLayout mainLayout = findViewById(R.id.lyt_scrl_base_page);
        NestedScrollView scrollView = findViewById(R.id.scrollView);
        return mainLayout != null && scrollView != null ? new boolean[]{mainLayout.getHeight() > (scrollView.getHeight() + (scrollView.getHeight() / 10)), scrollView.getScrollY() >= (scrollView.getMaxScrollAmount() / 4)} : new boolean[]{false, false};
    }

    /**
     * Installs the NestedScrollView scroll listener, which works on every API level, then toggles
     * position. Beyond 100 px it returns to the top, otherwise it goes to the bottom. The result
     * reports whether scrollY is below 100 when the method returns.
     */
    public boolean scroll() {
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                mExerciseListener.onPageScroll(v);
            }
        });
        System.out.println("scrollY=" + scrollView.getScrollY() + ", h=" + getView().getHeight() + ", scH=" + getView().getHeight() + ", maxScroll" + scrollView.getMaxScrollAmount() + ", limit=" + 100);
        if (scrollView.getScrollY() > 100) scrollView.scrollTo(0, 0);
        else scrollView.fullScroll(View.FOCUS_DOWN);
        return scrollView.getScrollY() < 100;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Assumes the exercise resolves; it throws otherwise.
     */
    public List<Qcm.Proposition> getAnswers() {
        return getExercise().getAnswers();
    }

    /**
     * Correction locks input before grading, so the answers cannot change during or after
     * correction.
     */
    @Override
    public void correct() {
        correctionMode = true;
        if (exerciseHandler != null)
            exerciseHandler.setInputEnable(false);
        proceedCorrection();
    }

    /**
     * Enters correction mode and locks input without grading or touching the comment.
     */
    public void review() {
        correctionMode = true;
        if (exerciseHandler != null)
            exerciseHandler.setInputEnable(false);
    }

    @Override
    public void reset() {
        if (exerciseHandler != null)
            exerciseHandler.reset();
    }

    /**
     * Grading always happens first. The rest only decides whether to reveal the comment, and it
     * stops early when the comment is empty or no test or questionnaire is available.
     */
    protected ExerciseHandler.CorrectionResult proceedCorrection() {
        if (exerciseHandler != null && txt_comment_label != null) {
            ExerciseHandler.CorrectionResult result = exerciseHandler.correct();
            if (TextUtils.isEmpty(txt_comment_label.getText().toString()))
                return result;
            Test test;
            TestManager manager = getTestManager();
            if (manager == null || (test = manager.getCurrentTest()) == null)
                return result;
            Questionnaire exam = test.getQuestionnaire();
            if (exam == null)
                return result;

            // Mode 0 always reveals the comment. Mode 2 reveals it only on a perfect score with no
            // test running; for example, 3 of 3 reveals it and 2 of 3 leaves it as it was. Returns
            // null when there is no handler or no comment view.
            int showCorrectionMode = exam.getConfig().getShowCorrectionMode();
            if (showCorrectionMode == 0 || (result != null && showCorrectionMode == 2
                    && result.getSuccessCount() == result.getMaxSuccessCount() && !isTestRunning()))
                txt_comment_label.setVisibility(View.VISIBLE);
            return result;
        }
        return null;
    }

    /**
     * False when there is no test runner or no test manager.
     */
    public boolean isTestRunning() {
        return testRunner != null && testRunner.getTestManager() != null && testRunner.getTestManager().isTestRunning();
    }

    public boolean isCorrectionMode() {
        return correctionMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps the qcm type to an ExerciseHandler view and returns null when the exercise or qcm is
     * missing.
     */
    protected ExerciseHandler chooseMostSuitablePropositionContainerType() {
        Exercise exercise = getExercise();
        if (exercise == null) return null;
        Qcm qcm = exercise.getQcm();
        if (qcm == null) return null;
        boolean displayGoodAnswer = true;
        // displayGoodAnswer stays true when the package config cannot be read. Otherwise it is
        // true only when the package's showCorrectionMode is 0.
        try {
            displayGoodAnswer = getQPackage().getSummary().getConfig().getShowCorrectionMode() == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        ExerciseHandler containerView;
        // The per-qcm extra takes precedence over the page flag.
        boolean allowSmartInput = qcm.getExtras().getBoolean("quasatro_allow_smart_input", smartChooserEnable);

        // The shared input hint gets a case-sensitivity note appended when the qcm is
        // case-sensitive.
        String input_3dot = getString(R.string.response_3dot);
        if (qcm.isCaseSensitive()) {
            input_3dot += "\n(Ps: " + getContext().getString(com.android.qmaker.core.R.string.text_case_sensitive) + ")";
        }
        // Open questions use a smart edit text. Without propositions, the embedded keyboard
        // follows allowSmartInput alone.
        if (qcm.isTypeOpen()) {
            boolean embeddedKeyboardEnable = allowSmartInput;
            boolean caseSensitivePropositionExists = false;
            boolean tooComplexSentenceExists = false;
            ExercisePropositionSmartEdiText editText = new ExercisePropositionSmartEdiText(getActivity());
            containerView = editText;
            editText.getEditText().setHint(input_3dot);
            editText.getEditText().setSmartInputEnable(true);
            if (qcm.hasProposition()) {
                // The embedded keyboard only suits single-word, case-insensitive answers checked by equality
                for (Qcm.Proposition proposition : qcm.getPropositions()) {
                    caseSensitivePropositionExists = caseSensitivePropositionExists | proposition.isCaseSensitive();
                    // A label is too complex if it matches the whitespace-or-long-word pattern
                    // (for example "New York" because of its space) or if its eval type is set and
                    // is not one of the three equality types. "Paris" with EVAL_TYPE_EQUALS
                    // passes.
                    tooComplexSentenceExists = tooComplexSentenceExists | ((proposition.getLabel() != null && proposition.getLabel().matches(("(.*(\\s+|\\n+|(\\n\\r)+).*)|\\w{30,}"))) || (proposition.getEvalType() == null || Objects.equals(Qcm.Proposition.EVAL_TYPE_EQUALS, proposition.getEvalType()) || Objects.equals(Qcm.Proposition.EVAL_TYPE_LABEL_EQUALS, proposition.getEvalType()) || Objects.equals(Qcm.Proposition.EVAL_TYPE_MATH_LABEL_EQUALS, proposition.getEvalType())) == false);
                }
                embeddedKeyboardEnable = allowSmartInput && !caseSensitivePropositionExists && !tooComplexSentenceExists;
            }

            editText.setEmbeddedKeyboardEnable(embeddedKeyboardEnable);
        } else if ("match_each_column".equals(qcm.getType()) || "match_all_column".equals(qcm.getType())) {
            MatchColumnPropositionView matchColumnPropositionView = new MatchColumnPropositionView(getActivity());
            containerView = matchColumnPropositionView;
            matchColumnPropositionView.setImageLoader(getResImageLoader());
            matchColumnPropositionView.setOnItemViewClickListener(mExerciseHandlerItemViewClick);
            matchColumnPropositionView.setOnItemViewLongClickListener(mExerciseHandlerItemViewLongClick);
        } else if ("jumbled_word".equals(qcm.getType())) {
            containerView = new JumbledWordPropositionRecyclerView(getActivity());
        } else if ("jumbled_sentence".equals(qcm.getType())) {
            containerView = new JumbledSentencePropositionRecyclerView(getActivity());
        } else if ("put_in_order".equals(qcm.getType())) {
            OrderablePropositionRecyclerView orderablePropositionRecyclerView = new OrderablePropositionRecyclerView(getActivity());
            containerView = orderablePropositionRecyclerView;
            orderablePropositionRecyclerView.setImageLoader(getResImageLoader());
            orderablePropositionRecyclerView.setOnItemViewClickListener(mExerciseHandlerItemViewClick);
            orderablePropositionRecyclerView.setOnItemViewLongClickListener(mExerciseHandlerItemViewLongClick);
        } else if ("fill_in_each_blank".equals(qcm.getType()) || "fill_in_all_blank".equals(qcm.getType())) {
            FillInBlankPropositionRecyclerView fillInBlankPropositionRecyclerView = new FillInBlankPropositionRecyclerView(getActivity());
            containerView = fillInBlankPropositionRecyclerView;
            fillInBlankPropositionRecyclerView.setOnItemViewClickListener(mExerciseHandlerItemViewClick);
            fillInBlankPropositionRecyclerView.setImageLoader(getResImageLoader());
            fillInBlankPropositionRecyclerView.setTextHint(input_3dot);
        } else if ("enumerate_each".equals(qcm.getType()) || "enumerate_all".equals(qcm.getType())) {
            EnumerationPropositionView enumerationPropositionView = new EnumerationPropositionView(getActivity());
            containerView = enumerationPropositionView;
            enumerationPropositionView.setAllowDynamicInputField(!allowSmartInput);
            enumerationPropositionView.setTextHint(input_3dot);
            enumerationPropositionView.setAppendButtonTextLabel(getString(R.string.text_add_new_answer));
        } else {
            boolean proposeCheckBox = false;
            if (qcm.getPropositionCount() <= 1 && "speech_recognition".equals(qcm.getType()))
                containerView = new SpeechRecognitionPropositionEditText(getContext());
            else {
                proposeCheckBox = qcm.isTypeMultiple();
                ExercisePropositionRecycleView exercisePropositionRecycleView = new ExercisePropositionRecycleView(getActivity()).setMultiple((!allowSmartInput) || proposeCheckBox);
                containerView = exercisePropositionRecycleView;
                exercisePropositionRecycleView.setImageLoader(getResImageLoader());
                exercisePropositionRecycleView.setOnItemViewClickListener(mExerciseHandlerItemViewClick);
                exercisePropositionRecycleView.setOnItemViewLongClickListener(mExerciseHandlerItemViewLongClick);
            }
        }

        // Applied to whichever view was chosen, since every branch above assigns containerView.
        containerView.setDisplayGoodAnswerOnCorrection(displayGoodAnswer);
        return containerView;
    }

    /**
     * Consumes only clicks on an item's audio control, which open the sound in a player dialog.
     * Every other click returns false.
     */
    PropositionAdapter.OnItemViewClickListener mExerciseHandlerItemViewClick = new PropositionAdapter.OnItemViewClickListener() {
        @Override
        public boolean onItemViewClick(View v, PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {
            if (v.getId() == R.id.audio) {
                AudioPlayerDialog.show(getActivity(), getMediaPlayerProvider(), proposition.getSoundUri());
                return true;
            }
            return false;
        }
    };

    /**
     * Never consumes a long click.
     */
    PropositionAdapter.OnItemViewLongClickListener mExerciseHandlerItemViewLongClick = new PropositionAdapter.OnItemViewLongClickListener() {
        @Override
        public boolean onItemViewLongClick(View v, PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {
            return false;
        }
    };

    /**
     * Created once and cached. Any exception from newResImageLoader, including a missing package
     * holder, falls back to a plain loader for the activity.
     */
    protected ImageLoader getResImageLoader() {
        if (mResImageLoader != null) return mResImageLoader;
        try {
            this.mResImageLoader = newResImageLoader();
        } catch (Exception e) {
            this.mResImageLoader = new ImageLoader(getActivity());
        }
        return mResImageLoader;
    }

    /**
     * The loader depends on where the package lives. With no package it returns a generic loader
     * at once, without the quality setting. A package managed by the editor uses the editor's
     * loader. A URI starting with "content" uses the content resolver's loader, and any other URI
     * uses the reader's loader.
     */
    private ImageLoader newResImageLoader() throws IOException {
        final ImageLoader resImageLoader;
        QPackage qPackage = qpackageHolder.getQPackage();
        if (qPackage == null) return AndroidQuasatro.newImageLoader();
        if (AndroidQuasatro.editor().isManaged(qPackage)) {
            resImageLoader = AndroidQuasatro.editor().newResImageLoader(qPackage);
        } else {
            if (qPackage.getUriString().startsWith("content")) {
                resImageLoader = AndroidQuasatro.qcResolver().newResImageLoader(qPackage);
            } else {
                resImageLoader = AndroidQuasatro.reader().newResImageLoader(qPackage);
            }
        }
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        // Quality is the screen width in dp; for example, 1080 px at density 2.625 gives 411.
        float d = getResources().getDisplayMetrics().density;
        final int screenWidthDp = (int) (size.x / (d));
        resImageLoader.setImageQuality(screenWidthDp);
        return resImageLoader;
    }

    /**
     * While loading or after an error, the picture uses CENTER_INSIDE; after success it is cropped
     * to fill. The progress bar shows during the load and is hidden on completion, whether the
     * load succeeded or failed.
     */
    private void displayQuestionPicture(Qcm.Question question) {
        try {
            layoutPicture.setVisibility(View.VISIBLE);
            getResImageLoader().displayImage(question.getImageUri(), img_picture, new ImageLoader.LoadCallback() {
                @Override
                public boolean onLoad(ImageLoader.PhotoToLoad photoToLoad) {
                    photoToLoad.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    if (pictureProgressBar != null)
                        pictureProgressBar.setVisibility(View.VISIBLE);
                    return false;
                }

                @Override
                public boolean onLoadSucceed(ImageLoader.PhotoToLoad photoToLoad, Bitmap loadedBitmap) {
                    photoToLoad.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    return false;
                }

                @Override
                public boolean onLoadError(ImageLoader.PhotoToLoad photoToLoad, Throwable e) {
                    if (photoToLoad.imageView != null)
                        photoToLoad.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    if (e != null) e.printStackTrace();
                    return false;
                }

                @Override
                public void onLoadCompleted(ImageLoader.PhotoToLoad photoToLoad, boolean isSuccess) {
                    if (pictureProgressBar != null)
                        pictureProgressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null without a provider; the page number is passed to the provider unchanged.
     */
    @Override
    public Exercise getExercise() {
        return exerciseProvider != null ? exerciseProvider.getExercise(pageNumber) : null;
    }

    private boolean isItRestoringMode() {
        return savedState != null;
    }

    /**
     * Accepts either the saved state or the newInstance arguments. When the bundle lacks a page
     * number, pageNumber falls back to 0.
     */
    protected void checkRestoreState(Bundle savedInstanceState) {
        this.savedState = savedInstanceState;
        if (isItRestoringMode()) {
            pageNumber = savedInstanceState.getInt(EXTRA_PAGE_NUMBER, 0);
            smartChooserEnable = savedInstanceState.getBoolean(EXTRA_SMART_CHOOSER_ENABLE);
            correctionMode = savedInstanceState.getBoolean(EXTRA_CORRECTION_MODE);
            restoreCount = savedInstanceState.getInt(EXTRA_RESTORE_COUNT, 0) + 1;
        }
    }

    /**
     * Refreshes the handler. When the content overflows the viewport, it adds 100 px of bottom
     * padding with clipToPadding off, so the last content can scroll 100 px past the bottom edge.
     */
    public void update() {
        if (exerciseHandler != null) {
            exerciseHandler.refresh();
            boolean[] scrollState = getScrollState();
            if (scrollState != null && scrollState.length > 0 && scrollState[0]) {
                if (scrollView != null) {
                    scrollView.setPadding(0, 0, 0, 100);
                    scrollView.setClipToPadding(false);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the question picture opens the full picture dialog, and only when its URI is
        // non-empty. The dialog reuses the cached resource image loader.
        if (view == img_picture) {
            String uri = getQuestion().getImageUri();
            if (!istat.android.base.tools.TextUtils.isEmpty(uri))
                try {
                    PictureDialog.show(getActivity(), getResImageLoader(), uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Delegates to the host's holder and returns its package with an unchecked generic type.
     */
    @Override
    public <T extends QPackage> T getQPackage() throws IOException {
        return qpackageHolder.getQPackage();
    }

    public TestManager getTestManager() {
        return testRunner != null ? testRunner.getTestManager() : null;
    }

    @Override
    public boolean onRunnerPrepare(String pkgUri) {
        return false;
    }

    public MediaPlayerProvider getMediaPlayerProvider() {
        return mediaPlayerProvider;
    }

    @Override
    public boolean onRunnerPrepared(QRunner.PrepareResult result) {
        return false;
    }

    @Override
    public boolean onStartRunning(QPackage pkg, Test test) {
        return false;
    }

    /**
     * Pauses the question audio whenever the runner pauses; the page receives this only while it
     * is registered with the runner.
     */
    @Override
    public boolean onRunnerPaused(QPackage pkg, Test test) {
        if (questionAudioPlayerPresenter != null) {
            questionAudioPlayerPresenter.pausePlaying();
        }
        return false;
    }

    @Override
    public boolean onRunnerResume(QPackage pkg, Test test) {
        return false;
    }

    @Override
    public boolean onFinishRunning(QPackage pkg, Test test) {
        return false;
    }

    @Override
    public boolean onRunCanceled(QPackage pkg, Test test) {
        return false;
    }

    @Override
    public boolean onRunningTimeOut(QPackage pkg, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerTimeTick(QPackage pkg, Test test) {
        return false;
    }

    @Override
    public boolean onRunningExerciseChanged(QPackage pkg, Test test, Exercise previousRunningExercise, int nextRunningExerciseIndex) {
        return false;
    }

    @Override
    public boolean onResetRunner(QPackage pkg, Test test) {
        return false;
    }

    /**
     * Cancels the audio and unregisters from the runner in case clearFocus did not run while a
     * test was running.
     */
    @Override
    public void onDestroy() {
        if (questionAudioPlayerPresenter != null) questionAudioPlayerPresenter.cancel();
        QRunner.getInstance().unregisterStateListener(this);
        super.onDestroy();
    }

    private boolean isSpeakerReady() {
        return exerciseSpeller != null && exerciseSpeller.isReady();
    }

    /**
     * Speaks only when an activity exists, the speller is ready and the page is valid, and returns
     * whether speaking started.
     */
    private boolean startExerciseSpeaking() {
        if (getActivity() != null && isSpeakerReady() && isValid()) {
            exerciseSpeller.startSpelling(getExercise(), new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    // When the question utterance, whose id is the exercise id plus "_question",
                    // ends and the question has a sound, the sound starts. The start is posted to
                    // the main handler because the callback can arrive off the main thread.
                    if (utteranceId != null && utteranceId.equals(getExerciseId() + "_question") && !TextUtils.isEmpty(getQuestion().getSoundUri()) && questionAudioPlayerPresenter != null)
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                questionAudioPlayerPresenter.startPlaying();
                            }
                        });
                }

                @Override
                public void onError(String utteranceId) {

                }
            });
            return true;
        }
        return false;
    }

    /**
     * The handler calls this because fillPageContent registered the page; the change is forwarded
     * to the host listener.
     */
    @Override
    public void onExerciseStateChanged(Exercise exercise) {
        mExerciseListener.onPageExerciseStateChanged(exercise);
    }

    /**
     * False when the question is missing or has an empty image URI.
     */
    private boolean hasQuestionPicture() {
        Qcm.Question question = getQuestion();
        if (question == null) return false;
        return !TextUtils.isEmpty(question.getImageUri());
    }

    public boolean hasBeenProspected() {
        return prospected;
    }

    /**
     * Focus records the time only while a test runs; clearFocus reads that time to accumulate the
     * elapsed time. The page registers for runner events only if the runner is already running.
     */
    @Override
    public void requestFocus() {
        focused = true;
        prospected = true;
        Exercise exercise = getExercise();
        if (exercise != null) {
            if (testRunner != null && isTestRunning()) {
                exercise.setProspected(true);
                exercise.putExtra("quasatro_last_prospected_time", System.currentTimeMillis());
            }
            QRunner runner = QRunner.getInstance();
            if (runner.isRunning())
                runner.registerStateListener(this);
        }
    }

    /**
     * Speech and question audio stop on every focus loss. Unregistering from the runner happens
     * only in the running-test branch.
     */
    @Override
    public void clearFocus() {
        focused = false;
        Exercise exercise = getExercise();
        // Elapsed time is accumulated only while a test runs. If no focus timestamp was stored, it
        // defaults to now and adds 0. For example, focus at 10000 ms and clear at 25000 ms adds
        // 15000 ms to quasatro_elapsed_time.
        if (exercise != null && isTestRunning()) {
            // Add the time spent on this page since it got focus to the exercise's elapsed time
            long now = System.currentTimeMillis();
            long prospectionTime = exercise.getExtras().getLong("quasatro_last_prospected_time", now);
            exercise.putExtra("quasatro_elapsed_time", exercise.getExtras().getLong("quasatro_elapsed_time") + (now - prospectionTime));
            QRunner.getInstance().unregisterStateListener(this);
        }
        if (exerciseSpeller != null) exerciseSpeller.stopSpelling();
        if (questionAudioPlayerPresenter != null) {
            questionAudioPlayerPresenter.cancel();
        }
    }

    /**
     * Header height is 100 plus the heights of the question, picture and audio views, compared
     * with half the scroll view height (integer division). For example, with a 1000 px view (500)
     * and an 800 px header, a 48 px default shrinks to 30 px, never below 24 px.
     */
    private void resizeQuestionLabelText() {
        if (scrollView != null) {
            int eleHeight = 100;
            if (txt_question_label != null) eleHeight += txt_question_label.getHeight();
            if (img_picture != null) eleHeight += img_picture.getHeight();
            if (audioPlayerView != null) eleHeight += audioPlayerView.getHeight();
            double scrllHeight = scrollView.getHeight() / 2;
            // Shrink the question text (down to half its default size) when the header takes more than half the scroll height
            if (eleHeight > scrllHeight) {
                if (defaultTextSize < 0)
                    defaultTextSize = txt_question_label.getTextSize();
                // The size changes only while it still equals the recorded default, so later calls
                // do not shrink it again.
                if (txt_question_label.getTextSize() == defaultTextSize) {
                    float d = (float) (defaultTextSize * (scrllHeight / eleHeight));
                    if (d < (defaultTextSize / 2))
                        d = defaultTextSize / 2;
                    txt_question_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, d);
                }
            }
        }
    }


    /**
     * Hook run 200 ms after view creation; subclasses can override it, and the default only
     * adjusts the question text size.
     */
    protected void onPageReady() {
        resizeQuestionLabelText();
    }

    /**
     * Pausing the audio when the page pauses keeps sound from playing while the page is not in the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (questionAudioPlayerPresenter != null)
            questionAudioPlayerPresenter.pausePlaying();
    }

    @Override
    public boolean hasFocus() {
        return focused;
    }

    public ExerciseHandler getExerciseHandler() {
        return exerciseHandler;
    }

    /**
     * Runs on the main looper; onDetach drops anything still pending.
     */
    public void postDelayed(Runnable runnable, int millis) {
        mHandler.postDelayed(runnable, millis);
    }

    public void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * The host activity implements this interface, and onAttach picks it up to receive
     * answer-state changes and scroll events.
     */
    public interface ExercisePageStateListener {
        void onPageExerciseStateChanged(Exercise exercise);

        void onPageScroll(NestedScrollView scrollView);
    }

}
