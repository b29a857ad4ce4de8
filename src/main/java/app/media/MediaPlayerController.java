/*
 * Controls an Android MediaPlayer through optional play, replay, seek-bar and loading views looked
 * up in a root view, holding state in the paused, prepared, preparing and looping flags. getPlayer
 * creates the player lazily from a Callable. startPlayback runs prepareAsync on the first start
 * and calls start directly afterwards, while a main-looper Handler repeatedly copies the position
 * into the seek bar. setDataSource can load a new Uri into the existing player after reset. On
 * errors the player is released and the flags are cleared, so the next start asks the factory
 * again.
 */
package app.media;

import core.AudioPlayerFactory;
import app.dialog.DialogType;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.IOException;
import java.util.concurrent.Callable;

public class MediaPlayerController {
    View playButton;
    View replayButton;
    Activity activity;
    View rootView;
    SeekBar seekBar;
    View loadingView;
    /**
     * Milliseconds between progress ticks; build never stores less than 800.
     */
    int updateIntervalMs = 800;
    int playIconRes;
    int pauseIconRes;
    int replayIconRes;
    /**
     * On the main looper, so posted ticks and icon updates touch views only from the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * What the user asked for, not what the player is doing: onPrepared starts playback only when
     * this is false.
     */
    boolean paused = true;
    /**
     * True after onPrepared until an error, release, or a new Uri through setDataSource.
     */
    boolean prepared = false;
    boolean looping = false;
    /**
     * True between prepareAsync and onPrepared or an error.
     */
    boolean preparing = false;

    /**
     * Called only by getPlayer. Any exception it throws, a failed cast included, yields a null
     * player.
     */
    Callable playerFactory;
    MediaPlayer mediaPlayer;
    private MediaPlayerController(Activity activity) {
        this.activity = activity;
    }

    private View.OnClickListener clickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // This call may create the player; without one, both buttons are ignored.
            MediaPlayer mediaPlayer = getPlayer();

