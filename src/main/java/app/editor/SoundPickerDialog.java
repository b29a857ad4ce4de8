/*
 * Presents a bottom sheet for choosing, previewing, recording, linking or removing the background
 * sound of the QcmFile held by the editor context. Every path to a new value goes through one
 * SoundAccessor. Its set either stores the sound as a package resource or deletes it, updates the
 * file summary's sound uri, and optionally commits and saves the file. Storing first asks the
 * registered interceptors, and the names of added or removed resources are recorded in the two
 * lists the editor context returns. The screen orientation is locked from attach to detach. Picker
 * and recorder results come back through onActivityResult into the same accessor.
 */
package app.editor;

import core.AudioPlayerFactory;
import app.callback.Callback2;

import app.dialog.ConfirmDialog;
import app.events2.EventBus;
import app.qcm.ui.MediaUtils;
import app.util.CommonUtils;
import app.util.PackageMediaDataSource;
import app.util.ParcelableHolder;
import app.util2.OrientationLocker;
import app.util2.StringUtils;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import res.CommonStringRes;
import res.LayoutIds;
import res.MenuIds;
import res.StringIds;
import res.ViewIds;

import com.android.quasatro.core.app.editor.EditorContext;
import com.android.quasatro.core.providers.QcmFileContentProvider;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.DirectoryFileIoInterface;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import ads.AdConfig;
import accessors.Setter;

public class SoundPickerDialog extends BottomSheetDialogFragment {
    
