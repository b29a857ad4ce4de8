/*
 * Plays a text aloud through Android's TextToSpeech and binds that playback to optional views: a
 * toggle button, a rewind button, a seek bar and a preparing indicator. The Builder gathers view
 * ids, icons, looping, an update interval and a text source, then create looks up the views and
 * wires them. On the first start the engine synthesizes the text to a cache file. The utterance
 * listener then hands that file to a MediaPlayer for asynchronous preparation, and the prepared
 * listener starts playback unless the user paused in the meantime. The flags paused, ready and
 * preparing are shared by the click, seek bar, player and engine callbacks, and they decide what
 * each callback does. Errors and cancel shut the engine down and null it, after which startPlaying
 * returns false.
 */
package com.android.qmaker.core.uis.presenters;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.AudioPlayer;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Callable;

public class SpeechPlayerPresenter implements AudioPlayer{
    static final String TAG = "SpeechPlayerPresenter";
    public static final int DEFAULT_TIME_UPDATE_VIEW_STATE_INTERVAL = 800;

    /**
     * Collects settings without checking them; create fills in defaults for unset icons and raises
     * the interval to a minimum.
     */
    public static class Builder{
        int pauseIcon, errorIcon;
        int playIcon;
        View targetView;
        int updateViewStateTimeInterval = DEFAULT_TIME_UPDATE_VIEW_STATE_INTERVAL;
        /**
         * An id that is not above zero, such as the default -1, means that view is never looked up
         * and stays null; every use of these views checks for null.
         */
        int togglePlayButtonId = -1;
        int rewindButtonId = -1;
        int seekBarId = -1;
        int preparingIndicatorViewId = -1;
        boolean looping = false;
        /**
         * Called on each preparation. If it was never set, the call throws inside
         * internalStartPlaying's try, and the start ends as a play error.
         */
        Callable<String> textToSpeechCallable;

        public Builder setLooping(boolean l){
            this.looping = l;
            return this;
        }

        public Builder setTextToSpeech(Callable<String> source){
            this.textToSpeechCallable = source;
            return this;
        }

