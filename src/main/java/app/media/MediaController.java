/*
 * Drives an Android MediaPlayer from optional play, replay, seek-bar and loading views found under
 * one root view, keeping its state in the paused, prepared, preparing and looping flags. getPlayer
 * makes the player lazily through a Callable. The first start prepares it asynchronously, and
 * later starts and pauses act on it directly. A main-looper Handler repeats a progress task that
 * copies the position into the seek bar and sets the play icon to match the player. An error
 * releases the player and clears the flags, so the next start asks the factory for a new one.
 */
package app.media;

import core.AudioPlayerFactory;
import app.dialog.DialogType;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.IOException;
import java.util.concurrent.Callable;

public class MediaController {
    View playButton;
    View replayButton;
    Activity activity;
    View rootView;
    SeekBar seekBar;
    View loadingView;
    /**
     * Milliseconds between progress ticks; build raises any value below 800 to 800.
     */
    int updateIntervalMs = 800;
    int playIconRes;
    int pauseIconRes;
    int replayIconRes;
    /**
     * Bound to the main looper, so progress ticks and icon changes run on the UI thread whichever
     * thread posts them.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The requested state rather than the player's: onPrepared starts the player only when this is
     * false, and a click during preparation flips it.
     */
    boolean paused = true;
    /**
     * Set by onPrepared and cleared by onError and release.
     */
    boolean prepared = false;
    boolean looping = false;
    /**
     * True from just before prepareAsync until onPrepared or an error.
     */
    boolean preparing = false;

    /**
     * Called by getPlayer; its result is cast to MediaPlayer, and any exception, including a null
     * factory or a failed cast, makes getPlayer return null.
     */
    Callable playerFactory;
    MediaPlayer mediaPlayer;
    private MediaController(Activity activity) {
        this.activity = activity;
    }

    private View.OnClickListener clickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // The first click can create the player here; with no player, both buttons do nothing.
            MediaPlayer mediaPlayer = getPlayer();

