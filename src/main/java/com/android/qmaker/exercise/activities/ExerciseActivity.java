/*
 * Runs one quiz session on screen. It prepares or adopts the shared QRunner, builds a
 * TestPagerAdapter over the current Test's exercises, and moves between pages as the runner's
 * state listener reacts to start, tick, exercise change, timeout and finish callbacks. At the end
 * of a run, scoring passes through registered end handlers before falling back to a result dialog,
 * and reset requests go to reset handlers before the manager's own reset. Alongside the run it
 * keeps an optional looping ambiance track in a static MediaPlayer, reads exercises aloud through
 * text-to-speech, holds a partial wake lock while a timed test runs in the background, and saves
 * and restores its instance state. The nested ExerciseSettings and ThemeStyle carry behaviour
 * flags, colors and sizes, read from intent extras or from a saved Parcel.
 */
package com.android.qmaker.exercise.activities;

import core.AudioPlayerFactory;
import listeners.ExerciseHolder;
import listeners.InputCallback;
import common.ExerciserHolder;
import callbacks.PlayerScreen;
import common.PageController;

import app.dialog.DialogHelper;

import app.util.CommonUtils;
import app.util.PackageMediaDataSource;
import app.util.TaskPromise;

import app.pager.scroll.PageScroller;

import base.BaseActivity;

import com.quasatro.core.io.QException;

import exercise.ui.TestPagerAdapter;

import app.result.ResultDialogFragment;

import app.page.ExercisePageFragment;

import app.text.DisplayFormat;

import app.util2.DeviceUtils;
import app.util2.DialogUtils;
import app.util2.StringUtils;
import app.util2.StringUtils2;

import app.events2.EventBus;

import app.exercise.callbacks.ExerciseStateProvider;
import app.exercise.callbacks.ExerciseViewProvider;
import app.exercise.callbacks.PackageProvider;
import app.exercise.callbacks.SheetFilter;
import app.exercise.callbacks.SheetProcessor;
import app.exercise.callbacks.SpeechController;
import app.exercise.callbacks.ValueFilter;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.qmaker.exercise.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.quasatro.core.providers.QcmFileContentProvider;
import com.android.quasatro.exercise.pages.ExerciseDashBoard;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.ExerciseProvider;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.ToolKits;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Most interface methods delegate to the QRunner singleton's test manager, so getters such as
 * getCurrentTest, getExercises and getExerciseCount return null or 0 while getTestManager2 returns
 * null. Callers must guard for that case before the runner is prepared.
 */
public class ExerciseActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        PageController, ExercisePageFragment.PageHost, ExerciseHolder, ExerciseProvider, PackageProvider, SpeechController, QRunner.StateListener, DrawerLayout.DrawerListener, QRunner.EventDispatchCanceledListener, AudioPlayerFactory, ValueFilter, ExerciseViewProvider, ExerciseStateProvider, ExerciserHolder, PlayerScreen {
    // 0: idle, 1: preparing, 2: prepared, 3: preparation timed out, 4: preparation failed
    static int ambianceState;

    /**
     * Static, so one ambiance player is shared by every instance of this activity in the process
     * and outlives a recreation. startAmbiance creates it, onAmbiancePrepared stores the prepared
     * player, and stopAmbiance or onAmbianceError clear the field again.
     */
    static MediaPlayer ambiancePlayer;
    /**
     * Layout that onCreate passes to setContentView; setContentLayout can change it, but after
     * onStart that call throws.
     */
    int contentLayout = R.layout.activity_exercise;

    /**
     * When true, releaseTest also releases the QRunner singleton; set it to false when something
     * else must keep the runner alive after this activity ends.
     */
    boolean ownsRunner = true;
    /**
     * Set once by releaseTest. It stops a second release and is what isReleased reports.
     */
    boolean destroyed = false;
    /**
     * Remembers whether the user left the ambiance track playing. onResume restarts the track only
     * while this is true, and the value is saved and restored with the instance state.
     */
    boolean ambianceSoundEnabled = true;
    /**
     * Carries the 20-second ambiance timeout runnable; onDestroy removes every callback and
     * message posted on it.
     */
    final Handler handler = new Handler();
    protected ExerciseSettings settings = new ExerciseSettings();
    protected ThemeStyle themeStyle = new ThemeStyle();

    /**
     * Partial wake lock taken in onStop while a test is running, and released in onRestart,
     * endTest and onDestroy.
     */
    PowerManager.WakeLock backgroundWakeLock;
    PowerManager powerManager;
    /**
     * Bundle handed to onCreate. A non-null value means the activity is being recreated, which
     * sends restoreState, onStartRunning, restoreRunningTest and endTest down their restore paths.
     * onResetRunner sets it back to null.
     */
    private Bundle savedState;
    Button nextButton, finishButton;
    /**
     * Keys under which the parcelled settings and theme are looked up in intent extras and in
     * saved state.
     */
    private final String settingsKey = "settings", themeStyleKey = "theme_style";
    Toolbar toolbar;
    /**
     * Holds one of the PLAY_MODE_ constants, first read from the play_state extra. It decides how
     * onPageSelected treats each page, whether startOrResumeTest starts the runner, and whether
     * the corrections menu item shows.
     */
    private int exerciseMode = 0;
    /**
     * Index of the page that last received onPageShown. It stays -1 until onStartRunning records
     * the first page, which makes onPageSelected skip the hide call when there is no previous
     * page.
     */
    private int lastSelectedPage = -1;
    protected TextView pageCounter;
    protected TestPagerAdapter pagerAdapter;
    TextToSpeech textToSpeech;
    ExerciseDashBoard dashBoard;
    protected com.android.quasatro.core.uis.views.ViewPager viewPager;
    ImageView speakerIcon;
    ProgressDialog progressDialog;
    protected PageScroller pageFlinger;
    String readerName;
    /**
     * Both queues are walked in queue order. finishTestScoring stops at the first end handler that
     * returns a non-null result, while reset calls every reset handler. releaseTest clears both.
     */
    final ConcurrentLinkedQueue endHandlers = new ConcurrentLinkedQueue(), resetHandlers = new ConcurrentLinkedQueue();