    /**
     * All four views are looked up in onCreateView and are used by the listeners and the accessor
     * from onViewCreated onward.
     */
    private ImageView soundIcon;
    private TextView soundLabel;
    private View soundButton, pickButton;
    private SoundAccessor soundAccessor;
    private View rootView;
    /**
     * Checked in order before a sound resource is stored, and any one of them can veto it. Cleared
     * in onDestroy.
     */
    ConcurrentLinkedQueue interceptors = new ConcurrentLinkedQueue();
    DialogInterface.OnShowListener showListener;
    /**
     * Keeps the last successful picker or recorder intent; nothing in this class reads it back.
     */
    Intent resultIntent;
    protected EditorContext editor;
    boolean shownOnce = false;
    /**
     * Read once, when rootView is first inflated.
     */
    int layoutId = LayoutIds.dialog_sound_picker;
    protected DialogInterface.OnDismissListener dismissListener;
    /**
     * When false, stored or removed sounds change only the in-memory file; no commit or save
     * happens.
     */
    boolean autoCommit=true;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The sound button and the pick button both open the same menu, anchored on the icon.
            if (v==soundButton || v==pickButton) {
                showSoundMenu(soundIcon);
            }
        }
    };

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (soundButton==v)
                previewSound(soundAccessor);
            // Returning false leaves the long press unconsumed, so the view may still handle it
            // after the preview is opened.
            return false;
        }
    };

    private void refreshSoundLabel() {

        if(!ensureFileLoaded())return;;
        // An empty or null sound uri counts as no sound; the label and the icon both follow this
        // one flag.
        boolean bg_sound = !TextUtils.isEmpty(getFile().getSummary().getSoundUri());

        soundLabel.setText(getString(StringIds.sound_state_format, getString(bg_sound ? StringIds.sound_defined : StringIds.sound_not_defined)));

        if (bg_sound) {
            soundIcon.setImageResource(CommonStringRes.ic_sound_on);
        } else {
            soundIcon.setImageResource(CommonStringRes.ic_sound_off);
        }
    }

    /**
     * Adds a name only once, to the list returned by getUserPasswordProviders. A null name, a null
     * list or an existing entry all return false.
     */
    private boolean addToNewResources(String name) {
        if (name == null) return false;
        List l = editor.getUserPasswordProviders();
        if (l != null && !l.contains(name)) {
            l.add(name);
            return true;
        }
        return false;
    }

    /**
     * Same rules as addToNewResources, applied to the list returned by getOwnerPasswordProviders.
     */
    private boolean addToDeletedResources(String name) {
        if (name == null) return false;
        List l = editor.getOwnerPasswordProviders();
        if (l != null && !l.contains(name)) {
            l.add(name);
            return true;
        }
        return false;
    }

    /**
     * Shows an error and dismisses the sheet when the editor or its file is missing, so callers
     * must stop when this returns false.
     */
    private boolean ensureFileLoaded() {
        if (getFile() == null) {
            ToastHelper.makeToastFromResource(getActivity(), StringIds.error_occurred, Toast.LENGTH_SHORT).show();
            dismiss();
            return false;
        }
        return true;
    }

    private boolean runInterceptors(String resType, Object resValue) {
        boolean res = true;

        if (!interceptors.isEmpty()) {
            ParcelableHolder hold = new ParcelableHolder(resValue);
            // The non-short-circuit & runs every interceptor even after a veto. res stays true
            // only if none returns true: results false then true give !false & true = true, then
            // !true & true = false.
            for (ResourceInterceptor b : (ConcurrentLinkedQueue<ResourceInterceptor>) interceptors)
                res = !b.intercept(editor.getQcmFile(), resType, hold) & res;
            return res;
        }
        return res;
    }

    private QcmFile getFile() {
        return editor != null ? editor.getQcmFile() : null;
    }

    private void setupSoundAccessor() {
        // A new accessor is built on each view creation and replaces the previous one.
        soundAccessor = new SoundAccessor() {
            @Override
            public String get() {
                return getFile().getSummary().getSoundUri();
            }

            public void storeSound(String uri) {

                if(!ensureFileLoaded())return;

                try {
                    QcmFile file = getFile();
                    // A null uri means removal. The "sounds" path is deleted, the old uri is
                    // recorded as deleted, and the summary's uri is cleared.
                    if (uri != null) {
                        saveSoundResource("sounds", "background_sound", uri);
                    } else {
                        file.getResEditor().deleteByPath("sounds");
                        addToDeletedResources(file.getSummary().getSoundUri());
                        file.getSummary().setSoundUri(null);
                        ToastHelper.makeToastFromResource(getActivity(), StringIds.sound_removed, Toast.LENGTH_SHORT).show();
                        refreshSoundLabel();
                    }

                    // This runs for both storing and removing, then writes the summary that holds
                    // the sound's uri; a failure shows an error toast, and the change is then left
                    // uncommitted.
                    if(autoCommit) {
                        file.commitChanges();
                        file.getSystem().save(file, true);
                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    ToastHelper.makeToastFromResource(getActivity(), StringIds.error_occurred, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void set(Object value) {
                storeSound((String) value);
            }
        };

        refreshSoundLabel();
    }

    private void editSoundUrl(final SoundAccessor soundAccessor) {

        final FragmentActivity acty = getActivity();

        String current = (String) soundAccessor.get();
        // The prompt is prefilled only when the current sound starts with "http"; a stored
        // resource name shows an empty field.
        String defaultValue = current == null || !current.startsWith("http") ? "" : current;

        ConfirmDialog.showPrompt(acty, CommonStringRes.ic_link, getString(StringIds.sound_url_title), defaultValue, getString(StringIds.sound_url_label), new Callback2<String>() {
            public void onUrlEntered(String value) {
                if (!value.startsWith("http")) {
                    value = "http://" + value;
                }

                if (value.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                    soundAccessor.set(value);
                } else {
                    soundIcon.setImageResource(CommonStringRes.ic_sound_off);
                    ToastHelper.makeToastFromResource(acty, StringIds.invalid_url, Toast.LENGTH_LONG).show();
                }

                refreshSoundLabel();
            }

            @Override
            public void onComplete(String result) {
                onUrlEntered(result);
            }

        });
    }

    /**
     * Interceptors see the value under type "background_sound_resource". Any exception is printed
     * and passed on to the caller.
     */
    private void saveSoundResource(String resType, String resFolder, String value) {
        // When an interceptor vetoes, nothing is stored and no toast is shown. The caller's commit
        // still runs.
        try {
            if (runInterceptors("background_sound_resource", value)) {
                // The arguments cross over: storeResource receives section "background_sound" and
                // type "sounds".
                String res = storeResource(getFile().getResEditor(), resFolder, resType, value);
                getFile().getSummary().setSoundUri(res);
                ToastHelper.makeToastFromResource(getActivity(), StringIds.sound_saved, Toast.LENGTH_SHORT).show();
                refreshSoundLabel();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    private String storeResource(QcmFile.ResEditor resEditor, String section, String type, String value) throws  IOException {

        String res;
        boolean isNewEntry;

        // A null value deletes by type and records the returned name as deleted. This path always
        // returns null, so the caller's summary uri is cleared.
        if (value == null) {
            res = resEditor.deleteByType(type);

            if(res != null){
                addToDeletedResources(res);
            }
            return null;
        }

        // An http(s) value is stored as a uri entry. It counts as new only if it differs from the
        // uri already mapped to the type.
        if (value.startsWith("http://") || value.startsWith("https://")) {
            String oldValue = resEditor.getUriMap().get(type);

            isNewEntry=!Objects.equals(oldValue, value);

            res = resEditor.set(type, value);
        } else if (value.startsWith("content")) {
            // For a content uri and for a local path, newness is checked before the write, since
            // set creates the entry that exists() would then find.
            Uri uri = Uri.parse(value);

            isNewEntry=!resEditor.getResEntry(type, section).exists();

            res = resEditor
                    .set(type, getActivity().getContentResolver().openInputStream(uri), section);

        } else {
            File f = DirectoryFileIoInterface.resolveFile(value);

            isNewEntry=!resEditor.getResEntry(type, section).exists();

            res = resEditor
                    .set(type, new FileInputStream(f), section);
        }


        // A stored name is marked new and taken off the deleted list. Re-adding a removed sound
        // therefore cancels its earlier removal record.
        if(isNewEntry){
            addToNewResources(res);
        }

        removeFromDeletedResources(res);

        return res;
    }

    /**
     * Removes the name from the list returned by getOwnerPasswordProviders. Returns false for
     * null, a null list or an absent name.
     */
    private boolean removeFromDeletedResources(String name) {
        if (name == null) return false;
        List l = editor.getOwnerPasswordProviders();
        if (l != null && l.contains(name)) {
            l.remove(name);
            return true;
        }
        return false;
    }

    private void previewSound(final SoundAccessor soundAccessor) {
        final FragmentActivity acty = getActivity();

        AudioEditDialog.newInstance(acty, new AudioPlayerFactory() {
            @Override
            public MediaPlayer createPlayer(String source) throws IOException {

                Uri uri = Uri.parse(source);

                MediaPlayer mp = new MediaPlayer();
                try {
                // "res/" sources are entries inside the package. An entry whose uri is not this
                // app's own content uri is streamed through PackageMediaDataSource, and any other
                // entry is played through the provider's entry uri.
                if (source.startsWith("res/")) {//from Resource.. we use package provider

                    QPackage.Section.Entry e = getFile().getResource().getEntry(source);

                    if (!e.getUriString().startsWith("content://" + acty.getPackageName())) {

                        mp.setDataSource(new PackageMediaDataSource(e));

                    } else {

                        uri = QcmFileContentProvider.getEntryUri(acty, e);

                        mp.setDataSource(acty, uri);
                    }

                } else {
                    mp.setDataSource(acty, uri);
                }
                } catch (IOException | RuntimeException e) {
                    // The player is released before rethrowing, so a failed data source does not
                    // leave a native player open.
                    mp.release();
                    throw e;
                }


                return mp;
            }
        }, (String) soundAccessor.get(), true, new Callback2<String>() {

            @Override
            public void onComplete(String result) {
                onSoundPicked(result);
            }

            // A sound chosen in the audio dialog goes through the same accessor, so it is stored
            // and committed like any other pick.
            public void onSoundPicked(String sound) {
                soundAccessor.set(sound);
            }
        });
    }

    private PopupMenu createSoundMenu(View anchor, final SoundAccessor accessor) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);

        popup.inflate(MenuIds.menu_sound);

        // With no sound, the remove item is hidden. With a sound, play is made visible, which the
        // menu resource may hide by default.
        if (StringUtils.isEmpty((CharSequence) accessor.get())) {
            popup.getMenu().findItem(ViewIds.menu_remove).setVisible(false);
        } else {
            popup.getMenu().findItem(ViewIds.menu_play).setVisible(true);
        }

        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == ViewIds.menu_play) {
                    previewSound(accessor);
                } else if (item.getItemId() == ViewIds.menu_record) {
                    MediaUtils.recordAudio(SoundPickerDialog.this, 2);
                } else if (item.getItemId() == ViewIds.menu_browse) {
                    MediaUtils.pickAudio(SoundPickerDialog.this, 2);
                } else if (item.getItemId() == ViewIds.menu_url) {
                    editSoundUrl(accessor);
                } else if (item.getItemId() == ViewIds.menu_remove) {
                    accessor.set(null);
                }

                // Returning false leaves each click unconsumed by this listener.
                return false;
            }
        });
        return popup;
    }

    public PopupMenu showSoundMenu(View anchor) {
        return createSoundMenu(anchor, soundAccessor);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The show listener fires only on the first start, not when the sheet restarts after being
        // backgrounded.
        if (!shownOnce && showListener != null) {
            showListener.onShow(getDialog());
        }

        shownOnce = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These calls need the views that onCreateView found, so they must run after it.
        // setupSoundAccessor may dismiss the sheet when there is no file.
        soundButton.setOnClickListener(clickListener);
        pickButton.setOnClickListener(clickListener);
        soundButton.setOnLongClickListener(longClickListener);
        setupSoundAccessor();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, so any successful result, from recording or from
        // browsing, is taken as the new sound's data string.
        if (Activity.RESULT_OK == resultCode) {

            try {
                resultIntent = data;

                if (data != null) {
                    soundAccessor.set(data.getDataString());
                }
            } catch (Exception e) {
                ToastHelper.makeToastFromResource(getActivity(), StringIds.error_occurred, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            } finally {
                // The label is refreshed even after a failure, so it shows the summary's current
                // state.
                refreshSoundLabel();
            }
        }

    }

    /**
     * Locked here and unlocked in onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        OrientationLocker.lock(getActivity());
    }

    /**
     * The editor is set before the sheet shows; "edit_ambiance_soundtrack" listeners get the
     * sheet first, so they can set its show listener.
     */
    public static SoundPickerDialog newInstance(FragmentActivity activity, EditorContext editor) {
        SoundPickerDialog f = new SoundPickerDialog();
        f.editor = editor;
        EventBus.getInstance().publish("edit_ambiance_soundtrack", f);
        f.show(activity.getSupportFragmentManager(), "SoundPickerDialog");
        return f;
    }

    /**
     * The priority is handed to CommonUtils.addToQueue along with the queue and the interceptor.
     */
    public boolean registerInterceptor(ResourceInterceptor b, int priority){
        return CommonUtils.addToQueue(interceptors, b, true, priority);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept and reused when the view is recreated, but the four views are
        // looked up again each time.
        if(rootView ==null){
            rootView = inflater.inflate(layoutId, container, false);
        }

        soundIcon =rootView.findViewById(ViewIds.sound_icon);
        soundLabel =rootView.findViewById(ViewIds.sound_label);
        soundButton = rootView.findViewById(ViewIds.sound_button);
        pickButton =  rootView.findViewById(ViewIds.pick_button);

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The external listener runs after the fragment's own dismiss handling.
        if(dismissListener!=null){
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        interceptors.clear();
    }

    public ImageView getSoundIcon() {
        return soundIcon;
    }

    public View getPickButton() {
        return pickButton;
    }

    /**
     * Returning true vetoes the store. The value arrives wrapped in a ParcelableHolder.
     */
    public interface ResourceInterceptor {
        boolean intercept(QcmFile source, String resType, ParcelableHolder resValue);
    }

    public interface SoundAccessor<T> extends AdConfig<T>, Setter<T> {}

    @Override
    public void onDetach() {
        super.onDetach();
        OrientationLocker.unlock(getActivity());
    }

    /**
     * Must be set before the first onStart to have any effect, for example by an
     * "edit_ambiance_soundtrack" subscriber.
     */
    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        showListener = listener;
    }
}