            if(v == playButton){

                if(mediaPlayer==null)return;

                // An active request pauses, an idle player starts or resumes, and a pending
                // preparation only flips the request that onPrepared will act on.
                if(isPlaybackActive()){
                    pausePlayback();
                }else if(!preparing){
                    startPlayback();
                }else{
                    // still preparing: toggle whether playback starts once prepared
                    paused=!paused;
                    if(loadingView!=null){
                        loadingView.setVisibility(paused?View.GONE:View.VISIBLE);
                    }
                    postButtonImage(paused?playIconRes:pauseIconRes);
                }

            }else if(v==replayButton){

                if(mediaPlayer==null)return;
                mediaPlayer.seekTo(0);
                // Refreshes the seek bar now instead of waiting up to one tick interval.
                updateProgress();

            }
        }

    };

    private MediaPlayer.OnPreparedListener preparedListener= new MediaPlayer.OnPreparedListener(){

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // preparing is cleared before start, so isPrepared is already true for the progress
            // task. The max is the duration in milliseconds, so progress equals position: a 90 s
            // clip gives max 90000.
            prepared=true;
            if(seekBar!=null) seekBar.setProgress(0);
            setControlsEnabled(true);
            if(loadingView!=null){
                loadingView.setVisibility(View.GONE);
            }
            preparing=false;
            if(!paused){
                mediaPlayer.start();
            }
            if(seekBar!=null) seekBar.setMax(mediaPlayer.getDuration());
        }
    };

    private Runnable progressRunnable = new Runnable(){

        @Override
        public void run() {

            updateProgress();
            // Reposts itself until startPlayback, pausePlayback or release removes it.
            handler.postDelayed(this, updateIntervalMs);

        }
    };

    private void updateProgress(){
        MediaPlayer mp = getPlayer();
        // Ticks that land before onPrepared or during preparation do nothing.
        if(mp==null || !this.prepared || this.preparing || seekBar==null) return;

        int mpPos = mp.getCurrentPosition();
        seekBar.setProgress(mpPos);
        // The icon follows the player's real state, so after playback ends the next tick shows the
        // play icon.
        postButtonImage(mp.isPlaying()?pauseIconRes:playIconRes);
    }

    private MediaPlayer getPlayer(){
        // Once created, the player is reused. After a failure the field stays null and the next
        // call tries the factory again.
        if(mediaPlayer!=null) return mediaPlayer;

        try {
            mediaPlayer = (MediaPlayer)playerFactory.call();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return mediaPlayer;
    }

    private void setupListeners(){
        if(playButton!=null){
            playButton.setOnClickListener(clickListener);
        }
        if(replayButton!=null){
            replayButton.setOnClickListener(clickListener);
        }
        if(loadingView!=null){
            loadingView.setVisibility(View.GONE);
        }
        if(seekBar!=null){
            // The seek bar stays inactive until onPrepared enables it.
            setControlsEnabled(false);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // setProgress calls from this class also reach this callback, with fromUser
                    // false; skipping them avoids seeking to the position just read.
                    if(!fromUser)return;

                    // Before preparation finishes, a drag snaps the thumb back to 0 and does not
                    // seek.
                    if(!isPrepared()){
                        seekBar.setProgress(0);
                    }
                    MediaPlayer mp = getPlayer();
                    if(mp==null || !prepared)return;
                    mp.seekTo(progress);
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

    private void pausePlayback(){
        // Set first so a preparation still in progress will not start the player; the ticker and
        // icon are changed only when the player is really playing.
        paused=true;
        if(loadingView!=null){
            loadingView.setVisibility(View.GONE);
        }
        if(!isActuallyPlaying()) return;
        mediaPlayer.pause();
        handler.removeCallbacks(progressRunnable);
        postButtonImage(playIconRes);
    }

    private void startPlayback(){
        MediaPlayer mp=getPlayer();
        if(mp==null)return;

        // A second start during preparation only shows the loading view again.
        if(preparing){
            if(loadingView!=null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            return;
        }

        if(!isPrepared()){

            // Listeners are attached before prepareAsync so the prepared, completion and error
            // callbacks cannot be missed.
            mp.setOnPreparedListener(preparedListener);

            mp.setOnCompletionListener((m)->onCompletion(m));

            if(loadingView!=null){
                loadingView.setVisibility(View.VISIBLE);
            }

            MediaPlayer.OnErrorListener errorListener= (m, p, o)->onError(m, p,o);
            mp.setOnErrorListener(errorListener);

            // Set before prepareAsync so clicks made during preparation take the toggle branch.
            preparing=true;
            mp.setLooping(looping);

            try{
                mp.prepareAsync();
            }catch(Exception e){
                e.printStackTrace();
                // A synchronous failure, such as IllegalStateException from a player in the wrong
                // state, goes through the same error path with codes 0, 0 and leaves paused
                // unchanged.
                errorListener.onError(mp, 0, 0);
                return;
            }
        }else{
            mp.start();
        }

        postButtonImage(pauseIconRes);
        // Removing before posting keeps a single tick queued. paused is cleared last, and
        // onPrepared reads that value later.
        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, updateIntervalMs);
        paused=false;
    }

    private void onCompletion(MediaPlayer mp){
        // Rewinds only when the position is past 0. Without looping, paused is set so the next
        // click starts playback again.
        if(mp.getCurrentPosition()>0){
            mp.seekTo(0);
        }
        if(!looping) paused=true;
        updateProgress();
    }

    private boolean onError(MediaPlayer mp, int what, int extra){
        handleError(what, extra);
        // handleError has already released and nulled the player, so after these resets the next
        // start builds and prepares a fresh one.
        prepared=false;
        preparing=false;
        return false;
    }

    private void handleError(int what, int extra){

        // build turns a 0 replay icon into the DialogType default, so the play icon is used only
        // if that value is not positive.
        postButtonImage(replayIconRes>0?replayIconRes:playIconRes);
        if(seekBar!=null) seekBar.setProgress(0);

        if(loadingView!=null) loadingView.setVisibility(View.GONE);

        setControlsEnabled(false);
        if(mediaPlayer!=null){
            mediaPlayer.release();
        }
        mediaPlayer=null;
    }

    private void setControlsEnabled(boolean enable){
        if(seekBar==null)return;

        seekBar.setClickable(enable);
        seekBar.setFocusable(enable);
        seekBar.setFocusableInTouchMode(enable);
    }

    /**
     * Posting applies icon changes on the main thread in the order they were requested.
     */
    public void postButtonImage(int imageId){
        if(playButton==null)return;

        handler.post(()->setButtonImage(imageId));
    }

    private void setButtonImage(int imageId){
        if(playButton==null)return;

        if (playButton instanceof ImageView){
            ((ImageView)playButton).setImageResource(imageId);
        }else{
            playButton.setBackgroundResource(imageId);
        }
    }

    public boolean release(){
        // Returns whether the player was fully prepared before teardown.
        boolean wasPlaying = isPrepared();
        prepared = false;
        preparing = false;
        if(seekBar!=null){
            seekBar.setProgress(0);
            seekBar.setClickable(false);
        }
        // Clears the ticker and any queued icon changes. The play icon is posted afterwards so it
        // is not cleared with them.
        handler.removeCallbacksAndMessages(null);
        if(mediaPlayer!=null){
            mediaPlayer.release();
        }
        mediaPlayer=null;
        postButtonImage(playIconRes);

        if(loadingView!=null){
            loadingView.setVisibility(View.GONE);
        }
        return wasPlaying;
    }

    public boolean isActuallyPlaying(){
        if(this.prepared && this.mediaPlayer!=null && this.mediaPlayer.isPlaying()){
            return true;
        }
        return false;
    }
    /**
     * Uses the requested flag, so it is already true while a start is pending, where
     * isActuallyPlaying asks the player.
     */
    public boolean isPlaybackActive(){
        return this.prepared&&this.mediaPlayer!=null&&this.paused==false;
    }

    public boolean isPrepared(){
        return prepared && !preparing;
    }

    public void play(){
        startPlayback();
    }

    public void pause(){
        pausePlayback();
    }

    /**
     * Returns true only when it paused something.
     */
    public boolean pauseIfPlaying(){
        boolean playing = isPlaybackActive();
        if(playing){
            pausePlayback();
            return true;
        }
        return false;
    }

    public void runOnHandler(Runnable r){
        handler.post(r);
    }

    /**
     * Returns false only when no player can be made; a later failure inside startPlayback still
     * returns true.
     */
    public boolean prepareAndStart() {
        MediaPlayer mp = getPlayer();
        if(mp==null)return false;
        startPlayback();
        return true;
    }

    /**
     * View ids start at -1, and build looks up only positive ids.
     */
    static public class Builder {
        Callable playerFactory;
        View rootView;
        int playButtonId = -1;
        int replayButtonId = -1;
        int seekBarId = -1;
        int loadingViewId = -1;
        int playIconRes;
        int pauseIconRes;
        int replayIconRes;
        int updateIntervalMs=800;
        boolean looping=false;


        public MediaController build(Activity activity){

            // Without a root view, the activity's decor view root is searched.
            rootView = rootView!=null?rootView:activity.getWindow().getDecorView().getRootView();

            MediaController mp = new MediaController(activity);
            mp.rootView = rootView;

            if(playButtonId>0){
                mp.playButton = rootView.findViewById(playButtonId);
            }
            if(replayButtonId>0){
                mp.replayButton=rootView.findViewById(replayButtonId);
            }
            if(seekBarId>0){
                mp.seekBar=rootView.findViewById(seekBarId);
            }
            if(loadingViewId>0){
                mp.loadingView= rootView.findViewById(loadingViewId);
            }
            mp.playerFactory=playerFactory;
            // For example 500 becomes 800, while 1000 stays 1000.
            mp.updateIntervalMs=updateIntervalMs>800?updateIntervalMs:800;
            // A 0 icon resource means use the DialogType default.
            mp.playIconRes= playIconRes!=0?playIconRes:DialogType.play;
            mp.pauseIconRes=pauseIconRes!=0?pauseIconRes:DialogType.pause;
            mp.replayIconRes=replayIconRes!=0?replayIconRes:DialogType.replay;
            mp.looping = looping;

            // Runs after every view is assigned, so only views that were found get listeners.
            mp.setupListeners();

            return mp;
        }

        public Builder setLooping(boolean looping){
            this.looping =looping;
            return this;
        }
        public Builder setPlayerFactory(Callable playerFactory){
            this.playerFactory = playerFactory;
            return this;
        }

        private static MediaPlayer openSource(AudioPlayerFactory factory, String source) throws IOException{
            return factory.createMediaPlayer(source);
        }

        public Builder setDataSource(AudioPlayerFactory factory, String source){
            // Creation is deferred: the lambda runs inside getPlayer, and again after each failure
            // or release.
            return setPlayerFactory(()->openSource(factory, source));
        }
        public Builder setLoadingViewId(int id){
            loadingViewId = id;
            return this;
        }
        public Builder setSeekBarId(int id){
            seekBarId = id;
            return this;
        }
        public Builder setRootView(View root){
            rootView = root;
            return this;
        }
        public Builder setPlayButtonId(int id){
            playButtonId = id;
            return this;
        }
    }
}
