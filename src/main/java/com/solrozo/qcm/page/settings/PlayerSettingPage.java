/*
 * Runs the player settings screen on top of SettingPage. It registers itself as the change and
 * click listener on every player preference, and it acts only when the base class accepts a change
 * or click. The three replay handler checkboxes behave as a radio group, and unchecking the
 * checked one goes through a confirmation dialog. A play mode change is saved by index and
 * schedules a refresh of the home screen's first page. The menu offers reset, preview and help.
 * Picking a preview quiz runs a document picker, then a cancellable file open, then stores the URI
 * and refreshes a label found among the list's rows.
 */
package com.solrozo.qcm.page.settings;

import common.Refreshable;

import app.dialog.CheckConfirmDialog;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import progress.ConfirmationOptions;

import promise.Promise;

import app.util.DocumentFileUtils;
import app.util.PromiseWaiter;
import app.util.Triplet;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.Layout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;
import androidx.preference.ListPreference;
import androidx.preference.ListPreferenceDialogFragmentCompat;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.TestDialogBase;
import app.engine.FileManager;
import app.engine.PlayModes;
import app.engine.PlayerSettings;
import app.engine.WorkspaceStorage;
import app.events2.ActivityTaskScheduler;
import app.resid.AnimIds;
import app.resid.BoolIds;
import app.resid.LayoutIds;
import app.resid.PluralsIds;
import app.resid.ResourceIds;
import app.resid.StringIds;
import app.util2.StringUtils2;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.UriHelper;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.Pair;

import java.util.Arrays;
import java.util.Objects;

public class PlayerSettingPage extends SettingPage implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {


    /**
     * Taken from whichever list row holds the preview name view when it attaches; it stays null
     * until then, and updatePreviewFileName does nothing while it is null.
     */
    TextView previewNameView;
    /**
     * Only the play mode dialog gets a help link. The observer waits for the dialog fragment to
     * resume, when its Dialog exists, and then wires a click on the help view.
     */
    private void attachPlayModeHelpLink(Preference preference, DialogFragment dialogFragment) {

        switch (preference.getKey()) {
            // NOTE: setup the help link
            case "player_default_play_mode": {
                dialogFragment.getLifecycle().addObserver(new DefaultLifecycleObserver() {
                    private void onHelpClick(View view) {

                        // Hands the route string to QcmMaker's URI router together with the
                        // current activity.
                        QcmMaker.buildUriRouter()
                                .open(getActivity(), "qcmmakerpro://activities/MarkdownActivity?intent_data=https://docs.example/documentations/play-modes/body-${app.language}.md");
                    }

                    @Override
                    public void onResume(@NonNull LifecycleOwner owner) {
                        Dialog dlg = dialogFragment.getDialog();
                        if (dlg != null) {
                            TextView textView = dlg.findViewById(StringIds.helpLink);
                            if (textView != null) {
                                textView.setOnClickListener(v -> {
                                    onHelpClick(v);
                                });
                            }
                        }

                        // NOTE: remove life observer
                        dialogFragment.getLifecycle().removeObserver(this);
                    }
                });
            }
            break;
        }
    }

    /**
     * Receives the confirm dialog's result and unchecks the box only when bit 0x1 is set; for
     * example, 3 unchecks it (3 & 1 = 1) and 2 leaves it checked.
     */
    private static void uncheckIfFlagged(CheckBoxPreference checkBoxPreference, Integer integer) {
        if ((integer & 0x1) == 0x1) {
            checkBoxPreference.setChecked(false);
        }
    }

    /**
     * Refreshes page 0 of the activity if it implements Refreshable. The cast assumes the
     * scheduler hands in a HomeActivity2; any other activity would throw ClassCastException.
     */
    private static void refreshFirstFragment(Activity activity, int flags){
        HomeActivity2 page = (HomeActivity2) activity;
        Fragment fragment = page.getPageFragment(0);
        if(fragment instanceof Refreshable){
            ((Refreshable)fragment).refresh();
        }
    }

    /**
     * Uses the same 0x1 bit test as uncheckIfFlagged, then toasts and calls reset.
     */
    private void resetIfConfirmed(FragmentActivity activity, Integer integer) {
        if ((integer & 0x1) == 0x1) {
            ToastHelper.makeToast(activity, activity.getString(ResourceIds.resetDone), Toast.LENGTH_SHORT).show();
            reset();
        }
    }

