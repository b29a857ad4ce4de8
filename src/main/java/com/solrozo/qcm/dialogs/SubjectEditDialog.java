/*
 * Edits a Subject in a dialog: a title, a description of limited length and an icon picture taken
 * from the camera, the gallery or a web link. The static show overloads build and configure the
 * dialog. Tapping the icon opens a popup menu whose actions lead to permission checks, external
 * activities, cropping, expanding or removal. Permission and activity results return through
 * onRequestPermissionsResult and onActivityResult, which pass a URI string to applyPicture. Local
 * and content pictures are copied into a subject image cache directory named after the subject id,
 * and the content's icon URI is updated. On the camera path, the target file URI is kept in the
 * icon view's content description from startCamera until onActivityResult.
 */
package com.solrozo.qcm.dialogs;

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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.qmaker.core.uis.dialogs.InputWebLinkDialog;
import com.android.qmaker.core.uis.dialogs.PictureCropDialog;
import com.android.qmaker.core.uis.dialogs.PictureDialog;
import com.android.qmaker.core.uis.utils.FlashMessage;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.Analytics;
import com.solrozo.qcm.workers.QMService;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.utils.QFileUtils;
import com.theartofdev.edmodo.cropper.CropImageView;

import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;
import istat.android.base.utils.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The dialog is also its own image load callback, so it can change the icon's background whenever
 * a load succeeds or fails.
 */
public class SubjectEditDialog extends IconItemEditDialog<Subject> implements View.OnClickListener, ImageLoader.LoadCallback {
    /**
     * This value replaces the "%charCount" placeholder in both the message and the hint, and it is
     * also passed to setMaxDescriptionLength, so the text and the limit stay in step.
     */
    static final int DEFAULT_MAX_DESCRIPTION_LENGTH = 50;
    /**
     * Each code is used both for the permission request and for the activity started after it, so
     * both callbacks can tell the camera flow from the gallery flow.
     */
    static final int REQUEST_CODE_CAMERA_OPEN_REQUEST = 34;
    static final int REQUEST_CODE_GALLERY_OPEN_REQUEST = 33;
    /**
     * Bound in onRefresh and null before the first refresh; onActivityResult checks it before
     * reading the camera file path.
     */
    ImageView imageViewIcon;

    public static SubjectEditDialog show(final FragmentActivity activity, ImageLoader imageLoader, final CompletionListener<Subject> listener) {
        // Starts a new subject with an empty title.
        return show(activity, imageLoader, "", listener);
    }

    public static SubjectEditDialog show(final FragmentActivity activity, ImageLoader imageLoader, String title, final CompletionListener<Subject> listener) {
        Subject newSubject = new Subject();
        newSubject.setTitle(title);
        // A new subject gets an id before any picture is applied, because applyPicture names the
        // cached picture file after that id.
        newSubject.setId(QcmMaker.editor().generateID());
        return show(activity, imageLoader, newSubject, listener);
    }