        /**
         * Wraps a fixed text in a Callable so both setters feed the same field; whichever setter
         * is called last wins.
         */
        public Builder setTextToSpeech(final String source){
            this.textToSpeechCallable = new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return source;
                }
            };
            return this;
        }

        public Builder setUpdateViewStateTimeInterval(int updateViewStateTimeInterval) {
            this.updateViewStateTimeInterval = updateViewStateTimeInterval;
            return this;
        }

        public Builder setSeekBarId(int seekBarId) {
            this.seekBarId = seekBarId;
            return this;
        }

        public Builder setTogglePlayButtonId(int togglePlayButtonId) {
            this.togglePlayButtonId = togglePlayButtonId;
            return this;
        }

        public Builder setRewindButtonId(int rewindButtonId) {
            this.rewindButtonId = rewindButtonId;
            return this;
        }

        public Builder setTargetView(View targetView) {
            this.targetView = targetView;
            return this;
        }

        public Builder setPlayIcon(int playIcon) {
            this.playIcon = playIcon;
            return this;
        }

        public Builder setPreparingIndicatorViewId(int preparingIndicatorViewId) {
            this.preparingIndicatorViewId = preparingIndicatorViewId;
            return this;
        }

        public Builder setPauseIcon(int pauseIcon) {
            this.pauseIcon = pauseIcon;
            return this;
        }

        public Builder setErrorIcon(int errorIcon) {
            this.errorIcon = errorIcon;
            return this;
        }

        public SpeechPlayerPresenter create(Activity activity){
            // Without a target view, the id lookups search the whole window from the decor view's
            // root.
            View targetView = this.targetView == null? activity.getWindow().getDecorView().getRootView():this.targetView;
            SpeechPlayerPresenter presenter = new SpeechPlayerPresenter(activity);
            presenter.targetView = targetView;
            if(togglePlayButtonId > 0)presenter.togglePlayButton = targetView.findViewById(togglePlayButtonId);
            if(rewindButtonId > 0)presenter.rewindButton = targetView.findViewById(rewindButtonId);
            if(seekBarId > 0)presenter.seekBar = targetView.findViewById(seekBarId);
            if(preparingIndicatorViewId>0)presenter.preparingIndicatorView = targetView.findViewById(preparingIndicatorViewId);
            presenter.textToSpeechCallable = this.textToSpeechCallable;
            // Values at or below 800 ms become 800. For example, 500 gives 800 and 1200 stays
            // 1200.
            presenter.updateViewStateTimeInterval = this.updateViewStateTimeInterval<=DEFAULT_TIME_UPDATE_VIEW_STATE_INTERVAL?DEFAULT_TIME_UPDATE_VIEW_STATE_INTERVAL:this.updateViewStateTimeInterval;
            // A zero icon counts as unset and is replaced by a bundled drawable.
            presenter.playIcon = playIcon != 0 ? playIcon : R.drawable.ic_action_dark_gray_play_arrow;
            presenter.pauseIcon = pauseIcon != 0 ? pauseIcon : R.drawable.ic_action_dark_gray_pause;
            presenter.errorIcon = errorIcon != 0 ? errorIcon : R.drawable.ic_action_red_error_outline;
            presenter.looping = looping;
            // initialize starts the engine, whose init callback arrives later; that callback may
            // still null tts if init or the language fails.
            presenter.initialize();
            return presenter;
        }

    }

    Activity activity;
    /**
     * Bound to the main looper so that icon changes and the update loop run on the UI thread,
     * whichever thread posts them.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    SeekBar seekBar;
    View togglePlayButton;
    int playIcon;
    Callable<String> textToSpeechCallable;
    int pauseIcon, errorIcon;
    View rewindButton;
    /**
     * The presenter starts paused and not ready. ready becomes true only in onPrepared, and
     * preparing covers the span from synthesis to that callback or to an error.
     */
    boolean paused=true, ready=false, looping=false, preparing = false;
    int updateViewStateTimeInterval = DEFAULT_TIME_UPDATE_VIEW_STATE_INTERVAL;
    View preparingIndicatorView, targetView;
    TextToSpeech tts;
    String language;
    /**
     * The engine writes the text to speechFile, and mediaPlayer plays that file.
     */
    MediaPlayer mediaPlayer;
    /**
     * Always the same cache path, so each preparation overwrites the previous audio.
     */
    File speechFile;

    private SpeechPlayerPresenter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setLooping(boolean looping){
        this.looping = looping;
    }

    public Activity getActivity() {
        return activity;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public View getTogglePlayButton() {
        return togglePlayButton;
    }

    public View getRewindButton() {
        return rewindButton;
    }

    public View getTargetView() {
        return targetView;
    }

    public View getPreparingIndicatorView() {
        return preparingIndicatorView;
    }

    /**
     * Runs once from create, after the views are assigned. The seek bar stays unclickable until
     * the player is prepared.
     */
    private void initialize() {
        initializeTts();
        if(togglePlayButton != null)togglePlayButton.setOnClickListener(mOnClickListener);
        if(rewindButton != null)rewindButton.setOnClickListener(mOnClickListener);
        if(preparingIndicatorView != null)preparingIndicatorView.setVisibility(View.GONE);
        if(seekBar != null){
            setSeekBarEnable(false);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. Before the player is ready the thumb is forced back
                    // to zero; once ready, the progress value is passed to the engine as its
                    // pitch.
                    if (fromUser) {
                        if (!isReady()) {
                            seekBar.setProgress(0);
                        }
                        if(tts != null && SpeechPlayerPresenter.this.ready)
                            SpeechPlayerPresenter.this.tts.setPitch(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
    }


    @Override
    public boolean isPaused() {
        return this.paused;
    }

    @Override
    public boolean isAudioPlaying(){
        return ready && tts !=null && (tts.isSpeaking() || mediaPlayer != null && mediaPlayer.isPlaying());
    }

    @Override
    public boolean isPlaying() {
        // This follows the paused flag, not the engine. isAudioPlaying asks the engine whether it
        // is speaking and the player whether it plays.
        return ready && tts != null && !paused;
    }

    @Override
    public boolean isPreparing() {
        return this.preparing;
    }

    private void updateViewState(){
        if(tts == null || !ready || this.preparing || seekBar ==null)return;

    }

    public TextToSpeech getTts() {
        return tts;
    }

    @Override
    public boolean pausePlaying() {
        // Acts only when ready and not paused. A call during preparation therefore returns false
        // and leaves the paused flag unchanged.
        if(isPlaying()){
            internalPausePlaying();
            return true;
        }
        return false;
    }

    @Override
    public boolean startPlaying() {
        // Returns true whenever the engine exists, even if the start only shows the indicator
        // during preparation or ends in a play error.
        if(this.tts == null){
            return false;
        }
        internalStartPlaying();
        return true;
    }

    private void internalPausePlaying() {
        this.paused = true;
        if(preparingIndicatorView != null)preparingIndicatorView.setVisibility(View.GONE);
        // If neither the engine nor the player is playing, only the paused flag and the indicator
        // change. The icon and the update loop are left as they are.
        if(!isAudioPlaying())
            return;
        // Stops any speech from the engine as well as pausing the player. The player keeps its
        // position, so the next start resumes from there.
        this.tts.stop();
        if(mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.pause();
        // Ends the periodic update loop that internalStartPlaying scheduled.
        handler.removeCallbacks(updateViewStateLooperRunnable);
        applyToggleButtonIcon(playIcon);
    }

    /**
     * Creates the engine. onInit runs later and picks the locale, falling back to the default when
     * the tag cannot be parsed or the platform is older than Lollipop.
     */
    private void initializeTts(){
        this.tts = new TextToSpeech(this.activity, new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {

                if (status == TextToSpeech.SUCCESS) {
                    Locale locale = null;
                    try{
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            locale = Locale.forLanguageTag(language);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    if(locale == null){
                        locale = Locale.getDefault();
                    }
                    // The callback may run before the constructor's result has been stored in tts,
                    // so it waits 10 ms once and gives up if the field is still null.
                    if(tts == null) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if(tts == null){
                            Log.e("TTS", "Initilization Failed tts==null!");
                            return;
                        }
                    }
                    int result = tts.setLanguage(locale);

                    // A locale without voice data or support disables the presenter: the engine is
                    // shut down and nulled, so startPlaying returns false from then on.
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        tts.shutdown();
                        tts = null;
                        Log.e("TTS", "This Language is not supported");
                    }

                } else {
                    if(tts != null) tts.shutdown();
                    tts = null;
                    Log.e("TTS", "Initilization Failed!");
                }

            }

        });
    }

    /**
     * Follows one of two paths. When the player is not ready, it sets up the listeners and starts
     * synthesis; when it is ready, it resumes the player. A call during preparation only shows the
     * indicator.
     */
    public void internalStartPlaying(){

        if(this.tts == null)return;
        if(this.preparing){
            if(this.preparingIndicatorView !=null)
                this.preparingIndicatorView.setVisibility(View.VISIBLE);
            return;
        }

        // Created once and then reused; cancel releases it and sets the field back to null.
        if(mediaPlayer == null) mediaPlayer = new MediaPlayer();
        if(!isReady()){

            this.tts.setOnUtteranceProgressListener(mUtteranceProgressListener);
            mediaPlayer.setOnPreparedListener(mOnPreparedListener);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Rewinds to the start after playback ends, so a later start plays from the
                    // beginning instead of the end.
                    if(mp.getCurrentPosition() >0) {
                        mp.seekTo(0);
                    }
                    updateViewState();
                }
            });
            if(preparingIndicatorView != null){
                preparingIndicatorView.setVisibility(View.VISIBLE);
            }
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    notifyPlayError(what, extra);
                    ready = false;
                    preparing = false;
                    // Returning false makes MediaPlayer also call the completion listener, which
                    // seeks back to zero.
                    return false;
                }
            });
            // Set before synthesis, so a second click in the meantime takes the preparing branch
            // instead of starting another file.
            this.preparing = true;
            mediaPlayer.setLooping(looping);
            // The engine writes the builder's text to a file. onDone then gives that file to the
            // player and prepares it. A text that cannot be read is shown as a play error.
            speechFile = new File(activity.getCacheDir(), TAG + ".wav");
            try {
                tts.synthesizeToFile(textToSpeechCallable.call(), null, speechFile, TAG);
            } catch (Exception e) {
                preparing = false;
                notifyPlayError(TextToSpeech.ERROR, 0);
                return;
            }
        }
        else{
            mediaPlayer.start();
        }
        // Reached after a successful synthesis call or a resume. paused is cleared last, and
        // onPrepared reads it to decide whether to start playback.
        applyToggleButtonIcon(pauseIcon);
        // Removing the callback first keeps only one loop pending, even if start is called twice.
        handler.removeCallbacks(updateViewStateLooperRunnable);
        handler.postDelayed(updateViewStateLooperRunnable, updateViewStateTimeInterval);
        paused = false;
    }

    private void notifyPlayError(int what, int extra){
        // Shows the error icon and resets the bar. Shutting down the engine makes the error final
        // for this presenter.
        applyToggleButtonIcon(errorIcon>0?errorIcon:playIcon);
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        if(preparingIndicatorView != null)preparingIndicatorView.setVisibility(View.GONE);
        setSeekBarEnable(false);
        if(tts != null) tts.shutdown();
        tts = null;
    }

    /**
     * Toggles only clickability and focus, so both touch and keyboard input follow the flag.
     */
    private void setSeekBarEnable(boolean enable){
        if(seekBar == null)return;
        seekBar.setClickable(enable);
        seekBar.setFocusable(enable);
        seekBar.setFocusableInTouchMode(enable);
    }

    @Override
    public boolean cancel() {
        // Reports whether the player was ready before the call, then tears everything down;
        // afterwards the presenter cannot play again.
        boolean playing = isReady();
        this.ready = false;
        if(seekBar != null) {
            seekBar.setProgress(0);
            seekBar.setClickable(false);
        }
        // Clears every pending post, including the update loop and any queued icon changes. This
        // happens before the final play icon is posted below, so that post survives.
        handler.removeCallbacksAndMessages(null);
        if(tts !=null)
            tts.shutdown();
        tts = null;
        if(mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = null;
        applyToggleButtonIcon(playIcon);
        if(preparingIndicatorView != null)preparingIndicatorView.setVisibility(View.GONE);
        return playing;
    }

    @Override
    public boolean isReady() {
        return this.ready && !this.preparing;
    }

    public void applyToggleButtonIcon(final int icon){
        if(togglePlayButton == null)
            return;
        // Posted to the main handler because player callbacks also call this method. The null
        // check is repeated inside because the post runs later.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(togglePlayButton == null)return;
                if(togglePlayButton instanceof ImageView)
                    ((ImageView)togglePlayButton).setImageResource(icon);
                else
                    togglePlayButton.setBackgroundResource(icon);
            }
        });

    }

    /**
     * Reschedules itself after every interval until internalPausePlaying or cancel removes it.
     */
    private Runnable updateViewStateLooperRunnable = new Runnable() {
        @Override
        public void run() {
            updateViewState();
            handler.postDelayed(this, updateViewStateTimeInterval);
        }
    };


    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == togglePlayButton) {
                if(tts==null)
                    return;
                // While preparing, a click only flips paused. onPrepared starts the player only if
                // paused is false, and the indicator and icon follow the flag.
                if (isPlaying()) {
                    internalPausePlaying();
                } else if(!SpeechPlayerPresenter.this.preparing) {
                    internalStartPlaying();
                }
                else{
                    SpeechPlayerPresenter.this.paused = !SpeechPlayerPresenter.this.paused;
                    if(preparingIndicatorView != null)preparingIndicatorView.setVisibility(SpeechPlayerPresenter.this.paused?View.GONE:View.VISIBLE);
                    applyToggleButtonIcon(SpeechPlayerPresenter.this.paused?playIcon:pauseIcon);
                }
            } else if(v == rewindButton){
                if(tts==null)
                    return;
                // Rewind sets the pitch back to normal.
                tts.setPitch(1.0f);
                // The seek bar's progress is left as it is; only the engine's pitch is reset.
                updateViewState();
            }
        }
    };

    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Sets ready and clears preparing so that isReady becomes true; later starts then
            // resume the player directly.
            SpeechPlayerPresenter.this.ready = true;
            if(seekBar != null) seekBar.setProgress(0);
            setSeekBarEnable(true);
            if(preparingIndicatorView != null)
                preparingIndicatorView.setVisibility(View.GONE);
            SpeechPlayerPresenter.this.preparing = false;
            if(!paused){
                mp.start();
            }
            // The bar's maximum becomes the audio duration in milliseconds.
            if(seekBar != null) seekBar.setMax(mp.getDuration());
        }
    };

    private UtteranceProgressListener  mUtteranceProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            Log.d(TAG, "start:"+utteranceId);
        }

        @Override
        public void onDone(String utteranceId) {
            // Hands the synthesized file to the player. Preparation is asynchronous and ends in
            // onPrepared or in the player's error listener.
            Log.d(TAG, "done:"+utteranceId);
            try {
                mediaPlayer.setDataSource(speechFile.getPath());
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(String utteranceId) {
            Log.d(TAG, "error:"+utteranceId);
        }
    };

}