    private void onFilePicked(Triplet triplet) {
        // The picker callback carries the chosen document Uri as the triplet's first element.
        importQuizFile((Uri) triplet.first);
    }
    /**
     * Stores the opened package's URI string under the preview key. The label is refreshed only if
     * the activity is still alive, because the open may finish after the screen has closed.
     */
    private void saveQuizForPreview(FragmentActivity activity, QPackage qp) {
        PlayerSettings preferences = PlayerSettings.getInstance();
        preferences.getPreferences().putString("player_quiz_to_use_for_preview", qp.getUriString());

        if (activity != null && !activity.isFinishing()) {
            updatePreviewFileName();
        }
    }

    /**
     * Appends a format hint to the error text when the URI string lacks ".qcm" and, for a document
     * URI, its display name doesn't end with ".qcm" either. For example, a document named
     * "quiz.qcm" gets no hint, one named "notes.zip" gets the hint, and a non-document URI without
     * ".qcm" always gets it.
     */
    private static void showImportError(FragmentActivity activity, Uri uri, Throwable throwable) {
        String message = activity.getString(ResourceIds.importErrorMessage);
        String supportMessage = null;

        if (!uri.toString().contains(".qcm")) {
            if (DocumentsContract.isDocumentUri(activity, uri)) {
                String filename = DocumentFileUtils.getDisplayName(activity, uri);
                // A null display name falls through to the hint branch, just like a name with
                // another extension.
                if (filename != null && filename.endsWith(".qcm")) {
                } else {
                    supportMessage = activity.getString(ResourceIds.importFormatHint);
                }
            } else {
                supportMessage = activity.getString(ResourceIds.importFormatHint);
            }
        }

        if (supportMessage != null) {
            message += "\n\n" + supportMessage;
        }

        DialogHelper.buildMessage(activity, LayoutIds.dialogLayout, activity.getString(ResourceIds.importErrorTitle), message);
    }

    /**
     * Wired as the wait dialog's cancel listener, so dismissing the dialog cancels the pending
     * file open.
     */
    private static void cancelTask(Promise task, DialogInterface dlg) {
        task.cancel();
    }

    /**
     * Shows the select hint followed by ".." first. When a preview id is stored, it replaces that
     * text with the path UriHelper resolves for it.
     */
    private void updatePreviewFileName(){
        // NOTE: update the label with actual path of the quiz to use as preview
        if(previewNameView!=null){
            previewNameView.setText(getString(ResourceIds.selectQuizHint)+"..");

            String preview = PlayerSettings.getInstance().getPreviewQuizId();
            if (preview != null) {
                Uri uri = Uri.parse(preview);
                if (uri != null) {
                    String displayName = UriHelper.getResolvedPath(getActivity(), uri);
                    previewNameView.setText(displayName);
                }
            }
        }
    }

    /**
     * Shows a check-to-confirm dialog built from the reset strings, with cancel and confirm
     * buttons. Its result goes to resetIfConfirmed, and touching outside doesn't dismiss it.
     */
    private void showPlayModeDialog() {
        Integer layout = LayoutIds.pickerDialogLayout;
        FragmentActivity activity = getActivity();
        String title = activity.getString(ResourceIds.resetTitle);
        String masg = activity.getString(ResourceIds.resetMessage);
        String req = activity.getString(ResourceIds.confirmCheckLabel);
        String cancel = activity.getString(ResourceIds.cancelLabel);
        String confirm = activity.getString(ResourceIds.confirmLabel);
        CheckConfirmDialog
                .confirmDialog(activity, layout, title, masg, req, new String[]{cancel, confirm}, (j)->resetIfConfirmed(activity, (Integer) j))
                .setCheckRequired(activity.getString(ResourceIds.checkRequiredHint), -1)
                .setRequiredIds(-1)
                .setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD)
                .setCanceledOnTouchOutside2(false);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The file picker opens only when the base class reports the click as handled.
        boolean res = super.onPreferenceClick(preference);
        if (res) {
            if (Objects.equals(preference.getKey(), "player_quiz_to_use_for_preview")) {
                pickQuizFile();
            }
        }
        return res;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        getCallbackFragment();
        for (Fragment callbackFragment = this; callbackFragment != null; callbackFragment = callbackFragment.getParentFragment()) {
        }
        getContext();
        getActivity();

        // check if dialog is already showing
        if (getParentFragmentManager().findFragmentByTag(dialogTag) != null) {
            return;
        }

