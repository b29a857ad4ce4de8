/*
 * Shows a preview of one audio source in a dialog and lets the user replace or remove it. show
 * stores the player provider, the current URI and the callback in fields before the fragment is
 * displayed. onCreateDialog returns the inner Dialog, whose onCreate builds the media player
 * presenter on the layout and wires the edit button to a popup menu. That menu can start recording
 * or picking, with the result arriving in onActivityResult; it can also open a web-link input or
 * remove the audio. Each new source updates audioUri, reloads the presenter and is reported to the
 * callback, and removal reports null and dismisses.
 */
package com.android.qmaker.creator.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.quasatro.core.interfaces.MediaPlayerProvider;
import com.android.qmaker.core.uis.dialogs.InputWebLinkDialog;
import com.android.qmaker.core.uis.presenters.MediaPlayerPresenter;
import com.android.qmaker.creator.R;
import app.qcm.ui.MediaUtils;

import istat.android.base.tools.TextUtils;

public class AudioEditDialog extends DialogFragment {


    String audioUri;
    private MediaPlayerProvider mediaPlayerProvider;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        dialog = new InternalDialog(getActivity());
        return dialog;
    }

    /**
     * Without a callback, a newly chosen audio still plays in the dialog, but no caller is told
     * about it.
     */
    public static final AudioEditDialog show(FragmentActivity activity,MediaPlayerProvider audioPlayerProvider,String audioDataPath){
        return show(activity,audioPlayerProvider,audioDataPath,null);
    }
    public static final AudioEditDialog show(FragmentActivity activity,
                                             MediaPlayerProvider audioPlayerProvider,
                                             String audioDataPath,
                                             CompletionListener<String> callback){

        AudioEditDialog dialog = new AudioEditDialog();
        dialog.callback = callback;
        dialog.mediaPlayerProvider = audioPlayerProvider;
        dialog.audioUri = audioDataPath;
        dialog.show(activity.getSupportFragmentManager(), dialog.TAG);
        return dialog;
    }



    static String TAG = "audio_edit_dialog";

    InternalDialog dialog;

    /**
     * Recording and picking both use this code, and onActivityResult does not compare requestCode,
     * so any RESULT_OK result is taken as the new audio.
     */
    public static final int REQUEST_CODE = 2;
    MediaPlayerPresenter audioPlayerPresenter;
    CompletionListener<String> callback;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result leaves audioUri unchanged. Inside the try, a null data intent or a
        // presenter not yet built ends in the toast rather than a crash.
        if(resultCode == Activity.RESULT_OK) {

            try {
                audioUri = data.getDataString();
                audioPlayerPresenter.setMediaUri(Uri.parse(audioUri));
                // The callback receives the same string that was stored in audioUri.
                if(callback!=null)
                    callback.onComplete(data.getDataString());
            } catch (Exception e) {
                Toast.makeText(getActivity(),R.string.message_something_gone_wrong,Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }
    public void showTackAudioPopupMenu(View anchor){
        PopupMenu popupMenu = new PopupMenu(anchor.getContext(),anchor);
        popupMenu.inflate(R.menu.menu_popup_manage_audio);
        // Remove is hidden when audioUri is null or empty, since there is nothing to remove.
        if(TextUtils.isEmpty(audioUri)) {
            popupMenu.getMenu().findItem(R.id.action_remove).setVisible(false);
        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() ==  R.id.action_record){
                    MediaUtils.recordAudio(AudioEditDialog.this, REQUEST_CODE);

                }else if(item.getItemId() ==  R.id.action_gallery){
                    MediaUtils.pickAudio(AudioEditDialog.this, REQUEST_CODE);
                }else if(item.getItemId() ==  R.id.action_web_link){
                    openAudioURLInputDialog();
                }else if(item.getItemId() ==  R.id.action_remove){
                    if(callback!=null) {
                        callback.onComplete(null);
                    }
                    // Remove reports null to the callback before dismissing; audioUri itself is
                    // not cleared.
                    AudioEditDialog.this.dismiss();

                }
                // Returns false for every item, including the ones handled above.
                return false;
            }
        });
    }

    private void  openAudioURLInputDialog() {
        final FragmentActivity activity = getActivity();
        InputWebLinkDialog.show(activity,R.drawable.ic_action_white_add_sound_10, getString(R.string.action_web_link),audioUri, getString(R.string.prompt_add_photo_url), new CompletionListener<String>() {
            @Override
            public void onComplete(String extra) {
                if(!extra.startsWith("http") && !extra.startsWith("ftp://"))
                    extra = "http://"+extra;
                if(extra.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")){
                    audioUri = extra;
                    // If the presenter fails, the error is only logged; audioUri and the callback
                    // are still updated.
                    try {
                        audioPlayerPresenter.setMediaUri(Uri.parse(audioUri));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(callback!=null)
                        callback.onComplete(extra);

                }else{
                    // An invalid link keeps the previous audioUri and does not call the callback.
                    Toast.makeText(activity, R.string.message_error_invalid_web_link, Toast.LENGTH_LONG).show();
                }
            }
        });

    }
    /**
     * Root view of the dialog content, assigned in InternalDialog.onCreate.
     */
    View layout;
    class InternalDialog extends Dialog{

        public InternalDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.layout_audio_selector);
            layout= findViewById(R.id.linearLayout);
            layout.setMinimumWidth(getContext().getResources().getDimensionPixelSize(R.dimen.dialog_audio_player_min_width));
            // Loads the URI given to show into the provider's player, set to loop, and binds the
            // seek bar, play toggle and preparing indicator found in layout.
            final MediaPlayerPresenter.Builder builder = new MediaPlayerPresenter.Builder()
                .setMediaPlayer(mediaPlayerProvider,audioUri)
                    .setLooping(true)
                .setSeekBarId(R.id.seekBar)
                .setTogglePlayButtonId(R.id.actionButton)
                .setPreparingIndicatorViewId(R.id.progressBar)
                .setTargetView(layout);

            audioPlayerPresenter = builder.create(getOwnerActivity());
            layout.findViewById(R.id.actionAudioEdit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTackAudioPopupMenu(v);
                }
            });

        }



        @Override
        public void onDetachedFromWindow() {
            // Cancels the presenter when the window goes away; the null check covers a presenter
            // that onCreate has not built.
            super.onDetachedFromWindow();
            if(audioPlayerPresenter!=null)
            audioPlayerPresenter.cancel();
        }
    }
}
