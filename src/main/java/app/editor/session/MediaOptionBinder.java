/*
 * Gates the media buttons of the entity edit dialog when the image or sound media features are not
 * granted. Once the dialog's view is ready, each ungranted image or sound button opens the normal
 * media menu. The menu is then handed to bindMediaMenu, which adds the premium label to its media
 * items and routes their clicks to the feature dialog for that media type. Granted buttons keep
 * their own handlers.
 */
package app.editor.session;

import callbacks.ResultCallback;

import app.dialog.MessageDialog;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import app.resid.StringIds;

import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.utils.Pair;

import app.editor.EditQcmEntityDialog;

import app.premium.PremiumDialogs;

class MediaOptionBinder implements MessageDialog.ViewListener {

    final EditorSessionController owner;
    final EditQcmEntityDialog dialog;

    MediaOptionBinder(EditorSessionController owner, EditQcmEntityDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;

    }

    public void onBind(MessageDialog dialog, View _do) {

    }

    @Override
    public void onViewReady(MessageDialog dlg, View pane) {
        // Nothing is wired before the dialog's content view exists.
        if (dialog.getContentView() == null) return;

        View imageBtn = dialog.getContentView().findViewById(StringIds.image_button);
        View soundBtn = dialog.getContentView().findViewById(StringIds.sound_button);
        View addImageBtn = dialog.getContentView().findViewById(StringIds.add_image);
        View addSoundsBtn = dialog.getContentView().findViewById(StringIds.add_sound);

        // This predicate decides which menu items get locked.
        final Provider<MenuItem, Boolean> p = (item) -> isMediaItem(item);

        // The callback receives the media type paired with the menu just shown, for example
        // "images" with its popup.
        ResultCallback menuAsCallback = (Object parent) -> bindMediaMenu(p, (Pair<String, PopupMenu>) parent);
        View.OnClickListener showImages = (View v) -> showImagesResult(dialog, menuAsCallback, v);
        View.OnClickListener showSounds = (View v) -> showSoundsResult(dialog, menuAsCallback, v);
        // Both the existing-media button and the add button open the same gated menu.
        if (!owner.isGranted("qcm_proposal_media_images")) {
            if (imageBtn != null) imageBtn.setOnClickListener(showImages);
            if (addImageBtn != null) addImageBtn.setOnClickListener(showImages);
        }

        if (!owner.isGranted("qcm_proposal_media_sounds")) {
            if (soundBtn != null) soundBtn.setOnClickListener(showSounds);
            if (addSoundsBtn != null) addSoundsBtn.setOnClickListener(showSounds);
        }
    }

    /**
     * Covers image and sound items, the add-media entry and the generic gallery and link items. A
     * null item counts as media.
     */
    private static Boolean isMediaItem(MenuItem item) {
        if (item == null) return true;
        return item.getItemId() == StringIds.camera
                || item.getItemId() == StringIds.gallery_images
                || item.getItemId() == StringIds.link_images
                || item.getItemId() == StringIds.add_media
                || item.getItemId() == StringIds.record
                || item.getItemId() == StringIds.gallery_sounds
                || item.getItemId() == StringIds.link_sounds
                || item.getItemId() == StringIds.gallery_media
                || item.getItemId() == StringIds.link_media;
    }

    /**
     * The feature name comes from the pair's media type, so "sounds" opens
     * "qcm_proposal_media_sounds". Returning true consumes the click.
     */
    private boolean onMediaOptionClick(Pair<String, PopupMenu> pp, MenuItem item) {
        PremiumDialogs.showFeatureDialog((FragmentActivity) owner.getActivity(), "qcm_proposal_media_" + pp.first);
        return true;
    }

    /**
     * Walks the top-level items. Each media item gets the premium label. For the add-media entry,
     * the listener goes on its submenu children instead of on the entry itself. Every other media
     * item gets the listener directly.
     */
    private void bindMediaMenu(Provider<MenuItem, Boolean> p, Pair<String, PopupMenu> pp) {
        Menu masterMenu = pp.second.getMenu();
        MenuItem.OnMenuItemClickListener oc = item -> onMediaOptionClick(pp, item);
        for (int j = 0; j < masterMenu.size(); j++) {
            MenuItem _item = masterMenu.getItem(j);
            if (p.get(_item)) {

                owner.appendPriceTag(_item, null);
                if (_item.getItemId() == StringIds.add_media) {
                    Menu subMenu = _item.getSubMenu();
                    if (subMenu != null) {
                        for (int k = 0; k < subMenu.size(); k++) {
                            MenuItem item = subMenu.getItem(k);
                            item.setOnMenuItemClickListener(oc);
                        }
                    }
                } else {
                    _item.setOnMenuItemClickListener(oc);
                }
            }
        }
    }

    /**
     * The menu is shown first and then passed on, so the labels and listeners are applied to a
     * menu already on screen.
     */
    private static void showImagesResult(EditQcmEntityDialog dialog, ResultCallback callback, View v) {
        PopupMenu ppm = dialog.showImageMenu(v);
        callback.onResult(Pair.create("images", ppm));
    }

    private static void showSoundsResult(EditQcmEntityDialog dialog, ResultCallback callback, View v) {
        PopupMenu ppm = dialog.showSoundMenu(v);
        callback.onResult(Pair.create("sounds", ppm));
    }
}