        // Covers the same three dialog preference types that androidx shows by default; any other
        // preference type reaching here throws.
        PreferenceDialogFragmentCompat f;
        if (preference instanceof EditTextPreference) {
            f = EditTextPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else if (preference instanceof ListPreference) {
            f = ListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else if (preference instanceof MultiSelectListPreference) {
            f = MultiSelectListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else {
            throw new IllegalArgumentException("Cannot display dialog for an unknown "
                    + "Preference type: " + preference.getClass().getSimpleName()
                    + ". Make sure to implement onPreferenceDisplayDialog() to handle "
                    + "displaying a custom dialog for this Preference.");
        }

        // Attached before show, so the lifecycle observer is registered before the dialog fragment
        // first resumes.
        attachPlayModeHelpLink(preference, f);

        // The androidx preference dialog fragments find their preference by key through the target
        // fragment, so it must be set before the dialog is shown.
        f.setTargetFragment(this, 0);
        f.show(getParentFragmentManager(), dialogTag);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Rows are recycled as the list scrolls. Each attach re-checks the row for the preview
        // name view and refreshes the label, whichever preference the row belongs to.
        getListView().addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {

            }

            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                TextView textView = view.findViewById(StringIds.previewNameId);
                if(textView!=null){
                    previewNameView = textView;
                }

                updatePreviewFileName();
            }
        });
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Reports every tree click as handled, so the base fragment's own click handling never
        // runs; the clicks themselves are handled through onPreferenceClick.
        return true;
    }

    /**
     * Matches the tag androidx uses for preference dialogs, so the duplicate check in
     * onDisplayPreferenceDialog also sees dialogs shown under that tag.
     */
    private String dialogTag = "androidx.preference.PreferenceFragment.DIALOG";

    /**
     * Bound in onCreatePreferences; applyQuizSettings writes into them, so a reset depends on them
     * being bound first.
     */
    Preference quizPreviewPref;
    ListPreference playModePref;
    SeekBarPreference maxQuestionTextSizePref;
    SeekBarPreference minQuestionTextSizePref;
    SeekBarPreference answerProposalsTextSizePref;
    SeekBarPreference commentTextSizePref;

    SwitchPreference soundAutoPlayPref;
    SwitchPreference pageAutoSwipePref;
    SwitchPreference autoAdaptLanguagePref;
    SwitchPreference ambienceAutoPlayPref;
    SwitchPreference loopMediaPref;
    SwitchPreference answerAutoSubmitPref;
    SwitchPreference gestureAutoPausePref;
    SwitchPreference gestureSwipeNextPref;

    CheckBoxPreference replayMixedPref;
    CheckBoxPreference replaySimplePref;
    CheckBoxPreference replayAdvancedPref;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Needed for the fragment to receive onCreateOptionsMenu and onOptionsItemSelected.
        setHasOptionsMenu(true);

        setPreferencesFromResource(PluralsIds.playerSettings, rootKey);

        // The implicit casts throw if the XML declares another preference type for a key. The listener
        // setup below needs every one of these to be present.
        playModePref = findPreference("player_default_play_mode");
        maxQuestionTextSizePref = findPreference("player_max_question_label_text_size");
        minQuestionTextSizePref = findPreference("player_min_question_label_text_size");
        answerProposalsTextSizePref = findPreference("player_answer_proposals_label_text_size");
        commentTextSizePref = findPreference("player_comment_label_text_size");

        soundAutoPlayPref = findPreference("player_sound_auto_play");
        pageAutoSwipePref = findPreference("player_page_auto_swipe");
        autoAdaptLanguagePref = findPreference("player_auto_adapt_to_quiz_language");
        ambienceAutoPlayPref = findPreference("allow_ambience_sound_auto_play_on_starting");
        loopMediaPref = findPreference("loop_question_media");
        answerAutoSubmitPref = findPreference("player_answer_auto_submission");
        gestureAutoPausePref = findPreference("player_gesture_auto_swipe_pause_on_touch");
        gestureSwipeNextPref = findPreference("player_gesture_swipe_to_move_next");

        replayMixedPref = findPreference("replay_handler_mixed");
        replaySimplePref = findPreference("replay_handler_simple");
        replayAdvancedPref = findPreference("replay_handler_advanced");
        quizPreviewPref = findPreference("player_quiz_to_use_for_preview");

        if(quizPreviewPref!=null){
            quizPreviewPref.setOnPreferenceClickListener(this);
        }
        replayMixedPref.setOnPreferenceChangeListener(this);
        replaySimplePref.setOnPreferenceChangeListener(this);
        replayAdvancedPref.setOnPreferenceChangeListener(this);
        answerAutoSubmitPref.setOnPreferenceChangeListener(this);
        gestureAutoPausePref.setOnPreferenceChangeListener(this);
        gestureSwipeNextPref.setOnPreferenceChangeListener(this);
        playModePref.setOnPreferenceChangeListener(this);
        maxQuestionTextSizePref.setOnPreferenceChangeListener(this);
        minQuestionTextSizePref.setOnPreferenceChangeListener(this);
        answerProposalsTextSizePref.setOnPreferenceChangeListener(this);
        commentTextSizePref.setOnPreferenceChangeListener(this);
        soundAutoPlayPref.setOnPreferenceChangeListener(this);
        pageAutoSwipePref.setOnPreferenceChangeListener(this);
        autoAdaptLanguagePref.setOnPreferenceChangeListener(this);
        ambienceAutoPlayPref.setOnPreferenceChangeListener(this);
        loopMediaPref.setOnPreferenceChangeListener(this);
        // Click listeners send clicks through onPreferenceClick, which defers to the base class
        // first.
        playModePref.setOnPreferenceClickListener(this);
        maxQuestionTextSizePref.setOnPreferenceClickListener(this);
        minQuestionTextSizePref.setOnPreferenceClickListener(this);
        answerProposalsTextSizePref.setOnPreferenceClickListener(this);
        commentTextSizePref.setOnPreferenceClickListener(this);
        soundAutoPlayPref.setOnPreferenceClickListener(this);
        pageAutoSwipePref.setOnPreferenceClickListener(this);
        autoAdaptLanguagePref.setOnPreferenceClickListener(this);
        ambienceAutoPlayPref.setOnPreferenceClickListener(this);
        loopMediaPref.setOnPreferenceClickListener(this);
        gestureAutoPausePref.setOnPreferenceClickListener(this);
        answerAutoSubmitPref.setOnPreferenceClickListener(this);
        gestureSwipeNextPref.setOnPreferenceClickListener(this);
        // Hides the preview picker when storage lacks SAF; with no storage at all, it stays
        // visible.
        WorkspaceStorage dataStorage = QcmMaker.getDataStorage();
        if(dataStorage!=null) {
            if(!dataStorage.isSafAvailable()){
                quizPreviewPref.setVisible(false);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The base class decides whether the change is accepted; nothing below runs unless it
        // returns true, and its result is returned unchanged.
        boolean res = super.onPreferenceChange(preference, newValue);

        if (res) {
            if (Objects.equals(preference.getKey(), "replay_handler_mixed") ||
                    Objects.equals(preference.getKey(), "replay_handler_simple") ||
                    Objects.equals(preference.getKey(), "replay_handler_advanced")) {

                // NOTE check/uncheck value
                if (preference instanceof CheckBoxPreference) {
                    CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                    // Unchecking the currently checked handler opens a confirmation dialog.
                    // Returning false keeps the box checked, and only the dialog's confirm result
                    // unchecks it through uncheckIfFlagged.
                    if (checkBoxPreference.isChecked() && newValue == Boolean.FALSE) {
                        Integer layout = LayoutIds.dialogLayout;
                        FragmentActivity activity = getActivity();
                        String title = activity.getString(ResourceIds.replayHandlerTitle);
                        String message = activity.getString(ResourceIds.replayHandlerMessage);
                        String req = getString(ResourceIds.confirmCheckLabel);
                        String cancel = activity.getString(ResourceIds.cancelLabel);
                        String confirm = activity.getString(ResourceIds.confirmLabel);
                        CheckConfirmDialog confirmDialog = CheckConfirmDialog.confirmDialog(activity, layout, title, message, req, new String[]{cancel, confirm}, (j)->uncheckIfFlagged(checkBoxPreference, (Integer) j));
                        confirmDialog.setCheckRequired(getString(ResourceIds.checkRequiredHint), -1);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                            confirmDialog.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                        }
                        return false;
                    }
                }
                // Makes the group behave like radio buttons. For example, with simple checked,
                // checking advanced leaves only advanced checked.
                for (CheckBoxPreference e : Arrays.asList(replayMixedPref, replaySimplePref, replayAdvancedPref)) {
                    e.setChecked(Objects.equals(e.getKey(), preference.getKey()));
                }
            } else if (Objects.equals(preference.getKey(), "player_max_question_label_text_size")
                    || Objects.equals(preference.getKey(), "player_min_question_label_text_size")
                    || Objects.equals(preference.getKey(), "player_comment_label_text_size")
                    || Objects.equals(preference.getKey(), "player_answer_proposals_label_text_size")) {
                // Sizes are bucketed for analytics only: above 40 becomes "big", 28 to 40
                // "normal", and below 28 "small". So 41 gives big, 40 normal and 27 small. The
                // stored preference value is not changed by this.
                int value = StringUtils2.toInt(newValue);
                if (value > 40) {
                    newValue = "big";
                } else if (value >= 28) {
                    newValue = "normal";
                } else {
                    newValue = "small";
                }
            }

            QcmMaker.getAnalytics().logSettingChange(preference.getKey(), newValue, "PlayerSettingPage");

            if (Objects.equals(preference.getKey(), "player_default_play_mode")) {
                // Saves the index of the entry that equals newValue. If no entry matches, nothing
                // is saved and no refresh is scheduled.
                CharSequence[] entries = this.playModePref.getEntries();
                for (int i = 0; i < entries.length; i++) {
                    CharSequence entry = entries[i];
                    if (Objects.equals(entry, newValue)) {
                        PlayModes.saveDefaultPlayMode(i, getActivity());

                        // Cancels any earlier refresh under this tag, so at most one refresh waits
                        // for the launch activity to resume.
                        ActivityTaskScheduler.cancelByTag("PlayerSettingPage");

                        // NOTE refresh first fragment
                        ActivityTaskScheduler
                                .scheduleCallbackTagged(
                                        QcmMaker.getInstance2(),
                                        QcmMaker.getLaunchClass(),
                                        (activity, flag)->refreshFirstFragment(activity, flag),
                                        ActivityTaskScheduler.RESUMED,
                                        0,
                                        "PlayerSettingPage");
                        break;
                    }
                }
            }
        }
        return res;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the settings menu into this menu with the activity's inflater before the base
        // class adds its own items.
        getActivity().getMenuInflater().inflate(BoolIds.settingsMenu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    public void reset() {
        FragmentActivity activity = getActivity();
        PlayerSettings playerSettings = PlayerSettings.getInstance();
        // Clears every player key, including the preview quiz. The settings are then rebuilt from
        // PlayerSettings and pushed into the widgets, because clearing storage alone leaves the
        // displayed values unchanged.
        playerSettings.clearPreferences(
                "player_quiz_to_use_for_preview",
                "player_max_question_label_text_size",
                "player_min_question_label_text_size",
                "player_answer_proposals_label_text_size",
                "player_comment_label_text_size",
                "replay_handler_simple",
                "replay_handler_advanced",
                "replay_handler_mixed",
                "player_auto_adapt_to_quiz_language",
                "player_default_play_mode",
                "allow_ambience_sound_auto_play_on_starting",
                "loop_question_media",
                "player_sound_auto_play",
                "player_answer_auto_submission",
                "player_page_auto_swipe",
                "player_gesture_auto_swipe_pause_on_touch",
                "player_gesture_swipe_to_move_next");
        QuizActivity.QuizState quizState = playerSettings.buildLabelTextSettings(activity);
        applyQuizSettings(Pair.create(playerSettings.getQuizPlayerSettings(), quizState));
    }

    public boolean applyQuizSettings(Pair settings) {
        // The pair's second element carries the text sizes. Each size falls back to its integer
        // resource default, and a null size leaves that slider as it is.
        if (settings.second != null) {
            ExerciseActivity.ThemeStyle theme = (ExerciseActivity.ThemeStyle) settings.second;
            Float size = theme.getMaxQuestionLabelTextSizeOr(
                    getResources().getInteger(
                    AnimIds.defaultMaxQuestionTextSize));

            if (size != null) {
                this.maxQuestionTextSizePref.setValue(size.intValue());
            }

            size = theme.getMinQuestionLabelTextSizeOr(getResources().getInteger(AnimIds.defaultMinQuestionTextSize));
            if (size != null) {
                this.minQuestionTextSizePref.setValue(size.intValue());
            }

            size = theme.getAnswerProposalsTextSizeOr(getResources().getInteger(AnimIds.defaultAnswerProposalsTextSize));
            if (size != null) {
                this.answerProposalsTextSizePref.setValue(size.intValue());
            }

            size = theme.getCommentsTextSizeOr(getResources().getInteger(AnimIds.defaultCommentTextSize));
            if (size != null) {
                this.commentTextSizePref.setValue(size.intValue());
            }
        }

        if (settings.first != null) {
            ExerciseActivity.ExerciseSettings exerciseSettings = (ExerciseActivity.ExerciseSettings) settings.first;
            this.ambienceAutoPlayPref.setChecked(exerciseSettings.isAmbianceAutoStart());
            this.loopMediaPref.setChecked(exerciseSettings.isLiveHintEnabled());
            this.soundAutoPlayPref.setChecked(exerciseSettings.isReplayEnabled());

            // The quiz-only switches are set only when the settings object is a
            // QuizActivity.PlayerSettings.
            if (exerciseSettings instanceof QuizActivity.PlayerSettings) {
                QuizActivity.PlayerSettings quizSettings = (QuizActivity.PlayerSettings) exerciseSettings;
                this.pageAutoSwipePref.setChecked(quizSettings.isAutoSwipe());
                this.answerAutoSubmitPref.setChecked(quizSettings.isAnswerAutoSubmit());
                this.gestureAutoPausePref.setChecked(quizSettings.isTouchToPause());
                this.gestureSwipeNextPref.setChecked(quizSettings.isSwipeToNext());
            }
        }

        PlayerSettings playerSettings = PlayerSettings.getInstance();
        TestDialogBase.ExecutionMode v = playerSettings.getReplayHandler();

        // Exactly one replay box ends up checked when the stored handler is one of the three
        // modes; any other value leaves all three unchecked.
        this.replayAdvancedPref.setChecked(v == TestDialogBase.ExecutionMode.ADVANCED);
        this.replaySimplePref.setChecked(v == TestDialogBase.ExecutionMode.SIMPLE);
        this.replayMixedPref.setChecked(v == TestDialogBase.ExecutionMode.ADAPTIVELY);
        this.autoAdaptLanguagePref.setChecked(playerSettings.isAutoAdaptEnabled());
        updatePreviewFileName();
        // Always returns false, whatever was applied.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == StringIds.menuPlayMode) {
            showPlayModeDialog();
        } else if (item.getItemId() == StringIds.menuPreviewQuiz || item.getItemId() == StringIds.menuPreviewExercise) {
            // Without a stored preview quiz, the built-in demo string is used. The menu item picks
            // the activity class: QuizActivity for the quiz preview, ExerciseActivity otherwise.
            String src = PlayerSettings.getInstance().getPreviewQuizId();
            QcmMaker.getInstance2().createExerciseBuilder()
                    .setActivityClass(item.getItemId() == StringIds.menuPreviewQuiz ? QuizActivity.class : ExerciseActivity.class)
                    .setUriString(src == null ? "raw://string/demo" : src)
                    .getRunner(getActivity());

            // The event name is the prefix plus the lowercased item title, or just the prefix when
            // the title is null.
            QcmMaker.getAnalytics().logEvent("settings_preview_" + (item.getTitle() == null ? "" : item.getTitle().toString()).toLowerCase());

        } else if (item.getItemId() == StringIds.menuHelp) {
            showHelpDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    private void showHelpDialog() {
        Integer layout = LayoutIds.messageDialogLayout;
        String title = getString(ResourceIds.helpTitle);
        String detail = getString(ResourceIds.helpMessage);
        DialogHelper.buildMessage(getActivity(), layout, title, detail);
    }

    private void pickQuizFile() {
        FragmentActivity activity = getActivity();
        ToastHelper.makeToastFromResource(activity, ResourceIds.selectQuizHint, Toast.LENGTH_LONG).show();
        // The picker starts at the workspace URI and offers zip and octet-stream documents; the
        // chosen one goes to onFilePicked.
        DialogHelper.pickDocuments(activity, (t) -> onFilePicked((Triplet) t), QcmMaker.getWorkspaceUri(), "application/zip", "application/octet-stream");
    }

    private void importQuizFile(Uri fileUri) {
        FragmentActivity activity = getActivity();
        // Success stores the package for preview and failure shows the import error; both
        // callbacks use the activity captured here.
        Promise task = FileManager.getInstance()
                .openUri(fileUri)
                .onSuccess((p) -> saveQuizForPreview(activity, (QPackage) p))
                .onFailure((e) -> showImportError(activity, fileUri, (Throwable) e));
        // The wait dialog can't be dismissed by touching outside it, and cancelling it through its
        // cancel listener cancels the task.
        MessageDialog dlg = DialogHelper.createBaseDialog().setCanceledOnTouchOutside2(false);
        dlg.addCancelListener((d) -> {
            cancelTask(task, d);
        });

        PromiseWaiter.waitForPromise(activity, task, new Triplet(new ConfirmationOptions(dlg), (Object) null, 500L));
    }
}
