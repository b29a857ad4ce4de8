/*
 * Records microphone audio into a file, plays the recording back, and passes it to a callback as
 * an input stream when the primary button is pressed. The dialog moves through three states (idle,
 * recording and recordCompleted). Clicks on the action button advance the state and call refresh,
 * and onDialogReady lays out the views for the current state. newInstance either shows the dialog
 * at once or, when the record permission is missing, sets up a loading dialog whose permission
 * result shows the recorder, shows the permission panel, or dismisses. While the permission is
 * missing and permissionRequired is set, the positive button opens the app's system settings
 * instead.
 */
package app.editor;

import app.base.BaseViewIds;
import com.android.quasatro.core.memories.FileCache;
import app.callback.Callback2;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.media.MediaController;
import app.res.CommonStringRes;
import app.res.DimenRes;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.storage.FileMapper;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.QuasatroViewUtils;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.quasatro.core.utils.ToolKits;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioRecordDialog extends MessageDialog implements View.OnClickListener {

    /**
     * Target of the recording and source for both playback and the stream passed to
     * completionListener. When it is still null at onCreateDialog, it is taken from the file
     * mapper under the key "AudioRecordDialog".
     */
    File outputFile;
    /**
     * A single recorder serves the whole dialog and is reconfigured for each recording. It is
     * released in onDestroy, after which it cannot record again.
     */
    MediaRecorder recorder = new MediaRecorder();
    /**
     * Current step of the record flow. onClick advances it and onDialogReady picks the visible
     * views from it. It starts idle, so a new dialog offers the record button.
     */
    RecordState state = RecordState.idle;
    ProgressBar recordingProgress, playbackProgress;
    ImageButton actionButton;
    TextView timerText;
    ImageView resetButton;
    View playbackGroup;
    SeekBar seekBar;
    /**
     * Built only when the views are set up in the recordCompleted state. It is released on reset
     * and in onDestroy.
     */
    MediaController audioPlayer;
    /**
     * Drives the elapsed-time label while recording. A cancelled Timer cannot schedule new tasks,
     * so each new recording replaces it.
     */
    Timer timer = new Timer();
    /**
     * Whole seconds since the current recording started. It is incremented on the timer thread
     * before the label is updated.
     */
    int elapsedSeconds = 0;
    Callback2 completionListener;
    /**
     * When true and RECORD_AUDIO is not granted, the permission panel replaces the recorder
     * controls.
     */
    boolean permissionRequired = true;

    enum RecordState {
        idle,
        recording,
        recordCompleted
    }

    /**
     * Opens the system details page for this app so the user can grant the permission there, then
     * dismisses this dialog. The no-history and exclude-from-recents flags keep that page out of
     * the back stack and the recent apps list. The anchor view is not used.
     */
    private void openAppSettings(final FragmentActivity activity, View anchor) {
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + activity.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(i);
        dismiss();
    }

    /**
     * Creates a MediaPlayer on the given URI string without preparing it. If setting the data
     * source fails, the player is released before the exception is rethrown, so a failed call
     * leaves no player behind.
     */
    private static MediaPlayer createPlayer(FragmentActivity context, String dataSource) throws IOException {

        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, Uri.parse(dataSource));
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            throw e;
        }
        return mediaPlayer;
    }

    /**
     * Requests RECORD_AUDIO through the given dialog with request code 200, the same code that
     * onPermissionResult checks for. The DialogInterface argument only matches the show listener's
     * signature.
     */
    private static void requestRecordPermission(MessageDialog dialog, DialogInterface di) {
        dialog.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 200);
    }

    private static void onPermissionResult(
            AudioRecordDialog dialog,
            FragmentActivity activity,
            MessageDialog loadingDialog,
            int requestCode,
            String[] permissions, int[] grantResults
    ) {
        // A grant counts only for request code 200 with a non-empty result whose first entry is
        // granted. An empty result array is treated as a denial.
        boolean granted = requestCode == 200 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            ToastHelper.makeToastFromResource(activity, StringIds.audioRecordError, Toast.LENGTH_SHORT).show();
            if (dialog.isShowing()) {
                // If a rationale should be shown the dialog is dismissed. Otherwise permissionRequired is
                // forced back on and the permission panel is shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO))
                    dialog.dismiss();
                else {
                    dialog.setPermissionRequired(true);
                    dialog.showPermissionRequest(activity);
                }

            }
        } else {
            // Shows the recorder only if it is not already on screen, so a repeated grant does not
            // open a second copy.
            if (!dialog.isShowing())
                dialog.showIn(activity);
        }
        // The loading dialog is dismissed on every path, whether the permission was granted or
        // not.
        loadingDialog.dismiss();
    }

    /**
     * Builds the dialog with its target file and callback. With the permission already granted,
     * the dialog is shown at once under the tag "AudioRecordDialog". Otherwise permissionRequired
     * is cleared and a loading dialog is set up to request the permission when it is shown, and to
     * pass the result to onPermissionResult. In that case the returned dialog may not be showing
     * yet.
     */
    public static AudioRecordDialog newInstance(FragmentActivity activity, Callback2 completionListener, File outputFile) {
        AudioRecordDialog dialog = new AudioRecordDialog();
        dialog.outputFile = outputFile;
        dialog.completionListener = completionListener;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            dialog.permissionRequired = false;
            final MessageDialog loadingDialog = DialogHelper.createLoadingDialog(activity);
            loadingDialog.addShowListener((di) -> requestRecordPermission(loadingDialog, di));
            loadingDialog.addPermissionListener((requestCode, permissions, grantResults) -> onPermissionResult(dialog, activity, loadingDialog, requestCode, permissions, grantResults));
        } else
            dialog.showIn(activity, "AudioRecordDialog");
        return dialog;
    }

    /**
     * Configures the shared recorder for a 3GP file with AMR narrowband audio from the microphone,
     * then starts it. MediaRecorder needs this order: source, format, encoder and file, then
     * prepare and start. Any failure leaves state idle, which is how onClick detects the error.
     */
    private void startRecording() {
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(outputFile);
            recorder.prepare();
            recorder.start();
            state = RecordState.recording;
        } catch (Exception e) {
            e.printStackTrace();
            state = RecordState.idle;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setUseSecondaryImage(false);
        setButtonTexts(getString(StringIds.dialogButtonPrimary), getString(StringIds.dialogButtonSecondary));
        setLayoutResId(LayoutIds.dialogAudioRecord);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            final FileMapper fileMapper = FileCache.getFileMapper(activity);
            // A file passed through newInstance is kept; only a missing one comes from the file
            // mapper.
            if (outputFile == null)
                outputFile = fileMapper.getFile("AudioRecordDialog");
            // Switches the content to the permission request when needed; the boolean result is
            // not used here.
            checkPermissionUi();
        }

        return super.onCreateDialog(savedInstanceState);
    }

    public boolean checkPermissionUi() {
        return showPermissionRequest(getActivity());
    }

    /**
     * When permissionRequired is set and RECORD_AUDIO is not granted, replaces the icon, title,
     * message and positive label with a request to open settings, then returns true. Otherwise it
     * changes nothing and returns false. The message joins the formatted permission text and the
     * details text with a blank line between them.
     */
    public boolean showPermissionRequest(FragmentActivity activity) {
        if (permissionRequired && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            setIcon(CommonStringRes.recordPermissionIcon, false);
            setSecondaryImageMode(true, false);
            setTitle(activity.getString(StringIds.recordPermissionTitle), false);
            setMessage(activity.getString(StringIds.recordPermissionMessage, activity.getString(StringIds.recordPermissionSubject))
                    + "\n\n" + activity.getString(StringIds.recordPermissionDetails), false);
            setPositiveText(activity.getString(StringIds.openSettingsLabel));
            setPositiveVisible(true);
            setJustificationMode(1, false);
            setMessageTextSize(getResources().getDimension(DimenRes.permissionMessageTextSize));
            refresh();
            return true;
        } else
            return false;
    }

    /**
     * Stores the flag and refreshes the dialog so the permission check is applied again. Returns
     * this for chaining.
     */
    public AudioRecordDialog setPermissionRequired(boolean permissionRequired) {
        this.permissionRequired = permissionRequired;
        refresh();
        return this;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        // Only the positive button is handled. The recorded file is opened as a new stream and
        // handed to completionListener, which owns the stream because it is not closed here. If
        // the file cannot be opened or the listener throws, an error toast is shown instead.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (completionListener != null) {
                    try {
                        completionListener.onComplete(new FileInputStream(outputFile));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastHelper.makeToastFromResource(getActivity(), StringIds.audioRecordError, Toast.LENGTH_SHORT).show();
                    }

                }
                break;
        }
    }

    @Override
    protected void onDialogReady(View v) {
        // Looks up the views and routes the action and reset buttons to onClick. It then lays out
        // either the permission panel or the recorder controls for the current state.
        super.onDialogReady(v);

        final FragmentActivity activity = getActivity();

        recordingProgress = v.findViewById(ViewIds.recordProgress);
        playbackProgress = v.findViewById(ViewIds.playbackProgress);
        actionButton = v.findViewById(ViewIds.actionButton);
        timerText = v.findViewById(ViewIds.timerText);
        resetButton = v.findViewById(ViewIds.resetButton);
        playbackGroup = v.findViewById(ViewIds.playbackGroup);
        LinearLayoutCompat playbackGroupContainer = v.findViewById(ViewIds.recordContainer);
        seekBar = v.findViewById(ViewIds.seekBar);
        actionButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        resetButton.setImageResource(CommonStringRes.resetIcon);

        // Without the record permission the positive button leads to the app settings
        if (activity != null && permissionRequired && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            // Removes the record container's vertical margins and minimum height so the permission
            // panel gets the space. A copy of the current layout params is edited and set back.
            LinearLayout.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(playbackGroupContainer.getLayoutParams());
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = 0;
            playbackGroupContainer.setMinimumHeight(0);
            playbackGroupContainer.setLayoutParams(layoutParams);
            getMessageView().setVisibility(View.VISIBLE);
            getTitleView().setVisibility(View.VISIBLE);
            v.findViewById(BaseViewIds.permissionPanel).setVisibility(View.VISIBLE);
            playbackGroup.setVisibility(View.GONE);
            final View positive = getButton(DialogInterface.BUTTON_POSITIVE);

            positive.setEnabled(true);
            // Replaces the positive button's click handler so that, while the permission is
            // missing, it opens the app settings.
            positive.setOnClickListener(anchor -> openAppSettings(activity, anchor));
        } else {
            // The idle label and its text size are set only in idle, so the timer text written by
            // onClick survives a refresh while recording.
            if (state == RecordState.idle) {
                timerText.setText(getString(StringIds.recordIdleLabel));
                QuasatroViewUtils.setTextSizeFromDimen(timerText, DimenRes.idleTimerTextSize);
            }
            final View validationButton = getButton(DialogInterface.BUTTON_POSITIVE);
            final TextView cancelButton = getButton(DialogInterface.BUTTON_NEGATIVE);
            // The dialog buttons may be absent, so every use is null-checked. The positive button
            // starts disabled, and only the recordCompleted case enables it.
            if (validationButton != null)
                validationButton.setEnabled(false);

            recordingProgress.setIndeterminate(true);
            switch (state) {
                case idle:
                    recordingProgress.setVisibility(View.GONE);
                    playbackProgress.setVisibility(View.GONE);
                    actionButton.setImageResource(CommonStringRes.recordIcon);
                    timerText.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.GONE);
                    resetButton.setVisibility(View.GONE);
                    if (validationButton != null) {
                        validationButton.setVisibility(View.GONE);
                        validationButton.setEnabled(false);
                    }
                    if (cancelButton != null)
                        cancelButton.setText(StringIds.dialogButtonSecondary);
                    break;
                case recordCompleted:
                    recordingProgress.setVisibility(View.GONE);
                    timerText.setVisibility(View.GONE);
                    seekBar.setVisibility(View.VISIBLE);
                    resetButton.setVisibility(View.VISIBLE);
                    if (validationButton != null) {
                        validationButton.setVisibility(View.VISIBLE);
                        validationButton.setEnabled(true);
                    }
                    if (cancelButton != null)
                        cancelButton.setText(StringIds.recordedNegativeLabel);
                    if (activity != null) {
                        audioPlayer = new MediaController.Builder()
                                .setDataSource(new core.AudioPlayerFactory() {
                                    @Override
                                    public MediaPlayer createPlayer(String s) throws IOException {
                                        return AudioRecordDialog.createPlayer(activity, s);
                                    }
                                }, "file://" + outputFile.getAbsolutePath())
                                .setLooping(false)
                                .setSeekBarId(ViewIds.seekBar)
                                .setPlayButtonId(ViewIds.actionButton)
                                .setLoadingViewId(ViewIds.loadingView)
                                .setRootView(v)
                                .build(activity);
                        audioPlayer.prepareAndStart();
                    }

                    break;
                // The positive button is shown but stays disabled until the recording is stopped.
                case recording:
                    recordingProgress.setVisibility(View.VISIBLE);
                    actionButton.setImageResource(CommonStringRes.stopIcon);
                    timerText.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.GONE);
                    resetButton.setVisibility(View.GONE);
                    if (validationButton != null) {
                        validationButton.setVisibility(View.VISIBLE);
                        validationButton.setEnabled(false);
                    }
                    if (cancelButton != null)
                        cancelButton.setText(StringIds.recordingNegativeLabel);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // In idle, the action button starts a recording and the timer. In recording, it stops the
        // recorder. There is no case for recordCompleted. refresh runs after either case so the
        // views follow the new state.
        if (v == actionButton) {
            switch (state) {
                case idle:
                    startRecording();
                    // startRecording reports failure only by leaving state idle; the flow then
                    // stays idle with a toast.
                    if (state != RecordState.recording) {
                        ToastHelper.makeToastFromResource(getActivity(), StringIds.audioRecordError, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The previous timer is cancelled and replaced, because a cancelled Timer
                    // accepts no new tasks. The count then restarts at zero.
                    timer.cancel();
                    timer = new Timer();
                    elapsedSeconds = 0;
                    // Updates the elapsed time once per second
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the timer thread, so the label update is posted to the
                            // view's thread. For example, the third tick raises elapsedSeconds to
                            // 3 and shows the time for 3000 ms.
                            final int elapsedMs = ++elapsedSeconds * 1000;
                            timerText.post(() -> timerText.setText(ToolKits.timeToString(elapsedMs)));
                        }
                    }, 1000, 1000);
                    timerText.setText("00:00");
                    QuasatroViewUtils.setTextSizeFromDimen(timerText, DimenRes.recordingTimerTextSize);
                    break;
                case recording:
                    if (recorder != null) {
                        timer.cancel();
                        try {
                            // stop throws a RuntimeException when no valid audio was captured, for
                            // instance when stopped right after starting. The recorder is then
                            // reset and the flow returns to idle with an error toast.
                            recorder.stop();
                            state = RecordState.recordCompleted;
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            recorder.reset();
                            state = RecordState.idle;
                            ToastHelper.makeToastFromResource(getActivity(), StringIds.audioRecordError, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
            refresh();
        } else if (v == resetButton) {
            state = RecordState.idle;
            if (audioPlayer != null) {
                audioPlayer.release();
                audioPlayer.runOnHandler(this::refresh);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Stops the timer and releases the recorder and any player. After this, the dialog can no
        // longer record or play.
        super.onDestroy();
        timer.cancel();
        if (recorder != null)
            recorder.release();
        if (audioPlayer != null)
            audioPlayer.release();
    }

}