    /**
     * current may be null. The title and icon are preset only when they are non-empty; otherwise
     * the placeholder icon set just below stays.
     */
    public static SubjectEditDialog show(final FragmentActivity activity, ImageLoader imageLoader, Subject current, final CompletionListener<Subject> listener) {
        SubjectEditDialog dialog = new SubjectEditDialog() ;
        dialog.listener = listener;
        dialog.setLayout(R.layout.layout_dialog_icon_item_editor) ;
        dialog.setImageLoader(imageLoader);
        dialog.setTitle(activity.getString(R.string.title_dialog_subject_editor));
        dialog.setMessage(activity.getString(R.string.txt_enter_subject_description).replace("%charCount", DEFAULT_MAX_DESCRIPTION_LENGTH + ""));
        dialog.setInputDescriptionHint(activity.getString(R.string.prompt_enter_optional_description).replace("%charCount", DEFAULT_MAX_DESCRIPTION_LENGTH + ""));
        dialog.setCancelableOnTouchOutSide(false);
        dialog.setCancelable(false);
        dialog.setIcon(R.drawable.ic_action_white_add_photo_5);

        // Without a current subject, the input fields keep the layout's defaults.
        if (current != null) {
            if (!TextUtils.isEmpty(current.getTitle())) {
                dialog.setInputText(current.getTitle());
            }
            if(!TextUtils.isEmpty(current.getIconUri())){
                dialog.setIcon(current.getIconUri());
            }
        }

        dialog.setDataRepository(QcmMaker.editor().getSubjectRepository()) ;
        // The subject object itself becomes the content, so the picture actions below change its
        // icon URI directly.
        dialog.setContent(current);
        dialog.setInputAutoRequestFocus(false)    ;
        dialog.setMaxDescriptionLength(DEFAULT_MAX_DESCRIPTION_LENGTH)         ;
        dialog.setCollisionCautionMessage(activity.getString(R.string.message_error_collision_subject_edit));

        if (imageLoader != null) {
            // These icons are set on the shared loader passed in, not on a copy, so other users of
            // the same loader see them too.
            imageLoader.setProgressIcon(R.drawable.ic_action_white_image);
            imageLoader.setErrorIcon(R.drawable.ic_action_white_broken_image);
        }
        dialog.setInputEnable(true);
        dialog.setImageLoadCallback(dialog);
        dialog.show(activity, "QDialog");
        dialog.setNegativeButtonTitle(activity.getString(R.string.action_close));
        dialog.setPositiveButtonTitle(activity.getString(R.string.action_save));
        return dialog ;
    }

    @Override
    protected void onSubmitEdition(Subject subject) {
        // Runs on submission; here the subject is only flagged through notifyUpdated.
        subject.notifyUpdated();
    }

    @Override
    protected void onRefresh(View inputView) {
        super.onRefresh(inputView);
        // The icon view is looked up again on every refresh, including the refresh called after a
        // cropped picture is saved.
        imageViewIcon = inputView.findViewById(R.id.imageViewIcon) ;
        imageViewIcon.setOnClickListener(this);

        try {
            long notifiedDate = mItem.getUpdatedAtTimeStamp();
            // The description field is enabled only when the item has no updated timestamp
            // (negative) or was updated after a fixed cutoff parsed with QSummary.DATE_FORMAT. For
            // example, -1 enables it and any time before the cutoff disables it.
            long lockDate = QSummary.DATE_FORMAT.parse("2018-03-19T14:10:11.904+0000").getTime();
            getDescriptionEditText().setEnabled(notifiedDate < 0 || notifiedDate > lockDate);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.imageViewIcon){
            showTackPicturePopupMenu(v);
        }
    }

