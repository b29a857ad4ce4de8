/*
 * Shows a dialog that plays one audio clip on a loop and lets the user replace or remove it.
 * newInstance sets the fields and shows the fragment. onCreateDialog builds the inner
 * PlayerDialog, whose onCreate builds the MediaPlayerController from audioSource and audioUri. The
 * "more" button opens a popup menu. Picking a new source, whether by recording, picking, a URL or
 * removal, updates audioUri and the player, then reports the new value (or null on removal) to
 * callback. Outside listeners can claim menu clicks or adjust the menu before the built-in
 * handling. The player is released when the dialog window detaches.
 */
package app.editor;

import core.AudioPlayerFactory;
import com.quasatro.core.interfaces.Callback;
import callbacks.SoundChangeListener;

import app.util.CommonUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastHelper;

import app.dialog.ConfirmDialog;

import app.media.MediaPlayerController;

import resources.CommonStringRes;
import resources.DimenRes;
import resources.LayoutIds;
import resources.MenuIds;
import resources.StringIds;
import resources.ViewIds;

import app.qcm.ui.MediaUtils;

import app.util2.StringUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioEditDialog extends DialogFragment
{
    /**
     * Tag under which newInstance registers the fragment with the fragment manager.
     */
    static String TAG="audio_edit_dialog";
    PlayerDialog dialog;
    Callback callback;
    private AudioPlayerFactory audioSource;
    /**
     * Current audio location. The URL prompt and onActivityResult update it, and showPopupMenu
     * reads it to decide whether "remove" is offered.
     */
    String audioUri;
    View playerView;
    MediaPlayerController audioPlayer;
    private boolean autoPlay;

    /**
     * Inner, non-static dialog: it reads the outer audioSource, audioUri and autoPlay, and writes
     * the outer playerView and audioPlayer.
     */
    class PlayerDialog extends Dialog
    {

        public PlayerDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(LayoutIds.audioEditLayout);

            playerView = findViewById(ViewIds.playerViewId);
            playerView.setMinimumWidth(getContext().getResources().getDimensionPixelSize(DimenRes.playerMinWidth));
            // Looping is on, and the seek bar, play button and loading view are looked up by id
            // under playerView.
            MediaPlayerController.MediaPlayerControllerBuilder builder = new MediaPlayerController.MediaPlayerControllerBuilder()
                    .setDataSource(audioSource, audioUri)
                    .setLooping(true)
                    .setSeekBarId(ViewIds.seekBarId)
                    .setPlayButtonId(ViewIds.playButtonId)
                    .setLoadingViewId(ViewIds.loadingViewId)
                    .setRootView(playerView);



            // audioPlayer stays null until this line runs, yet promptForUrl and onActivityResult
            // call it directly, so both depend on the dialog having been created first.
            audioPlayer = builder.build(getOwnerActivity());
            if(autoPlay)
            {
                audioPlayer.play();
            }

            View button = playerView.findViewById(ViewIds.moreButton);
            button.setOnClickListener(AudioEditDialog.this::showPopupMenu);

        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Covers a detach that happens before onCreate built the player.
            if(audioPlayer!=null)
                audioPlayer.release();
        }
    }

    /**
     * Listeners handed the popup menu every time it is shown, after its click listener is in
     * place.
     */
    final ConcurrentLinkedQueue<SoundChangeListener> menuContributors =new ConcurrentLinkedQueue<>();

    /**
     * Fields are assigned directly on the new fragment. show() commits a fragment transaction, so
     * onCreateDialog runs later, not inside this call.
     */
    public static final AudioEditDialog newInstance(FragmentActivity activity, AudioPlayerFactory audioPlayerFactory, String audioUri, boolean autoPlay, Callback callback){
        AudioEditDialog dialog=new AudioEditDialog();
        dialog.callback=callback;
        dialog.audioSource=audioPlayerFactory;
        dialog.audioUri=audioUri;
        dialog.autoPlay=autoPlay;
        dialog.show(activity.getSupportFragmentManager(),TAG);

        return dialog ;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        dialog= new PlayerDialog(getActivity());

        return dialog;
    }

    /**
     * Consulted in queue order before the built-in items. The first listener returning true ends
     * the handling of that click.
     */
    final ConcurrentLinkedQueue<MenuItem.OnMenuItemClickListener> menuItemListeners=new ConcurrentLinkedQueue<>();
    public boolean addMenuContributor(SoundChangeListener menuContributor){
        return CommonUtils.addToQueue(menuContributors, menuContributor,true,-1);
    }

    public boolean addMenuItemListener(MenuItem.OnMenuItemClickListener onMenuItemListener){
        return CommonUtils.addToQueue(menuItemListeners, onMenuItemListener,true,-1);
    }

    private boolean onMenuItemSelected(MenuItem item) {


        for(MenuItem.OnMenuItemClickListener l:menuItemListeners) {
            if(l.onMenuItemClick(item))
                return true;
        }


        if(item.getItemId()== ViewIds.recordAudioItem){
            // Recording and picking both use request code 2, and onActivityResult does not check
            // the code, so both results go through the same path.
            MediaUtils.recordAudio(this,2);

        }
        else if(item.getItemId()==ViewIds.pickAudioItem){
            MediaUtils.pickAudio(this,2);
        }
        else if(item.getItemId()==ViewIds.promptUrlItem){
            promptForUrl();
        }
        else if(item.getItemId()==ViewIds.removeAudioItem){
            // Removal reports null to the callback, then closes the dialog.
            if(callback!=null) {
                callback.onComplete(null);
            }
            dismiss();
        }



        // The built-in items return false; true comes back only from an outside listener.
        return false;
    }

    private void promptForUrl() {

        final FragmentActivity activity=getActivity();

        // The prompt is prefilled with the current audioUri.
        ConfirmDialog.prompt(activity, CommonStringRes.promptUrlTitle, getString(StringIds.urlPromptMessage), audioUri, getString(StringIds.urlHint), new Callback() {
            public void onUrlEntered(String url) {

                if(!url.startsWith("http"))
                    url="http://"+url;

                if(!url.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"))
                {
                    ToastHelper.makeToastFromResource(activity, StringIds.invalidUrl, Toast.LENGTH_LONG).show();
                    return;
                }


                try {
                    // The field changes before the load is attempted, so a failed load still
                    // leaves the new URL in audioUri, and the callback below still receives it.
                    audioUri=url;
                    audioPlayer.setAudioUri(Uri.parse(audioUri));
                }catch (Exception e){
                    ToastHelper.makeToastFromResource(activity,StringIds.audioLoadError,Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                if(callback!=null)
                    callback.onComplete(url);
            }

            @Override
            public void onComplete(Object o) {
                // The prompt delivers the entered text as an Object; it is cast to String here.
                onUrlEntered((String) o);
            }
        });

    }

    /**
     * "Remove" is hidden when there is no audio. The click listener is set after show(), and
     * contributors get the menu last, so they can change items that are already visible.
     */
    public void showPopupMenu(View view)
    {

        PopupMenu menu=new PopupMenu(view.getContext(),view);
        menu.inflate(MenuIds.audioMenu);

        if(StringUtils.isEmpty(audioUri))
            menu.getMenu().findItem(ViewIds.removeAudioItem).setVisible(false);


        menu.show();
        menu.setOnMenuItemClickListener(this::onMenuItemSelected);

        for(SoundChangeListener l:menuContributors){
            l.onPopupMenuShown(menu);

        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored. A null intent or a failing load both end in the catch
        // below, which shows the load-error toast.
        if(resultCode==Activity.RESULT_OK){

            try {

                // Same order as the URL path: the field is updated before the player tries the new
                // source.
                audioUri=data.getDataString();

                audioPlayer.setAudioUri(Uri.parse(audioUri));
                if (callback != null)
                    callback.onComplete(data.getDataString());

            }catch (Exception e){

                ToastHelper.makeToastFromResource(getActivity(),StringIds.audioLoadError,Toast.LENGTH_LONG).show();
                e.printStackTrace();

            }


        }


    }
}
