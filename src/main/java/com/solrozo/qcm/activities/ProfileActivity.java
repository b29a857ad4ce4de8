/*
 * Profile editing screen. Form views are filled from a user through RequestBinder (buildBinder,
 * showUser) and read back by readUserForm, which validates the name and tags content types. The
 * save button persists the result through QuasatroApp.saveUser. A picture comes from the camera,
 * the gallery, a typed link, or a crop of the stored copy. Camera and gallery results arrive in
 * onActivityResult, and importPicture copies them into one cache file. updatePicture then stores
 * the file URI on the user and reloads, while crops go through CropResultHandler. The picture
 * view's content description carries the current picture path between these steps. Back navigation
 * compares the form with the stored user before leaving, and an app-bar offset listener recolours
 * the bars and toggles the photo menu item and hint as the header collapses.
 */
package com.solrozo.qcm.activities;

import app.callback.Callback2;
import common.Refreshable;

import app.core.QuasatroApp;
import app.dialog.ChoiceDialog;
import app.dialog.CropDialog;
import app.dialogs.MessageDialog;
import app.events2.ImageLoader;
import app.form.RequestBinder;
import app.form.RequestSource;
import app.form.UserRequest;
import app.form.Validators;
import app.resid.R;
import com.android.quasatro.core.memories.FileCache;
import app.util.FileUtils2;
import app.util.PermissionUtils;
import app.util2.BitmapScaler;
import app.util2.StreamUtils;
import app.util2.StringUtils;
import app.form.FormValidator;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import com.android.quasatro.core.entities.User;
import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class ProfileActivity extends AppCompatActivity implements Refreshable {

    /**
     * Set true by the crop snackbar callback's onShown and false again in its onDismissed.
     */
    boolean snackbarShowing = false;
    AnalyticsTracker dataManager;
    /**
     * Colour taken from the loaded picture in onLoadSucceeded and used by the app-bar listener. It
     * stays 0 until a picture has loaded.
     */
    int themeColor;
    FloatingActionButton saveButton;
    ImageView pictureView;
    View pictureHint;
    Switch publicSwitch;


    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBar;
    /**
     * While loading, or after a failure, the picture is kept centred at its own size. On success
     * it is stretched to fill the header with CENTER_CROP and no padding.
     */
    private ImageLoader.ImageLoadListener pictureLoadListener = new ImageLoader.ImageLoadListener() {

        @Override
        public boolean onLoadFailed(ImageLoader.ImageLoadTarget target, Throwable error) {
            target.view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            return false;
        }

        @Override
        public boolean onLoadSucceeded(ImageLoader.ImageLoadTarget target, Bitmap result) {
            ImageView iv = target.view;
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ViewGroup.LayoutParams params = iv.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            iv.setPadding(0, 0, 0, 0);
            iv.setLayoutParams(params);

            // The dominant colour of the loaded bitmap becomes the screen's theme colour for the
            // status bar and both toolbar scrims. The second argument is passed to dominantColor
            // as given.
            themeColor = BitmapScaler.dominantColor(result, 0xEE000000);
            getWindow().setStatusBarColor(themeColor);
            collapsingToolbar.setStatusBarScrimColor(themeColor);
            collapsingToolbar.setContentScrimColor(themeColor);
            getWindow().setStatusBarColor(themeColor);
            return false;
        }

        @Override
        public boolean onLoadStarted(ImageLoader.ImageLoadTarget target) {
            target.view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The "add photo" hint is hidden as soon as any load begins.
            pictureHint.setVisibility(View.GONE);
            return false;
        }

        @Override
        public void onLoadProgress(ImageLoader.ImageLoadTarget target, boolean resourcesReady) {

        }
    };


    /**
     * With a user (the form was valid), the URI is saved on the user and the whole form is
     * rebound, which loads the picture through the image binder. With null (the form was invalid),
     * only the view shows the picture and keeps its URI in the content description, and nothing is
     * saved.
     */
    private void updatePicture(User user, String pictureUri) {
        rememberPicture(pictureUri);
        if (user != null) {
            user.setPictureUri(pictureUri);
            QuasatroApp.saveUser(user);
            showUser(user);

        } else {
            pictureView.setContentDescription(pictureUri);
            getProfileManager().load(pictureUri, pictureView, pictureLoadListener);
        }
    }

    /**
     * Null and null gives false, and exactly one null gives true. When both exist, the form's
     * picture URI is first copied onto the object from getCurrentUser. Then the form user's
     * toString is compared with a fresh getCurrentUser().toString(). An invalid form (null) with a
     * stored user therefore counts as a change.
     */
    private boolean hasChanges(User newUserEntity) {
        User oldUser = QuasatroApp.getCurrentUser();

        if (oldUser == null && newUserEntity == null)
            return false;
        if (oldUser != null && newUserEntity == null || oldUser == null && newUserEntity != null) {
            return true;
        }
        String oldUserStr, newUserStr;

        if (newUserEntity != null) {
            oldUser.setPictureUri(newUserEntity.getPictureUri());
            oldUserStr = newUserEntity.toString();
            newUserStr = QuasatroApp.getCurrentUser().toString();
            return !Objects.equals(oldUserStr, newUserStr);
        }
        return false;
    }

    /**
     * Package-private so the crop snackbar callback can call it. Empty or null paths are skipped.
     */
    final void rememberPicture(String picturePath) {
        if (!StringUtils.isEmpty(picturePath))
            getProfileManager().getPictureCache().remember(picturePath);
    }

    /**
     * Creates a timestamped temporary JPEG in the app's external pictures directory.
     * createTempFile inserts random characters between the prefix and the ".jpg" suffix, so
     * repeated captures do not collide.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path so that onActivityResult can read it back
        pictureView.setContentDescription(image.getAbsolutePath());
        return image;
    }

    /**
     * Used when there is no stored user, so the form starts from the User class with default
     * options.
     */
    private UserRequest newEmptyUserRequest() {
        UserRequest form = Validators.validatorForClass(User.class);
        form.setOptions(UserRequest.DEFAULT_OPTIONS);

        return form;
    }

    /**
     * Builds the form request from the stored user's values when one exists, otherwise an empty
     * one. readUserForm then reads the views through it.
     */
    private UserRequest buildUserRequest() {
        User entity = QuasatroApp.getCurrentUser();
        if (entity == null)
            return newEmptyUserRequest();

        UserRequest form = Validators.validatorOf(RequestSource.fromObject(entity));
        form.setOptions(UserRequest.DEFAULT_OPTIONS);

        return form;
    }

    /**
     * The switch binder runs the default switch binding, then labels the switch on/off from its
     * resulting state. The image binder ignores empty URIs. For a non-empty one it hides the hint,
     * keeps the URI in the content description, remembers it in the cache and loads it with the
     * view's current width, which is 0 if the view has not been laid out yet.
     */
    private RequestBinder buildBinder(final User user) {
        RequestBinder binder = Validators.ruleOf(RequestSource.fromObject(user));
        binder.addBinder(new RequestBinder.SwitchBinder(Switch.class) {
            @Override
            public void bind(Object source, View target) {
                bindSwitch(source, (Switch) target);
            }

            public void bindSwitch(Object source, Switch target) {
                RequestBinder.DEFAULT_SWITCH_BINDER.bind(source, target);
                target.setText(target.isChecked() ? R.string.text_on : R.string.text_off);
            }
        });
        binder.addValueBinder(new RequestBinder.ImageBinder(String.class, ImageView.class) {
            @Override
            public void bind(Object source, View target) {
                bindImage((String) source, (ImageView) target);
            }

            public void bindImage(String source, ImageView target) {
                if (!StringUtils.isEmpty(source)) {
                    pictureHint.setVisibility(View.GONE);

                    target.setContentDescription(source);
                    ImageLoader helper = getProfileManager();
                    helper.setTargetWidth(target.getWidth());
                    helper.getPictureCache().remember(source);
                    helper.load(source, target, pictureLoadListener);
                }

            }
        });
        return binder;
    }

    /**
     * Every picture operation in this activity and in the crop classes gets its loader through
     * this method, by calling QuasatroApp.createImageLoader() on each call.
     */
    final ImageLoader getProfileManager() {
        return QuasatroApp.createImageLoader();
    }

    /**
     * A single fixed file ("picture" in the "profile" cache subdirectory): every import and every
     * kept crop overwrites it.
     */
    private File getCropFile() {
        return FileCache.getSubDirectory(ProfileActivity.this, "profile").getFile("picture");
    }

    /**
     * True when any part of the picture view is visible on screen. onPrepareOptionsMenu uses this
     * to show the picker item only when the header picture is scrolled away.
     */
    private boolean isPictureVisible() {
        Rect scrollBounds = new Rect();
        View pic = findViewById(R.id.picture);
        pic.getRootView().getHitRect(scrollBounds);
        return pic.getLocalVisibleRect(scrollBounds);
    }

    /**
     * The write permission is requested only on legacy storage without the override. Its request
     * code 34 is mapped back to launchCamera in onRequestPermissionsResult. A failure to create
     * the photo file is only logged.
     */
    private void requestCamera() {
        if (PermissionUtils.isLegacyStorage(this) && !PermissionUtils.getLegacyOverride()
                && ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 34);
            return;
        }
        try {
            launchCamera();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as requestCamera, using the read permission and request code 33, which leads to
     * launchGallery.
     */
    private void requestGallery() {
        if (PermissionUtils.isLegacyStorage(this) && !PermissionUtils.getLegacyOverride()
                && ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 33);

        } else {

            launchGallery();
        }
    }

    /**
     * The dialog is pre-filled only when the current content description starts with "http". Local
     * paths and content URIs give an empty field (null).
     */
    private void showLinkDialog() {
        String url;
        if (pictureView.getContentDescription() != null) {
            url = String.valueOf(pictureView.getContentDescription());
        } else {
            url = null;
        }
        if (url == null || url.startsWith("http")) {

        } else {
            url = null;
        }

        ChoiceDialog.showWithCallback(ProfileActivity.this, R.drawable.dialog_prompt_link, getString(R.string.text_enter_link), null, url, getString(R.string.action_open),
                new Callback2() {
                    public void onLinkEntered(String link) {
                        String u = link;
                        if (!u.startsWith("http"))
                            u = "http://" + u;
                        if (u.matches("^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                            setPictureFromUrl(u);
                        } else {
                            // For rejected input only a snackbar appears; the picture is
                            // unchanged.
                            Snackbar.make(saveButton, R.string.msg_invalid_url, Snackbar.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onComplete(Object input) {
                        onLinkEntered((String) input);
                    }
                });
    }

    private void bindViews() {
        collapsingToolbar = findViewById(R.id.collapsingtoolbar);
        appBar = findViewById(R.id.app_bar);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Despite its name, this flag is false once the bar is within 10 px of full collapse
            // and true otherwise. It starts true, and the transitions below fire when it flips.
            boolean collapsed = true;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout barLayout, int verticalOffset) {
                // Captured once from the first callback. scrollRange + verticalOffset is then the
                // header height still expanded, because the offset runs from 0 down to minus the
                // total range.
                if (scrollRange == -1) {
                    scrollRange = barLayout.getTotalScrollRange();
                }
                int color;
                // For example, with a range of 500 and an offset of -420, 80 is at most 100 (20%),
                // so the title shows. At offset -200, 300 is at most 400 (80%), so only the status
                // bar and scrims take themeColor. At offset -50, only the scrims change. The " "
                // title blanks the collapsing title while expanded.
                if (scrollRange + verticalOffset <= barLayout.getTotalScrollRange() * 0.20) {
                    collapsingToolbar.setTitle(getTitle());
                    if (!collapsed) {
                        color = getResources().getColor(R.color.primary);
                        getWindow().setStatusBarColor(color);
                        collapsingToolbar.setStatusBarScrimColor(color);
                        collapsingToolbar.setContentScrimColor(color);
                    }
                } else {
                    collapsingToolbar.setTitle(" ");
                    if (scrollRange + verticalOffset <= barLayout.getTotalScrollRange() * 0.80) {
                        getWindow().setStatusBarColor(themeColor);
                    }
                    collapsingToolbar.setStatusBarScrimColor(themeColor);
                    collapsingToolbar.setContentScrimColor(themeColor);
                }

                // On first entering the last 10 px, the bars switch to the primary colour, the
                // photo picker item is shown and the hint is hidden.
                if (scrollRange + verticalOffset <= 10) {
                    if (collapsed) {
                        color = getResources().getColor(R.color.primary);
                        getWindow().setStatusBarColor(color);
                        collapsingToolbar.setStatusBarScrimColor(color);
                        collapsingToolbar.setContentScrimColor(color);
                        if (mMenu != null) {
                            mMenu.findItem(R.id.action_photo_picker).setVisible(true);
                        }
                        pictureHint.setVisibility(View.INVISIBLE);
                    }
                    collapsed = false;
                } else {
                    // On leaving that zone, if there is no picture anywhere (no stored user
                    // picture and no content description), the picker item is hidden and the hint
                    // shown again.
                    if (!collapsed) {
                        User user = QuasatroApp.getCurrentUser();
                        if (mMenu != null && (user == null || StringUtils.isEmpty(user.getPictureUri())) && pictureView.getContentDescription() == null) {
                            mMenu.findItem(R.id.action_photo_picker).setVisible(false);
                            pictureHint.setVisibility(View.VISIBLE);

                        }
                    }
                    collapsed = true;
                }
            }
        });
    }

    /**
     * A null form result (validation failure or conversion error) is turned into an exception, so
     * it follows the same error-snackbar path and returns false. The save button uses the boolean
     * to decide whether to continue onboarding.
     */
    private boolean saveProfile() {
        try {
            User user = readUserForm();

            if (user != null)
                user.notifyUpdated();
            else
                throw new NullPointerException("user to save can't be null");

            dataManager.setUserProperties(user);

            QuasatroApp.saveUser(user);
            Snackbar.make(saveButton, R.string.msg_user_saved, Snackbar.LENGTH_LONG).setAction("Action", null).show();
            return true;
        } catch (Exception e) {
            Snackbar.make(saveButton, R.string.msg_reading_data_error, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The URL itself becomes the picture URI; no local copy is made, unlike camera and gallery
     * imports.
     */
    private void setPictureFromUrl(String url) {
        updatePicture(readUserForm(), url);
    }

    private void importPicture(User user, String picturePath) {
        try {
            if (picturePath == null)
                throw new IllegalArgumentException("Given picturePath can't be null");

            File destinationFile = getCropFile();

            if (picturePath.startsWith("content")) {
                InputStream input = getContentResolver().openInputStream(Uri.parse(picturePath));
                StreamUtils.copyStream(input, new FileOutputStream(destinationFile));
            } else {
                StreamUtils.copyFileByPath(picturePath, destinationFile.getAbsolutePath())
                ;
            }

            updatePicture(user, "file://" + destinationFile.getAbsolutePath());
        } catch (Exception e) {
            Snackbar.make(saveButton, R.string.msg_reading_data_error, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            e.printStackTrace();
        }
    }

    /**
     * Reached when the form is invalid but a stored user exists. Only BUTTON_NEGATIVE leaves
     * (through super, so the check is skipped); any other choice stays on the screen.
     */
    private void confirmDiscard() {
        String[] options = new String[]{getString(R.string.txt_non), getString(R.string.deszhifer)};
        MessageDialog.create(ProfileActivity.this, R.drawable.dialog_header_warning,
                getString(R.string.text_discard_chgs_msg), getString(R.string.m_r_save_confirm_const), options,
                new Callback2() {
                    public void onChoice(Integer choice) {
                        if (choice == DialogInterface.BUTTON_NEGATIVE) {
                            ProfileActivity.super.onBackPressed();
                        }
                    }

                    @Override
                    public void onComplete(Object input) {
                        onChoice((Integer) input);
                    }
                });
    }

    /**
     * BUTTON_POSITIVE saves the form's user and leaves, BUTTON_NEGATIVE leaves without saving, and
     * anything else stays on the screen.
     */
    private void confirmDelete(final User user) {
        String[] options = new String[]{
                getString(R.string.text_save_changes), getString(R.string.deszhifer),
                getString(R.string.txt_oui)};
        MessageDialog.create(ProfileActivity.this, R.drawable.dialog_header_warning, getString(R.string.text_save_changes) + "?",
                getString(R.string.sure_wan_save_profile_lunsandst_fa_last_yo), options,
                new Callback2() {
                    public void onChoice(Integer choice) {
                        if (choice == DialogInterface.BUTTON_POSITIVE) {
                            QuasatroApp.saveUser(user);
                            ProfileActivity.super.onBackPressed();
                        } else if (choice == DialogInterface.BUTTON_NEGATIVE) {
                            ProfileActivity.super.onBackPressed();
                        }
                    }

                    @Override
                    public void onComplete(Object input) {
                        onChoice((Integer) input);
                    }
                });
    }

    /**
     * Opens the profile screen from the given context.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, ProfileActivity.class);
        context.startActivity(starter);
    }

    /**
     * Runs only if some app can handle the capture intent. The photo is written through a
     * FileProvider URI whose authority is the package name plus ".provider.file". The result
     * returns with code 34, and its path is read from the content description that createImageFile
     * set.
     */
    private void launchCamera() throws IOException {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = createImageFile();

            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this,
                        getPackageName() + ".provider.file",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 34);
            }
        }

    }

    /**
     * Crops the stored copy. The handler gets both the URI string (the cache key) and the File, so
     * a kept crop is written back to that file and cached under the same key.
     */
    private void cropPicture() {
        File inputFile = getCropFile();

        String inputFileUri = ("file://" + inputFile.getAbsolutePath());

        final ProfileActivity$CropResultHandler resultHandler = new ProfileActivity$CropResultHandler(ProfileActivity.this, inputFileUri, inputFile);

        CropDialog.show(ProfileActivity.this, getProfileManager(), inputFileUri, resultHandler);
    }

    /**
     * Asks for a single image of any type; the result comes back under request code 33.
     */
    private void launchGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResult(intent, 33);
    }

    /**
     * Returns null when validation fails or conversion throws. If applied as a full match, the
     * name rule needs at least four non-whitespace characters, since each repetition must contain
     * one: "Alan" passes and "Al B" fails.
     */
    public User readUserForm() {
        View rootView = findViewById(R.id.root_user_form);
        User user;

        RequestSource formData = buildUserRequest().fromView(rootView);

        FormValidator rule = new FormValidator();
        rule.addRule("name", "(.*[\\S].*){4,}", getString(R.string.error_name_too_short));

        if (rule.validate(formData, rootView).hasErrors())
            return null;

        try {
            user = (User) formData.toObject(User.class);
            String mimeType = "text/plain";
            // String.matches needs the whole text to start with <html> and end with </html>, in
            // any letter case. The (.|\W) part lets line breaks inside count. So "<HTML>hi</HTML>"
            // is tagged text/html, while " <html>hi</html>" with a leading space stays text/plain.
            if (user.getBibliography() != null
                    && user.getBibliography().matches("(?i)(<html>(.|\\W)*</html>)"))
                mimeType = "text/html";
            user.putExtra("content_type_bibliography", mimeType);

            mimeType = "text/plain";
            // The name content type becomes text/html if any one of name, first name or pseudo is
            // wrapped that way.
            if (user.getName() != null && user.getName().matches("(?i)(<html>(.|\\W)*</html>)")
                    || user.getFirstName() != null && user.getFirstName().matches("(?i)(<html>(.|\\W)*</html>)")
                    || user.getPseudo() != null && user.getPseudo().matches("(?i)(<html>(.|\\W)*</html>)"))
                mimeType = "text/html";
            user.putExtra("content_type_name", mimeType);
            return user;
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public boolean refresh() {
        return showUser(QuasatroApp.getCurrentUser());
    }

    /**
     * Rebinds every form view from the user and always returns true. The menu is invalidated only
     * when it exists and the user is non-null, so onPrepareOptionsMenu re-checks the crop and
     * picker items.
     */
    public boolean showUser(User user) {
        buildBinder(user).bindTo(this);
        if (mMenu != null && user != null) {
            invalidateOptionsMenu();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {
            String picturePath = null;
            // Read before importing. If the form is invalid this is null, and updatePicture then
            // only shows the picture without saving it.
            User user = readUserForm();

            if (requestCode == 34) {
                picturePath = pictureView.getContentDescription() + "";
            } else if (requestCode == 33) {
                Uri selectedImage = intent.getData();

                // Without storage permission, or when no file path can be resolved, the content
                // URI string is used; importPicture recognises it by its "content" prefix.
                if (PermissionUtils.hasStoragePermission(this))
                    picturePath = FileUtils2.getFilePath(this, selectedImage);
                if (picturePath == null)
                    picturePath = selectedImage.toString();
                pictureView.setContentDescription(picturePath);
            }

            importPicture(user, picturePath);
        } else if (resultCode == RESULT_CANCELED) {
            Snackbar.make(saveButton, R.string.msg_image_pick_canceled, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } else {
            Snackbar.make(saveButton, R.string.msg_reading_data_error, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    /**
     * An unchanged form leaves at once. A changed but invalid form asks to discard, and a changed
     * valid form asks whether to save.
     */
    @Override
    public void onBackPressed() {
        User user = null;

        user = readUserForm();

        if (hasChanges(user)) {
            if (user == null) {
                confirmDiscard();
            } else {
                confirmDelete(user);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = AnalyticsTracker.getInstance(this);

        // Views are looked up before bindViews and before the first showUser, because the
        // listeners and binders use pictureView, pictureHint and collapsingToolbar.
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        saveButton = findViewById(R.id.fab);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only when no user exists yet does a successful save also start the
                // "author_ready" onboarding step.
                if (!QuasatroApp.hasUser()) {
                    if (saveProfile())
                        OnBoardingManager.getInstance().start(ProfileActivity.this, "profile", "author_ready", false);
                } else
                    saveProfile();
            }
        });

        pictureView = findViewById(R.id.picture);
        pictureHint = findViewById(R.id.hint_photo);
        publicSwitch = findViewById(R.id.switch_public);
        View.OnClickListener paosListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTackPicturePopupMenu(v);
            }
        };
        pictureView.setOnClickListener(paosListener);
        pictureHint.setOnClickListener(paosListener);
        publicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                publicSwitch.setText(isChecked ? R.string.text_on : R.string.text_off);
            }
        });

        bindViews();

        User user = null;
        // Restores the unsaved form written by onSaveInstanceState. That value is null when the
        // form was invalid, and the stored user is shown instead.
        if (savedInstanceState != null) {
            user = savedInstanceState.getParcelable("User");
        }
        if (user != null) {
            showUser(user);
        } else {
            refresh();
        }

        OnBoardingManager.getInstance().start(this, "profile", "overview", false);
    }

    /**
     * Null until onCreateOptionsMenu; the app-bar listener and showUser check it before use.
     */
    Menu mMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        mMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Also called from the picture popup menu, which shares these item ids. The super result is
     * returned whatever was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_camera) {
            requestCamera();
        } else if (id == R.id.action_gallery_picker) {
            requestGallery();
        } else if (id == R.id.action_link) {
            showLinkDialog();
        } else if (id == R.id.action_crop_picture) {
            cropPicture();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        User user = QuasatroApp.getCurrentUser();

        // With a stored picture, crop and picker are shown and the picker gets the edit icon.
        // Without one, the picker appears only when the header picture is scrolled out of view,
        // and crop stays hidden.
        if (user != null && !StringUtils.isEmpty(user.getPictureUri())) {
            menu.findItem(R.id.action_crop_picture).setVisible(true);
            menu.findItem(R.id.action_photo_picker).setVisible(true);
            menu.findItem(R.id.action_photo_picker).setIcon(R.drawable.ic_mode_edit_white_24dp);
            collapsingToolbar.setTitle(getTitle());
        } else {
            boolean picVisible = isPictureVisible();
            menu.findItem(R.id.action_photo_picker).setVisible(!picVisible);
            menu.findItem(R.id.action_photo_picker).setIcon(R.drawable.ic_add_a_photo_white_24dp);
            menu.findItem(R.id.action_crop_picture).setVisible(false);

        }

        PackageManager pm = getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            menu.findItem(R.id.action_camera).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. Request codes 33 and 34 resume the gallery or
        // camera that asked for the permission.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
        } else {

            // A denial only explains itself: the OK action has an empty listener, so tapping it
            // just dismisses the snackbar.
            Snackbar.make(saveButton, R.string.msg_access_storage_permission, Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    }).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current form, or null when it is invalid; onCreate reads this back under the
        // same "User" key.
        User user = readUserForm();
        outState.putParcelable("User", user);
    }

    public void showTackPicturePopupMenu(View view) {
        // Crop visibility here depends on the picture URI in the form, not on the stored user.
        final User user = readUserForm();

        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.inflate(R.menu.menu_picture_source);

        PackageManager pm = getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            popupMenu.getMenu().findItem(R.id.action_camera).setVisible(false);
        }

        if (user != null && !StringUtils.isEmpty(user.getPictureUri())) {
            popupMenu.getMenu().findItem(R.id.action_crop_picture).setVisible(true);
        }
        popupMenu.show();
        // Item clicks are routed to onOptionsItemSelected, so the popup and the toolbar menu
        // trigger the same actions.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
    }
}