    public void showTackPicturePopupMenu(View view){
        PopupMenu menu = new PopupMenu(view.getContext(), view) ;
        menu.inflate(R.menu.menu_popup_take_picture) ;
        // Remove, crop and expand are made visible only when the subject already has an icon URI.
        if(!TextUtils.isEmpty(getContent().getIconUri())){
            menu.getMenu().findItem(R.id.action_remove).setVisible(true);
            menu.getMenu().findItem(R.id.action_crop).setVisible(true);
            menu.getMenu().findItem(R.id.action_expand).setVisible(true);
        }
        menu.show() ;
        Analytics.getInstance(getActivity()).logSubjectImageEditMenu(getContent());
        // The listener is attached after show(); this still works because item clicks arrive later
        // on the UI thread.
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId()==R.id.action_expand){
                    expandPicture();
                }else if(item.getItemId()==R.id.action_crop){
                    startCropper();
                }else if(item.getItemId() == R.id.action_camera){
                    openCamera();
                }else if(item.getItemId() == R.id.action_gallery){
                    openGallery();
                }else if(item.getItemId() == R.id.action_web_link){
                    openPictureURLInputDialog();
                }else if(item.getItemId() == R.id.action_remove){
                    removeQProjectIcon();
                }
                // Returns false for every item, including the ones handled above.
                return false;
            }
        });
    }

    private void expandPicture() {
        PictureDialog.show(getActivity(), getImageLoader(), getContent().getIconUri());
    }

    /**
     * Removal is deferred. The placeholder is shown at once, and the file is deleted only when the
     * flash message is dismissed. Undo shows the icon again from the URI, which is still unchanged
     * at that point.
     */
    private void removeQProjectIcon() {
        setIcon(R.drawable.ic_action_white_add_photo_5);
        FlashMessage.show(getActivity(), getString(R.string.message_pending_picture_deletion), getString(R.string.txt_undo),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getActivity(), R.string.action_undo, Toast.LENGTH_LONG).show();
                        setIcon(getContent().getIconUri());
                    }
                }, new FlashMessage.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupWindow popupWindow) {
                        deleteQProjectIcon();
                    }
                });
    }

    /**
     * For a local path (no scheme, or the file scheme), the URI is cleared only if deleting the
     * file succeeds. For any other scheme, such as http or content, only the URI is cleared.
     */
    private void deleteQProjectIcon() {
        Subject project = getContent();
        if (project != null) {
            Uri uri = Uri.parse(project.getIconUri());
            if (uri == null)
                return;
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                if (file.delete()) {
                    project.setIconUri(null);
                }
            } else {
                project.setIconUri(null);
            }
        }
    }

    /**
     * The camera needs write-external-storage permission. If it is missing, a request is made with
     * the camera code and onRequestPermissionsResult picks the flow back up.
     */
    private void openCamera() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                startCamera();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_CAMERA_OPEN_REQUEST);
        }
    }

    /**
     * Same pattern as openCamera, but with read permission and the gallery code.
     */
    private void openGallery() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            startFilePicker();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_GALLERY_OPEN_REQUEST);
        }
    }

    private void startFilePicker() {
        // Asks for a single image of any type. The chosen URI is read later from data.getData() in
        // onActivityResult.
        Intent photoPicker = new Intent(Intent.ACTION_GET_CONTENT);
        photoPicker.setType("image/*");
        photoPicker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResult(photoPicker, REQUEST_CODE_GALLERY_OPEN_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, since each request here asks for one permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_CODE_CAMERA_OPEN_REQUEST:
                    try {
                        startCamera();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_CODE_GALLERY_OPEN_REQUEST:
                    startFilePicker();
                    break;
            }
            // Runs after any granted result, including request codes the switch does not handle.
            QMService.start(getActivity());
        } else {
            // The snackbar is anchored to imageViewIcon, so the view must already be bound by
            // onRefresh.
            Snackbar.make(imageViewIcon, R.string.message_permission_denied_cant_edit_picture, Snackbar.LENGTH_LONG).setAction(R.string.action_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Nothing to do
                }
            }).show();
        }

    }

    /**
     * Does nothing, and reports nothing, when no activity can handle the capture intent.
     */
    private void startCamera() throws IOException {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = createImageFile();

            // Continue only if the File was successfully created
            if (photoFile != null) {
                String path = getActivity().getPackageName();
                // The authority is the package name plus ".provider" and must match a FileProvider
                // declared by the app; a content URI is needed because the camera app runs in
                // another process.
                Uri contentUri = FileProvider.getUriForFile(getActivity(), path + ".provider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA_OPEN_REQUEST);
            }
        }
    }


    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Keep the file uri so onActivityResult can read it back
        imageViewIcon.setContentDescription("file://" + image.getAbsolutePath());
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final FragmentActivity activity = getActivity();
        if (resultCode == Activity.RESULT_OK) {
            // Camera and gallery results both produce a URI string, and the same applyPicture
            // handles both.
            if (requestCode == REQUEST_CODE_CAMERA_OPEN_REQUEST || requestCode == REQUEST_CODE_GALLERY_OPEN_REQUEST) {
                String input = null;
                if (requestCode == REQUEST_CODE_CAMERA_OPEN_REQUEST) {
                    if(imageViewIcon == null){
                        Toast.makeText(activity, R.string.message_something_gone_wrong, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    input = "" + imageViewIcon.getContentDescription();
                } else if (requestCode == REQUEST_CODE_GALLERY_OPEN_REQUEST) {
                    // For the gallery, the picked item arrives as a URI, usually using the content
                    // scheme.
                    input = data.getData().toString();
                }

                // When the picture is applied, an offer to crop appears after an 800 ms delay
                // posted on the icon view.
                if (applyPicture(input)) {
                    imageViewIcon.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FlashMessage.show(activity, getString(R.string.message_do_you_want_to_crop_picture), getString(R.string.action_crop), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startCropper();
                                }
                            }, null);
                        }
                    }, 800);
                }
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(getContext(), R.string.message_canceled, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), R.string.message_unexpected_error, Toast.LENGTH_LONG).show();
        }
    }

    private void startCropper() {
        try {
            // Web links matching the http, https or ftp pattern cannot be cropped. A message
            // dialog says so and an analytics event is logged instead.
            if(getContent().getIconUri().matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")){
                Analytics.getInstance(getActivity()).logRequestWebLinkCropping("QDialog");
                com.android.qmaker.core.uis.dialogs.MessageDialog.show(getActivity(), R.drawable.ic_action_white_info, getString(R.string.txt_oops), getString(R.string.message_cant_crop_picture_from_url), new String[]{getString(R.string.action_ok)}, null);
                return;
            }
            // Only the path of the icon URI is passed to the cropper, so the picture must be a
            // local file. Any exception, such as a null icon URI, ends in the "crop not supported"
            // toast.
            URI uri = QFileUtils.createURI(getContent().getIconUri());
            PictureCropDialog.show(getActivity(), getImageLoader(), uri.getPath(), new PictureCropDialog.CropStateListener() {
                @Override
                public void onCropImageComplete(CropImageView cropImageView, CropImageView.CropResult result) {
                    notifyPictureCropped(result.getBitmap());
                }

                @Override
                public void onCancel() {
                    //Nothing to do
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (getContext() != null)
                Toast.makeText(getContext(), R.string.message_error_crop_not_supported, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The cropped bitmap is shown immediately but written to disk only when the flash message is
     * dismissed. Undo shows the stored picture again from the unchanged URI.
     */
    private void notifyPictureCropped(final Bitmap bitmap) {
        setIcon(bitmap);
        FlashMessage.show(getActivity(), getString(R.string.message_do_you_want_to_crop_picture), getString(R.string.action_undo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIcon(getContent().getIconUri());
                Toast.makeText(getContext(), R.string.action_undo, Toast.LENGTH_LONG).show();
            }
        }, new FlashMessage.OnDismissListener() {
            @Override
            public void onDismiss(PopupWindow popupWindow) {
                try {
                    URI uri = QFileUtils.createURI(getContent().getIconUri());
                    // Only local icons are overwritten; other schemes leave the file alone and
                    // skip the refresh.
                    if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                        FileOutputStream fileOutputStream = new FileOutputStream(uri.getPath());
                        try {
                            // Written as PNG; the quality value of 100 has no effect on PNG, which
                            // is lossless.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                            fileOutputStream.flush();
                        } finally {
                            fileOutputStream.close();
                        }
                        // The cache entry for the URI is removed so that refresh() loads the
                        // rewritten file instead of the old bitmap kept in memory.
                        getImageLoader().getMemoryCache().remove(getContent().getIconUri());
                        refresh();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), R.string.message_something_gone_wrong, Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    private void openPictureURLInputDialog() {
        // The link dialog is prefilled only with an existing icon URI that starts with "http";
        // local or content URIs are not shown.
        String input = getContent().getIconUri();
        if (input != null && !input.startsWith("http")) {
            input = null;
        }
        InputWebLinkDialog.show(getActivity(), R.drawable.ic_action_white_add_photo_10,
                getString(R.string.action_web_link), input, getString(R.string.prompt_add_photo_url),new CompletionListener<String>() {
                    @Override
                    public void onComplete(String input) {
                        if (!input.startsWith("http")) {
                            input = "http://" + input;
                        }
                        if (input.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                            applyPicture(input);
                        } else {
                            Toast.makeText(getContext(), R.string.message_error_invalid_web_link, Toast.LENGTH_LONG).show();
                        }

                    }
                });
    }

    private File getPictureFile() {
        QcmMaker qcmEditor = QcmMaker.getInstance();
        // Colons in the id become underscores, so an id "s:1" gives the file name "s_1" in the
        // subject images cache directory.
        String fileName = getContent().getId().replaceAll("\\:", "_");
        File file = com.android.quasatro.core.memories.FileCache.newResInstance(qcmEditor, "subjects", "images").getDirectory();
        return new File(file, fileName);
    }

    /**
     * Returns true once the content's icon URI has been set and the icon refreshed. Returns false
     * for null input or on an IOException.
     */
    private boolean applyPicture(String input) {
        if (input == null) {
            Toast.makeText(getActivity(), R.string.message_no_picture_selected, Toast.LENGTH_SHORT).show();
            return false;
        }
        try {
            Uri photoUri = Uri.parse(input);
            QcmMaker qcmEditor = QcmMaker.getInstance();
            // Scheme-less paths, file URIs and content URIs are copied into the cache. Any other
            // scheme, such as http, is stored as it is.
            if (photoUri.getScheme() == null || "file".equals(photoUri.getScheme()) || input.startsWith("content://")) {
                InputStream inputStream;
                if (input.startsWith("content://")) {
                    inputStream = getActivity().getContentResolver().openInputStream(photoUri);
                } else {
                    String path = input.replaceFirst("^file://", "");
                    inputStream = new FileInputStream(path);
                }
                File dir = com.android.quasatro.core.memories.FileCache.newResInstance(qcmEditor, "subjects", "images").getDirectory();
                dir.mkdirs();
                // The old file is looked up under the raw id, while the new file uses the
                // sanitized name. For an id without colons, both are the same file.
                File oldFile = new File(dir, getContent().getId());
                if (oldFile.exists()) {
                    oldFile.delete();
                }
                String resName = getContent().getId().replaceAll("\\:", "_");
                File destination = new File(dir, resName);
                // The copy overwrites any existing file with the sanitized name, so each subject
                // keeps a single cached picture.
                ToolKits.Stream.copyStream(inputStream, new FileOutputStream(destination));
                input = destination.getAbsolutePath();
            }

            // The icon URI becomes the absolute path of the copy. Its cache entry is dropped so
            // that reusing the same path loads the new content.
            getContent().setIconUri(input);
            getImageLoader().getMemoryCache().remove(input);
            setIcon(input);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void saveEdition() {
        Toast.makeText(getActivity(), "Image sauvegarde", Toast.LENGTH_SHORT).show();
    }

    /**
     * On a failed load, the icon gets the plain green round background.
     */
    @Override
    public boolean onLoadError(ImageLoader.PhotoToLoad photo, Throwable e) {
        photo.imageView.setBackgroundResource(R.drawable.shape_round_smooth_green);
        return false;
    }

    @Override
    public void onLoadCompleted(ImageLoader.PhotoToLoad photo, boolean networkAccess) {

    }


    @Override
    public boolean onLoadSucceed(ImageLoader.PhotoToLoad photo, Bitmap bitmap) {
        // A loaded URL that is not numeric gets the padded background. A numeric URL, or having no
        // content, gets the plain one.
        if (getContent() != null && !ToolKits.WordFormat.isNumber(photo.url)) {
            photo.imageView.setBackgroundResource(R.drawable.shape_round_smooth_green_padding4);
        } else {
            photo.imageView.setBackgroundResource(R.drawable.shape_round_smooth_green);
        }
        return false;
    }

    @Override
    public boolean onLoad(ImageLoader.PhotoToLoad photo) {
        return false;
    }

}