    /**
     * Returns false and does nothing while the pager has not been found yet, the same rule
     * addPageListener follows.
     */
    public boolean removePageListener(ViewPager.OnPageChangeListener listener) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(listener);
            return true;
        }

        return false;
    }

    public boolean registerResetHandler(SheetFilter sheetFilter) {
        return registerResetHandler(sheetFilter, -1);
    }

    /**
     * Forwards the position unchanged to CommonUtils.addToQueue; the one-argument overload passes
     * -1.
     */
    public boolean registerResetHandler(SheetFilter sheetFilter, int pos) {
        return CommonUtils.addToQueue(resetHandlers, sheetFilter, true, pos);
    }

    public boolean registerEndHandler(SheetProcessor end, int pos) {
        return CommonUtils.addToQueue(endHandlers, end, true, pos);
    }

    @Override
    public boolean reset() {
        // Nothing can be reset unless a test has started; returning false tells the caller that no
        // reset happened.
        TestManager mgr = this.getTestManager2();
        boolean cancel = mgr != null && mgr.wasTestStarted();
        if (!cancel) {
            return false;
        }

        boolean reset = false;
        // The |= form evaluates every filter even after one accepts, so each handler sees the
        // request. Any acceptance counts as a handler having taken over the reset.
        for (SheetFilter filter : (ConcurrentLinkedQueue<SheetFilter>) resetHandlers) {
            reset |= filter.accepts(this);
        }

        // The manager's own reset runs only when no handler claimed it. The method still returns
        // true in both cases.
        if (!reset) {
            mgr.resetTest();
        }

        return true;
    }

    /**
     * Selects the default questionnaire loader on the shared runner; setupToolbar calls it.
     */
    protected void useDefaultLoader() {
        QRunner.getInstance().useQuestionnaireLoader(QRunner.DEFAULT_QUESTIONNAIRE_LOADER);
    }

    public boolean isOwnsRunner() {
        return ownsRunner;
    }

    public void setOwnsRunner(boolean ownsRunner) {
        this.ownsRunner = ownsRunner;
    }

    public void next(View v) {
        this.goNext();
    }

    /**
     * Hook for subclasses. It builds settings from the flat intent extras when no parcelled
     * settings are supplied under the settings key.
     */
    protected ExerciseSettings createSettingsFromBundle(Bundle bundle) {
        return ExerciseSettings.fromBundle(bundle);
    }

    /**
     * Hook for subclasses, used like createSettingsFromBundle but for the theme.
     */
    protected ThemeStyle createThemeFromBundle(Bundle bundle) {
        return ThemeStyle.fromBundle(bundle);
    }

    public Button getFinishButton() {
        return finishButton;
    }

    public Button getNextButton() {
        return nextButton;
    }

    /**
     * Asks for a scrolled move back. On the first page goBack turns this into onBackPressed, which
     * asks the user to confirm leaving.
     */
    public void previous(View v) {
        this.goBack(true);
    }

    protected EventBus getEventLogger() {
        return EventBus.getInstance();
    }

    @Override
    public TestManager getTestManager2() {
        return QRunner.getInstance().getTestManager();
    }

    @Override
    public TestManager getTestManager() {
        return getTestManager2();
    }

    @Override
    public void showCorrection() {
        onCorrectionRequested();
    }

    @Override
    public boolean isSpeaking() {
        // Although it reads like a query, this stops any speech in progress. It returns true only
        // after stopping an active utterance, and false when TTS is unavailable or idle.
        if (!isReady()) {
            return false;
        }
        if (textToSpeech.isSpeaking()) {
            textToSpeech.stop();
            return true;
        }

        return false;
    }

    public boolean isReleased() {
        return destroyed;
    }

    /**
     * Publishes the expiry signal first, then shows a finishing dialog; restoreSession calls it
     * when the runner is no longer prepared.
     */
    void showSessionExpired() {
        this.getEventLogger().publish("exercise.signal", "error_test_session_expired");
        DialogUtils.showFinishingDialog(this, R.string.text_session_expired, R.string.text_session_expired_message, R.string.text_gotit);
    }

    /**
     * Returns true whenever nothing throws, including when the package has no sound URI and
     * nothing plays. It returns false only after an exception, once any player has been released.
     */
    protected boolean startAmbiance(QPackage qPackage) {
        try {
            QSummary summary = qPackage.getSummary();
            if (!StringUtils.isEmpty(summary.getSoundUri())) {

                // The first call creates and prepares the player. The timeout runnable is posted
                // before preparation begins, so a prepare that never completes moves the state to
                // 3 after 20000 ms.
                if (ambiancePlayer == null) {
                    final ExerciseActivity activity = this;
                    final Runnable timeout = () -> activity.onAmbianceTimeout();
                    handler.postDelayed(timeout, 20000);
                    ambiancePlayer = createSoundPlayer(summary.getSoundUri());
                    // Both listeners get the same runnable, so whichever fires first can cancel
                    // the pending timeout.
                    ambiancePlayer.setOnPreparedListener(player -> activity.onAmbiancePrepared(timeout, player));
                    ambiancePlayer.setOnErrorListener((mediaPlayer, what, extra) -> activity.onAmbianceError(timeout, mediaPlayer, what, extra));

                    // State 1 makes onPrepareOptionsMenu show the loading icon, and the
                    // invalidateOptionsMenu call below triggers that redraw.
                    ambianceState = 1;
                    ambiancePlayer.setLooping(true);
                    ambiancePlayer.prepareAsync();
                    invalidateOptionsMenu();
                } else if (ambianceState == 2) {
                    ambiancePlayer.seekTo(0);
                    ambiancePlayer.start();
                }
            }
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            // Releases a partly set-up player and resets the state to 0, so the next call starts
            // from scratch.
            if (ambiancePlayer != null) this.stopAmbiance();
            return false;
        }
    }

    @Override
    public MediaPlayer createSoundPlayer(String uriString) throws IOException {
        Uri uri = Uri.parse(uriString);
        MediaPlayer player = new MediaPlayer();
        try {
        // Paths starting with res/ name entries inside the loaded package rather than real URIs,
        // so they are looked up through getPackage's resource section.
        if (uriString.startsWith("res/")) {
            QPackage.Section.Entry entry = getPackage().getResource().getEntry(uriString);
            if (!entry.getUriString().startsWith("content://" + getPackageName())) {
                player.setDataSource(new PackageMediaDataSource(entry));
            } else {
                player.setDataSource(this, QcmFileContentProvider.getEntryUri(this, entry));
            }
        } else {
            player.setDataSource(this, uri);
        }
        } catch (IOException | RuntimeException e) {
            // Releases the native player before rethrowing, so a failed data source does not leave
            // it allocated.
            player.release();
            throw e;
        }
        return player;
    }

    @Override
    public boolean isReady() {
        // Ready only means the engine object exists. initTextToSpeech sets the field back to null
        // when initialisation or language setup fails.
        return textToSpeech != null;
    }

    @Override
    public boolean speak(Exercise exercise, UtteranceProgressListener utteranceProgressListener) {
        if (!isReady()) return false;
        // Letters spoken before each proposition. There are 23 of them, so an exercise with more
        // than 23 proposals is refused before anything is queued.
        String capitals[] = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "X", "Y", "Z"};
        final List<Qcm.Proposition> proposals = exercise.getAnswers();
        if (capitals.length < proposals.size()) {
            return false;
        }
        int i = 0;
        EventBus.getInstance().publish("exercise.signal", "ExerciseActivity", "test_exercise_spelling", getTestManager2());
        // Every item is queued with QUEUE_ADD, so this reading follows any speech already queued
        // instead of cutting it off.
        if (exercise.getQuestion() != null) {
            String questionText = DisplayFormat.getDisplayLabel(exercise.getQuestion());
            if (questionText != null)
                textToSpeech.speak(questionText, TextToSpeech.QUEUE_ADD, null, "question[" + exercise.getId() + "]");
        }
        // Simulate Question content reading
        if (exercise.getQuestion() != null && !StringUtils.isEmpty(exercise.getQuestion().getSoundUri()))
            textToSpeech.playSilentUtterance(800, TextToSpeech.QUEUE_ADD, "silence_question_visual_media[" + exercise.getId() + "]");
        // Propositions are read only for non-open questions with at least two answers. Each gets a
        // 600 ms pause, its letter, a 200 ms pause and its label. For exercise id 7 the first
        // proposition uses the ids silence_start_proposition[7][0], proposition[7][0] and
        // silence_ending_proposition[7][0]; the label is queued without an id.
        if (proposals.size() > 1 && !exercise.getQcm().isTypeOpen()) {
            for (Qcm.Proposition proposition : proposals) {
                // Simulate speak effect
                textToSpeech.playSilentUtterance(600, TextToSpeech.QUEUE_ADD, "silence_start_proposition[" + exercise.getId() + "][" + i + "]");
                textToSpeech.speak(capitals[i], TextToSpeech.QUEUE_ADD, null, "proposition[" + exercise.getId() + "][" + i + "]");
                textToSpeech.playSilentUtterance(200, TextToSpeech.QUEUE_ADD, "silence_ending_proposition[" + exercise.getId() + "][" + i + "]");
                textToSpeech.speak(DisplayFormat.getDisplayLabel(proposition), TextToSpeech.QUEUE_ADD, null);
                i++;
            }
        }
        // The listener is set only after the utterances are queued, and a null argument keeps
        // whatever listener was set before.
        if (utteranceProgressListener != null)
            textToSpeech.setOnUtteranceProgressListener(utteranceProgressListener);

        return true;
    }

    private boolean hasSavedState() {
        return this.savedState != null;
    }

    public void addDrawerListener(DrawerLayout.DrawerListener listener) {
        drawerControl().getDrawerLayout().addDrawerListener(listener);
    }

    public void removeDrawerListener(DrawerLayout.DrawerListener listener) {
        drawerControl().getDrawerLayout().removeDrawerListener(listener);
    }

    public boolean addPageListener(ViewPager.OnPageChangeListener listener) {
        if (this.viewPager != null) {
            this.viewPager.addOnPageChangeListener(listener);
            return true;
        }

        return false;
    }

    /**
     * Runs only on a fresh start with no saved state, and only when shouldSkipStart returns false.
     * Its false result becomes onStartRunning's return value.
     */
    protected boolean onTestStartChecked(QPackage qPackage, Test test) {
        // Inform that the test has started, unless a paused run is being resumed
        if (!isRunnerPaused()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.setTitle(R.string.text_start_test_message);
            ToastHelper.cancelAll();
            ToastHelper.makeToastFromResource(ExerciseActivity.this, R.string.text_start_test_message, Toast.LENGTH_SHORT).show();
        }
        this.startAmbiance(qPackage);
        return false;
    }

    /**
     * Hook that receives the package once it is loaded, both when an existing run is reused and as
     * prepareAsync's callback.
     */
    protected void onPackageLoaded(QPackage qPackage) {
    }

    /**
     * Runs through TaskPromise.runCallable from showScoringProgress. It pauses 100 ms before
     * reading the current test's copy sheet.
     */
    private CopySheet awaitCopySheet() throws InterruptedException {
        Thread.sleep(100);
        return getCurrentTest().getCopySheet();
    }

    private void finishTestScoring(ProgressDialog progressDialog, CopySheet copySheet) {
        if (!isFinishing()) {
            // Cancels the grading dialog only while its window is still shown; otherwise only an
            // event reports that the dialog was detached.
            if (progressDialog.getWindow() != null && progressDialog.getWindow().getDecorView().isShown())
                progressDialog.cancel();
            else {
                EventBus.getInstance().publish("exercise.signal", "ExerciseActivity", "test_end_progress_dialog_detached", getTestManager2(), this);
            }

            Object result = null;
            // The first non-null result from an end handler wins and suppresses the default result
            // dialog.
            for (SheetProcessor end : (ConcurrentLinkedQueue<SheetProcessor>) endHandlers) {
                result = end.apply(this, copySheet);
                if (result != null) {
                    break;
                }
            }

            if (result == null) {
                // force_allow_action_replay is false when absent, so by default both setStartMode
                // and showResultDialog receive true.
                boolean allowActionReplay = getIntent().getBooleanExtra("force_allow_action_replay", false);
                dashBoard.setStartMode(!allowActionReplay);
                result = ResultDialogFragment.showResultDialog(ExerciseActivity.this, ExerciseActivity.this, copySheet, !allowActionReplay);
            }

            // The event carries whichever result was produced, from a handler or from the dialog.
            // A finishing activity skips all scoring and publishes only the detached signal.
            EventBus.getInstance().publish("exercise.signal", "ExerciseActivity", "test_end_scoring", result, getTestManager2(), this);
        } else EventBus.getInstance().publish("exercise.signal", "ExerciseActivity", "test_end_activity_detached", getTestManager2(), this);
    }

    private void onTestEndFailed(Throwable e) {
        EventBus.getInstance().publish("exercise.signal", "ExerciseActivity", "test_end_general_fail", getTestManager2(), this, e);
    }

    private void onAmbianceTimeout() {
        if (!this.isFinishing()) {
            // An error reported earlier takes precedence, so a timeout never replaces state 4.
            if (ambianceState == 4) return;
            // The player is not released here, so if preparation completes late,
            // onAmbiancePrepared still moves the state to 2.
            ambianceState = 3;
            // The timeout toast appears only when the settings allow ambiance auto start; the menu
            // icon updates either way.
            if (getExerciseView().isAmbianceAutoStart()) {
                Toast toast = ToastHelper.makeToastFromResource(ExerciseActivity.this, R.string.text_ambiance_timeout, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.END, 0, 0);
                toast.show();
            }
            invalidateOptionsMenu();
        }
    }

    private void onAmbiancePrepared(Runnable timeout, MediaPlayer mediaPlayer) {
        // Cancels the pending timeout first so it cannot overwrite state 2 afterwards.
        handler.removeCallbacks(timeout);
        // If the activity is finishing by then, the prepared player is released instead of being
        // kept in the static field.
        if (this.isFinishing()) {
            mediaPlayer.release();
            ambiancePlayer = null;
        } else {
            ambianceState = 2;
            ambiancePlayer = mediaPlayer;
            // Sets both channels to 0.13 of full volume before any start.
            mediaPlayer.setVolume(0.13f, 0.13f);
            // Without auto start the player stays prepared but silent until the ambiance menu item
            // starts it.
            if (getExerciseView().isAmbianceAutoStart())
                mediaPlayer.start();
            invalidateOptionsMenu();
        }
    }

    private boolean onAmbianceError(Runnable timeout, MediaPlayer mediaPlayer, int what, int extra) {
        handler.removeCallbacks(timeout);
        if (this.isFinishing())
            return false;
        ambianceState = 4;
        Toast toast = ToastHelper.makeToastFromResource(ExerciseActivity.this, R.string.text_ambiance_error, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.END, 0, 0);
        toast.show();
        // With the field cleared and the state at 4, the ambiance menu item's retry goes through
        // startAmbiance and creates a new player.
        ambiancePlayer = null;
        invalidateOptionsMenu();
        // Returning false tells MediaPlayer the error was not handled, so any OnCompletionListener
        // is then called.
        return false;
    }

    /**
     * Hook whose result is passed to prepareAsync; this class supplies null.
     */
    protected Decoder createDecoder() {
        return null;
    }

    /**
     * Hook: returning true on a fresh start skips onTestStartChecked, along with its title, toast
     * and ambiance start.
     */
    protected boolean shouldSkipStart(QPackage qPackage, Test test) {
        return false;
    }

    public boolean isDrawerOpen() {
        return drawerControl().isOpen();
    }

    public boolean closeDrawerIfOpen() {
        // Both drawer helpers return the state before the call, so true from openDrawerIfClosed
        // means nothing changed.
        boolean opened = isDrawerOpen();
        if (opened) drawerControl().close();
        return opened;
    }

    public boolean openDrawerIfClosed() {
        boolean opened = isDrawerOpen();
        if (!opened) drawerControl().open();
        return opened;
    }

    public void setContentLayout(int contentLayout) {
        // The layout is only read when onCreate calls setContentView, so this must be called
        // before that point. After onStart the call throws IllegalStateException.
        this.contentLayout = contentLayout;
        if (this.isStarted())
            throw new IllegalStateException("Activity is already started..");
    }

    /**
     * Retries the ambiance with whatever package the runner ran last; onOptionsItemSelected uses
     * it after a timeout or error.
     */
    protected boolean playAmbianceForLastRun() {
        return this.startAmbiance(getPackage());
    }

    @Override
    protected void bindViews() {
        // Relies on findViews having assigned these views. The activity listens to its own pager,
        // and onClick handles both the counter and the speaker icon.
        pageCounter.setOnClickListener(this);
        viewPager.addOnPageChangeListener(this);
        speakerIcon.setOnClickListener(this);
    }

    @Override
    public QPackage getPackage() {
        // Package of the runner's last run; it can be null before any preparation.
        return QRunner.getInstance().getLastRunQPackage();
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isValidKey(String s) {
        try {
            Intent intent = getIntent().getExtras().getParcelable("intent_uri_launcher");
            if (intent != null) {
                intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                intent.setSelector(null);
                intent.setData(Uri.parse(s));
                ActivityInfo target = intent.resolveActivityInfo(getPackageManager(), 0);
                if (target == null || !target.exported) {
                    return false;
                }
                startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Set in onStart and read by isStarted, which setContentLayout uses for its check.
     */
    boolean started = false;

    protected boolean restoreRunningTest(QPackage qPack, Test workspace) {
        // If the saved state says the test had already stopped when it was saved, the current test
        // is finished again and the dashboard selects the page the pager shows. onStartRunning
        // ignores the return value.
        if (this.savedState != null && !this.savedState.getBoolean("is_test_running")) {
            getTestManager2().finishCurrentTest();
            dashBoard.selectExercise(viewPager.getCurrentItem());
        }
        return false;
    }

    public boolean isRunnerPaused() {
        return QRunner.getInstance().isPaused();
    }

    public boolean isRunnerRunning() {
        return QRunner.getInstance().isRunning();
    }

    private void scheduleDashboardStart(Test test) {
        ExerciseActivity activity = this;
        // The actual start is delayed 800 ms on a new Handler, while the dashboard is attached to
        // this activity at once.
        new Handler().postDelayed(activity::startOrResumeTest, 800);
        dashBoard.attachManager(this);
    }

    @Override
    public boolean onRunnerPrepared(QRunner.PrepareResult result) {
        if (result.hasError()) {
            result.getError().printStackTrace();
            dismissProgressDialog();
            ExerciseActivity.this.showUnavailableTest();
            return false;
        }

        final TestManager mgr = getTestManager2();
        if (mgr == null) {
            dismissProgressDialog();
            ExerciseActivity.this.showUnavailableTest();
            return false;
        }

        try {
            // An invalid test is turned into an exception so that it shares the catch block's
            // failure handling.
            if (!mgr.getCurrentTest().isValid()) {
                throw new IllegalArgumentException("Given test to execute is not valid");
            }

            // Extras are put into the test before setupPager builds the adapter over it.
            this.applyExtrasBundle(mgr.getCurrentTest());
            initTextToSpeech();
            // The drawer title is the questionnaire title cut to 20 characters by
            // StringUtils2.truncate.
            drawerControl().setTitle(StringUtils2.truncate(mgr.getCurrentTest().getQuestionnaire().getTitle(), 20));
            this.setupPager();
        } catch (Exception exception) {
            exception.printStackTrace();
            ExerciseActivity.this.showUnavailableTest();
            dismissProgressDialog();
            return false;
        }
        dismissProgressDialog();
        return false;
    }

    private void initTextToSpeech() {
        // onInit may arrive after this method returns. The field is what isReady checks, so every
        // failure path below sets it back to null.
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    Locale locale = null;
                    try {
                        // The questionnaire's language is read as a language tag; any failure
                        // while reading it falls back to the device default locale.
                        locale = Locale.forLanguageTag(getCurrentTest().getQuestionnaire().getConfig().getLanguage());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (locale == null) {
                        locale = Locale.getDefault();
                    }

                    // If onInit runs before the constructor's result has been stored in the field,
                    // a single 10 ms wait gives the assignment time. If the field is still null
                    // after that, TTS stays off.
                    if (textToSpeech == null) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (textToSpeech == null) {
                            Log.e("TTS", "Initilization Failed tts==null!");
                            return;
                        }
                    }
                    int result = textToSpeech.setLanguage(locale);

                    // Missing or unsupported language data turns TTS off, so speak returns false
                    // from then on.
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        textToSpeech = null;
                        Log.e("TTS", "This Language is not supported");
                    }
                } else {
                    textToSpeech = null;
                    Log.e("TTS", "Initilization Failed!");
                }
            }
        });
    }

    /**
     * Copies the nested quasatro_test_extra_bundle from the intent extras into the test after
     * converting it with CommonUtils.toQuasatroBundle. Nothing is copied when the extras are
     * absent or the conversion yields null.
     */
    private void applyExtrasBundle(Test test) {
        final Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            com.quasatro.core.utils.Bundle qbundle = CommonUtils.toQuasatroBundle(bundle.getBundle("quasatro_test_extra_bundle"));
            if (qbundle != null)
                test.putExtras(qbundle);
        }
    }

    private void showPreparingDialog(String value) {
        // Only one preparing dialog is shown at a time: a new one is built only when none exists
        // or the last one is hidden.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(ExerciseActivity.this) {
                @Override
                public void onBackPressed() {
                    // Pressing back on the dialog closes it, finishes the whole activity and
                    // announces the cancellation.
                    super.onBackPressed();
                    ExerciseActivity.this.finish();
                    ToastHelper.makeToastFromResource(ExerciseActivity.this, R.string.text_cancel_test_message, Toast.LENGTH_SHORT).show();
                }
            };

            progressDialog.setCanceledOnTouchOutside(false);
            String msg = getString(R.string.text_preparing_test);
            if (value != null) {
                // http and https sources get the online-document message; local or null sources
                // keep the preparing message.
                if (value.startsWith("http://") || value.startsWith("https://")) {
                    msg = getString(R.string.text_loading_doc); // For Online document
                }
            }
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        // Cancels whichever dialog was created last; a dialog that is already closed or replaced
        // is cancelled again without harm.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    /**
     * The test argument does not change the dialog, which uses fixed title and message resources.
     */
    private void showLoadFailureDialog(Test test) {
        DialogUtils.showFinishingDialog(this, R.string.text_invalid_test_title, R.string.text_invalid_test_file,
                R.string.text_gotit);
    }

    void showUnavailableTest() {
        DialogUtils.showFinishingDialog(this, R.string.text_file_error, R.string.text_exception_unavailable_test,
                R.string.text_gotit);
    }

    @Override
    protected void findViews() {
        pageCounter = findViewById(R.id.pageCounter);
        toolbar = findViewById(R.id.toolbar);
        viewPager = findViewById(R.id.pagerTest);
        // ViewPager keeps up to two pages on each side of the current one alive, so neighbouring
        // fragments stay created while the user moves through the pages.
        viewPager.setOffscreenPageLimit(2);
        speakerIcon = findViewById(R.id.sound_btn);
        nextButton = findViewById(R.id.next);
        finishButton = findViewById(R.id.finish);
    }

    @Override
    protected void loadData() {
        restoreState();
        if (hasSavedState()) {
            this.restoreSession();
        }
    }

    @Override
    protected void setupToolbar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // The power manager is kept for the background wake lock taken in onStop.
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The page scroller wraps the pager; goBack and goForward use it whenever a scrolled move
        // is requested.
        pageFlinger = new PageScroller(viewPager);
        pageFlinger.setSettings(new PageScroller.ScrollSettings(10, 25));
        useDefaultLoader();
    }

    protected boolean hasNextPage() {
        // Compares against the test's exercise count. With 5 exercises, pages 0 to 3 have a next
        // page and page 4 does not; without a pager the answer is false.
        if (viewPager == null) return false;
        return viewPager.getCurrentItem() < getExerciseCount() - 1;
    }

    protected boolean isLastPage() {
        // Uses the adapter's page count instead, and returns true when the pager or adapter is
        // missing, so navigation treats a pager that is not ready as the last page.
        return this.viewPager == null || this.pagerAdapter == null || this.viewPager.getCurrentItem() == this.pagerAdapter.getCount() - 1;
    }

    @Override
    protected void setupDashboard(DrawerControl drawerControl) {
        drawerControl.setNavigationListener(this);
        drawerControl.setNavigationMode(DrawerLayout.LOCK_MODE_UNLOCKED); // Enable drawer
        drawerControl.setNavigationIcon(R.id.toggleDrawer);
        TestManager manager = this.getTestManager2();
        if (manager != null) {
            if (manager.getCurrentTest().isValid()) {
                drawerControl.setTitle(StringUtils2.truncate(manager.getCurrentTest().getQuestionnaire().getTitle(), 20));
            }
        }

        drawerControl.setDisplayHomeAsUp(false);
        dashBoard = (ExerciseDashBoard) getSupportFragmentManager().findFragmentById(R.id.drawerContent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before any other setup so that later steps can tell a recreation from a first
        // launch.
        this.savedState = savedInstanceState;
        Intent intent = getIntent();
        if (intent != null) {
            readerName = intent.getStringExtra("readerName");
            // play_state selects the starting mode and reads as 0 when absent; startOrResumeTest
            // reads the same extra again later.
            exerciseMode = intent.getIntExtra("play_state", 0);
        }
        // Settings and theme are resolved before the layout exists, because applyThemeStyle below
        // needs the theme once the views are in place.
        resolveSettings(intent, savedInstanceState);
        ThemeStyle style = resolveThemeStyle(intent, savedInstanceState);
        try {
            // A failure in registering the listeners, setting the layout or applying the theme
            // shows the unavailable-test finishing dialog instead of crashing.
            QRunner.getInstance().registerStateListener(this);
            QRunner.getInstance().registerEventDispatchCanceledListener(this);
            setContentView(contentLayout);
            applyThemeStyle(style);
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtils.showFinishingDialog(this, R.string.text_file_error, R.string.text_exception_unavailable_test, R.string.text_gotit);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Precedence is: saved instance state, then a parcelled settings extra, then settings built
     * from flat extras, then defaults. When there is saved state the extras are not read at all,
     * and a missing parcel there also falls back to defaults.
     */
    private final ExerciseSettings resolveSettings(Intent intent, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Bundle extras;
            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }
            if (extras.containsKey(settingsKey)) {
                settings = extras.getParcelable(settingsKey);
            } else {
                settings = createSettingsFromBundle(extras);
            }
        } else {
            settings = savedInstanceState.getParcelable(settingsKey);
        }
        if (settings == null) {
            settings = new ExerciseSettings();
        }
        return settings;
    }

    /**
     * Uses the same precedence as resolveSettings, with the theme_style key and
     * createThemeFromBundle.
     */
    private ThemeStyle resolveThemeStyle(Intent intent, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Bundle extras;
            if (intent.getExtras() != null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }
            if (extras.containsKey(themeStyleKey)) {
                themeStyle = extras.getParcelable(themeStyleKey);
            } else {
                themeStyle = createThemeFromBundle(extras);
            }
        } else {
            themeStyle = savedInstanceState.getParcelable(themeStyleKey);
        }
        if (themeStyle == null) {
            themeStyle = new ThemeStyle();
        }
        return themeStyle;
    }

    protected void applyThemeStyle(ThemeStyle style) {
        // A null color leaves the colors defined by the layout unchanged.
        Integer actionBarColor = style.getActionBarColor();
        if (actionBarColor != null) {
            if (toolbar != null) {
                toolbar.setBackgroundColor(actionBarColor);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                View view = actionBar.getCustomView();
                if (view != null) {
                    view.setBackgroundColor(actionBarColor);
                }
            }
        }
        if (style.getStatusBarColor() != null) {
            Window window = getWindow();
            if (window != null) {
                // The status bar color takes effect only after translucent status is cleared and
                // the window is set to draw system bar backgrounds.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(style.getStatusBarColor());
            }
        }
    }

    private void restoreState() {
        if (!this.hasSavedState()) {
            Intent intent = this.getIntent();
            String optionalUri = intent.getDataString();
            String pwd = intent.getStringExtra("userPassword");
            String copySheetState = intent.getStringExtra("copysheet_state_to_restore");
            // With this flag set and a package already held by the runner, preparation is skipped.
            // The existing run is adopted by calling onPackageLoaded and onRunnerPrepared directly
            // with a result that carries no error.
            boolean allowReuseRunningTestManager = intent.getBooleanExtra("allow_reuse_running_test_manager", false);

            try {
                // When present, copysheet_state_to_restore is parsed with CopySheet.from and
                // handed to prepareAsync as the state to restore.
                CopySheet preferenceState = copySheetState != null ? CopySheet.from(copySheetState) : null;
                QPackage qPack = QRunner.getInstance().getLastRunQPackage();
                if (qPack != null && allowReuseRunningTestManager) {
                    onPackageLoaded(qPack);
                    onRunnerPrepared(new QRunner.PrepareResult(qPack, null));
                } else {
                    // An empty password is passed as null. onPackageLoaded is given as the
                    // callback for when loading completes.
                    QRunner.getInstance().prepareAsync(optionalUri, StringUtils.isEmpty(pwd) ? null : pwd, getSubmissionType(), preferenceState, createDecoder(), this::onPackageLoaded);
                }
            } catch (QException e) {
                // A QException while preparing shows a finishing dialog that invites the user to
                // start again.
                DialogUtils.showFinishingDialog(this, R.string.text_file_error, R.string.text_start_invite_message, R.string.text_gotit);
            }
        } else {
            // On recreation the runner is expected to be prepared already, so only text-to-speech
            // restarts here; restoreSession does the rest.
            initTextToSpeech();
        }
    }

    /**
     * Hook whose result is passed to prepareAsync; it is simultaneously by default.
     */
    protected Test.ExerciseSubmissionType getSubmissionType() {
        return Test.ExerciseSubmissionType.simultaneously;
    }

    /**
     * Used by the jump dialog: moves with a smooth scroll and closes the drawer so the chosen page
     * is visible.
     */
    public void goToPage(int position) {
        this.viewPager.setCurrentItem(position, true);
        this.drawerControl().close();
    }

    public void goBack(boolean scroll) {
        // On the first page, going back means leaving, which goes through onBackPressed's exit
        // confirmation.
        if (viewPager.getCurrentItem() == 0) {
            onBackPressed();
        } else {
            // With scroll true this delegates to PageScroller.scrollForward; with scroll false it
            // jumps one page back with a smooth setCurrentItem.
            if (scroll)
                pageFlinger.scrollForward();
            else {
                int pos = viewPager.getCurrentItem();
                viewPager.setCurrentItem(pos - 1, true);
            }
        }
    }


    public final void goNext() {
        this.advance(true);
    }

    public void advance(boolean scroll) {
        // Moves on while either hasNextPage (by exercise count) or !isLastPage (by adapter count)
        // allows it.
        if (hasNextPage() || !isLastPage()) {
            this.goForward(scroll);
            return;
        }

        // On the last page the manager is asked to finish the test, and finishTest runs only when
        // finishCurrentTest returns false. Without a manager nothing happens.
        TestManager manager = getTestManager2();
        if (manager != null && !manager.finishCurrentTest()) {
            this.finishTest();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void stopAmbiance() {
        // Expects a non-null player, which every caller checks first. It resets the state to 0 and
        // drops the static reference.
        ambianceState = 0;
        ambiancePlayer.release();
        ambiancePlayer = null;
    }

    private void releaseWakeLock() {
        // Releases only a lock that is still held, since the timed acquire in onStop may already
        // have expired.
        if (this.backgroundWakeLock != null && this.backgroundWakeLock.isHeld()) {
            this.backgroundWakeLock.release();
        }
    }

    /**
     * Hook run by releaseTest after the runner is released and before the activity is marked as
     * released.
     */
    protected void onRelease() {
    }

    @Override
    public final boolean onStartRunning(QPackage qPackage, Test test) {
        test.putExtra("quasatro_reader_name", this.getReaderName());
        this.exerciseMode = PLAY_MODE_START_TEST_NEW;
        int pos = 0;
        boolean showChecker = false;
        // A recreated activity takes the start page from the saved pageIndex, which is 0 when
        // missing. A fresh start begins at page 0 and may announce the run through
        // onTestStartChecked.
        if (this.hasSavedState()) {
            this.restoreRunningTest(qPackage, test);
            pos = this.savedState.getInt("pageIndex");
        } else {
            if (!shouldSkipStart(qPackage, test)) {
                showChecker = onTestStartChecked(qPackage, test);
            }
        }

        // The page the pager shows right now is recorded and told it is shown before
        // setCurrentPage moves to the target page.
        this.lastSelectedPage = this.viewPager.getCurrentItem();
        ExercisePageFragment fragment = this.getCurrentExerciseFragment();
        if (fragment != null) fragment.onPageShown();
        if (this.dashBoard != null) this.dashBoard.reset();
        this.setCurrentPage(pos);
        return showChecker;
    }

    public int getExerciseMode() {
        return exerciseMode;
    }

    @Override
    public boolean onResetRunner(QPackage qPackage, Test test) {
        // Returns to a fresh-run state. The saved state is dropped so later restore paths are not
        // taken, the adapter reloads its items, the pager goes to page 0, the drawer closes and
        // dashboard highlighting is turned off.
        this.savedState = null;
        this.exerciseMode = PLAY_MODE_START_TEST_NEW;
        this.pagerAdapter.reloadItems(viewPager);
        this.setCurrentPage(0);
        drawerControl().close();
        if (dashBoard != null)
            dashBoard.setHighlightEnabled(false);
        return false;
    }

    @Override
    public boolean onRunningTimeOut(QPackage qPackage, Test test) {
        ToastHelper.cancelAll();
        ToastHelper.makeToastFromResource(ExerciseActivity.this, R.string.text_test_time_out_message, Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public boolean onRunCanceled(QPackage qRunnerPackage, Test workspace) {
        ToastHelper.cancelAll();
        ToastHelper.makeToastFromResource(ExerciseActivity.this, R.string.text_test_end_by_user, Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int index) {
        // The speaker icon stays hidden until updateNavigation's delayed updateSoundIcon decides
        // again for the new page.
        speakerIcon.setVisibility(View.INVISIBLE);
        dashBoard.refreshItem(index);
        this.setCurrentPage(index);
        if (this.drawerControl().isOpen()) {
            drawerControl().close();
        }
        DeviceUtils.hideKeyboard(this.getHostActivity());
        return false;
    }

    @Override
    public void onCorrectionRequested() {
        Test wt = this.getCurrentTest();
        if (wt != null) {
            this.setTitle(this.getString(R.string.text_corrections) + ": " + wt.getTitle());
            int pos = viewPager.getCurrentItem();
            // A showCorrectionMode of 1 selects review, where the page only loses its input. Any
            // other value enters full correction mode with dashboard highlighting.
            if (wt.getQuestionnaire().getConfig().getShowCorrectionMode() != 1) {
                this.exerciseMode = PLAY_MODE_CORRECTION;
                // Only the current page's cached fragment is switched here. onPageSelected
                // switches each other page as it is shown, based on exerciseMode.
                this.pagerAdapter.getCachedFragment(pos).enterCorrectionMode();
                if (dashBoard != null)
                    dashBoard.setHighlightEnabled(true);
                EventBus.getInstance().publish("exercise.signal", "ExerciseActivity", "test_end_request_correction", getTestManager2());
            } else {
                this.exerciseMode = PLAY_MODE_REVIEW;
                this.pagerAdapter.getCachedFragment(pos).disableInput();
                EventBus.getInstance().publish("exercise.signal", "ExerciseActivity", "test_end_request_review", getTestManager2());
            }
            // Both modes move back to the first page once the mode is set.
            this.setCurrentPage(0);
            return;
        }

        // The error dialog and toast appear only when publish returns true for the error signal.
        if (this.getEventLogger().publish("exercise.signal", "error_correct_null_test")) {
            DialogUtils.showFinishingDialog(this, R.string.text_file_error, R.string.text_unable_to_restore_correction_state, R.string.text_ok);
            ToastHelper.makeToastFromResource(this, R.string.text_correction_restore_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onFinishRunning(QPackage qPack, Test workspace) {
        // Ambiance is paused rather than released. The run then ends with finish requested, which
        // leads into requestFinish's scoring or message-only path.
        if (ambiancePlayer != null) {
            ambiancePlayer.pause();
        }

        this.endTest(qPack, workspace, true);
        return false;
    }

    private void finishTest() {
        this.endLastRunTest(true);
    }

    private void endTest(QPackage qPack, Test test, boolean finish) {
        ExercisePageFragment fragment = this.getCurrentExerciseFragment();
        if (fragment != null) fragment.onPageHidden();
        // When the activity was started for a result, it returns the copy sheet as a string under
        // CopySheet.TAG with RESULT_OK and finishes. That skips the dashboard refresh, the end
        // toast, scoring and the mode change below.
        if (getCallingActivity() != null) {
            Intent intent = new Intent();
            intent.putExtra(CopySheet.TAG, test.getCopySheet().toString());
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        dashBoard.refreshAll();

        // The announcement, drawer close, scoring and wake lock release are skipped only when the
        // saved state says the test was not running when it was saved.
        if (this.savedState == null || this.savedState.getBoolean("is_test_running")) {
            // Show toast message to inform that test has ended
            ToastHelper.cancelAll();
            ToastHelper.makeToastFromResource(ExerciseActivity.this, R.string.text_test_ended_message, Toast.LENGTH_SHORT).show();
            DeviceUtils.hideKeyboard(this);
            this.drawerControl().close();
            // Only the finish=true path reaches requestFinish; the event-timeout path ends without
            // scoring.
            if (finish) this.requestFinish();
            this.releaseWakeLock();
        }
        // PLAY_MODE_END is set on every path that does not return early.
        exerciseMode = PLAY_MODE_END;
    }

    private void endLastRunTest(boolean finish) {
        // Uses the runner's last package and the current test, whatever run triggered the end.
        this.endTest(QRunner.getInstance().getLastRunQPackage(), this.getCurrentTest(), finish);
    }

    /**
     * Only reason EVENT_TIME_OUT ends the last run test, and it does so without requesting finish.
     */
    @Override
    public void onEventDispatchCanceled(int reason) {
        if (reason == QRunner.EVENT_TIME_OUT) {
            endLastRunTest(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing keeps the playback position, which onResume uses to tell a track that was
        // already started.
        if (ambiancePlayer != null && ambiancePlayer.isPlaying()) {
            ambiancePlayer.pause();
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to the foreground no longer needs the background lock taken in onStop.
        this.releaseWakeLock();
    }

    @Override
    protected void onStop() {
        super.onStop();
        TestManager manager = this.getTestManager2();
        // The CPU is kept awake only while a test is running. The lock times out after
        // getTestTimeLeft, which acquire(long) reads as milliseconds.
        if (this.powerManager != null && manager != null && manager.isTestRunning()) {
            backgroundWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExerciseActivity:background_play"); // Partial WakeLock
            if (!backgroundWakeLock.isHeld()) {
                backgroundWakeLock.acquire(manager.getTestTimeLeft());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The ambiance flag defaults to off when it is absent from the saved state.
        ambianceSoundEnabled = savedInstanceState.getBoolean("test_ambiance_sound_track_enable_state", false);
        Bundle bundle = savedInstanceState.getBundle("test_runner_bundle");
        // The runner is restored from the saved bundle only when it is not running, so a runner
        // that survived in the process keeps its live state.
        if (bundle != null && !bundle.isEmpty() && !QRunner.getInstance().isRunning()) {
            QRunner.getInstance().restoreInstanceState(CommonUtils.toQuasatroBundle(bundle));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys written here are read back elsewhere: is_test_running by restoreRunningTest and
        // endTest, pageIndex by onStartRunning, play_state by restoreSession, the ambiance flag
        // and test_runner_bundle by onRestoreInstanceState, and settings and theme_style by the
        // resolve methods.
        final TestManager mgr = this.getTestManager2();
        // Without a manager none of these keys is written, including settings and theme.
        if (mgr == null) {
            return;
        }

        com.quasatro.core.utils.Bundle testRunBundle = new com.quasatro.core.utils.Bundle();
        QRunner.getInstance().saveInstanceState(testRunBundle);
        outState.putBoolean("is_test_running", mgr.isTestRunning());
        if (viewPager != null) {
            outState.putInt("pageIndex", viewPager.getCurrentItem());
        }
        outState.putInt("play_state", exerciseMode);
        outState.putBoolean("test_ambiance_sound_track_enable_state", ambianceSoundEnabled);
        if (settings != null)
            outState.putParcelable(settingsKey, settings);
        if (themeStyle != null)
            outState.putParcelable(themeStyleKey, themeStyle);
        // An empty runner bundle is left out, so onRestoreInstanceState's null check skips
        // restoring the runner.
        if (!testRunBundle.isEmpty())
            outState.putBundle("test_runner_bundle", CommonUtils.toAndroidBundle(testRunBundle));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A position above 0 means the track has played before; a player that is prepared but was
        // never started stays silent.
        if (this.ambianceSoundEnabled && ambiancePlayer != null && ambiancePlayer.getCurrentPosition() > 0) {
            ambiancePlayer.start();
        }
    }

    protected void confirmExit() {
        // The message depends on whether a test is still running. The dialog returned by
        // showConfirmDialog is published with the test_request_cancellation event, together with
        // the manager and this activity.
        int message = this.getTestManager2() != null && this.getTestManager2().isTestRunning()
                ? R.string.text_exit_alert_message : R.string.text_exit_response_alert_message;

        EventBus.getInstance().publish("exercise.signal", getReaderName(), "test_request_cancellation",
                DialogUtils.showConfirmDialog(this, R.string.text_exit_test_alert, message, R.string.text_confirm_cancel_alert_dialog, R.string.text_cancel_alert_dialog),
                getTestManager2(), this);
    }

    public String getReaderName() {
        // Defaults lazily to android: followed by the runtime class's canonical name, so a
        // subclass reports its own name. An explicit readerName extra from onCreate takes
        // precedence.
        if (readerName == null) {
            readerName = "android:" + getClass().getCanonicalName();
        }
        return readerName;
    }

    /**
     * Behaviour switches stored as disable bits, so the default flags value 0 leaves every switch
     * enabled, plus an optional vibration duration. It travels as a Parcelable under the settings
     * key or as flat extras.
     */
    public static class ExerciseSettings implements Parcelable {
        public static final int DISABLE_AMBIANCE_AUTO_START = 0x00000001;
        public static final int DISABLE_AMBIANCE = 0x00000002;
        public static final int DISABLE_AUTO_NEXT = 0x00000004;
        public static final int DISABLE_FINISH = 0x00000008;
        public static final int DISABLE_REPLAY = 0x00000010;
        public static final int DISABLE_LIVE_HINT = 0x00000020;

        int flags = 0;

        /**
         * Null means not set; getVibrationDuration then returns the caller's default.
         */
        Integer vibrationDuration;

        protected ExerciseSettings() {

        }

        /**
         * Copies both fields from another settings instance.
         */
        protected ExerciseSettings(ExerciseSettings source) {
            this.flags = source.flags;
            this.vibrationDuration = source.vibrationDuration;
        }

        public static ExerciseSettings createDefault() {
            return new ExerciseSettings();
        }

        public static ExerciseSettings fromBundle(Bundle bundle) {
            // A missing DISABLED_BEHAVIOR_FLAGS key reads as 0. The ambiance extra defaults to
            // true, so DISABLE_AMBIANCE is added only when it is explicitly false. Example: flags
            // 0x5 with the extra false gives 0x7, which turns off ambiance auto start, auto next
            // and ambiance.
            ExerciseSettings.Builder builder = new ExerciseSettings.Builder().addFlags(bundle.getInt("player.settings.DISABLED_BEHAVIOR_FLAGS"));
            if (!bundle.getBoolean("test_ambiance_sound_track_enable_state", true)) {
                builder.addFlags(DISABLE_AMBIANCE);
            }
            return builder.build();
        }

        protected ExerciseSettings(Parcel in) {
            // Reads in the order writeToParcel writes: flags first, then a presence byte, with the
            // duration read only when that byte is non-zero.
            this.flags = in.readInt();
            if (in.readByte() == 0) {
                vibrationDuration = null;
            } else {
                vibrationDuration = in.readInt();
            }
        }

        public static final Creator<ExerciseSettings> CREATOR = new Creator<ExerciseSettings>() {
            @Override
            public ExerciseSettings createFromParcel(Parcel in) {
                return new ExerciseSettings(in);
            }

            @Override
            public ExerciseSettings[] newArray(int size) {
                return new ExerciseSettings[size];
            }
        };

        public boolean isAmbianceAutoStart() {
            // Turning ambiance off also turns auto start off: flags 0x2 makes this false even
            // though bit 0x1 is clear.
            return isAmbianceEnabled() && (this.flags & DISABLE_AMBIANCE_AUTO_START) != DISABLE_AMBIANCE_AUTO_START;
        }

        /**
         * Each getter tests its own bit. For example, flags 0x8 makes only isAutoFinishEnabled
         * false.
         */
        public boolean isAutoFinishEnabled() {
            return (this.flags & DISABLE_FINISH) != DISABLE_FINISH;
        }

        public boolean isAutoNextEnabled() {
            return (this.flags & DISABLE_AUTO_NEXT) != DISABLE_AUTO_NEXT;
        }

        public boolean isAmbianceEnabled() {
            return (this.flags & DISABLE_AMBIANCE) != DISABLE_AMBIANCE;
        }

        public boolean isReplayEnabled() {
            return (this.flags & DISABLE_REPLAY) != DISABLE_REPLAY;
        }

        public boolean isLiveHintEnabled() {
            return (this.flags & DISABLE_LIVE_HINT) != DISABLE_LIVE_HINT;
        }

        public int getVibrationDuration(int defaultValue) {
            return this.vibrationDuration != null ? this.vibrationDuration : defaultValue;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the flat flags key that fromBundle reads, and writes the vibration key only when
         * a duration is set.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();

            bundle.putInt("player.settings.DISABLED_BEHAVIOR_FLAGS", this.flags);
            if (vibrationDuration != null) {
                bundle.putInt("player.settings.EMBEDDED_KEYBOARD_VIBRATION_DURATION", vibrationDuration);
            }

            return bundle;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The parameter named flags hides the field, which is why the field is written as
            // this.flags.
            dest.writeInt(this.flags);
            if (vibrationDuration == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(vibrationDuration);
            }
        }

        /**
         * build returns the builder's own instance, so later builder calls keep changing a
         * settings object that was already built.
         */
        public static class Builder {
            protected ExerciseSettings settings;

            public Builder() {
                this.settings = new ExerciseSettings();
            }

            /**
             * addFlags ORs bits into the current value, while setFlags replaces it; for example,
             * addFlags(0x1) then addFlags(0x4) leaves 0x5.
             */
            public Builder addFlags(int flags) {
                this.settings.flags |= flags;
                return this;
            }

            public Builder setFlags(int flags) {
                this.settings.flags = flags;
                return this;
            }

            public ExerciseSettings build() {
                return settings;
            }
        }
    }

    /**
     * Optional colors, text sizes, a page layout resource and a magnifier switch. Every field is a
     * boxed type, so null means not set, and each getter ending in Or substitutes the caller's
     * default for null.
     */
    public static class ThemeStyle implements Parcelable {
        /**
         * Flat extra keys that fromBundle reads and toBundle writes; they are public static fields
         * and can be reassigned.
         */
        public static String minQuestionLabelTextSizeKey = "player.settings.MINIMUM_QUESTION_LABEL_TEXT_SIZE";
        public static String maxQuestionLabelTextSizeKey = "player.settings.MAXIMUM_QUESTION_LABEL_TEXT_SIZE";
        public static String answerProposalsTextSizeKey = "player.settings.ANSWER_PROPOSALS_LABEL_TEXT_SIZE";
        public static String commentsTextSizeKey = "player.settings.COMMENTS_LABEL_TEXT_SIZE";
        public static String pageLayoutResourceKey = "player.settings.EXERCISE_PAGE_LAYOUT_RESOURCE";
        public static String answerSectionBackgroundColorKey = "player.settings.ANSWER_SECTION_BACKGROUND_COLOR";
        public static String statusBarColorKey = "player.settings.STATUS_BAR_COLOR";
        public static String dashboardBackgroundColorKey = "player.settings.DASHBOARD_BACKGROUND_COLOR";
        public static String actionBarColorKey = "player.settings.ACTION_BAR_COLOR";
        public static String pageBackgroundColorKey = "player.settings.PAGE_BACKGROUND_COLOR";
        public static String timeProgressionColorKey = "player.settings.TIME_PROGRESSION_COLOR";
        public static String questionLabelColorKey = "player.settings.QUESTION_LABEL_COLOR";
        public static String answerLabelColorKey = "player.settings.ANSWER_LABEL_COLOR";
        public static String commentLabelColorKey = "player.settings.COMMENT_LABEL_COLOR";
        public static String commentBackgroundColorKey = "player.settings.COMMENT_BACKGROUND_COLOR";
        public static String magnifierEnabledKey = "player.settings.ALLOW_DISPLAY_MAGNIFYING_GLASS_ON_QUESTION_PICTURE";
        public static String timeLeftProgressionColorKey = "player.settings.TIME_LEFT_PROGRESSION_COLOR";
        public static String timeLeftBackgroundColorKey = "player.settings.TIME_LEFT_PROGRESSION_BACKGROUND_COLOR";
        public static String footerDividerColorKey = "player.settings.FOOTER_DIVIDER_COLOR";
        public static String footerBackgroundColorKey = "player.settings.FOOTER_BACKGROUND_COLOR";
        public static final Creator<ThemeStyle> CREATOR = new Creator<ThemeStyle>() {
            @Override
            public ThemeStyle createFromParcel(Parcel in) {
                return new ThemeStyle(in);
            }

            @Override
            public ThemeStyle[] newArray(int size) {
                return new ThemeStyle[size];
            }
        };
        Float minQuestionLabelTextSize, maxQuestionLabelTextSize, answerProposalsTextSize, commentsTextSize;
        Integer commentLabelFallbackColor, answerLabelFallbackColor, statusBarColor, answerSectionBackgroundColor, actionBarColor,
                pageBackgroundColor, timeLeftProgressionColor, timeLeftBackgroundColor, questionLabelColor, answerLabelColor,
                commentLabelColor, commentBackgroundColor, accentColor, highlightColor, borderColor, shadowColor,
                pageLayoutResource, dashboardBackgroundColor;
        Boolean magnifierEnabled;

        protected ThemeStyle() {
        }

        /**
         * Field-by-field copy of every style value, colors and sizes alike.
         */
        public ThemeStyle(ThemeStyle other) {
            this.dashboardBackgroundColor = other.dashboardBackgroundColor;
            this.actionBarColor = other.actionBarColor;
            this.pageBackgroundColor = other.pageBackgroundColor;
            this.timeLeftProgressionColor = other.timeLeftProgressionColor;
            this.timeLeftBackgroundColor = other.timeLeftBackgroundColor;
            this.questionLabelColor = other.questionLabelColor;
            this.answerLabelColor = other.answerLabelColor;
            this.commentLabelColor = other.commentLabelColor;
            this.accentColor = other.accentColor;
            this.highlightColor = other.highlightColor;
            this.borderColor = other.borderColor;
            this.shadowColor = other.shadowColor;
            this.minQuestionLabelTextSize = other.minQuestionLabelTextSize;
            this.maxQuestionLabelTextSize = other.maxQuestionLabelTextSize;
            this.answerProposalsTextSize = other.answerProposalsTextSize;
            this.commentsTextSize = other.commentsTextSize;
            this.pageLayoutResource = other.pageLayoutResource;
            this.commentBackgroundColor = other.commentBackgroundColor;
            this.answerSectionBackgroundColor = other.answerSectionBackgroundColor;
            this.statusBarColor = other.statusBarColor;
            this.magnifierEnabled = other.magnifierEnabled;
            this.commentLabelFallbackColor = other.commentLabelFallbackColor;
            this.answerLabelFallbackColor = other.answerLabelFallbackColor;
        }

        public static ThemeStyle createDefault() {
            return new ThemeStyle();
        }

        public static ThemeStyle fromBundle(Bundle bundle) {
            ThemeStyle.Builder builder = new ThemeStyle.Builder();
            // Absent float keys read as 0.0 and absent int keys as 0, so text sizes and the layout
            // resource are applied only when positive.
            if (bundle.getFloat(minQuestionLabelTextSizeKey) > 0)
                builder.setMinQuestionLabelTextSize(bundle.getFloat(minQuestionLabelTextSizeKey));
            if (bundle.getFloat(maxQuestionLabelTextSizeKey) > 0)
                builder.setMaxQuestionLabelTextSize(bundle.getFloat(maxQuestionLabelTextSizeKey));
            if (bundle.getFloat(answerProposalsTextSizeKey) > 0)
                builder.setAnswerProposalsTextSize(bundle.getFloat(answerProposalsTextSizeKey));
            if (bundle.getFloat(commentsTextSizeKey) > 0)
                builder.setCommentsTextSize(bundle.getFloat(commentsTextSizeKey));
            if (bundle.getInt(pageLayoutResourceKey) > 0)
                builder.setPageLayoutResource(bundle.getInt(pageLayoutResourceKey));
            // Colors are checked with containsKey instead, because 0 is a valid ARGB value (fully
            // transparent).
            if (bundle.containsKey(answerSectionBackgroundColorKey))
                builder.setAnswerSectionBackgroundColor(bundle.getInt(answerSectionBackgroundColorKey));
            if (bundle.containsKey(statusBarColorKey))
                builder.setStatusBarColor(bundle.getInt(statusBarColorKey));
            if (bundle.containsKey(dashboardBackgroundColorKey))
                builder.setDashboardBackgroundColor(bundle.getInt(dashboardBackgroundColorKey));
            if (bundle.containsKey(actionBarColorKey))
                builder.setActionBarColor(bundle.getInt(actionBarColorKey));
            if (bundle.containsKey(pageBackgroundColorKey))
                builder.setPageBackgroundColor(bundle.getInt(pageBackgroundColorKey));
            // The time progression key fills timeLeftProgressionColor.
            if (bundle.containsKey(timeProgressionColorKey))
                builder.setTimeLeftProgressionColor(bundle.getInt(timeProgressionColorKey));
            if (bundle.containsKey(timeLeftBackgroundColorKey))
                builder.setTimeLeftBackgroundColor(bundle.getInt(timeLeftBackgroundColorKey));
            if (bundle.containsKey(magnifierEnabledKey))
                builder.setMagnifierEnabled(bundle.getBoolean(magnifierEnabledKey));
            if (bundle.containsKey(questionLabelColorKey))
                builder.setQuestionLabelColor(bundle.getInt(questionLabelColorKey));
            if (bundle.containsKey(answerLabelColorKey))
                builder.setAnswerLabelColor(bundle.getInt(answerLabelColorKey));
            if (bundle.containsKey(commentLabelColorKey))
                builder.setCommentLabelColor(bundle.getInt(commentLabelColorKey));
            // The footer divider and footer background keys are stored into the answer and comment
            // label fallback colors.
            if (bundle.containsKey(footerDividerColorKey))
                builder.setAnswerLabelFallbackColor(bundle.getInt(footerDividerColorKey));
            if (bundle.containsKey(footerBackgroundColorKey))
                builder.setCommentLabelFallbackColor(bundle.getInt(footerBackgroundColorKey));
            if (bundle.containsKey(commentBackgroundColorKey))
                builder.setCommentLabelFallbackColor(bundle.getInt(commentBackgroundColorKey));
            return builder.build();
        }

        /**
         * The field order here must match writeToParcel exactly. Each value is a presence byte (0
         * for null) followed by the int or float only when present, so a new field has to be added
         * at the same position in both methods.
         */
        protected ThemeStyle(Parcel in) {
            if (in.readByte() == 0) {
                commentBackgroundColor = null;
            } else {
                commentBackgroundColor = in.readInt();
            }
            if (in.readByte() == 0) {
                answerLabelFallbackColor = null;
            } else {
                answerLabelFallbackColor = in.readInt();
            }
            if (in.readByte() == 0) {
                commentLabelFallbackColor = null;
            } else {
                commentLabelFallbackColor = in.readInt();
            }
            if (in.readByte() == 0) {
                timeLeftBackgroundColor = null;
            } else {
                timeLeftBackgroundColor = in.readInt();
            }
            if (in.readByte() == 0) {
                statusBarColor = null;
            } else {
                statusBarColor = in.readInt();
            }
            if (in.readByte() == 0) {
                answerSectionBackgroundColor = null;
            } else {
                answerSectionBackgroundColor = in.readInt();
            }
            if (in.readByte() == 0) {
                dashboardBackgroundColor = null;
            } else {
                dashboardBackgroundColor = in.readInt();
            }
            if (in.readByte() == 0) {
                actionBarColor = null;
            } else {
                actionBarColor = in.readInt();
            }
            if (in.readByte() == 0) {
                pageBackgroundColor = null;
            } else {
                pageBackgroundColor = in.readInt();
            }
            if (in.readByte() == 0) {
                timeLeftProgressionColor = null;
            } else {
                timeLeftProgressionColor = in.readInt();
            }
            if (in.readByte() == 0) {
                questionLabelColor = null;
            } else {
                questionLabelColor = in.readInt();
            }
            if (in.readByte() == 0) {
                answerLabelColor = null;
            } else {
                answerLabelColor = in.readInt();
            }
            if (in.readByte() == 0) {
                commentLabelColor = null;
            } else {
                commentLabelColor = in.readInt();
            }
            if (in.readByte() == 0) {
                accentColor = null;
            } else {
                accentColor = in.readInt();
            }
            if (in.readByte() == 0) {
                highlightColor = null;
            } else {
                highlightColor = in.readInt();
            }
            if (in.readByte() == 0) {
                borderColor = null;
            } else {
                borderColor = in.readInt();
            }
            if (in.readByte() == 0) {
                shadowColor = null;
            } else {
                shadowColor = in.readInt();
            }
            if (in.readByte() == 0) {
                minQuestionLabelTextSize = null;
            } else {
                minQuestionLabelTextSize = in.readFloat();
            }
            if (in.readByte() == 0) {
                maxQuestionLabelTextSize = null;
            } else {
                maxQuestionLabelTextSize = in.readFloat();
            }
            if (in.readByte() == 0) {
                answerProposalsTextSize = null;
            } else {
                answerProposalsTextSize = in.readFloat();
            }
            if (in.readByte() == 0) {
                commentsTextSize = null;
            } else {
                commentsTextSize = in.readFloat();
            }
            if (in.readByte() == 0) {
                pageLayoutResource = null;
            } else {
                pageLayoutResource = in.readInt();
            }
        }

        public Boolean isMagnifierEnabled() {
            return magnifierEnabled;
        }

        /**
         * An unset magnifier with value true returns true, while an explicit false returns false
         * whatever value is passed.
         */
        public boolean isMagnifierEnabledOr(boolean value) {
            Boolean enabled = isMagnifierEnabled();
            return enabled != null ? enabled : value;
        }

        public Integer getActionBarColor() {
            return actionBarColor;
        }

        public Integer getAnswerLabelColor() {
            return answerLabelColor;
        }

        public Float getAnswerProposalsTextSize() {
            return answerProposalsTextSize;
        }

        /**
         * Example: with no size set, getAnswerProposalsTextSizeOr(16f) returns 16.0.
         */
        public Float getAnswerProposalsTextSizeOr(float value) {
            Float answerProposalsTextSize = this.answerProposalsTextSize;
            return answerProposalsTextSize != null ? answerProposalsTextSize : value;
        }

        public Integer getAnswerSectionBackgroundColor() {
            return answerSectionBackgroundColor;
        }

        public Integer getCommentLabelColor() {
            return commentLabelColor;
        }

        public Integer getCommentBackgroundColor() {
            return commentBackgroundColor;
        }

        public Float getCommentsTextSize() {
            return commentsTextSize;
        }

        public Float getCommentsTextSizeOr(float value) {
            Float commentsTextSize = this.commentsTextSize;
            return commentsTextSize != null ? commentsTextSize : value;
        }

        /**
         * Returns the theme's layout when set; createPagerAdapter passes
         * R.layout.layout_exercise_page as the default.
         */
        public int getPageLayoutResourceOr(int defaultValue) {
            return pageLayoutResource != null ? pageLayoutResource : defaultValue;
        }

        public Float getMaxQuestionLabelTextSizeOr(float defVal) {
            Float col = maxQuestionLabelTextSize;
            return col != null ? col : defVal;
        }

        public Float getMinQuestionLabelTextSizeOr(float defVal) {
            Float col = minQuestionLabelTextSize;
            return col != null ? col : defVal;
        }

        public Integer getPageBackgroundColor() {
            return pageBackgroundColor;
        }

        public Integer getQuestionLabelColor() {
            return questionLabelColor;
        }

        public Integer getStatusBarColor() {
            return statusBarColor;
        }

        public Integer getTimeLeftBackgroundColor() {
            // Falls back to the action bar color when no time-left background is set; both may be
            // null.
            return timeLeftBackgroundColor == null ? actionBarColor : timeLeftBackgroundColor;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public Bundle toBundle() {
            // Only fields that are set are written, each under its public key.
            Bundle bundle = new Bundle();

            if (this.minQuestionLabelTextSize != null) {
                bundle.putFloat(minQuestionLabelTextSizeKey, minQuestionLabelTextSize);
            }

            if (this.maxQuestionLabelTextSize != null) {
                bundle.putFloat(maxQuestionLabelTextSizeKey, maxQuestionLabelTextSize);
            }
            if (this.answerProposalsTextSize != null) {
                bundle.putFloat(answerProposalsTextSizeKey, answerProposalsTextSize);
            }

            if (this.commentsTextSize != null) {
                bundle.putFloat(commentsTextSizeKey, commentsTextSize);
            }

            if (this.pageLayoutResource != null) {
                bundle.putInt(pageLayoutResourceKey, pageLayoutResource);
            }

            if (this.answerSectionBackgroundColor != null) {
                bundle.putInt(answerSectionBackgroundColorKey, answerSectionBackgroundColor);
            }

            if (this.statusBarColor != null) {
                bundle.putInt(statusBarColorKey, statusBarColor);
            }

            if (this.dashboardBackgroundColor != null) {
                bundle.putInt(dashboardBackgroundColorKey, dashboardBackgroundColor);
            }

            if (this.actionBarColor != null) {
                bundle.putInt(actionBarColorKey, actionBarColor);
            }

            if (this.pageBackgroundColor != null) {
                bundle.putInt(pageBackgroundColorKey, pageBackgroundColor);
            }

            if (this.timeLeftProgressionColor != null) {
                bundle.putInt(timeLeftProgressionColorKey, timeLeftProgressionColor);
            }

            if (this.timeLeftBackgroundColor != null) {
                bundle.putInt(timeLeftBackgroundColorKey, timeLeftBackgroundColor);
            }

            if (this.magnifierEnabled != null) {
                bundle.putBoolean(magnifierEnabledKey, magnifierEnabled);
            }

            if (this.questionLabelColor != null) {
                bundle.putInt(questionLabelColorKey, questionLabelColor);
            }

            if (this.answerLabelColor != null) {
                bundle.putInt(answerLabelColorKey, answerLabelColor);
            }

            if (this.commentLabelColor != null) {
                bundle.putInt(commentLabelColorKey, commentLabelColor);
            }

            if (this.answerLabelFallbackColor != null) {
                bundle.putInt(answerLabelColorKey, answerLabelFallbackColor);
            }

            if (this.commentLabelFallbackColor != null) {
                bundle.putInt(commentLabelColorKey, commentLabelFallbackColor);
            }

            if (this.commentBackgroundColor != null) {
                bundle.putInt(commentBackgroundColorKey, commentBackgroundColor);
            }

            return bundle;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (commentBackgroundColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(commentBackgroundColor);
            }
            if (answerLabelFallbackColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(answerLabelFallbackColor);
            }
            if (commentLabelFallbackColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(commentLabelFallbackColor);
            }
            if (timeLeftBackgroundColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(timeLeftBackgroundColor);
            }
            if (statusBarColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(statusBarColor);
            }
            if (answerSectionBackgroundColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(answerSectionBackgroundColor);
            }
            if (dashboardBackgroundColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(dashboardBackgroundColor);
            }
            if (actionBarColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(actionBarColor);
            }
            if (pageBackgroundColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(pageBackgroundColor);
            }
            if (timeLeftProgressionColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(timeLeftProgressionColor);
            }
            if (questionLabelColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(questionLabelColor);
            }
            if (answerLabelColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(answerLabelColor);
            }
            if (commentLabelColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(commentLabelColor);
            }
            if (accentColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(accentColor);
            }
            if (highlightColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(highlightColor);
            }
            if (borderColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(borderColor);
            }
            if (shadowColor == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(shadowColor);
            }
            if (minQuestionLabelTextSize == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeFloat(minQuestionLabelTextSize);
            }

            if (maxQuestionLabelTextSize == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeFloat(maxQuestionLabelTextSize);
            }

            if (answerProposalsTextSize == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeFloat(answerProposalsTextSize);
            }

            if (commentsTextSize == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeFloat(commentsTextSize);
            }

            if (pageLayoutResource == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(pageLayoutResource);
            }
        }

        /**
         * The setters write straight into the instance that build returns, so each setter call
         * changes that shared object.
         */
        public static class Builder {
            protected ThemeStyle style;

            public Builder() {
                this.style = new ThemeStyle();
            }


            public Builder setStatusBarColor(Integer statusBarColor) {
                this.style.statusBarColor = statusBarColor;
                return this;
            }

            /**
             * Takes a primitive, so a value set through the builder is never null.
             */
            public Builder setMagnifierEnabled(boolean enabled) {
                this.style.magnifierEnabled = enabled;
                return this;
            }

            public Builder setPageBackgroundColor(Integer pageBackgroundColor) {
                this.style.pageBackgroundColor = pageBackgroundColor;
                return this;
            }

            /**
             * Takes a primitive resource id; fromBundle calls it only for positive values.
             */
            public Builder setPageLayoutResource(int pageLayoutResource) {
                this.style.pageLayoutResource = pageLayoutResource;
                return this;
            }

            public Builder setQuestionLabelColor(Integer questionLabelColor) {
                this.style.questionLabelColor = questionLabelColor;
                return this;
            }

            public Builder setAnswerLabelColor(Integer answerLabelColor) {
                this.style.answerLabelColor = answerLabelColor;
                return this;
            }

            public Builder setAnswerLabelFallbackColor(Integer fallback) {
                this.style.answerLabelFallbackColor = fallback;
                return this;
            }

            public Builder setCommentLabelColor(Integer commentLabelColor) {
                this.style.commentLabelColor = commentLabelColor;
                return this;
            }

            public Builder setCommentLabelFallbackColor(Integer fallback) {
                this.style.commentLabelFallbackColor = fallback;
                return this;
            }

            public Builder setMinQuestionLabelTextSize(float value) {
                this.style.minQuestionLabelTextSize = value;
                return this;
            }

            public Builder setMaxQuestionLabelTextSize(float value) {
                this.style.maxQuestionLabelTextSize = value;
                return this;
            }

            public Builder setCommentsTextSize(float value) {
                this.style.commentsTextSize = value;
                return this;
            }

            public Builder setAnswerProposalsTextSize(float value) {
                this.style.answerProposalsTextSize = value;
                return this;
            }

            public Builder setActionBarColor(Integer actionBarColor) {
                this.style.actionBarColor = actionBarColor;
                return this;
            }

            public Builder setDashboardBackgroundColor(Integer dashboardBackgroundColor) {
                this.style.dashboardBackgroundColor = dashboardBackgroundColor;
                return this;
            }

            public Builder setTimeLeftProgressionColor(Integer timeLeftProgression) {
                this.style.timeLeftProgressionColor = timeLeftProgression;
                return this;
            }

            public Builder setTimeLeftBackgroundColor(Integer timeLeftBackgroundColor) {
                this.style.timeLeftBackgroundColor = timeLeftBackgroundColor;
                return this;
            }

            public Builder setAnswerSectionBackgroundColor(Integer backgroundColor) {
                this.style.answerSectionBackgroundColor = backgroundColor;
                return this;
            }

            public ThemeStyle build() {
                return this.style;
            }
        }
    }

    /**
     * Values of exerciseMode; the mode is saved under play_state and read back from there by
     * restoreSession.
     */
    public static final int PLAY_MODE_START_TEST_NEW = 1;
    public static final int PLAY_MODE_CORRECTION = 10;
    public static final int PLAY_MODE_END = 6;
    public static final int PLAY_MODE_REVIEW = 12;


    @Override
    public void setCurrentPage(int index) {
        // Does nothing while the activity is finishing or before the pager exists. setCurrentItem
        // is skipped when the pager is already on the page, but navigation is always refreshed, so
        // callers can use this just to update the buttons and the counter.
        if (this.viewPager != null && !this.isFinishing()) {
            if (this.viewPager.getCurrentItem() != index) {
                this.viewPager.setCurrentItem(index, true);
            }

            this.updateNavigation(index);
        }
    }


    public Test getCurrentTest() {
        TestManager manager = this.getTestManager2();
        if (manager == null) return null;
        return manager.getCurrentTest();
    }

    protected void updatePageCounter(int index) {
        // The counter is 1-based over the exercise count: index 2 of 10 exercises shows 3/10. The
        // dashboard selects the same index.
        dashBoard.selectExercise(index);
        ((TextView) findViewById(R.id.pageCounter)).setText((index + 1) + "/" + getExerciseCount());
    }

    private void onLastPageSelected() {
    }

    private void updateNavigation(int index) {
        final ExercisePageFragment fragment = this.getPageFragment(index);
        // On the last page the finish button reads finish-test while the test runs and end
        // afterwards, and the next button reads back. Without a manager the labels are left as
        // they were.
        if (!this.hasNextPage() && this.isLastPage()) {
            final TestManager indicator = this.getTestManager2();
            if (indicator != null) {
                int stringId;

                if (indicator.isTestRunning()) {
                    stringId = R.string.text_finish_test;
                } else {
                    stringId = R.string.text_end;
                }
                ((Button) findViewById(R.id.finish)).setText(stringId);
                ((Button) findViewById(R.id.next)).setText(R.string.text_back);
            }
        } else {
            ((Button) findViewById(R.id.finish)).setText(R.string.text_next);
            // On other pages the finish button reads next, and the first page offers cancel
            // instead of back.
            if (index == 0) {
                ((Button) findViewById(R.id.next)).setText(R.string.text_cancel);
            } else {
                ((Button) findViewById(R.id.next)).setText(R.string.text_back);
            }
        }
        updatePageCounter(index);

        // The speaker icon update waits 100 ms on a new Handler after padding is applied, and
        // happens only for a fragment that reports itself ready.
        if (fragment != null && fragment.isReady()) {
            fragment.applyPadding();
            ExerciseActivity activity = this;
            new Handler().postDelayed(() -> activity.updateSoundIcon(fragment), 100);
        }
    }

    private void updateSoundIcon(ExercisePageFragment fragment) {
        // flags[0] can only show the icon, never hide it; flags[1] picks the up arrow over the
        // down arrow.
        final boolean[] flags = fragment.getScrollFlags();
        if (flags[0]) {
            speakerIcon.setVisibility(View.VISIBLE);
        }

        if (flags[1]) {
            speakerIcon.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp_accent);
        } else {
            speakerIcon.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp_accent);
        }
    }

    void setupPager() {
        // A fresh adapter is built on every call and stored even when the test turns out to be
        // invalid.
        this.pagerAdapter = this.createPagerAdapter();
        final Test test = this.getTestManager2().getCurrentTest();
        boolean valid = test.isValid();
        // A valid test sets the title and the counter to 1/n, attaches the adapter and schedules
        // the start; an invalid one shows the load-failure dialog.
        if (valid) {
            setTitle(test.getQuestionnaire().getTitle());
            this.updatePageCounter(0);
            this.viewPager.setAdapter(this.pagerAdapter);
            scheduleDashboardStart(test);
        } else ExerciseActivity.this.showLoadFailureDialog(test);
    }

    @Override
    public void onClick(View v) {
        // The page counter opens the jump dialog. The sound button calls DeviceUtils.vibrate2 with
        // 90 and asks the current page to scroll and check.
        if (v == pageCounter) {
            this.showPageJumpDialog();
        } else {
            if (v.getId() == R.id.sound_btn) {
                DeviceUtils.vibrate2(this, 90);
                final ExercisePageFragment fragment = getPageFragment(viewPager.getCurrentItem());
                if (fragment != null) {
                    fragment.scrollAndCheck();
                }
            }
        }
    }

    protected TestPagerAdapter createPagerAdapter() {
        final TestManager manager = this.getTestManager2();
        final TestPagerAdapter adapter = new TestPagerAdapter(manager.getCurrentTest(), getSupportFragmentManager());
        // The page layout comes from the theme and falls back to R.layout.layout_exercise_page.
        adapter.setPageIndex(getExerciseState().getPageLayoutResourceOr(R.layout.layout_exercise_page));
        return adapter;
    }

    public void showPageJumpDialog() {
        DialogHelper.editQuery(this, R.drawable.ic_jump_to_page, getString(R.string.text_jump_to_page), getString(R.string.text_jump), null, getString(R.string.text_cancel_action), new InputCallback() {
            public void onInput(String value) {
                if (!StringUtils.isEmpty(value)) {
                    // Input is 1-based: 3 goes to index 2, and results of 0 or less clamp to index
                    // 0. A number past the end still calls goToPage with that index before the
                    // end-of-test toast.
                    int page = StringUtils2.stringToInt(value) - 1;
                    goToPage(page > 0 ? page : 0);
                    if (page >= getPageCount()) {
                        ToastHelper.makeToastFromResource(ExerciseActivity.this, R.string.text_end_of_test, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Empty input shows the not-found message and leaves the page unchanged.
                    ToastHelper.makeToastFromResource(ExerciseActivity.this, R.string.text_test_not_found_message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onComplete(Object value) {
                // The dialog's completion value is treated as the typed string.
                onInput((String) value);
            }
        }).setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    protected void goForward(boolean scroll) {
        // With scroll true this delegates to PageScroller.scrollBackward; with scroll false it
        // moves one page on with a smooth scroll.
        if (scroll)
            pageFlinger.scrollBackward();
        else {
            int pos = viewPager.getCurrentItem();
            viewPager.setCurrentItem(pos + 1, true);
        }
    }

    public int getExerciseCount() {
        // Returns 0 until a manager with a current test exists.
        return (this.getTestManager2() != null && this.getTestManager2().getCurrentTest() != null) ? this.getTestManager2().getCurrentTest().getExerciseCount() : 0;
    }

    @Override
    public int getPageCount() {
        return this.pagerAdapter != null ? this.pagerAdapter.getCount() : 0;
    }

    @Override
    public int getCurrentPageIndex() {
        // Returns -1 while the pager has not been found.
        return this.viewPager != null ? this.viewPager.getCurrentItem() : -1;
    }

    @Override
    public Fragment getFragmentAt(int index) {
        // Only the upper bound is checked. The result is null when there is no adapter or the
        // index is at or past the count.
        return this.pagerAdapter != null && index < this.pagerAdapter.getCount() ? this.pagerAdapter.getCachedFragment(index) : null;
    }

    @Override
    public void refreshExercise(Exercise exercise) {
        TestManager manager = this.getTestManager2();
        // The dashboard is refreshed only when both a manager and a current test exist.
        if (manager == null) {
            return;
        }
        if (manager.getCurrentTest() != null) {
            dashBoard.refreshExercise(exercise);
        }
    }

    public ExercisePageFragment getPageFragment(int index) {
        return this.pagerAdapter == null ? null : pagerAdapter.getCachedFragment(index);
    }

    public ExercisePageFragment getCurrentExerciseFragment() {
        // Returns null until setupPager has created the adapter.
        return this.pagerAdapter == null ? null : pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        // Drops pending ambiance timeouts so they cannot run on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        ExercisePageFragment currentPage = this.getCurrentExerciseFragment();
        if (currentPage != null) currentPage.onPageHidden();
        // Both runner listeners are unregistered here; releaseTest unregisters the state listener
        // again, which it also needs when called on its own.
        QRunner.getInstance().unregisterStateListener(this);
        QRunner.getInstance().unregisterEventDispatchCanceledListener(this);
        if (this.backgroundWakeLock != null && this.backgroundWakeLock.isHeld())
            this.backgroundWakeLock.release();
        if (this.textToSpeech != null) {
            textToSpeech.shutdown();
        }

        // Ambiance is released only when the activity is really finishing; on a recreation the
        // static player carries on for the next instance.
        if (this.isFinishing() && ambiancePlayer != null) {
            this.stopAmbiance();
        }
        ToastHelper.cancelAll();
        super.onDestroy();
        // Runs after super.onDestroy and only when finishing, so a recreation leaves the shared
        // runner in place.
        if (this.isFinishing() && !this.isReleased()) this.releaseTest();
    }

    public final boolean releaseTest() {
        // The destroyed flag makes any later call return false. The first call drops all end and
        // reset handlers, and releases the shared runner only when ownsRunner is true.
        if (this.destroyed)
            return false;
        this.endHandlers.clear();
        this.resetHandlers.clear();
        QRunner qRunner = QRunner.getInstance();
        qRunner.unregisterStateListener(this);
        if (this.isOwnsRunner())
            qRunner.release();
        this.onRelease();
        this.destroyed = true;
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_exercise, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem correction = menu.findItem(R.id.action_corrections);
        if (correction != null) {
            // The corrections item is visible only in correction or review mode.
            correction.setVisible(this.getExerciseMode() == ExerciseActivity.PLAY_MODE_CORRECTION || this.getExerciseMode() == ExerciseActivity.PLAY_MODE_REVIEW);
        }

        // The ambiance icon follows the state: 1 shows loading, 3 timeout, 4 error, and otherwise
        // play or pause by the live player. With state 0 or 2 and no player, the item's visibility
        // is left untouched.
        if (getExerciseView().isAmbianceEnabled()) {
            if (ambianceState == 1) {
                menu.findItem(R.id.action_ambiance).setIcon(R.drawable.ic_ambiance_loading);
                menu.findItem(R.id.action_ambiance).setVisible(true);
            } else {
                if (ambianceState == 3 || ambianceState == 4) {
                    menu.findItem(R.id.action_ambiance).setIcon(ambianceState == 3 ? R.drawable.ic_ambiance_timeout : R.drawable.ic_ambiance_error);
                    menu.findItem(R.id.action_ambiance).setVisible(true);
                } else if (ambiancePlayer != null) {
                    menu.findItem(R.id.action_ambiance).setVisible(true);
                    menu.findItem(R.id.action_ambiance).setIcon(ambiancePlayer.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    void restoreSession() {
        // The mode falls back to PLAY_MODE_END when the saved bundle lacks play_state.
        this.exerciseMode = this.savedState.getInt("play_state", PLAY_MODE_END);
        // If the process lost the prepared runner, the session-expired dialog replaces the pager.
        if (QRunner.getInstance().isPrepared()) {
            this.setupPager();
        } else {
            this.showSessionExpired();
        }
    }

    @Override
    public ExerciseSettings getExerciseView() {
        // Created lazily, so callers never receive null even before resolveSettings has run.
        if (this.settings == null) {
            this.settings = new ExerciseSettings();
        }
        return settings;
    }

    @Override
    public ThemeStyle getExerciseState() {
        // Created lazily like getExerciseView, so callers never receive null.
        if (themeStyle == null) {
            themeStyle = new ThemeStyle();
        }

        return themeStyle;
    }

    @Override
    public List getExercises() {
        TestManager manager = this.getTestManager2();
        if (manager == null)
            return null;
        // The list comes from the current test as a raw List; null when there is no manager.
        return manager.getCurrentTest().getExercises();
    }

    @Override
    public Exercise getExercise(int index) {
        final List exercises = this.getExercises();
        // Null for a missing list or for an index at or past its size.
        return exercises == null || exercises.size() <= index ? null : (Exercise) exercises.get(index);
    }

    @Override
    public boolean onRunnerResume(QPackage qRunnerPackage, Test workspace) {
        return false;
    }

    @Override
    public boolean onRunnerTimeTick(QPackage qPackage, Test test) {
        // The title is a leading space plus ToolKits.timeToString of the remaining time. With the
        // drawer open, the drawer title is prefixed and the dashboard statistics are refreshed.
        String timeLeft = " " + ToolKits.timeToString(this.getTestManager2().getCurrentTest().getTimeLeft());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            DrawerControl drawerControl = drawerControl();
            if (drawerControl != null && drawerControl.isOpen()) {
                actionBar.setTitle(drawerControl.getTitle() + timeLeft);
                dashBoard.updateStats();
            } else actionBar.setTitle(timeLeft);
            if (isDrawerOpen()) {
                dashBoard.updateStats();
            }
        }
        return false;
    }

    public ExerciseDashBoard getDashBoard() {
        return this.dashBoard;
    }

    private void startOrResumeTest() {
        // Runs 800 ms after setupPager. The force_allow_action_replay extra decides the
        // dashboard's start mode, just as in finishTestScoring.
        getDashBoard().setStartMode(!getIntent().getBooleanExtra("force_allow_action_replay", false));
        // In correction or review mode the runner is not started; onPageSelected re-applies that
        // mode to the current page instead.
        if (exerciseMode == PLAY_MODE_REVIEW || exerciseMode == PLAY_MODE_CORRECTION) {
            if (exerciseMode == PLAY_MODE_CORRECTION && getDashBoard() != null)
                getDashBoard().setHighlightEnabled(true);
            onPageSelected(viewPager.getCurrentItem());
        } else {
            QRunner qRunner = QRunner.getInstance();
            final Intent intent = getIntent();
            // A play_state extra of 8 is passed on to QRunner.start. In every other case start()
            // is called, and the runner is resumed when start returns true and it is paused.
            if (intent != null && intent.getIntExtra("play_state", 0) == 8) {
                qRunner.start(Integer.valueOf(8));
            } else {
                if (qRunner.start() && qRunner.isPaused()) {
                    qRunner.resume();
                }
            }
        }
    }

    @Override
    public boolean onRunnerPrepare(String optionalUri) {
        // The runner announces preparation with the source URI, which chooses the dialog message.
        showPreparingDialog(optionalUri);
        return false;
    }

    @Override
    public boolean requestFinish() {
        // Closes the drawer first so the dialog or scoring screen is not behind it.
        closeDrawerIfOpen();
        Test wt = this.getTestManager2().getCurrentTest();
        // Without auto correction and without the force_allow_test_correction extra, only an end
        // message is shown and the method returns false; otherwise scoring starts and it returns
        // true.
        if (!wt.getQuestionnaire().getConfig().isAutoCorrectionEnable() && !this.getIntent().getBooleanExtra("force_allow_test_correction", false)) {
            EventBus.getInstance().publish("exercise.signal", "ExerciseActivity", "test_end_message_only", DialogUtils.showFinishingDialog(this, R.string.text_finish_exam_title, R.string.text_finish_exam_message, R.string.text_gotit), getTestManager2());
            return false;
        } else {
            showScoringProgress();
            return true;
        }
    }

    private void showScoringProgress() {
        if (!this.isFinishing()) {
            speakerIcon.setVisibility(View.INVISIBLE);
            View view = this.getCurrentFocus();
            if (view != null) view.clearFocus();
            // Focus is cleared before grading starts. A failure to show the dialog is caught, so
            // scoring still runs.
            final ProgressDialog waitingDialog = new ProgressDialog(ExerciseActivity.this);
            waitingDialog.setCanceledOnTouchOutside(false);
            waitingDialog.setMessage(getString(R.string.text_grading_label) + "...");
            try {
                waitingDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            ExerciseActivity activity = this;
            // The copy sheet is read through awaitCopySheet and handed, along with the dialog, to
            // finishTestScoring. A failure only publishes test_end_general_fail.
            TaskPromise.runCallable(activity::awaitCopySheet).onSuccess(copySheet -> finishTestScoring(waitingDialog, (CopySheet) copySheet)).onFailure(error -> onTestEndFailed((Throwable) error));
        }
    }

    @Override
    public boolean onRunnerPaused(QPackage qRunnerPackage, Test workspace) {
        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int index) {
        if (isLastPage()) {
            onLastPageSelected();
        }
        // While the runner is running, the selection goes to the test manager and this branch does
        // not call setCurrentPage itself.
        if (QRunner.getInstance().isRunning()) {
            getTestManager2().selectExercise(index);
        } else {
            // Outside a run, the newly shown page gets the current mode, navigation is refreshed,
            // and both the drawer and the keyboard are closed.
            if (exerciseMode == PLAY_MODE_CORRECTION) {
                ExercisePageFragment fragment = getPageFragment(index);
                if (fragment != null) fragment.enterCorrectionMode();
            } else if (exerciseMode == PLAY_MODE_REVIEW) {
                ExercisePageFragment fragment = getPageFragment(index);
                if (fragment != null) fragment.disableInput();
            }

            setCurrentPage(index);

            if (drawerControl().isOpen()) {
                drawerControl().close();
            }

            DeviceUtils.hideKeyboard(this.getHostActivity());
        }
        // Visibility callbacks fire only when the index really changes. The previous page gets
        // onPageHidden, skipped while lastSelectedPage is -1, and the new page gets onPageShown.
        if (this.lastSelectedPage != index) {
            ExercisePageFragment fragment = this.pagerAdapter.getCachedFragment(index);
            int last = this.lastSelectedPage;
            if (last >= 0) {
                ExercisePageFragment lastPage = this.pagerAdapter.getCachedFragment(last);
                if (lastPage != null) lastPage.onPageHidden();
            }
            if (fragment != null) fragment.onPageShown();
        }
        this.lastSelectedPage = index;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging hides the speaker icon; idle and settling refresh navigation for whichever page
        // the pager now shows.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            speakerIcon.setVisibility(View.INVISIBLE);
        } else {
            updateNavigation(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it always goes through confirmExit.
        this.confirmExit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.action_corrections) {
            // The corrections item calls requestFinish again, which either scores or shows only
            // the end message.
            this.requestFinish();
        } else if (id == android.R.id.home) {
            this.confirmExit();
        } else if (id == R.id.action_toggle_drawer) {
            if (drawerControl().isOpen()) {
                drawerControl().close();
            } else {
                drawerControl().open(Gravity.END);
            }
        } else if (id == R.id.action_ambiance) {
            // A prepared player toggles its playback, and the choice is remembered for onResume.
            if (ambiancePlayer != null && ambianceState == 2) {
                this.ambianceSoundEnabled = !ambiancePlayer.isPlaying();
                if (this.ambianceSoundEnabled) ambiancePlayer.start();
                else ambiancePlayer.pause();
                this.invalidateOptionsMenu();
            } else if (ambianceState == 3 || ambianceState == 4 || ambianceState == 1) {
                Toast toast = ToastHelper.makeToastFromResource(this, R.string.text_wait_loading, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.END, 0, 20);
                toast.show();
                // After a timeout or error, any leftover player is released and a new preparation
                // starts; while loading, only the wait toast appears.
                if (ambianceState == 4 || ambianceState == 3) {
                    if (ambiancePlayer != null) {
                        try {
                            this.stopAmbiance();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If releasing fails, the retry is skipped and the menu event is
                            // passed to the superclass.
                            return super.onOptionsItemSelected(menuItem);
                        }
                    }
                    this.playAmbianceForLastRun();
                }
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Opening the drawer hides the soft keyboard so it does not cover the dashboard.
        DeviceUtils.hideKeyboardFromView(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public void onScrollChanged(NestedScrollView nestedScrollView) {
        // The thresholds are a quarter and a sixth of getMaxScrollAmount. With 1200, a scrollY of
        // 300 or more shows the accent up arrow, 200 to 299 the plain up arrow, and below 200 the
        // accent down arrow.
        if (nestedScrollView.getScrollY() >= (nestedScrollView.getMaxScrollAmount() / 4)) {
            speakerIcon.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp_accent);
        } else if (nestedScrollView.getScrollY() >= (nestedScrollView.getMaxScrollAmount() / 6)) {
            speakerIcon.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
        } else
            speakerIcon.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp_accent);
    }
}
