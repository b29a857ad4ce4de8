/*
 * A dialog edits a Qcm entity's label, image and sound, and hands the edited entity to a
 * completion callback when the positive button is pressed. onDialogReady binds the views, builds a
 * looping sound controller and calls updateVisibility, which drives applySound and applyImage from
 * the entity's current URIs. Taps open popup menus. Their items either change the image scale in
 * the entity's extras or start a source: camera, file picker, URL prompt or crop. Results come
 * back through onActivityResult or ConfirmDialog callbacks and go through the same apply methods.
 * The entity is mutated in place as each change is applied, before any button is pressed.
 */
package app.editor;

import app.dialog.AlertDialogs;
import app.dialog.ConfirmDialog;
import app.dialog.ContentDialog;
import app.dialog.CropDialog;
import app.dialog.ImageViewer;
import app.dialog.MessageDialog;

import app.events2.EventBus;
import app.events2.ImageLoader;

import app.media.MediaController;

import core.AudioPlayerFactory;
import app.callback.Callback2;

import app.qcm.ui.MediaUtils;

import app.util2.DeviceUtils;
import app.util2.StringUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.QuasatroViewUtils;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.canhub.cropper.CropImageView;
import com.quasatro.core.entities.Qcm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class EditQcmEntityDialog extends MessageDialog implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The three request codes are distinct, so onActivityResult can tell a camera capture from an
     * image pick or an audio pick or recording; recording and picking share REQUEST_PICK_AUDIO.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 110;
    private static final int REQUEST_PICK_IMAGE = 111;
    private static final int REQUEST_PICK_AUDIO = 112;
    ImageView imageView;
    View soundContainer, footer;
    ImageView imageIcon, soundIcon;
    /**
     * The entity must be set before onDialogReady runs, because its label and URIs are read there
     * without a null check.
     */
    Qcm.QcmEntity entity;
    AudioPlayerFactory audioPlayerFactory;
    /**
     * May be null; onButtonClicked then updates the entity without notifying anyone.
     */
    Callback2<Qcm.QcmEntity> completeListener;

    /**
     * Built in onDialogReady and released when the sound is cleared or the dialog is destroyed.
     */
    MediaController guideOverlay;

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            final String label = getInputText();
            // An empty input is stored as null rather than as an empty label; other buttons leave
            // the label untouched.
            entity.setLabel(StringUtils.isEmpty(label) ? null : label);
            if (completeListener != null) completeListener.onComplete(entity);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PICK_IMAGE || requestCode == REQUEST_CAPTURE_IMAGE) {
                final String uri;
                // A camera result carries no data URI, so the path is rebuilt from the same temp
                // file that startCapture handed to the camera.
                if (requestCode == REQUEST_CAPTURE_IMAGE) uri = "file://" + tempImageFile().getAbsolutePath();
                else uri = data.getDataString();
                applyImage(uri);
            } else if (requestCode == REQUEST_PICK_AUDIO) applySound(data.getDataString());
        } else if (resultCode == Activity.RESULT_CANCELED) ToastHelper.makeToastFromResource(getActivity(), res.StringIds.action_canceled, Toast.LENGTH_SHORT).show();
        else ToastHelper.makeToastFromResource(getActivity(), res.StringIds.action_failed, Toast.LENGTH_SHORT).show();

        // Giving the focus back to the input field
        if (getActivity() != null && !DeviceUtils.isKeyboardActiveFor(getActivity(), getInputView()))
            getInputView().requestFocus();
    }

    @Override
    protected void onDialogReady(View dialogView) {
        // The view lookups must run before the listeners and the MediaController below, which use
        // these fields.
        imageView = dialogView.findViewById(res.ViewIds.image_view);
        soundContainer = dialogView.findViewById(res.ViewIds.sound_container);
        footer = dialogView.findViewById(res.ViewIds.footer);
        imageIcon = dialogView.findViewById(res.ViewIds.image_icon);
        soundIcon = dialogView.findViewById(res.ViewIds.sound_icon);
        imageView.setOnClickListener(this);
        imageIcon.setOnClickListener(this);
        soundIcon.setOnClickListener(this);
        imageView.setOnLongClickListener(this);
        soundContainer.findViewById(res.ViewIds.sound_options).setOnClickListener(this);
        // The player factory is a method reference, so the player is created only when the
        // controller needs it, from whatever sound URI the entity holds at that moment.
        guideOverlay = new MediaController.Builder()
                .setPlayerFactory(this::createSoundPlayer)
                .setLooping(true)
                .setSeekBarId(res.ViewIds.seek_bar)
                .setPlayButtonId(res.ViewIds.play_button)
                .setLoadingViewId(res.ViewIds.loading_view)
                .setRootView(soundContainer).build(getActivity());
        // updateVisibility comes last because it needs every view above to be bound.
        getInputView().setText(entity.getLabel());
        updateVisibility();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == res.ViewIds.image_icon || v == imageView) {
            // Tapping the image while the keyboard is up and the input has focus hides the
            // keyboard first and opens the menu 200 ms later; any other case opens it at once.
            if (v == imageView && DeviceUtils.isKeyboardActive(getActivity()) && getInputView().hasFocus()) {
                hideKeyboard();
                imageView.postDelayed(() -> showImageMenuDelayed(v), 200);
            } else showImageMenu(v);
        } else if (v.getId() == res.ViewIds.sound_icon || v.getId() == res.ViewIds.sound_options) showSoundMenu(v);
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning true consumes the long press, so Android does not also deliver a click to the
        // image.
        viewImage();
        return true;
    }

    private File tempImageFile() {
        // The same storage name is used by startCapture, so a capture and a crop result both land
        // in this one file, each overwriting the previous one.
        return getImageLoader().getStorage().getFile("EditQcmEntityDialog");
    }

    /**
     * Returns true when the item is crop, default scale or one of the seven scale types, and false
     * otherwise so the caller can try its own actions. A scale choice is stored as the
     * ImageView.ScaleType enum name under the extras key and re-applied to the view at once.
     */
    private boolean handleImageMenuItem(Qcm.QcmEntity qcmItem, ImageView imageView, MenuItem item) {
        if (item.getItemId() == res.ViewIds.action_crop) {
            cropImage();
            return true;
        } else if (item.getItemId() == res.ViewIds.action_scale_default) {
            // With no extras there is nothing to remove; the item still counts as handled.
            if (qcmItem.getExtras() != null) {
                qcmItem.getExtras().remove("quasatro_image_scale_type");
                QuasatroViewUtils.applyImageEntity(imageView, qcmItem);
            }
            return true;
        } else {
            String scaleType = null;
            if (item.getItemId() == res.ViewIds.action_scale_center_crop) scaleType = ImageView.ScaleType.CENTER_CROP.name();
            else if (item.getItemId() == res.ViewIds.action_scale_center_inside) scaleType = ImageView.ScaleType.CENTER_INSIDE.name();
            else if (item.getItemId() == res.ViewIds.action_scale_center) scaleType = ImageView.ScaleType.CENTER.name();
            else if (item.getItemId() == res.ViewIds.action_scale_fit_center) scaleType = ImageView.ScaleType.FIT_CENTER.name();
            else if (item.getItemId() == res.ViewIds.action_scale_fit_end) scaleType = ImageView.ScaleType.FIT_END.name();
            else if (item.getItemId() == res.ViewIds.action_scale_fit_start) scaleType = ImageView.ScaleType.FIT_START.name();
            else if (item.getItemId() == res.ViewIds.action_scale_fit_xy) scaleType = ImageView.ScaleType.FIT_XY.name();
            // An unrecognised item id leaves scaleType null, so the entity is not touched and
            // false is returned.
            if (scaleType == null) return false;
            else {
                qcmItem.putExtra("quasatro_image_scale_type", scaleType);
                QuasatroViewUtils.applyImageEntity(imageView, qcmItem);
                return true;
            }
        }
    }

    private PopupMenu.OnMenuItemClickListener createMenuListener(Qcm.QcmEntity qcmItem, ImageView imageView) {
        return item -> {
            return handleImageMenuItem(qcmItem, imageView, item);
        };
    }

    private void showImageMenuDelayed(View v) {
        // Delaying the dialog showing to let the keyboard be hidden before.
        showImageMenu(v);
    }

    /**
     * Called through the MediaController's player factory; an IOException from the audio factory
     * propagates to the controller.
     */
    private MediaPlayer createSoundPlayer() throws IOException {
        return audioPlayerFactory.createPlayer(entity.getSoundUri());
    }

    /**
     * The picked and cancelled callbacks reshow this dialog in the activity captured before it was
     * dismissed for the URL prompt; only a pick changes the entity.
     */
    private void onSoundPicked(FragmentActivity activity, String input) {
        showIn(activity);
        applySound(input);
    }

    private void onSoundCancelled(FragmentActivity activity, DialogInterface dialogInterface) {
        showIn(activity);
    }

    private void onImagePicked(FragmentActivity activity, String input) {
        showIn(activity);
        applyImage(input);
    }

    private void onImageCancelled(FragmentActivity activity, DialogInterface dialogInterface) {
        showIn(activity);
    }

    /**
     * Processing stops when the published event returns false. Crop and scale items are handled by
     * handleImageMenuItem first, and their true result ends the call. The remaining items start an
     * action, and false is returned even when an action ran.
     */
    private boolean onImageMenuItem(MenuItem item) {
        if (!dispatchEvent("select_proposal_option", item, entity, "images")) return false;
        if (imageView != null && createMenuListener(entity, imageView).onMenuItemClick(item))
            return true;
        if (item.getItemId() == res.ViewIds.action_take_photo) takePhoto();
        else if (item.getItemId() == res.ViewIds.action_pick_file) pickImage();
        else if (item.getItemId() == res.ViewIds.action_input_url) inputImageUrl();
        else if (item.getItemId() == res.ViewIds.action_remove) clearImage();
        else if (item.getItemId() == res.ViewIds.action_view_image) viewImage();
        else if (item.getItemId() == res.ViewIds.action_crop) cropImage();
        return false;
    }

    private boolean dispatchEvent(String eventName, Object... args) {
        return EventBus.getInstance().publish(eventName, args);
    }

    /**
     * Uses the same event gate as the image menu, with "sounds" as the media kind; the play item
     * opens the sound in a ContentDialog with the audio factory.
     */
    private boolean onSoundMenuItem(MenuItem item) {
        if (!dispatchEvent("select_proposal_option", item, entity, "sounds")) return false;
        if (item.getItemId() == res.ViewIds.action_record) recordSound();
        else if (item.getItemId() == res.ViewIds.action_pick_file) pickSound();
        else if (item.getItemId() == res.ViewIds.action_input_url) inputSoundUrl();
        else if (item.getItemId() == res.ViewIds.action_remove) clearSound();
        else if (item.getItemId() == res.ViewIds.action_play) {
            ContentDialog.show(getActivity(), audioPlayerFactory,
                    entity.getSoundUri());
        }
        return false;
    }

    private void pickSound() {
        MediaUtils.pickAudio(this, REQUEST_PICK_AUDIO);
    }

    private void recordSound() {
        MediaUtils.recordAudio(this, REQUEST_PICK_AUDIO);
    }

    private void inputSoundUrl() {
        String urlValue = null;
        try {
            urlValue = entity != null ? entity.getSoundUri() : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only a web URL is offered as the prompt's default; a local value such as a file URI is
        // dropped, so the field starts empty.
        if (urlValue != null && !urlValue.startsWith("http"))
            urlValue = null;
        // This dialog is dismissed while the URL prompt shows. The activity is kept in a local so
        // the callbacks can show it again even when the fragment is detached.
        dismiss();
        FragmentActivity activity = getActivity();
        ConfirmDialog.show(activity, res.CommonStringRes.ic_sound_link, getString(res.StringIds.enter_url), urlValue, getString(res.StringIds.validate), (value) -> {
            onSoundPicked(activity, (String) value);
        }).setDismissible(true).addCancelListener((dialogInterface) -> onSoundCancelled(activity, dialogInterface));
    }

    private void takePhoto() {
        // The entity's simple class name is passed as the capture name.
        startCapture(REQUEST_CAPTURE_IMAGE, entity.getClass().getSimpleName());
    }

    private void pickImage() {
        MediaUtils.pickImage(this, REQUEST_PICK_IMAGE);
    }

    private void inputImageUrl() {

        String urlValue = null;
        try {
            urlValue = entity != null ? entity.getImageUri() : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (urlValue != null && !urlValue.startsWith("http"))
            urlValue = null;
        dismiss();
        FragmentActivity activity = getActivity();
        ConfirmDialog.show(activity, res.CommonStringRes.ic_image_link, getString(res.StringIds.enter_url), urlValue, getString(res.StringIds.validate), (value) -> {
            onImagePicked(activity, (String) value);
        }).setDismissible(true).addCancelListener((dialogInterface) -> onImageCancelled(activity, dialogInterface));
    }

    private void viewImage() {
        String uri = entity.getImageUri();
        // An empty or null image URI opens no viewer.
        if (!StringUtils.isEmpty(uri))
            ImageViewer.show(getActivity(), getImageLoader(), uri);
    }

    private void updateVisibility() {
        // The non-short-circuit | makes both apply methods run. For example, no sound and an image
        // gives false | true = true, so the footer stays visible; it is hidden only when both are
        // empty.
        final boolean image = applySound(entity.getSoundUri()) | applyImage(entity.getImageUri());
        footer.setVisibility(image ? View.VISIBLE : View.GONE);
    }

    private boolean applySound(String uri) {
        // An empty URI releases the player and shows the add icon. It leaves the entity's sound
        // URI as it is, so clearSound must null it before calling here.
        if (StringUtils.isEmpty(uri)) {
            if (guideOverlay != null) guideOverlay.release();
            soundIcon.setImageResource(res.CommonStringRes.ic_sound_add);
            soundContainer.setVisibility(View.GONE);
            return false;
        } else {

            soundContainer.setVisibility(View.VISIBLE);
            // The footer is made visible here too, so picking a single sound shows it without
            // going through updateVisibility.
            footer.setVisibility(View.VISIBLE);
            soundIcon.setImageResource(res.CommonStringRes.ic_sound_edit);
            entity.setSoundUri(uri);

            return true;
        }

    }

    private boolean applyImage(String uri) {
        if (StringUtils.isEmpty(uri)) {
            imageView.setVisibility(View.GONE);
            imageIcon.setImageResource(res.CommonStringRes.ic_image_add);
            return false;
        } else {
            imageIcon.setImageResource(res.CommonStringRes.ic_image_edit);
            imageView.setVisibility(View.VISIBLE);
            footer.setVisibility(View.VISIBLE);
            // The URI is stored on the entity before loading starts, so it is kept even if the
            // load later fails.
            entity.setImageUri(uri);
            // Each callback of this listener returns false or does nothing, so the loader's own
            // handling is left unchanged.
            getImageLoader().displayImage(uri, imageView, new ImageLoader.ImageLoadListener() {
                @Override
                public boolean onLoadStarting(ImageLoader.ImageLoadTarget imageLoadTarget) {
                    return false;
                }

                @Override
                public boolean onLoadSucceed(ImageLoader.ImageLoadTarget imageLoadTarget, Bitmap bitmap) {
                    return false;
                }

                @Override
                public boolean onLoadFailed(ImageLoader.ImageLoadTarget imageLoadTarget, Throwable throwable) {
                    return false;
                }

                @Override
                public void onLoadCompleted(ImageLoader.ImageLoadTarget imageLoadTarget, boolean b) {
                }
            });

            return true;
        }
    }

    private void clearSound() {
        entity.setSoundUri(null);
        updateVisibility();
    }

    private void clearImage() {
        entity.setImageUri(null);
        updateVisibility();
    }

    /**
     * Matching ignores case, so "fit_xy" checks the FIT_XY item. An empty value checks the default
     * item, and an unknown non-empty value falls back to CENTER_CROP.
     */
    private void checkScaleItem(Menu menu, String scaleType) {
        final int id;
        if (StringUtils.isEmpty(scaleType)) id = res.ViewIds.action_scale_default;
        else {
            switch (scaleType.toUpperCase()) {
                case "FIT_CENTER":
                    id = res.ViewIds.action_scale_fit_center;
                    break;
                case "CENTER_INSIDE":
                    id = res.ViewIds.action_scale_center_inside;
                    break;
                case "FIT_START":
                    id = res.ViewIds.action_scale_fit_start;
                    break;
                case "FIT_XY":
                    id = res.ViewIds.action_scale_fit_xy;
                    break;
                case "FIT_END":
                    id = res.ViewIds.action_scale_fit_end;
                    break;
                case "CENTER":
                    id = res.ViewIds.action_scale_center;
                    break;
                case "CENTER_CROP":
                    id = res.ViewIds.action_scale_center_crop;
                    break;
                default:
                    id = res.ViewIds.action_scale_center_crop;
                    break;
            }
        }
        menu.findItem(id).setChecked(true);
    }

    public PopupMenu showImageMenu(View v) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        // The add menu is used when there is no image and the edit menu when there is one. The
        // items looked up below are expected in whichever menu is inflated.
        popup.inflate(StringUtils.isEmpty(entity.getImageUri())
                ? res.MenuIds.menu_image_add : res.MenuIds.menu_image_edit);

        // Devices without a camera do not see the take-photo item.
        if (!getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA))
            popup.getMenu().findItem(
                    res.ViewIds.action_take_photo).setVisible(false);

        if (entity == null || StringUtils.isEmpty(entity.getImageUri()))
            popup.getMenu().findItem(
                    res.ViewIds.action_remove).setVisible(false);

        // The view item appears only when the menu is anchored on the image itself, not on the
        // image icon.
        popup.getMenu().findItem(res.ViewIds.action_view_image).setVisible(
                v == imageView);

        // The radio check reflects the scale type currently stored in the entity's extras, or the
        // default item when there are no extras.
        checkScaleItem(popup.getMenu(), this.entity.getExtras() != null ? this.entity.getExtras().getString("quasatro_image_scale_type") : null);
        popup.show();
        popup.setOnMenuItemClickListener(this::onImageMenuItem
        );
        return popup;
    }

    public PopupMenu showSoundMenu(View v) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.inflate(res.MenuIds.menu_sound);
        // The remove item is hidden when there is no sound to remove.
        if (entity == null || StringUtils.isEmpty(entity.getSoundUri()))
            popup.getMenu().findItem(
                    res.ViewIds.action_remove).setVisible(false);

        popup.show();
        popup.setOnMenuItemClickListener(this::onSoundMenuItem
        );
        return popup;
    }

    private void startCapture(int requestCode, String name) {
        MediaUtils.captureImageFromFragment(this, requestCode, getImageLoader().getStorage().getFile("EditQcmEntityDialog"), name);
    }

    private void cropImage() {
        final FragmentActivity activity = getActivity();
        try {
            String imageUri = entity.getImageUri();
            // Web and FTP URLs are refused with a warning before CropDialog is opened; local and
            // other URIs go on to cropping.
            if (imageUri != null && imageUri.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                AlertDialogs.show(activity, res.CommonStringRes.ic_warning, getString(res.StringIds.warning), getString(res.StringIds.crop_web_image_not_supported), new String[]{getString(res.StringIds.ok)}, null);
                return;
            }
            CropDialog.show(activity, getImageLoader(), imageUri, new CropDialog.CropCallback() {
                @Override
                public void onCropResult(CropImageView view, CropImageView.CropResult result) {
                    // The cropped bitmap is shown at once, before it is saved.
                    imageView.setImageBitmap(result.getBitmap());
                    String uri = null;
                    try {
                        File file = tempImageFile();
                        FileOutputStream os = new FileOutputStream(file);
                        // Saved as PNG at quality 100; PNG is lossless, so the quality value has
                        // no effect on the pixels.
                        result.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, os);
                        os.close();
                        uri = "file://" + file.getAbsolutePath();
                    } catch (IOException e) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        result.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, bos);
                        // If the file cannot be written, the PNG bytes are embedded in the URI as
                        // URL-safe Base64 behind a custom scheme prefix, so the crop is still
                        // stored.
                        uri = "base64://url-safe/" + Base64.encodeToString(bos.toByteArray(), Base64.URL_SAFE);
                    } finally {
                        // The entity's image URI is replaced only when one of the two paths
                        // produced a URI.
                        if (uri != null) entity.setImageUri(uri);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while opening the crop dialog is logged and reported with a long
            // toast, and the entity stays unchanged.
            ToastHelper.makeToastFromResource(activity, res.StringIds.crop_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is freed when the fragment is destroyed, even when no sound was cleared
        // beforehand.
        if (guideOverlay != null) guideOverlay.release();
    }


}