            if(v == playButton){

                if(mediaPlayer==null)return;

                // An active request pauses, an idle player starts or resumes, and a click during
                // preparation only flips whether onPrepared will start it.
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
                    postButtonIcon(paused?playIconRes:pauseIconRes);
                }

            }else if(v==replayButton){
                if(mediaPlayer==null)return;
                mediaPlayer.seekTo(0);
                // Shows the new position right away instead of at the next tick.
                updateProgress();
            }
        }

    };

    private MediaPlayer.OnPreparedListener preparedListener= new MediaPlayer.OnPreparedListener(){

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // preparing is cleared before start so isPrepared is already true. The seek bar max
            // becomes the duration in milliseconds, so a 3 min track gives 180000 and progress
            // values are positions.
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

    private MediaPlayer getPlayer(){
        // Reuses the cached player. On failure the field stays null and the next call retries the
        // factory.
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
                    // setProgress calls from this class also arrive here with fromUser false, and
                    // skipping them prevents seeking to the position just read.
                    if(!fromUser)return;

                    // Before preparation the thumb is pushed back to 0 and no seek happens.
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
        // Set first so a preparation in progress will not auto-start. The ticker and icon change
        // only if the player is really playing.
        paused=true;
        if(loadingView!=null){
            loadingView.setVisibility(View.GONE);
        }
        if(!isActuallyPlaying()) return;
        mediaPlayer.pause();
        handler.removeCallbacks(progressRunnable);
        postButtonIcon(playIconRes);
    }

    private void startPlayback(){
        MediaPlayer mp=getPlayer();
        if(mp==null)return;

        // A repeated start during preparation only reshows the loading view.
        if(preparing){
            if(loadingView!=null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            return;
        }

        if(!isPrepared()){

            // Attached before prepareAsync so no callback fires before its listener is in place.
            mp.setOnPreparedListener(preparedListener);

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Rewinds after the end. paused is left as it was, so isPlaybackActive stays
                    // true and the next click goes to pausePlayback.
                    if(mp.getCurrentPosition()>0){
                        mp.seekTo(0);
                    }
                    updateProgress();
                }

            });

            if(loadingView!=null){
                loadingView.setVisibility(View.VISIBLE);
            }

            MediaPlayer.OnErrorListener errorListener= (m, p, o)->onError(m, p,o);
            mp.setOnErrorListener(errorListener);

            // Set before prepareAsync so clicks made during preparation hit the toggle branch.
            preparing=true;
            mp.setLooping(looping);

            try{
                mp.prepareAsync();
            }catch(Exception e){
                e.printStackTrace();
                // A synchronous failure, for example IllegalStateException in the wrong player
                // state, is routed to the error path with codes 0, 0; paused keeps its value.
                errorListener.onError(mp, 0, 0);
                return;
            }
        }else{
            mp.start();
        }

        postButtonIcon(pauseIconRes);
        // Remove then post so only one tick is queued. paused is cleared last and onPrepared reads
        // it later.
        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, updateIntervalMs);
        paused=false;
    }

    private boolean onError(MediaPlayer mp, int what, int extra){
        handleError(what, extra);
        // handleError has already released and nulled the player, so the next start goes back
        // through the factory and prepareAsync.
        prepared=false;
        preparing=false;
        return false;
    }

    private void handleError(int what, int extra){
        // build turns a 0 replay icon into the DialogType default, so the play icon is the
        // fallback only when that value is not positive.
        postButtonIcon(replayIconRes>0?replayIconRes:playIconRes);
        if(seekBar!=null) seekBar.setProgress(0);

        if(loadingView!=null) loadingView.setVisibility(View.GONE);

        setControlsEnabled(false);
        if(mediaPlayer!=null) mediaPlayer.release();
        mediaPlayer=null;
    }

    private void setControlsEnabled(boolean enable){
        if(seekBar==null)return;

        seekBar.setClickable(enable);
        seekBar.setFocusable(enable);
        seekBar.setFocusableInTouchMode(enable);
    }

    private void updateProgress(){
        MediaPlayer mp = getPlayer();
        // Ticks before or during preparation are ignored. The icon is not touched here; it changes
        // only through explicit posts.
        if(mp==null || !this.prepared || this.preparing) return;

        if(this.seekBar!=null){
            int mpPos = mp.getCurrentPosition();
            seekBar.setProgress(mpPos);
        }
    }

    /**
     * Posting runs icon changes on the main thread in request order. ImageViews get the image and
     * other views get a background.
     */
    public void postButtonIcon(int iconRes){
        if(playButton==null)return;
        handler.post(new Runnable(){

            @Override
            public void run() {
                if(playButton==null)return;

                if (playButton instanceof ImageView){
                    ((ImageView)playButton).setImageResource(iconRes);
                }else{
                    playButton.setBackgroundResource(iconRes);
                }
            }
        });
    }

    public boolean release(){
        // Reports whether the player was fully prepared before teardown.
        boolean wasPlaying = isPrepared();
        prepared = false;
        preparing = false;
        if(this.seekBar!=null){
            seekBar.setProgress(0);
            seekBar.setClickable(false);
        }
        // Drops the ticker and any queued icon posts. The play icon is posted after this so it
        // survives.
        this.handler.removeCallbacksAndMessages(null);
        if(mediaPlayer!=null){
            mediaPlayer.release();
        }
        mediaPlayer=null;
        this.postButtonIcon(this.playIconRes);

        if(this.loadingView!=null){
            this.loadingView.setVisibility(View.GONE);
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
     * Based on the requested flag, so it is true while a start is pending; isActuallyPlaying asks
     * the player instead.
     */
    public boolean isPlaybackActive(){
        return this.prepared&&this.mediaPlayer!=null&&this.paused==false;
    }

    public boolean isPrepared(){
        return prepared && !preparing;
    }

    /**
     * Returns false for a null Uri or when no player can be made; IOException from
     * MediaPlayer.setDataSource propagates. reset returns the existing player to idle, and
     * clearing prepared sends the next start through prepareAsync. setupListeners then disables
     * the seek bar and hides the loading view again.
     */
    public boolean setDataSource(Uri audioUri) throws IOException {
        if(audioUri==null) return false;
        MediaPlayer mp = getPlayer();
        if(mp==null)return false;
        mp.reset();
        prepared = false;
        mp.setDataSource(this.activity, audioUri);
        this.setupListeners();
        return true;
    }

    public void play(){
        startPlayback();
    }

    /**
     * Same result as setDataSource.
     */
    public boolean setAudioUri(Uri audioUri) throws IOException {
        return setDataSource(audioUri);
    }

    /**
     * Returns false only when no player can be made; errors inside startPlayback still return
     * true.
     */
    public boolean prepareAndStart() {
        MediaPlayer mp = getPlayer();
        if(mp==null)return false;
        startPlayback();
        return true;
    }

    /**
     * Ids start at -1, and build resolves only positive ids.
     */
    static public class MediaPlayerControllerBuilder {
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
        Callable playerFactory;

        public MediaPlayerController build(Activity activity){

            // Falls back to the root of the activity's decor view.
            rootView = rootView!=null?rootView:activity.getWindow().getDecorView().getRootView();

            MediaPlayerController mp = new MediaPlayerController(activity);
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
            // For example 300 becomes 800, while 1200 stays 1200.
            mp.updateIntervalMs=updateIntervalMs>800?updateIntervalMs:800;
            // A 0 icon means the DialogType default.
            mp.playIconRes= playIconRes!=0?playIconRes:DialogType.play;
            mp.pauseIconRes=pauseIconRes!=0?pauseIconRes:DialogType.pause;
            mp.replayIconRes=replayIconRes!=0?replayIconRes:DialogType.replay;
            mp.looping = looping;

            // Runs after all views are assigned, so only views that were found get listeners.
            mp.setupListeners();

            return mp;
        }

        public MediaPlayerControllerBuilder setLooping(boolean looping){
            this.looping =looping;
            return this;
        }

        public MediaPlayerControllerBuilder setDataSource(AudioPlayerFactory factory, String source){
            // The factory is not called here but in getPlayer, on first use and again after each
            // failure or release.
            playerFactory =  new Callable(){
                @Override
                public MediaPlayer call() throws IOException {
                    return factory.createMediaPlayer(source);
                }
            };
            return this;
        }

        public MediaPlayerControllerBuilder setLoadingViewId(int id){
            loadingViewId = id;
            return this;
        }
        public MediaPlayerControllerBuilder setSeekBarId(int id){
            seekBarId = id;
            return this;
        }
        public MediaPlayerControllerBuilder setRootView(View root){
            rootView = root;
            return this;
        }
        public MediaPlayerControllerBuilder setPlayButtonId(int id){
            playButtonId = id;
            return this;
        }
    }
}
