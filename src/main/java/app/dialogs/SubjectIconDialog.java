/*
 * Edits a Subject's title and icon in an EditableItemDialog. Tapping the icon opens a menu whose
 * actions view, crop, remove or replace the icon, taking a new one from the camera, the gallery or
 * a URL. Camera and gallery first pass a storage-permission check on legacy storage, then start an
 * activity with request code 34 or 33, which onRequestPermissionsResult and onActivityResult route
 * back. A picked or captured image is copied by saveIconFromUri into the app's subjects image
 * folder before the subject points to it. Crop and removal change the shown icon at once but reach
 * the subject and disk only if their undo popup closes without undo.
 */
package app.dialogs;

import app.dialog.AlertDialogs;
import app.dialog.ConfirmDialog;
import app.dialog.CropDialog;
import app.dialog.ImageViewer;

import app.baseres.StringIds;
import app.callback.Callback2;
import app.core.QuasatroApp;
import app.events2.ImageLoader;
import app.resid.BoolIds;
import app.resid.LayoutIds;
import app.resid.MenuIds;
import app.resid.ResourceIds;
import app.resid.ViewIds;
import app.util.PermissionUtils;
import app.util2.NumericUtils;
import app.util2.StreamUtils;
import app.util2.StringUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.canhub.cropper.CropImageView;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.solrozo.qcm.workers.QMService;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.utils.QFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import ui.decor.PopupHelper;

public class SubjectIconDialog extends EditableItemDialog implements View.OnClickListener, ImageLoader.ImageLoadListener {
    /**
     * Set in onDialogReady, so any method that uses it needs the dialog to be ready. It also
     * anchors the permission Snackbar and holds the camera photo path in its content description.
     */
    ImageView iconView;
    /**
     * Copies a content, file or scheme-less image into the app's subjects images folder and points
     * the subject at the copy; other URIs such as http are stored as they are. Returns false, leaving
     * the subject unchanged, on a null URI or an I/O error.
     */
    private boolean saveIconFromUri(String uri) {
        if (uri != null) {
            try {
                InputStream inputStream;
                OutputStream outputStream;


                Uri parsedUri = Uri.parse(uri);
                File localFile;
                File file;
                QcmMaker context=QcmMaker.getInstance2();
                // Local sources are those with no scheme (such as /storage/a.png), a file scheme,
                // or a content URI. Any other URI, for example an http link, skips the copy and is
                // stored as given.
                if (parsedUri.getScheme() == null || "file".equals(parsedUri.getScheme()) || uri.startsWith("content://")) {
                    if (uri.startsWith("content://")) {
                        inputStream = getActivity().getContentResolver().openInputStream(parsedUri);
                    } else {
                        inputStream = new FileInputStream(uri.replaceFirst("^file://", ""));
                    }


                    localFile = com.android.quasatro.core.memories.FileCache.newResInstance(context, "subjects", "images").getDirectory();
                    localFile.mkdirs();
                    // A file named by the raw subject id is removed before the copy is written.
                    file = new File(localFile, ((Subject) getEditableItem()).getId());
                    if (file.exists())
                        file.delete();

                    // The copy is named after the subject id with every colon replaced by an
                    // underscore, so a:b gives a_b. Each subject therefore keeps one file, which
                    // later picks overwrite.
                    String imageName = ((Subject) getEditableItem()).getId().replaceAll("\\:", "_");
                    file = new File(localFile, imageName);
                    outputStream = new FileOutputStream(file);
                    StreamUtils.copyStream(inputStream, outputStream);
                    // From here on the subject stores the absolute path with no scheme, the form
                    // that the crop and delete code treat as local.
                    uri = file.getAbsolutePath();
                }
                ((Subject) getEditableItem()).setIconUri(uri);
                // The same key is reused each time this subject's icon is replaced, so its cached
                // image is dropped before the new one is shown.
                getImageLoader().getCache().invalidate(uri);
                setIconText(uri);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ToastHelper.makeToastFromResource(getActivity(), ResourceIds.error_icon_uri_missing, Toast.LENGTH_SHORT).show();
        }
        return false;
    }


    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The prefix has the form JPEG_yyyyMMdd_HHmmss_. createTempFile adds a unique part and
        // .jpg, so two shots in the same second still get different files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The app's own external Pictures directory holds the file whose FileProvider URI
        // launchCamera gives to the camera app.
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Keep the photo path on the icon view, it is read back in onActivityResult
        iconView.setContentDescription("file://" + image.getAbsolutePath());

        return image;
    }


    private void deleteIcon() {
        Subject exam = (Subject) getEditableItem();
        if (exam != null) {
            Uri uri = Uri.parse(exam.getIconUri());
            if (uri == null)
                return;
            // A URI with a scheme other than file, such as an http link or a content URI, only has
            // its reference cleared; nothing is deleted.
            if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
                exam.setIconUri(null);
                return;
            }

            File file = new File(uri.getPath());
            // For local paths the reference is cleared only when the delete succeeds, so a file
            // that cannot be deleted stays attached to the subject.
            if (file.delete()) {
                exam.setIconUri(null);

            }
        }
    }

    private void chooseFromLibrary() {
        // Opens the current icon URI in the image viewer; the subject itself is not changed here.
        ImageViewer.show(getActivity(), getImageLoader(), ((Subject) getEditableItem()).getIconUri());
    }

    /**
     * The cropped bitmap is shown at once but written to disk only when the popup is dismissed.
     * Undo redisplays the stored URI and skips the write.
     */
    private void showCroppedPreview(final Bitmap b) {
        setIcon(b);
        // A one-element array lets both anonymous listeners share the undo flag, because a
        // captured local variable must be effectively final.
        final boolean[] undone = {false};

        PopupHelper.show(getActivity(), getString(ResourceIds.msg_icon_changed), getString(ResourceIds.label_undo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undone[0] = true;
                // Shows the stored URI again; it still names the uncropped image because the write
                // happens only when the popup is dismissed.
                setIconText(((Subject) getEditableItem()).getIconUri());
                ToastHelper.makeToastFromResource(getContext(), ResourceIds.label_undo, Toast.LENGTH_LONG).show();
            }
        }, new PopupHelper.OnPopupDismissListener() {
            @Override
            public void onPopupDismissed(PopupWindow popupWindow) {
                if (undone[0])
                    return;
                URI uri = null;
                try {
                    uri = QFileUtils.createURI(((Subject) getEditableItem()).getIconUri());
                    // Only a local icon, one with no scheme or a file scheme, is overwritten; for
                    // any other URI the cropped bitmap is only shown on screen. The write keeps
                    // the same path, so the cache entry is invalidated and the dialog refreshed to
                    // show the new content.
                    if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                        OutputStream outputStream = new FileOutputStream(uri.getPath());
                        // PNG is lossless, so the quality value of 100 has no effect.
                        b.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.close();
                        getImageLoader().getCache().invalidate(((Subject) getEditableItem()).getIconUri());
                        refresh();
                    }
                } catch (Exception e) {
                    // Any exception from building the URI or writing the file ends in a generic
                    // error toast, and the icon view keeps showing the crop.
                    e.printStackTrace();
                    ToastHelper.makeToastFromResource(getContext(), ResourceIds.error_generic, Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    private void captureFromCamera() {
        FragmentActivity activity = getActivity();
        // The permission is checked only on legacy storage without the override; otherwise the
        // camera starts directly. If the permission is not granted, the request uses code 34, and
        // onRequestPermissionsResult starts the camera once it is granted.
        if (PermissionUtils.isLegacyStorage(activity) && !PermissionUtils.getLegacyOverride()) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 34);
                return;
            }
        }
        try {
            launchCamera();
        } catch (IOException e) {
            // An I/O error while creating the photo file is only printed, so the user gets no
            // feedback.
            e.printStackTrace();
        }
    }

    private void pickFromGallery() {
        FragmentActivity activity = getActivity();
        // Same check as captureFromCamera, but with read permission and code 33, which leads back
        // to launchGallery.
        if (PermissionUtils.isLegacyStorage(activity) && !PermissionUtils.getLegacyOverride()) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 33);
                return;
            }
        }
        launchGallery();
    }

    private void enterIconUrl() {

        String url = ((Subject) getEditableItem()).getIconUri();
        // Only an existing web address is offered for editing; a local path or content URI opens
        // the input empty.
        if (url != null && !url.startsWith("http"))
            url = null;
        ConfirmDialog.showInput(getActivity(), LayoutIds.ic_link, getString(ResourceIds.title_icon_url), url, getString(ResourceIds.label_icon_url), new Callback2() {
            public void onUrlEntered(String uri) {
                if (!uri.startsWith("http"))
                    uri = "http://" + uri;
                // The pattern needs an http, https or ftp scheme and a last character that is not
                // punctuation such as a period or comma. A match goes through saveIconFromUri,
                // which stores a web address unchanged.
                if (uri.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"))
                    saveIconFromUri(uri);
                else
                    ToastHelper.makeToastFromResource(getContext(), ResourceIds.error_invalid_url, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete(Object o) {
                // The input dialog's result is cast to the entered String.
                onUrlEntered((String) o);
            }
        });

    }

    /**
     * The default icon is shown immediately, but the stored URI and file are removed only when the
     * popup closes. Undo redisplays the stored URI and keeps the icon.
     */
    private void confirmRemoveIcon() {
        setIconResource(LayoutIds.ic_subject);
        final boolean[] undone = {false};
        PopupHelper.show(getActivity(), getString(ResourceIds.msg_icon_removed), getString(StringIds.action_undo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undone[0] = true;
                ToastHelper.makeToastFromResource(getActivity(), ResourceIds.label_undo, Toast.LENGTH_LONG).show();
                setIconText(((Subject) getEditableItem()).getIconUri());
            }
        }, new PopupHelper.OnPopupDismissListener() {
            @Override
            public void onPopupDismissed(PopupWindow popupWindow) {
                // Without undo, deleteIcon clears the reference and, for a local file, also
                // deletes it.
                if (!undone[0])
                    deleteIcon();
            }
        });
    }

    public static SubjectIconDialog create(FragmentActivity activity, ImageLoader imageLoader, Subject subject, Callback2 completeListener) {

        // Factory that configures and shows the dialog in one step. The hint texts state a minimum
        // of 1 character, the title is limited to 50, and duplicates are rejected with the subject
        // error text.
        SubjectIconDialog iconDialog = new SubjectIconDialog();
        iconDialog.completeListener = completeListener;
        iconDialog.setLayoutResId(MenuIds.dialog_editable_item);
        iconDialog.setImageLoader(imageLoader);
        iconDialog.setTitle3(activity.getString(ResourceIds.title_subject));
        iconDialog.setMessage(activity.getString(ResourceIds.msg_subject_title_hint).replace("%charCount", "1"));
        iconDialog.setTitleText(activity.getString(ResourceIds.label_title_min_chars).replace("%charCount", "1"));
        iconDialog.setCanceledOnTouchOutside2(false);
        iconDialog.setCancelable(false);
        iconDialog.setIconResource(LayoutIds.ic_subject);
        // A null subject leaves the input empty and shows the default subject icon. Otherwise the
        // dialog is prefilled with the subject's title and icon URI, each only when non-empty.
        if (subject != null) {

            if (!StringUtils.isEmpty(subject.getTitle()))
                iconDialog.setInputText(subject.getTitle());
            if (!StringUtils.isEmpty(subject.getIconUri()))
                iconDialog.setIconText(subject.getIconUri());
        }


        iconDialog.setItemCallbackProvider(QuasatroApp.getAppDirEngine().getSubjectCallbackProvider());
        iconDialog.setEditableItem(subject);
        iconDialog.setFocusInput(false);
        iconDialog.setMaxTitleLength(50);
        iconDialog.setDuplicateError(activity.getString(ResourceIds.error_subject_duplicate));
        // Unlike in LevelIconDialog, the fallback and placeholder are always overwritten on a
        // non-null loader, and the loader keeps these subject icons for later use.
        if(imageLoader != null ) {

            imageLoader.setFallback(LayoutIds.ic_subject_fallback);
            imageLoader.setPlaceholder(LayoutIds.ic_subject_placeholder);

        }
        iconDialog.setInputVisible(true);
        // The dialog listens to its own image loads to choose the icon background.
        iconDialog.setImageLoadListener(iconDialog);
        iconDialog.showSafely(activity, "QDialog");

        iconDialog.setNegativeText(activity.getString(ResourceIds.action_cancel));
        iconDialog.setPositiveText(activity.getString(ResourceIds.action_save));
        return iconDialog;
    }

    public static SubjectIconDialog createWithTitle(FragmentActivity activity, ImageLoader imageLoader, String name, Callback2 completeListener) {
        // Makes a new subject with a freshly generated id, so each call creates a separate item,
        // and then passes it to create.
        Subject subject = new Subject();
        subject.setTitle(name);
        subject.setId(QuasatroApp.getAppDirEngine().generateId());
        return create(activity, imageLoader, subject, completeListener);
    }

    private void launchCamera() throws IOException {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            photoFile = createImageFile();
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app writes to this file through a content URI whose authority is the
                // package name plus .provider.file. That authority must match a FileProvider the
                // app declares.
                Uri photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider.file", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Code 34 sends the result to the camera branch of onActivityResult. If no app
                // handles the capture intent, nothing starts and no message is shown.
                startActivityForResult(takePictureIntent, 34);
            }
        }


    }

    private void cropIcon() {
        try {
            // Web addresses, matched by the same pattern as in enterIconUrl, cannot be cropped, so
            // they get an explanatory alert and an analytics event instead.
            if (((Subject) getEditableItem()).getIconUri().matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"))
            {
                AnalyticsTracker.getInstance(getActivity()).logWebLinkCrop("QDialog");
                AlertDialogs.show(getActivity(), LayoutIds.ic_dialog_default, getString(ResourceIds.title_crop_unavailable), getString(ResourceIds.msg_crop_web_image), new String[]{getString(ResourceIds.action_ok)}, null);
                return;
            }
            // A local icon is opened in the crop dialog by its path. The result goes to
            // showCroppedPreview, which saves only after the undo popup closes.
            URI uri = QFileUtils.createURI(((Subject) getEditableItem()).getIconUri());
            CropDialog.show(getActivity(), getImageLoader(), uri.getPath(), new CropDialog.CropCallback() {
                @Override
                public void onCropComplete(CropImageView cropImageView, CropImageView.CropResult cropResult) {
                    showCroppedPreview(cropResult.getBitmap());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception ends in a crop-failed toast, which is skipped once the fragment has no
            // context.
            if (getContext() != null)
                ToastHelper.makeToastFromResource(getContext(), ResourceIds.error_crop_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void launchGallery() {
        // Asks the content picker for a single image of any type; the chosen URI comes back in
        // onActivityResult under code 33.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResult(intent, 33);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request asks for one permission, so only the first result is checked. An empty
        // result array, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 33:
                    launchGallery();
                    break;
                case 34:
                    try {
                        launchCamera();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Runs after any granted request, whatever code it carried.
            QMService.launch(getActivity());
        } else {
            // The Snackbar is anchored on iconView; its action has an empty body and only closes
            // it.
            Snackbar.make(iconView, ResourceIds.msg_permission_required, Snackbar.LENGTH_LONG).setAction(ResourceIds.action_ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            }).show();

        }
    }

    @Override
    public boolean onStart(ImageLoader.ImageLoadTarget target) {
        return false;
    }

    @Override
    public boolean onLoadFailed(ImageLoader.ImageLoadTarget target, Throwable throwable) {
        target.view.setBackgroundResource(LayoutIds.bg_icon_default);

        return false;
    }

    @Override
    public boolean onLoaded(ImageLoader.ImageLoadTarget target, Bitmap bitmap) {
        // A source that parses as a number, such as 12345, keeps the default background, as does a
        // dialog with no editable item. Any other source, for example a file path, gets the image
        // background.
        if (getEditableItem() == null || NumericUtils.isDouble(target.source))
            target.view.setBackgroundResource(LayoutIds.bg_icon_default);
        else
            target.view.setBackgroundResource(LayoutIds.bg_icon_image);
        return false;
    }

    public void setItemSelected(ImageLoader.ImageLoadTarget target, boolean selected) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FragmentActivity activity = getActivity();

        // Only RESULT_OK brings an image; cancel and any other result code only show a toast.
        if (resultCode == Activity.RESULT_OK) {
            String uri = null;
            if (requestCode == 34//camera
                    ) {
                // The camera photo path is kept in iconView's content description, so without the
                // view there is no path to read.
                if (iconView == null) {
                    ToastHelper.makeToastFromResource(activity, ResourceIds.error_generic, Toast.LENGTH_SHORT).show();
                    return;
                }


                // The photo path was stored by createImageFile()
                uri = iconView.getContentDescription() + "";

            } else if (requestCode == 33) {

                // The gallery returns the picked item as a content URI in the intent data.
                uri = data.getData().toString();

            } else
                return;
            // After a successful save, a popup offering to crop the icon is posted on the icon
            // view 800 ms later.
            if (saveIconFromUri(uri)) {
                iconView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PopupHelper.show(activity, getString(ResourceIds.msg_icon_changed), getString(ResourceIds.action_crop), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                cropIcon();
                            }
                        }, null);

                    }
                }, 800);
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {
            ToastHelper.makeToastFromResource(getContext(), ResourceIds.msg_action_cancelled, Toast.LENGTH_LONG).show();
        } else {
            ToastHelper.makeToastFromResource(getContext(), ResourceIds.error_action_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDialogReady(View view) {
        super.onDialogReady(view);
        // iconView is assigned here and linked to onClick, which opens the icon menu.
        iconView = view.findViewById(ViewIds.icon);
        iconView.setOnClickListener(this);

        try {
            // The title can only be edited when the item has no timestamp or was updated after this date
            long min = ((Subject) editableItem).getUpdatedAtTimeStamp();
            long max = QSummary.DATE_FORMAT.parse("2018-03-19T14:10:11.904+0000").getTime();
            // Same rule as in LevelEditDialog: a negative timestamp enables the title field and
            // one equal to the cutoff disables it. Any failure only prints the trace.
            boolean enabled = min < 0 || min > max;
            getTitleField().setEnabled(enabled);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onItemSaved(EditableIconItem editableItem) {
        // The cast expects the editable item to be a Subject.
        notifySubjectUpdated((Subject) editableItem);
    }

    protected void notifySubjectUpdated(Subject subject) {
        subject.notifyUpdated();
    }

    public void showIconMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.inflate(BoolIds.menu_subject_icon);
        // Remove, crop and view are made visible only when the subject has an icon URI.
        if (!StringUtils.isEmpty(((Subject) getEditableItem()).getIconUri())) {
            popupMenu.getMenu().findItem(ViewIds.action_remove_icon).setVisible(true);
            popupMenu.getMenu().findItem(ViewIds.action_crop_icon).setVisible(true);
            popupMenu.getMenu().findItem(ViewIds.action_view_icon).setVisible(true);
        }
        popupMenu.show();
        // Each opening of the menu is logged with the current subject.
        AnalyticsTracker.getInstance(getActivity()).logSubjectIconMenu((Subject) getEditableItem());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == ViewIds.action_view_icon) {
                    chooseFromLibrary();
                } else if (item.getItemId() == ViewIds.action_crop_icon) {
                    cropIcon();
                } else if (item.getItemId() == ViewIds.action_camera) {
                    captureFromCamera();
                } else if (item.getItemId() == ViewIds.action_gallery) {
                    pickFromGallery();
                } else if (item.getItemId() == ViewIds.action_url) {
                    enterIconUrl();
                } else if (item.getItemId() == ViewIds.action_remove_icon) {
                    confirmRemoveIcon();
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the icon view open the menu.
        if (v.getId() == ViewIds.icon) {
            showIconMenu(v);
        }
    }

}
