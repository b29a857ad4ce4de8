/*
 * An Android fragment that edits a single Qcm. It covers the question text, the question's image
 * or sound, one comment, and a proposition list whose view is chosen from the Qcm type. Most user
 * actions open a popup menu, and nearly every menu and edit path first calls dispatchEvent on the
 * shared EventBus, going ahead only on the result it expects. Media comes in through
 * importResource, which wraps a MediaUtils editor promise in a blocking wait dialog, or through
 * activity results whose request codes are decoded back into a QcmLocation. URIs scheduled for
 * removal are kept in deletedResources and pendingResources, survive instance-state saving, and
 * are flushed by deleteRemovedResources and deletePendingResources. The host context must
 * implement AudioPlayerFactory and usually EditorContext and QcmProvider, and onAttach must run
 * before any media or file method.
 */
package app.qcm.editor;

import errors.InitializationException;

import core.AudioPlayerFactory;
import app.callback.Callback2;
import common.ExerciseClickListener;
import app.interfaces.OnPropositionStateChangeListener;
import promise.Promise;
import app.interfaces.PropositionContainer;

import app.page.BaseFragment;

import progress.ConfirmationOptions;

import app.adapter.PropositionAdapter;

import app.dialog.BaseDialog;
import app.dialog.ConfirmDialog;
import app.dialog.ContentDialog;
import app.dialog.DialogHelper;
import app.dialog.ImageViewer;
import app.dialog.AlertDialogs;
import app.dialog.MessageDialog;
import app.dialog.TextEditorDialog;

import app.media.MediaController;

import app.util.CommonUtils;
import app.util.DefaultPromise;
import app.util.HtmlUtils;
import app.util.ParcelableHolder;
import app.util.PromiseWaiter;
import app.util.QcmValidator;
import app.util.ResultPromise;
import app.util.Triplet;

import app.core.QuasatroApp;

import app.qcm.ui.ImageEditor;
import app.qcm.ui.MediaUtils;
import app.qcm.ui.PropositionShortcutStore;
import app.qcm.ui.QcmLocation;
import app.qcm.ui.QcmTypeResources;

import app.editor.EntityEditDialog;
import app.editor.ProposalOptionsSheet;
import app.editor.ShortcutManagerDialog;

import app.events2.EventBus;
import app.events2.ImageLoader;
import app.events2.LinkHandler;

import app.util2.DeviceUtils;
import app.util2.StringUtils;

import app.ui.choice.ChoiceListController;

import app.proposition.ui.PropositionListView;
import app.proposition.ui.SimplePropositionView;

import app.res.ColorIds;
import app.res.CommonStringRes;
import app.res.LayoutIds;
import app.res.MenuIds;
import app.res.StringIds;
import app.res.StyleIds;
import app.res.ViewIds;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.app.editor.EditorContext;
import com.android.quasatro.core.uis.views.PropositionEditableRecycleView;
import com.android.quasatro.core.uis.views.QuasatroViewUtils;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.creator.entities.PropositionShortcut;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.interfaces.QcmProvider;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Pair;
import com.quasatro.core.utils.QcmUtils;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Acts as the proposition container facade for its host by forwarding the PropositionContainer
 * calls to the inner propositionView. It also receives its own click, long-click, editor-action
 * and proposition-state callbacks.
 */
public class QcmEditorFragment extends BaseFragment implements View.OnClickListener, PropositionContainer, OnPropositionStateChangeListener, ExerciseClickListener, TextView.OnEditorActionListener, View.OnLongClickListener {

    /**
     * Key for the pendingResources list in the saved instance state; onCreate reads it back and
     * onSaveInstanceState writes it.
     */
    final String pendingResKey = "res_pending";
    /**
     * Key for the deletedResources list in the saved instance state.
     */
    final String deleteResKey = "res_to_delete";
    /**
     * Key for the Qcm's index in the provider's list, saved instead of the whole parcel when the
     * Qcm can be found there.
     */
    final String qcmIndexKey = "qcm_index";
    /**
     * Key under which the local editingMetadata bundle is saved after conversion to an Android
     * Bundle.
     */
    final String localeMetadataKey = "locale_editing_metadata";
    /**
     * Editing-metadata key holding the camera output path between captureImage and
     * onActivityResult, so the path is known even when the result intent carries no data.
     */
    final String pendingPictureKey = "pending_picture_request_path";
    /**
     * Random per-instance string; onCreate replaces it with the saved state's "TAG" string
     * whenever a saved state exists.
     */
    public String tag = "" + Math.random();
    /**
     * The model being edited. The constructor starts it as an empty Qcm, newInstance or setQcm
     * replaces it, and onCreate may restore it from the provider or from a parcel.
     */
    Qcm qcm;
    /**
     * Set in onAttach only when the host context implements EditorContext; getQcmFile and
     * getQcmResEditor dereference it without a null check.
     */
    EditorContext editorActivity;
    /**
     * Set in onAttach when the context implements QcmProvider; it lets the Qcm be saved and
     * restored by index rather than as a parcel.
     */
    QcmProvider qcmProvider;
    /**
     * Host context cast in onAttach; it creates every MediaPlayer used for previews and
     * controllers.
     */
    AudioPlayerFactory mediaService;
    /**
     * Callbacks that receive the boolean outcome of bindQcmViews, or false from
     * notifyDataSetChanged when no view is bound. The concurrent queue can be iterated while
     * callbacks add or remove entries without throwing. It is cleared in onDestroy.
     */
    final ConcurrentLinkedQueue<Callback2> completionCallbacks = new ConcurrentLinkedQueue<>();
    /**
     * Listeners told about onEditorResume (true) and onEditorPause (false).
     */
    final ConcurrentLinkedQueue<StateListener> stateListeners = new ConcurrentLinkedQueue<>();
    /**
     * Current proposition container. createPropositionView assigns it, rebuildPropositionView
     * replaces it, and onDestroy nulls it. Many methods dereference it without checking, so they
     * are only usable between view creation and destroy.
     */
    PropositionContainer propositionView;
    EditText questionInput;
    TextView detailsText;
    TextView addPropositionText;
    NestedScrollView scrollView;
    ImageView soundIconView;
    ImageView questionImageView;
    ImageView questionPictureView;
    ImageView pictureMenuButton;
    View imageLoadingView;
    View imageSection;
    View soundSection;
    /**
     * Controller for the question sound. It is released before being recreated in
     * bindQuestionSound and released again in onPause.
     */
    MediaController questionSoundPlayer;
    /**
     * Controller for the comment sound, with the same release-before-replace rule as the question
     * one.
     */
    MediaController commentSoundPlayer;
    View optionsButton;
    ImageView typeButton;
    /**
     * Saved instance state given to onCreate; hasSavedState tests it for null.
     */
    Bundle savedState;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the fragment.
     * post, postDelayed and the posts made by validate all go through it.
     */
    Handler handler;
    View shortcutsAnchor;
    boolean destroyed;
    View soundMenuAnchor;
    TextView commentLabel;
    /**
     * Fallback metadata used only when the editor context supplies none; only this local bundle is
     * written to the saved state.
     */
    final com.quasatro.core.utils.Bundle editingMetadata = new com.quasatro.core.utils.Bundle();
    /**
     * Non-null from the moment a camera, picker or recorder request is launched until onStart
     * clears it; hasPendingRequest reports it.
     */
    private Integer pendingRequestCode;
    /**
     * deletedResources holds URIs to remove from the package on flush; pendingResources holds URIs
     * that deletePendingResources removes. Both must stay ArrayList because onSaveInstanceState
     * casts them.
     */
    final List<String> deletedResources = new ArrayList<>(), pendingResources = new ArrayList<>();
    /**
     * Becomes true at the first onEditorResume, so the initial focus and scroll happen only once.
     */
    boolean hasResumed;
    /**
     * Tracks whether the editor is currently resumed, as toggled by onEditorResume and
     * onEditorPause.
     */
    boolean resumed;
    /**
     * Signature of the Qcm taken at the end of onCreate; isModified compares the current signature
     * against it.
     */
    String initialSignature;
    PropositionAdapter.ItemClickListener proposalClickListener;
    PropositionAdapter.ItemLongClickListener proposalLongClickListener;


    /**
     * Builds the proposition click and long-click listeners once, so every container made by
     * createPropositionContainer shares the same instances.
     */
    public QcmEditorFragment() {
        qcm = new Qcm();
        handler = new Handler();
        destroyed = false;
        resumed = false;
        hasResumed = false;

        proposalClickListener = new PropositionAdapter.ItemClickListener() {
            @Override
            public boolean onItemViewClick(View view, PropositionAdapter.PropositionHolder holder, Qcm.Proposition proposition, int position) {

                // A tap on a proposition thumbnail opens the image menu with view and edit forced
                // visible. The menu is then handed to EventBus subscribers under
                // "edit_proposition_media" so they can change it. Returning true marks the tap as
                // consumed.
                if (view == holder.imageView) {

                    PopupMenu menu = showImageMenu(view, proposition);
                    menu.getMenu().findItem(ViewIds.viewImage).setVisible(true);
                    menu.getMenu().findItem(ViewIds.editImage).setVisible(true);

                    dispatchEvent("edit_proposition_media", menu, proposition, "images");

                    return true;
                } else if (view.getId() == ViewIds.propositionSound) {

                    // A tap on the sound icon opens the sound menu with play forced visible, then
                    // passes it to subscribers tagged "sounds".
                    PopupMenu menu = showSoundMenu(view, proposition);
                    menu.getMenu().findItem(ViewIds.playSound).setVisible(true);

                    dispatchEvent("edit_proposition_media", menu, proposition, "sounds");

                    return true;
                } else if (view.getId() == ViewIds.propositionOptions) {
                    // The options and clue menus are shown before dispatching; the tap counts as
                    // consumed only when the EventBus dispatch returns false.
                    return !dispatchEvent("show_proposal_option", showPropositionOptions(view, proposition, position), proposition);
                } else if (view.getId() == ViewIds.clue) {
                    return !dispatchEvent("show_proposal_option", showClueMenu(view, proposition, position), proposition);
                }

                // Taps on any other child view are left unconsumed.
                return false;
            }
        };

        proposalLongClickListener = new PropositionAdapter.ItemLongClickListener() {
            @Override
            public boolean onItemViewLongClick(View view, PropositionAdapter.PropositionHolder holder, final Qcm.Proposition proposition, int position) {
                // Long press previews the media: a 45 ms vibration followed by a full-screen image
                // viewer or a sound dialog. On a clue it opens the clue editor. Every branch
                // returns false.
                if (view.getId() == ViewIds.propositionImage) {
                    DeviceUtils.vibrate2(getActivity(), 45L);
                    ImageViewer.show(getActivity(), getScreenImageLoader(), proposition.getImageUri());
                } else if (view.getId() == ViewIds.propositionSound) {
                    DeviceUtils.vibrate2(getActivity(), 45L);
                    ContentDialog.show(getActivity(), getAudioPlayerFactory(), proposition.getSoundUri());
                } else if (view.getId() == ViewIds.clue) {
                    editClue(proposition);
                }
                return false;
            }
        };
    }

    /**
     * The edited bitmap is ignored; the entity is only told it changed so its observers can
     * reload.
     */
    private static void onImageEdited(Qcm.QcmEntity ent, Bitmap result) {
        ent.notifyUpdated();
    }

    /**
     * Picks the proposition view from the Qcm type. "match_each_column" gets a two-column
     * SimplePropositionView. A null type, "auto", "select_each", "select_all", "multiple" or
     * "single" gets a checkbox list with media. Every other type gets a list with no selector
     * whose items default to checked. For example, "open" ends up with selector NONE, media off
     * and advanced options off.
     */
    private PropositionContainer createPropositionContainer(final Qcm qcm) {

        String qcmType = qcm != null ? qcm.getType() : null;
        PropositionEditableRecycleView proposalView;

        if ("match_each_column".equals(qcmType)) {
            SimplePropositionView matchView = new SimplePropositionView(getActivity());
            proposalView = matchView;
            matchView.setColumnTextHints(getString(StringIds.columnHintLeft), getString(StringIds.columnHintRight));
        } else {
            PropositionListView propositionListView = new PropositionListView(getActivity());
            propositionListView.setTextHint(getString(StringIds.propositionHint));

            if (qcmType == null || "auto".equals(qcmType) || "select_each".equals(qcmType) || "select_all".equals(qcmType)
                    || "multiple".equals(qcmType) || "single".equals(qcmType)) {
                propositionListView.setItemSelectorType(PropositionAdapter.ChoiceMode.CHECKBOX);
                propositionListView.setItemLayout(LayoutIds.propositionCheckableItem);
                propositionListView.setMediaSectionEnable(true);
            } else {

                propositionListView.setDefaultCheckState(true);
                propositionListView.setItemSelectorType(PropositionAdapter.ChoiceMode.NONE);

                // Enumerate and open types hide both the media section and the advanced options of
                // each item.
                if ("enumerate_all".equals(qcmType) || "enumerate_each".equals(qcmType) || "open".equals(qcmType)) {
                    propositionListView.setMediaSectionEnable(false);
                    propositionListView.setAdvancedOptionEnable(false);
                }

                // Ordering and fill-in types keep media and show a clue indicator on items.
                if ("put_in_order".equals(qcmType) || "fill_in_all_blank".equals(qcmType) || "fill_in_each_blank".equals(qcmType)) {
                    propositionListView.setMediaSectionEnable(true);
                    propositionListView.setSupportClueIndicator(true);
                }
            }

            proposalView = propositionListView;
        }

        // Without a selector the user has no checkbox to mark answers, so every existing
        // proposition is set true. A null qcm reaches this line only if it has been given a
        // type-less view.
        if (proposalView.getSelectorType() == PropositionAdapter.ChoiceMode.NONE && qcm.hasProposition()) {
            for (Qcm.Proposition p : qcm.getPropositions()) {
                p.setTruth(true);
            }
        }
        proposalView.setImageLoader(createImageLoader(ImageLoader.DEFAULT_SIZE));
        proposalView.setOnItemViewClickListener(proposalClickListener);
        proposalView.setOnItemViewLongClickListener(proposalLongClickListener);
        // Proposition text is trimmed when an input loses focus.
        proposalView.setAutoTrimPropositionInputTextOnLoseFocusEnable(true);

        return proposalView;
    }

    /**
     * Creates the container for the current Qcm and announces it as "most_suitable_view_found".
     * The container is added to the FrameLayout only when it is a View. This fragment is
     * registered as its state-change listener before the field is set.
     */
    private PropositionContainer createPropositionView() {

        PropositionContainer propositionContainer = createPropositionContainer(getQcm());

        dispatchEvent("most_suitable_view_found", this, propositionContainer, getQcm());

        ViewGroup group = (FrameLayout) findViewById(ViewIds.propositionContainer);
        if (group != null && propositionContainer instanceof View) {
            group.addView(((View) propositionContainer), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        propositionContainer.setPropositionStateChangeListener(this);

        this.propositionView = propositionContainer;
        return propositionContainer;
    }

    /**
     * Reports a failed import only while the fragment is added and the activity is not finishing.
     * IllegalArgumentException gives an invalid-resource toast, IOException a generic error toast,
     * and anything else a toast plus an error message dialog.
     */
    private void onImportFailed(FragmentActivity activity, Throwable throwable) {
        if (!isActive() || activity.isFinishing()) {
            return;
        }

        if (throwable instanceof IllegalArgumentException) {
            ToastHelper.makeToastFromResource(activity, StringIds.invalidResource, Toast.LENGTH_SHORT).show();
        } else if (throwable instanceof IOException) {
            ToastHelper.makeToastFromResource(activity, StringIds.errorOccurred, Toast.LENGTH_SHORT).show();
        } else {
            ToastHelper.makeToastFromResource(activity, StringIds.errorOccurred, Toast.LENGTH_SHORT).show();
            DialogHelper.buildMessage(activity, CommonStringRes.icError, getString(StringIds.errorTitle), getString(StringIds.errorOccurred));
        }
    }

    /**
     * Runs an import for one entity and returns its promise. Without an activity it returns an
     * already-failed promise carrying InitializationException. The failure toast, then the
     * optional result callback, are attached before PromiseWaiter shows a non-cancelable loading
     * dialog that locks orientation and keeps the screen on while the promise runs.
     */
    private Promise importResource(Qcm.QcmEntity entity, String uri, String type, Callback2 onResult) {

        final FragmentActivity activity = getActivity();

        if (activity == null)
            return ResultPromise.newFailedPromise(new InitializationException("There is no Activity bound to this page."));

        Promise p = createImportPromise(activity, entity, uri, type);
        p.onRejected(error -> onImportFailed(activity, (Throwable) error));

        // onSettled covers both outcomes, so the callback is called on failure too, with false.
        if (onResult != null) {
            p.onSettled(ret -> notifyImportResult(onResult, (Promise.PromiseResult) ret));
        }
        final Promise promise = p;
        Triplet waitingConfirm = new Triplet(new ConfirmationOptions(
                DialogHelper.createBaseDialog()
                        .setCanceledOnTouchOutside2(false)
                        .setLockOrientation(true)
                        .setKeepScreenOn3(true))
                .setCancelable(false),
                getString(StringIds.loading), 1000L);
        PromiseWaiter.waitForPromiseChecked(activity, promise, waitingConfirm, null, null, true);
        return promise;
    }

    /**
     * The callback receives true only when the settled status equals 255, and false for any other
     * status.
     */
    private static void notifyImportResult(Callback2 callback, Promise.PromiseResult ret) {
        callback.onComplete(ret.getStatus() == 255);
    }

    /**
     * getOrCreateQuestion may attach a new empty question to the Qcm. With an image URI, the
     * picture layout is shown and the image loaded, and the three handlers adjust the layout
     * afterwards. Without one, the add-image icon is shown instead.
     */
    private void bindQuestionImage() {
        Qcm.QcmEntity entity = getOrCreateQuestion();

        if (entity == null) return;

        if (!StringUtils.isEmpty(entity.getImageUri())) {
            showQuestionPicture(true);
            loadImage(entity, questionPictureView)
                    .onResolved(bitmap -> onQuestionImageLoaded((Bitmap) bitmap))
                    .onRejected(error -> onQuestionImageFailed((Throwable) error))
                    .onSettled(ret -> onQuestionImageSettled((Promise.PromiseResult) ret))
            ;
        } else {
            questionImageView.setImageResource(CommonStringRes.icImage);
        }
    }

    private void onQuestionImageLoaded(Bitmap result) {
        questionPictureView.requestFocus();

        // The cast requires the frame's parent to be a LinearLayout. setMargins takes pixels, so
        // 14, 9, 8 and 8 do not scale with density.
        ViewGroup.MarginLayoutParams layoutParams = (LinearLayout.LayoutParams) findViewById(ViewIds.questionImageFrame).getLayoutParams();
        layoutParams.setMargins(14, 9, 8, 8);
        findViewById(ViewIds.questionImageFrame).setLayoutParams(layoutParams);
    }

    /**
     * On a load failure the overlay is made fully opaque.
     */
    private void onQuestionImageFailed(Throwable error) {
        View v = findViewById(ViewIds.questionImageOverlay);
        v.setAlpha(1f);
    }

    /**
     * Runs after either outcome: the picture layout shown at the start of the load stays visible
     * only on success and is hidden otherwise.
     */
    private void onQuestionImageSettled(Promise.PromiseResult ret) {
        showQuestionPicture(ret.getStatus() == 255);
    }

    /**
     * Refreshes the view that shows the entity: the question image, the whole proposition list, or
     * the comment. A failed import changes nothing.
     */
    private void onImageUrlImported(Qcm.QcmEntity entity, Boolean success) {
        if (success) {
            if (entity instanceof Qcm.Question)
                bindQuestionImage();
            else if (entity instanceof Qcm.Proposition)
                propositionView.notifyDataSetChanged();
            else if (entity instanceof Qcm.Comment)
                bindComment((Qcm.Comment) entity);
        }
    }

    /**
     * Unlike the URL path, the comment is rebound whether or not the import succeeded.
     */
    private void onCommentImageImported(Qcm.Comment entity, Boolean success) {
        bindComment(entity);
    }

    /**
     * A null comment clears and centres the label but leaves the media container untouched. An
     * empty label is centred and a non-empty one is left-aligned. The image and sound sub-layouts
     * appear only when their URIs are non-empty, and the container is hidden when neither appears.
     */
    private void bindComment(Qcm.Comment comment) {
        final String label = comment != null ? comment.getLabel() : null;

        if (StringUtils.isEmpty(label)) {
            commentLabel.setGravity(Gravity.CENTER);
        } else {
            commentLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        commentLabel.setText(label);

        final View container = findViewById(ViewIds.commentContainer);

        if (container != null && comment != null) {
            final View sndLyt = container.findViewById(ViewIds.commentSoundLayout);
            final View imgLyt = container.findViewById(ViewIds.commentImageLayout);
            boolean hasItem = false;
            if (imgLyt != null) {
                if(!TextUtils.isEmpty(comment.getImageUri())) {
                    imgLyt.setVisibility(View.VISIBLE);
                    final ImageView imageView = imgLyt.findViewById(ViewIds.commentImage);
                    loadImage(comment, imageView);
                    // Long press previews the comment image; a tap opens the extended image menu
                    // tied to this ImageView, so scale-type items apply to it directly.
                    imageView.setOnLongClickListener(v -> onCommentImageLongClick(comment, v));
                    imageView.setOnClickListener(v -> onCommentImageClick(comment, imageView, v));
                    hasItem = true;
                } else {
                    imgLyt.setVisibility(View.GONE);
                }
            }

            if (sndLyt != null) {
                if(!TextUtils.isEmpty(comment.getSoundUri())){
                    sndLyt.setVisibility(View.VISIBLE);
                    // The previous comment player is released before a new controller replaces it,
                    // so two players never hold the audio at once. A failed build leaves the field
                    // null.
                    if (commentSoundPlayer != null)
                        commentSoundPlayer.release();
                    commentSoundPlayer = createMediaController(comment, sndLyt);
                    sndLyt.findViewById(ViewIds.soundMenu).setOnClickListener(v -> onCommentSoundClick(comment, v));
                    hasItem = true;
                } else {
                    sndLyt.setVisibility(View.GONE);
                }
            }

            container.setVisibility(hasItem ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The question shows either its sound section or its image section, never both. A sound URI
     * shows the player and hides the image section, and no sound restores the image section with
     * the add-sound icon.
     */
    private void bindQuestionSound() {

        if (!StringUtils.isEmpty(getOrCreateQuestion().getSoundUri())) {

            soundIconView.setImageResource(CommonStringRes.icSound);
            showImageSection(false);
            // Releases the old question player before building a new one for the current URI.
            if (questionSoundPlayer != null)
                questionSoundPlayer.release();
            questionSoundPlayer = createQuestionSoundController();

        } else {
            soundIconView.setImageResource(CommonStringRes.icSoundAdd);
            showImageSection(true);
        }
    }

    /**
     * Builds a detached Question that is never added to the Qcm. Its label is the trimmed input
     * text, or the model label when the input view does not exist yet.
     */
    private Qcm.Question buildQuestionFromInput() {
        final Qcm.Question q = new Qcm.Question();

        if (questionInput != null)
            q.setLabel(questionInput.getText().toString().trim());
        else if (getQcm().getQuestion() != null)
            q.setLabel(getQcm().getQuestion().getLabel());

        return q;
    }

    public EditText getQuestionInput() {
        return questionInput;
    }

    public void postDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    /**
     * Returns null when the Qcm is not found in the file, via getQcmResEditor.
     */
    public QcmFile.ResEditor getQuestionResEditor() {
        final QcmFile.QcmResEditor qcmResEditor = getQcmResEditor();
        return qcmResEditor == null ? null : qcmResEditor.getQuestionResEditor();
    }

    /**
     * Looks the Qcm up with indexOf, so it depends on Qcm equality. An index of -1 means the Qcm
     * is not part of the file's list, and null is returned.
     */
    public QcmFile.QcmResEditor getQcmResEditor() {
        final int qcmIndex = getEditorContext().getQcmFile().getZalmeRel().indexOf(getQcm());
        return qcmIndex >= 0 ? getEditorContext().getQcmFile().getQcmResEditor(qcmIndex) : null;
    }

    /**
     * The player is not created here: the factory lambda calls createPlayer when the controller
     * needs it. Any build exception is printed, the root view is hidden and null is returned,
     * which is why callers check the controllers for null.
     */
    private MediaController createMediaController(Qcm.QcmEntity entity, View root) {

        MediaController mediaController;

        try {
            mediaController = new MediaController.Builder()
                    .setPlayerFactory(() -> createPlayer(entity))
                    .setLooping(true)
                    .setSeekBarId(ViewIds.soundSeekBar)
                    .setPlayButtonId(ViewIds.soundPlayButton)
                    .setLoadingViewId(ViewIds.soundLoading)
                    .setRootView(root)
                    .build(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
            if(root != null) root.setVisibility(View.GONE);
            mediaController = null;
        }

        return mediaController;
    }

    private MediaController createQuestionSoundController() {
        return createMediaController(getOrCreateQuestion(), soundSection);
    }

    /**
     * Uses the entity's current sound URI at call time, so a controller created before a URI
     * change plays the new URI.
     */
    private MediaPlayer createPlayer(Qcm.QcmEntity entity) throws IOException {
        return mediaService.createPlayer(entity.getSoundUri());
    }


    /**
     * Short form of the image menu with the normal layout, no caller listener and no target
     * ImageView.
     */
    public PopupMenu showImageMenu(final View anchorView, Qcm.QcmEntity entity) {
        return showImageMenu(anchorView, entity, false, null);
    }

    public PopupMenu showImageMenu(final View anchorView, Qcm.QcmEntity entity, boolean extended, PopupMenu.OnMenuItemClickListener menuItemClickListener) {
        return showImageMenu(anchorView, entity, extended, menuItemClickListener, null);
    }

    /**
     * The camera item is hidden on devices without a camera, and the remove item is hidden when
     * there is no image. The scale-type item matching the entity's extras is checked. The listener
     * is set after show, and each click goes through onImageMenuItemClick.
     */
    public PopupMenu showImageMenu(final View anchorView, Qcm.QcmEntity entity, boolean extended, PopupMenu.OnMenuItemClickListener menuItemClickListener, ImageView mediaView) {

        PopupMenu menu = new PopupMenu(anchorView.getContext(), anchorView);
        menu.inflate(extended ? MenuIds.imageMediaExtended : MenuIds.imageMedia);

        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            menu.getMenu().findItem(ViewIds.captureImage).setVisible(false);

        if (entity == null || StringUtils.isEmpty(entity.getImageUri()))
            menu.getMenu().findItem(ViewIds.removeMedia).setVisible(false);

        if (entity != null) checkScaleTypeItem(menu.getMenu(), entity.getExtras().getString("quasatro_image_scale_type"));

        menu.show();
        menu.setOnMenuItemClickListener(item -> onImageMenuItemClick(entity, menuItemClickListener, mediaView, item));

        return menu;
    }

    /**
     * Fills a caller-inflated menu with item visibility from the entity's image and sound URIs,
     * then shows it. A click runs the default actions only when the "select_proposal_option"
     * dispatch returns true and the caller's listener is absent or returns false. The listener
     * returns false in all cases.
     */
    public PopupMenu setupMediaMenu(final PopupMenu menu, Qcm.QcmEntity entity, final MenuItem.OnMenuItemClickListener menuItemClickListener) {

        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            menu.getMenu().findItem(ViewIds.captureImage).setVisible(false);

        if (entity != null && !StringUtils.isEmpty(entity.getImageUri())) {
            menu.getMenu().findItem(ViewIds.removeImage).setVisible(true);
            menu.getMenu().findItem(ViewIds.viewImage).setVisible(true);
            menu.getMenu().findItem(ViewIds.editImage).setVisible(true);
        } else {
            menu.getMenu().findItem(ViewIds.removeImage).setVisible(false);
            menu.getMenu().findItem(ViewIds.viewImage).setVisible(false);
            menu.getMenu().findItem(ViewIds.editImage).setVisible(false);
        }

        if (entity != null && !StringUtils.isEmpty(entity.getSoundUri())) {
            menu.getMenu().findItem(ViewIds.removeSound).setVisible(true);
            menu.getMenu().findItem(ViewIds.playSound).setVisible(true);
        } else {
            menu.getMenu().findItem(ViewIds.removeSound).setVisible(false);
            menu.getMenu().findItem(ViewIds.playSound).setVisible(false);
        }

        menu.show();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (dispatchEvent("select_proposal_option", item, entity)) {

                    if (menuItemClickListener == null || !menuItemClickListener.onMenuItemClick(item)) {
                        if (item.getItemId() == ViewIds.captureImage) {
                            takePicture(entity);
                        } else if (item.getItemId() == ViewIds.pickImage) {
                            pickImage(entity);
                        } else if (item.getItemId() == ViewIds.imageFromUrl) {
                            importImageFromUrl(entity);
                        } else if (item.getItemId() == ViewIds.removeImage) {
                            removeImage(entity);
                        } else if (item.getItemId() == ViewIds.recordSound) {
                            recordSound(entity);
                        } else if (item.getItemId() == ViewIds.pickSound) {
                            pickSound(entity);
                        } else if (item.getItemId() == ViewIds.soundFromUrl) {
                            importSoundFromUrl(entity);
                        } else if (item.getItemId() == ViewIds.removeSound) {
                            removeSound(entity);
                        } else if (item.getItemId() == ViewIds.playSound) {
                            ContentDialog.show(getActivity(), getAudioPlayerFactory(), entity.getSoundUri());
                        } else if (item.getItemId() == ViewIds.viewImage) {
                            String uri = entity.getImageUri();
                            if (!StringUtils.isEmpty(uri))
                                ImageViewer.show(getActivity(), getScreenImageLoader(), uri);
                        } else if (item.getItemId() == ViewIds.editImage) {
                            editImage(entity);
                        }
                    }
                }

                return false;
            }
        });

        return menu;
    }

    /**
     * Copies the current pending and deleted lists into a new snapshot. Later changes to the
     * fragment's lists do not show up in it.
     */
    public ResourceSnapshot createResourceSnapshot() {
        ResourceSnapshot snapshot = new ResourceSnapshot();
        snapshot.addPendingResources(pendingResources);
        snapshot.addDeletedResources(deletedResources);
        return snapshot;
    }

    private PopupMenu showImageLayoutMenu(View anchorView, Qcm.QcmEntity entity, ImageView mediaView, boolean extended) {
        return showImageLayoutMenu(anchorView, entity, mediaView, extended, null);
    }

    /**
     * Only the first grant result is checked. The request code is decoded back into a QcmLocation:
     * type 0 retries the camera for the question with the file name "question_picture", and type 1
     * relaunches the image picker with the same code and records it as pending.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            QcmLocation qcmLocation = QcmLocation.decode(requestCode);
            switch (qcmLocation.type) {

                case 0: {
                    takePicture(getQuestion(), "question_picture");
                }
                break;

                case 1: {
                    MediaUtils.pickImage(this, requestCode);
                    pendingRequestCode = requestCode;
                }
                break;
            }
        } else { // permission denied

            // On denial a long Snackbar is anchored to the question image button; its action does
            // nothing beyond dismissing.
            Snackbar.make(questionImageView, StringIds.permissionDenied, Snackbar.LENGTH_LONG).setAction(StringIds.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }).show();
        }
    }

    /**
     * True when there is more than one proposition or the Qcm is not blank. For example, a blank
     * Qcm with a single empty proposition gives false.
     */
    public boolean hasContent() {
        final Qcm qcm = getQcm();

        return qcm != null && (qcm.getPropositionCount() > 1 || !qcm.isBlank());
    }

    /**
     * After a successful removal the matching view is rebound. For the question,
     * showImageSection(false) is followed by bindQuestionSound, which now sees an empty URI and
     * calls showImageSection(true), so the image section ends up visible.
     */
    public void removeSound(Qcm.QcmEntity entity) {

        doRemoveSound(entity, new Callback2<Boolean>() {
            @Override
            public void onComplete(Boolean success) {
                if (success) {
                    if (entity instanceof Qcm.Question) {
                        showImageSection(false);
                        bindQuestionSound();
                    } else if (entity instanceof Qcm.Proposition) {
                        propositionView.notifyDataSetChanged();
                    } else if (entity instanceof Qcm.Comment)
                        bindComment((Qcm.Comment) entity);
                }
            }
        });
    }

    /**
     * Moves the sound URI out of pendingResources into deletedResources with no duplicates, clears
     * it on the entity, and pauses the question player whatever the entity is. The finally block
     * hands the callback the success flag even after an exception.
     */
    private void doRemoveSound(Qcm.QcmEntity entity, Callback2 callback) {
        boolean success = false;
        try {
            String soundUri = entity.getSoundUri();
            if (!StringUtils.isEmpty(soundUri) && !deletedResources.contains(soundUri))
                deletedResources.add(soundUri);
            pendingResources.remove(soundUri);
            entity.setSoundUri(null);
            if (questionSoundPlayer != null)
                questionSoundPlayer.pause();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            onMediaError(e, "sounds", entity);
        } finally {
            if (callback != null) callback.onComplete(success);
        }
    }

    private boolean hasSavedState() {
        return savedState != null;
    }

    /**
     * Shows the validation message in error colours as HTML. A link whose URL contains
     * "remove_all_proposal_medias" strips the sound and image from every proposition, toasts, and
     * validates again.
     */
    private void showValidationIssue(QcmValidator.ValidationIssue issue) {
        detailsText.setLinkTextColor(getResources().getColor(ColorIds.errorLink));
        detailsText.setTextColor(getResources().getColor(ColorIds.errorText));
        detailsText.setText(Html.fromHtml(QcmTypeResources.getResultLabel(getActivity(), issue)));
        detailsText.setVisibility(View.VISIBLE);
        detailsText.setMovementMethod(new LinkHandler(new LinkHandler.LinkClickListener() {
            @Override
            public void onLinkClicked(String linkText, LinkHandler.LinkInfo linkInfo, String url) {
                if (url != null && url.contains("remove_all_proposal_medias")) {
                    List propositions = getPropositions();
                    if (propositions != null && !propositions.isEmpty()) {
                        for (Qcm.Proposition proposition : (List<Qcm.Proposition>) propositions) {
                            removeSound(proposition);
                            removeImage(proposition);
                        }
                        ToastHelper.makeToastFromResource(getActivity(), StringIds.done, Toast.LENGTH_SHORT).show();
                        validate();
                    }
                }
            }

            @Override
            public void onLongClick(String uri) {

            }
        }, getActivity()));
    }

    private void onValidationFailed(QcmValidator.ValidationIssue issue) {
        handleValidationIssue(issue);
    }

    /**
     * The type details line is refreshed once the list holds more than two propositions, or when
     * the first proposition has a label and the changed clone is in the list. For example, adding
     * a third proposition shows it.
     */
    @Override
    public void onPropositionStateChanged(List propositions, Qcm.Proposition clone, int position) {
        if (propositions.size() > 2 || (!StringUtils.isEmpty(((Qcm.Proposition) propositions.get(0)).getLabel()) && propositions.contains(clone))) {
            showQcmTypeDetails();
        }
    }

    /**
     * Used as the label normalizer during validation. Empty labels are left as they are. For Qcms
     * that need typed answers, HTML proposition labels are converted to plain text and lose their
     * html engine flag. The label is then trimmed. The closing flag is not used.
     */
    private void normalizeEntityLabel(Qcm.QcmEntity entity, boolean closing) {
        String label = entity.getLabel();

        if (StringUtils.isEmpty(label)) {
            return;
        }

        if (QcmUtils.isRequireTextTyping(getQcm()) && entity instanceof Qcm.Proposition) {

            // typed answers are compared as plain text, so html labels are converted back to text
            if (Objects.equals(entity.getExtras().getString("quasatro_text_engine"), "html")) {
                entity.getExtras().remove("quasatro_text_engine");
                label = HtmlUtils.htmlToText(label);
            }
        }

        entity.setLabel(label.trim());
    }

    /**
     * Shows "hint : title" in link colours, with the hint as a "#details" link. The click handler
     * reads the Qcm field when clicked, so it describes the type current at that moment.
     */
    private void showQcmTypeDetails() {
        detailsText.setLinkTextColor(getResources().getColor(ColorIds.link));
        detailsText.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
        detailsText.setText(Html.fromHtml("<a href=\"#details\">" + QcmTypeResources.getQcmTypeHint(getContext(), getQcm()) + "</a> : " + QcmTypeResources.getQcmTypeTitle(getContext(), getQcm())));
        detailsText.setVisibility(View.VISIBLE);
        detailsText.setMovementMethod(new LinkHandler(new LinkHandler.LinkClickListener() {
            @Override
            public void onLinkClicked(String linkText, LinkHandler.LinkInfo linkInfo, String url) {

                Qcm qcm = QcmEditorFragment.this.qcm;
                if (qcm != null)
                    showQcmTypeInfo(qcm.getType());
            }

            @Override
            public void onLongClick(String uri) {

            }
        }, getActivity()));
    }

    /**
     * Opens a message dialog with the type's icon and hint as title, and its description followed
     * by a blank line and its title as the body.
     */
    private void showQcmTypeInfo(String qcmType) {

        FragmentActivity activity = getActivity();
        DialogHelper.buildMessage(activity, QcmTypeResources.getTypeIcon(qcmType), QcmTypeResources.getTypeHint(activity, qcmType), QcmTypeResources.getTypeDescription(activity, qcmType)
                + "\n\n" + QcmTypeResources.getTypeTitle(activity, qcmType));
    }

    /**
     * Returns a promise for the bitmap. An empty URI hides the view and rejects with
     * IllegalArgumentException, so callers always get a settled promise. Otherwise the view is
     * shown and the image loaded with the loader sized for the entity type. Success applies the
     * entity's stored scale type and resolves, and failure resets the scale type and rejects.
     */
    private Promise loadImage(Qcm.QcmEntity entity, ImageView imageView) {

        final DefaultPromise promise = new DefaultPromise();
        String uri = entity.getImageUri();

        if (!StringUtils.isEmpty(uri)) {

            imageView.setVisibility(View.VISIBLE);
            getImageLoader(entity).load(uri, imageView, new ImageLoader.ImageLoadListener() {

                @Override
                public boolean onStart(ImageLoader.ImageLoadTarget target) {
                    // CENTER_INSIDE is the scale type while loading and after a failure; the
                    // entity's own scale type is applied only once a bitmap arrives.
                    target.view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    return false;
                }

                @Override
                public boolean onLoaded(ImageLoader.ImageLoadTarget target, Bitmap bitmap) {
                    QuasatroViewUtils.applyImageEntity(target.view, entity);
                    imageView.requestFocus();
                    promise.resolve(bitmap);
                    return false;
                }

                @Override
                public boolean onLoadFailed(ImageLoader.ImageLoadTarget target, Throwable error) {

                    if (target.view != null)
                        target.view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    promise.reject(error);

                    if (error != null) error.printStackTrace();
                    return false;
                }

                @Override
                public void onLoadCompleted(ImageLoader.ImageLoadTarget target, boolean isCancelled) {

                }
            });

        } else {
            imageView.setVisibility(View.GONE);
            promise.reject(new IllegalArgumentException("The submitted QcmEntity has an empty or Null ImageUri"));
        }

        return promise;
    }

    /**
     * Refreshes the proposition list only while a view exists; validate posts it after trimming.
     */
    private void refreshIfReady() {
        if (isReady())
            propositionView.notifyDataSetChanged();
    }

    public static QcmEditorFragment newInstance(Qcm qcm) {
        return newInstance(qcm, null);
    }

    /**
     * Runs before attachment, so it only sets fields: the resource lists are restored first, then
     * the Qcm is assigned.
     */
    public static QcmEditorFragment newInstance(Qcm qcm, ResourceSnapshot resourceSnapshot) {

        QcmEditorFragment fragment = new QcmEditorFragment();
        if (resourceSnapshot != null) fragment.restoreResources(resourceSnapshot);
        fragment.assignQcm(qcm);
        return fragment;
    }

    /**
     * Shows a message while the activity is alive, as a Snackbar or a toast.
     */
    private void showMessage(int messageRes) {
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            showSnackMessage(activity, activity.getString(messageRes));
        }
    }

    /**
     * Shows the sound menu, with its remove item hidden when there is no sound. Clicks are ignored
     * unless the "select_proposal_option" dispatch tagged "sounds" returns true; afterwards the
     * matching action runs and the listener returns false.
     */
    public PopupMenu showSoundMenu(final View anchorView, Qcm.QcmEntity entity) {

        PopupMenu menu = new PopupMenu(anchorView.getContext(), anchorView);
        menu.inflate(MenuIds.soundMedia);

        if (entity == null || StringUtils.isEmpty(entity.getSoundUri()))
            menu.getMenu().findItem(ViewIds.removeMedia).setVisible(false);

        menu.show();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (!dispatchEvent("select_proposal_option", item, entity, "sounds"))
                    return false;

                if (item.getItemId() == ViewIds.recordSound) {
                    recordSound(entity);
                } else if (item.getItemId() == ViewIds.importMedia) {
                    pickSound(entity);
                } else if (item.getItemId() == ViewIds.mediaFromUrl) {
                    importSoundFromUrl(entity);
                } else if (item.getItemId() == ViewIds.removeMedia) {
                    removeSound(entity);
                } else if (item.getItemId() == ViewIds.playSound) {
                    ContentDialog.show(getActivity(), getAudioPlayerFactory(), entity.getSoundUri());
                }

                return false;
            }
        });

        return menu;
    }

    private void onMediaError(Exception e, String resourceType, Qcm.QcmEntity entity) {

    }

    /**
     * Sizes the loader to the screen width in density-independent units. For example, 1080 pixels
     * at density 2.625 gives 411.43, which the int cast truncates to 411. Returns null when no
     * context is attached.
     */
    private ImageLoader getScreenImageLoader() {

        Context context = getContext();

        if (context == null) return null;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);

        return createImageLoader(((int) (size.x / getResources().getDisplayMetrics().density)));
    }

    /**
     * Returns whether the callback was present and removed.
     */
    public boolean removeCompletionCallback(Callback2 callback) {
        return completionCallbacks.remove(callback);
    }

    /**
     * Creates the shortcut manager dialog and passes it to subscribers as an "editor.signal" event
     * named "manage_prop_shortcut"; its completion callback does nothing.
     */
    private void openShortcutManager() {
        dispatchEvent("editor.signal", null, "manage_prop_shortcut", ShortcutManagerDialog.newInstance(getActivity(), new Callback2<Void>() {
            @Override
            public void onComplete(Void result) {

            }
        }));
    }

    /**
     * Builds a new loader bound to the current QcmFile on each call and sets its target size.
     */
    private ImageLoader createImageLoader(int propositionsize) {
        ImageLoader load = QuasatroApp.createFileImageLoader(getQcmFile());
        load.setSize(propositionsize);
        return load;
    }

    /**
     * Stores the output path returned by MediaUtils in the editing metadata so onActivityResult
     * can import it, and records the request code as pending.
     */
    private void captureImage(int requestCode, String path) {
        path = MediaUtils.captureImageFromFragmentNamed(this, requestCode, path);

        this.getEditingMetadata().put(pendingPictureKey, path);
        pendingRequestCode = requestCode;
    }

    /**
     * The question image uses a screen-wide loader and every other entity uses the default size;
     * removal clears the caches of the loader chosen here.
     */
    private ImageLoader getImageLoader(Qcm.QcmEntity entity) {
        return entity instanceof Qcm.Question ? getScreenImageLoader() : createImageLoader(ImageLoader.DEFAULT_SIZE);
    }

    /**
     * Lists stored shortcuts by name, followed by a manage item whose id is addProposition and
     * whose title starts with "> ". Choosing a name looks the shortcut up again by its title and
     * replaces all of the Qcm's propositions with the shortcut's propositions.
     */
    private void showShortcutsMenu() {
        final View anchorView = shortcutsAnchor;
        final List<PropositionShortcut> shortcuts = new PropositionShortcutStore().findAll();
        PopupMenu menu;

        menu = new PopupMenu(anchorView.getContext(), anchorView);
        if (shortcuts != null && !shortcuts.isEmpty()) {
            for (PropositionShortcut shortcut : shortcuts) {
                menu.getMenu().add(shortcut.getName());
            }
        }
        menu.getMenu().add(0, ViewIds.addProposition, 0, "> " + getString(StringIds.manageShortcuts));
        menu.show();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == ViewIds.addProposition) {
                    openShortcutManager();
                } else {
                    PropositionShortcut propositionShortcut = new PropositionShortcutStore().findByName(item.getTitle().toString());

                    if (propositionShortcut == null || getQcm() == null || propositionView == null)
                        return false;

                    getQcm().setPropositions(propositionShortcut.getPropositions());
                    propositionView.notifyDataSetChanged();
                }

                return false;
            }
        });
    }

    /**
     * Finds the ImageView showing the entity: the proposition's holder at its index (list view
     * only), the question picture, or the comment image. Only a proposition with an image URI gets
     * a callback, which evicts the cached image and refreshes the list after saving.
     */
    private void editImage(Qcm.QcmEntity entity) {

        ImageView mediaView = null;
        Callback2 callback = null;

        if (entity instanceof Qcm.Proposition) {

            mediaView = propositionView instanceof PropositionListView
                    ? ((PropositionListView) propositionView).getPropositionHolder(getQcm().indexOfProposition((Qcm.Proposition) entity)).imageView
                    : null;
            if (entity.getImageUri() != null)
                callback = success -> onPropositionImageEdited(entity, (Boolean) success);

        } else if (entity instanceof Qcm.Question) {
            mediaView = questionPictureView;
        } else if (entity instanceof Qcm.Comment) {
            View imgLyt = findViewById(ViewIds.commentContainer);
            if (imgLyt != null) {
                View cmtView = imgLyt.findViewById(ViewIds.commentImageLayout);
                if (cmtView != null)
                    mediaView = cmtView.findViewById(ViewIds.commentImage);
            }
        }
        editImage(entity, mediaView, callback);
    }

    /**
     * Drops the old bitmap from the memory cache by URI so the list reloads the edited image,
     * whatever the success flag.
     */
    private void onPropositionImageEdited(Qcm.QcmEntity entity, Boolean success) {
        createImageLoader(ImageLoader.DEFAULT_SIZE).getMemoryCache().remove(entity.getImageUri());
        propositionView.notifyDataSetChanged();
    }

    /**
     * Adds at index -1, the default passed to CommonUtils.addToQueue.
     */
    public boolean addStateListener(StateListener stateListener) {
        return addStateListener(stateListener, -1);
    }

    private void assignQcm(Qcm qcm) {
        this.qcm = qcm;
    }

    /**
     * Binds only while the fragment is attached, has a view and has a Qcm; otherwise it shows the
     * type details and returns false without calling the completion callbacks. Any exception in
     * the binding is printed and makes the result false. The finally block passes the result to
     * every completion callback.
     */
    private boolean bindQcmViews() {
        if (!isDetached() && getView() != null) {

            final Qcm qcm = getQcm();
            if (qcm != null) {
                boolean result = false;
                try {
                    // verifyQcm runs only to catch problems here: any exception just keeps the
                    // details line visible, and validate does the full error display.
                    try {
                        showQcmTypeDetails();
                        QcmValidator.verifyQcm(qcm);
                    } catch (Exception ignored) {
                        detailsText.setVisibility(View.VISIBLE);
                    }

                    propositionView.setPropositions(qcm.getPropositions());

                    // The comment is bound only when a question exists; with no question the input
                    // is emptied and the comment views are not touched.
                    if (qcm.getQuestion() != null) {
                        QuasatroViewUtils.renderEntityTextDefault(questionInput, qcm.getQuestion(), null);
                        bindComment(qcm.getFirstComment());
                    } else {
                        questionInput.setText("");
                    }

                    // An empty Qcm gets one blank proposition so the list always offers an input.
                    if (!qcm.hasProposition())
                        propositionView.addEmptyProposition();

                    if (questionImageView != null)
                        questionImageView.setOnClickListener(this);

                    if (soundIconView != null)
                        soundIconView.setOnClickListener(this);

                    if (questionPictureView != null) {
                        questionPictureView.setOnClickListener(this);
                        questionPictureView.setOnLongClickListener(this);
                    }

                    // Binds the question image and sound. getOrCreateQuestion returns null only
                    // when the Qcm is null, which has already been excluded above.
                    if (getOrCreateQuestion() != null) {
                        bindQuestionImage();
                        bindQuestionSound();
                    }

                    bindQcmTypeIcon(qcm);
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (!completionCallbacks.isEmpty()) {
                        for (Callback2 callback : completionCallbacks) {
                            callback.onComplete(result);
                        }
                    }
                }
                return result;
            }
        }

        showQcmTypeDetails();
        return false;
    }

    /**
     * Wraps onScaleTypeItemClick as a menu listener for one entity and view.
     */
    private PopupMenu.OnMenuItemClickListener scaleTypeListener(Qcm.QcmEntity entity, ImageView imageView) {
        return item -> onScaleTypeItemClick(entity, imageView, item);
    }

    /**
     * Returns true when it handled the item, so callers stop there. The edit item opens the
     * editor, and the default item removes the stored scale type. Each scale item stores its
     * ImageView.ScaleType name in the entity extras and applies it at once; for example scaleFitXy
     * stores "FIT_XY". Any other item returns false.
     */
    private boolean onScaleTypeItemClick(Qcm.QcmEntity entity, ImageView imageView, MenuItem item) {
        if (item.getItemId() == ViewIds.editImage) {
            editImage(entity, imageView);
            return true;
        } else if (item.getItemId() == ViewIds.scaleDefault) {

            final AbstractMap extras = entity.getExtras();
            if (extras != null) {
                extras.remove("quasatro_image_scale_type");
                QuasatroViewUtils.applyImageEntity(imageView, entity);
            }
            return true;
        }

        final String scaleType;

        if (item.getItemId() == ViewIds.scaleCenterCrop)
            scaleType = ImageView.ScaleType.CENTER_CROP.name();
        else if (item.getItemId() == ViewIds.scaleCenterInside)
            scaleType = ImageView.ScaleType.CENTER_INSIDE.name();
        else if (item.getItemId() == ViewIds.scaleCenter)
            scaleType = ImageView.ScaleType.CENTER.name();
        else if (item.getItemId() == ViewIds.scaleFitCenter)
            scaleType = ImageView.ScaleType.FIT_CENTER.name();
        else if (item.getItemId() == ViewIds.scaleFitEnd)
            scaleType = ImageView.ScaleType.FIT_END.name();
        else if (item.getItemId() == ViewIds.scaleFitStart)
            scaleType = ImageView.ScaleType.FIT_START.name();
        else if (item.getItemId() == ViewIds.scaleFitXy)
            scaleType = ImageView.ScaleType.FIT_XY.name();
        else scaleType = null;

        if (scaleType != null) {
            entity.putExtra("quasatro_image_scale_type", scaleType);
            QuasatroViewUtils.applyImageEntity(imageView, entity);
            return true;
        }

        return false;
    }

    /**
     * Checks the menu item for a stored scale type, upper-casing it first so "fit_xy" selects
     * scaleFitXy. An empty value selects scaleDefault. Any unrecognised value, "CENTER_CROP"
     * included, falls to scaleCenterCrop.
     */
    private void checkScaleTypeItem(Menu menu, String scaleType) {
        int itemId;
        if (StringUtils.isEmpty(scaleType)) {
            itemId = ViewIds.scaleDefault;
        } else {
            switch (scaleType.toUpperCase()) {
                case "FIT_CENTER":
                    itemId = ViewIds.scaleFitCenter;
                    break;
                case "CENTER_INSIDE":
                    itemId = ViewIds.scaleCenterInside;
                    break;
                case "FIT_START":
                    itemId = ViewIds.scaleFitStart;
                    break;
                case "FIT_XY":
                    itemId = ViewIds.scaleFitXy;
                    break;
                case "FIT_END":
                    itemId = ViewIds.scaleFitEnd;
                    break;
                case "CENTER":
                    itemId = ViewIds.scaleCenter;
                    break;
                default:
                    itemId = ViewIds.scaleCenterCrop;
                    break;
            }
        }
        menu.findItem(itemId).setChecked(true);
    }

    /**
     * Needed after a type change: the old container is removed, a new one is created for the new
     * type, and everything is rebound into it.
     */
    private void rebuildPropositionView() {
        ViewGroup group = (FrameLayout) findViewById(ViewIds.propositionContainer);
        if (group != null) {
            group.removeAllViews();
        }
        createPropositionView();
        bindQcmViews();
    }

    public PopupMenu showPropositionOptions(View anchorView, Qcm.Proposition proposition, int position) {
        return showPropositionOptions(anchorView, proposition, position, null);
    }

    private void bindQcmTypeIcon(Qcm qcm) {
        typeButton.setImageResource(QcmTypeResources.getQcmTypeIcon(qcm));
    }

    /**
     * Acts only while the view exists. Error codes 1 and 123 put the questionRequired string on
     * the question input and scroll to the top. Any other code shows the issue text, scrolls to it
     * and clears the input error.
     */
    private void handleValidationIssue(QcmValidator.ValidationIssue issue) {
        if (questionInput != null && isReady()) {
            if (issue.getErrorCode() != 1 && issue.getErrorCode() != 123) {
                showValidationIssue(issue);
                scrollView.smoothScrollTo(0, detailsText.getTop());
                detailsText.setVisibility(View.VISIBLE);
                questionInput.setError(null);
            } else {
                questionInput.setError(getActivity().getString(StringIds.questionRequired));
                scrollView.smoothScrollTo(0, 0);
            }
        }
    }

    /**
     * Restores the normal type details and clears any error on the question input.
     */
    private void onValidationSucceeded() {
        if (questionInput != null && isReady()) {
            showQcmTypeDetails();
            detailsText.setVisibility(View.VISIBLE);
            questionInput.setError(null);
        }
    }

    /**
     * setupMediaMenu shows the menu and installs its popup listener. The items given listener l
     * return false, so that popup listener still receives them. The eval type changes only when
     * both the "select_proposal_option" and the "edit_proposal_eval_type" dispatches return true,
     * and the list is refreshed after any handled item.
     */
    public PopupMenu showPropositionOptions(final View anchorView, final Qcm.Proposition proposition, final int position, final MenuItem.OnMenuItemClickListener menuItemClickListener) {

        final PopupMenu menu = new PopupMenu(anchorView.getContext(), anchorView);

        menu.inflate(MenuIds.propositionOptions);
        setupMediaMenu(menu, proposition, menuItemClickListener);

        final String qcmType = getQcm().getType();
        String evalType = proposition.getEvalType();

        MenuItem.OnMenuItemClickListener l = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (dispatchEvent("select_proposal_option", item, proposition, position)) {

                    if (menuItemClickListener == null || !menuItemClickListener.onMenuItemClick(item)) {
                        if (item.getItemId() == ViewIds.evalEquals) {
                            if (dispatchEvent("edit_proposal_eval_type", "label_equals"))
                                proposition.setEvalType("label_equals");
                        } else if (item.getItemId() == ViewIds.evalPattern) {
                            if (dispatchEvent("edit_proposal_eval_type", "label_match_pattern"))
                                proposition.setEvalType("label_match_pattern");
                        } else if (item.getItemId() == ViewIds.clue || item.getItemId() == ViewIds.editClue)
                            editClue(proposition);
                        else if (item.getItemId() == ViewIds.removeClue)
                            removeClue(proposition, false);

                        propositionView.notifyDataSetChanged();
                    }
                }

                return false;
            }
        };

        MenuItem evalItem = menu.getMenu().findItem(ViewIds.evalEquals);
        MenuItem evalPatternItem = menu.getMenu().findItem(ViewIds.evalPattern);

        // A null eval type counts as "label_equals", so one of the two items is checked in the
        // default case.
        evalItem.setChecked(evalType == null || "label_equals".equals(evalType));
        evalPatternItem.setChecked("label_match_pattern".equals(evalType));
        evalItem.setOnMenuItemClickListener(l);
        evalPatternItem.setOnMenuItemClickListener(l);


        MenuItem clueItem = menu.getMenu().findItem(ViewIds.clue);

        if (clueItem != null) {
            clueItem.setOnMenuItemClickListener(l);
            // Clue items appear only for fill-in types: the add-clue item when the proposition has
            // no clue text, and the clue options item when it has one.
            if ("fill_in_all_blank".equals(qcmType) || "fill_in_each_blank".equals(qcmType)) {

                boolean clueEmpty = StringUtils.isEmpty(proposition.getExtras().getString("quasatro_clue_text", null));
                clueItem.setVisible(clueEmpty);

                MenuItem clueOptionsItem = menu.getMenu().findItem(ViewIds.clueOptions);
                MenuItem clueActionItem = menu.getMenu().findItem(ViewIds.editClue);
                clueActionItem = menu.getMenu().findItem(ViewIds.removeClue);

                clueActionItem.setOnMenuItemClickListener(l);
                clueActionItem = menu.getMenu().findItem(ViewIds.editClue);

                clueActionItem.setOnMenuItemClickListener(l);
                clueOptionsItem.setOnMenuItemClickListener(l);
                clueOptionsItem.setVisible(!clueEmpty);

            } else clueItem.setVisible(false);
        }

        evalItem = menu.getMenu().findItem(ViewIds.evalOptions);
        if (evalItem != null) {
            evalItem.setVisible(false);
        }

        // Open and enumerate types have no truth or position choice, so those items are hidden;
        // other types show them.
        if ("open".equals(qcmType) || "enumerate_all".equals(qcmType) || "enumerate_each".equals(qcmType)) {
            menu.getMenu().findItem(ViewIds.truthOption).setVisible(false);
            menu.getMenu().findItem(ViewIds.positionOption).setVisible(false);
        } else {
            menu.getMenu().findItem(ViewIds.truthOption).setVisible(true);
            menu.getMenu().findItem(ViewIds.positionOption).setVisible(true);
        }

        return menu;
    }

    /**
     * Delegates ordering and duplicate handling to CommonUtils.addToQueue and returns its result.
     */
    public boolean addStateListener(StateListener stateListener, int index) {
        return CommonUtils.addToQueue(stateListeners, stateListener, true, index);
    }

    /**
     * Clue actions run without any EventBus gate. Removal passes forNew true, which adds a second
     * list refresh.
     */
    public PopupMenu showClueMenu(View anchorView, final Qcm.Proposition proposition, int position) {

        final PopupMenu menu = new PopupMenu(anchorView.getContext(), anchorView);

        menu.inflate(MenuIds.clueOptions);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == ViewIds.clue || item.getItemId() == ViewIds.editClue)
                    editClue(proposition);
                else if (item.getItemId() == ViewIds.removeClue)
                    removeClue(proposition, true);

                return false;
            }
        });
        menu.show();

        return menu;
    }

    /**
     * Returns -1 when there is nothing to delete or no resource editor, 0 after an exception, and
     * otherwise the number of paths deleteByPath accepted. For example, three paths of which two
     * are deleted give 2. The finally block clears the list on every path, including the -1
     * return.
     */
    public int deleteRemovedResources() {

        try {

            if (deletedResources.isEmpty() || getQuestionResEditor() == null)
                return -1;

            int dels = 0;

            for (String r : deletedResources)
                dels += getQuestionResEditor().deleteByPath(r) ? 1 : 0;

            return dels;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            deletedResources.clear();
        }
    }

    /**
     * Edits without a completion callback.
     */
    private void editImage(Qcm.QcmEntity entity, ImageView view) {
        editImage(entity, view, null);
    }

    /**
     * Image URIs that match an http, https or ftp address only get a dialog. Other images go to
     * ImageEditor with the entity's resource editor, and the callback receives true only when a
     * bitmap was saved. A null image URI throws inside the try and ends at the error Snackbar.
     */
    private void editImage(Qcm.QcmEntity entity, ImageView view, Callback2 callback) {
        try {
            QcmFile.ResEditor editor = getEntityResEditor(entity);
            if (entity.getImageUri().matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                AlertDialogs.show(getActivity(), CommonStringRes.icLink, getString(StringIds.remoteImageTitle), getString(StringIds.remoteImageMessage), new String[]{getString(StringIds.ok)}, null);
                return;
            }
            new ImageEditor.Builder()
                    .setImageLoader(getScreenImageLoader())
                    .setResEditor(editor)
                    .setActivity(getActivity())
                    .saveImage(view, new ImageEditor.SaveCallback() {
                        @Override
                        public boolean onImageSaved(QPackage.Section.Entry entry, Bitmap bitmap) {
                            if (callback != null)
                                callback.onComplete(bitmap != null);
                            return false;
                        }

                        @Override
                        public boolean onImageRejected(QPackage.Section.Entry entry) {
                            if (callback != null)
                                callback.onComplete(false);
                            return false;
                        }
                    })
                    .onResolved(bitmap -> onImageEdited(entity, (Bitmap) bitmap));
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(view, StringIds.errorOccurred, Snackbar.LENGTH_LONG).setAction(StringIds.dismiss, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }).show();
        }
    }

    private void onCommentSoundClick(Qcm.Comment comment, View view) {
        showSoundMenu(view, comment);
    }

    /**
     * Same result rules as deleteRemovedResources, applied to pendingResources, which is cleared
     * whatever the outcome.
     */
    public int deletePendingResources() {

        try {
            if (pendingResources.isEmpty() || getQuestionResEditor() == null) return -1;

            int dels = 0;
            for (String r : pendingResources) {
                dels += getQuestionResEditor().deleteByPath(r) ? 1 : 0;
            }
            return dels;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            pendingResources.clear();
        }
    }

    /**
     * Removed resources are deleted from the package, while pending ones are only forgotten,
     * without any deleteByPath call.
     */
    public void clearResources() {
        deleteRemovedResources();
        List pendingResources = this.pendingResources;
        if (pendingResources != null) {
            pendingResources.clear();
        }
    }

    /**
     * The dialog edits a new Comment built from the first comment, or null when there is none, and
     * onCommentEdited applies the result. Subscribers receive the fragment, the dialog, the Qcm
     * and 0 under "edit_qcm_comment"; the dialog is created before the dispatch, whatever its
     * result.
     */
    private void editComment() {
        Qcm qcm = getQcm();
        FragmentActivity activity = getActivity();
        if (qcm != null && activity != null) {
            Qcm.Comment comment = qcm.hasComment() ? new Qcm.Comment(qcm.getFirstComment()) : null;
            Object[] params = new Object[4];
            params[0] = this;
            params[1] = EntityEditDialog.createCommentDialog(activity, getScreenImageLoader(), getAudioPlayerFactory(),
                    edited -> onCommentEdited(qcm, (Qcm.Comment) edited), comment);
            params[2] = qcm;
            params[3] = 0;
            EventBus.getInstance().dispatch("edit_qcm_comment", params);
        }
    }

    /**
     * A non-blank comment not already in the list replaces all comments, starts its sound import
     * and then its image import, and is bound. A blank one clears all comments. A non-blank
     * comment equal to one already present changes nothing.
     */
    private void onCommentEdited(Qcm qcm, Qcm.Comment comment) {
        boolean blank = comment.isBlank();

        if (!blank && !qcm.getComments().contains(comment)) {
            qcm.clearComments();
            qcm.addComment(comment);
            importSound(comment, comment.getSoundUri(), succ -> onCommentSoundImported(comment, (Boolean) succ));
            bindComment(comment);
        } else if (blank) {
            qcm.clearComments();
            bindComment(comment);
        }
    }

    /**
     * Called after the sound import, whatever its result. An image keeps its stored scale type or
     * gets "CENTER_INSIDE", and no image drops the extra. The image is then imported.
     */
    private void onCommentSoundImported(Qcm.Comment comment, Boolean success) {
        String imageUri = comment.getImageUri();
        com.quasatro.core.utils.Bundle extras = comment.getExtras();
        if (StringUtils.isEmpty(imageUri)) {
            extras.remove("quasatro_image_scale_type");
        } else {
            extras.put("quasatro_image_scale_type", extras.getString("quasatro_image_scale_type", "CENTER_INSIDE"));
        }
        importImage(comment, imageUri, succ -> onCommentImageImported(comment, (Boolean) succ));
    }

    /**
     * Tries handlers in order: the caller's listener, then a listener that an EventBus subscriber
     * may have put into the holder, then the scale-type handler. The first one to return true ends
     * the click.
     */
    private boolean onImageLayoutItemClick(PopupMenu.OnMenuItemClickListener l, ParcelableHolder listenerHolder, Qcm.QcmEntity entity, ImageView imageView, MenuItem item) {
        if (l != null && l.onMenuItemClick(item))
            return true;

        if (!listenerHolder.isEmpty()) {
            PopupMenu.OnMenuItemClickListener menuItemClickListener = (PopupMenu.OnMenuItemClickListener) listenerHolder.getValueOfType(PopupMenu.OnMenuItemClickListener.class);
            if (menuItemClickListener != null && menuItemClickListener.onMenuItemClick(item))
                return true;
        }

        return scaleTypeListener(entity, imageView).onMenuItemClick(item);
    }

    /**
     * Refreshes by decoded target. On success, target 0 binds the question sound; on failure it
     * shows the sound section. Target 1 refreshes the list, and target 2 rebinds the entity only
     * if it is a comment.
     */
    private void onSoundImported(QcmLocation location, Qcm.QcmEntity entity, Boolean succ) {
        switch (location.target) {
            case 0:
                if (succ)
                    bindQuestionSound();
                else
                    showImageSection(false);
                break;
            case 1:
                propositionView.notifyDataSetChanged();
                break;
            case 2:
                if (entity instanceof Qcm.Comment)
                    bindComment((Qcm.Comment) entity);
                break;
        }
    }

    /**
     * Target 0 binds the question image on success, or hides the picture on failure. Target 1
     * refreshes the list, and target 2 rebinds a comment.
     */
    private void onImageImported(QcmLocation location, Qcm.QcmEntity entity, Boolean succ) {
        switch (location.target) {
            case 0:
                if (succ) {
                    bindQuestionImage();
                } else {
                    questionPictureView.setVisibility(View.GONE);
                    showQuestionPicture(false);
                }
                break;
            case 1:
                propositionView.notifyDataSetChanged();
                break;
            case 2:
                if (entity instanceof Qcm.Comment)
                    bindComment((Qcm.Comment) entity);
                break;
        }
    }

    /**
     * Removes the clue at once and offers a short undo Snackbar. Undo puts back the saved text,
     * ignoring the dispatch result.
     */
    private void removeClue(final Qcm.Proposition proposition, boolean forNew) {

        final String clue = proposition.getExtras().getString("quasatro_clue_text");
        proposition.getExtras().remove("quasatro_clue_text");
        propositionView.notifyDataSetChanged();

        Snackbar.make(pictureMenuButton, StringIds.done, Snackbar.LENGTH_SHORT).setAction(StringIds.undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchEvent("edit_proposal_clue", clue);
                proposition.putExtra("quasatro_clue_text", clue);
                propositionView.notifyDataSetChanged();
            }
        })
                .show();

        if (forNew)
            propositionView.notifyDataSetChanged();
    }

    /**
     * Opens a cancelable editor prefilled with the current clue. The new text is stored only when
     * the "edit_proposal_clue" dispatch returns true. The dialog itself is also dispatched so
     * subscribers can adjust it, and is returned.
     */
    private BaseDialog editClue(final Qcm.Proposition proposition) {
        TextEditorDialog dialog = TextEditorDialog.show(getActivity(), getString(StringIds.clueTitle), getString(StringIds.clueHint),
                proposition.getExtras().getString("quasatro_clue_text"), getString(StringIds.validate), new Callback2<String>() {
                    @Override
                    public void onComplete(String clue) {
                        if (dispatchEvent("edit_proposal_clue", clue)) {
                            proposition.putExtra("quasatro_clue_text", clue);
                            propositionView.notifyDataSetChanged();
                        }
                    }
                });
        dialog.setCancelable(true);
        dispatchEvent("open_proposal_clue_editor", dialog);
        return dialog;
    }

    /**
     * Clicks are ignored unless the "select_proposal_option" dispatch tagged "images" returns
     * true. The caller's listener goes next, then scale-type items when a target view exists, then
     * the default media actions, which return false.
     */
    private boolean onImageMenuItemClick(Qcm.QcmEntity entity, PopupMenu.OnMenuItemClickListener menuItemClickListener, ImageView mediaView, MenuItem item) {

        if (!dispatchEvent("select_proposal_option", item, entity, "images"))
            return false;

        if (menuItemClickListener != null && menuItemClickListener.onMenuItemClick(item))
            return true;

        if (mediaView != null && scaleTypeListener(entity, mediaView).onMenuItemClick(item))
            return true;

        if (item.getItemId() == ViewIds.captureImage) {
            takePicture(entity);
        } else if (item.getItemId() == ViewIds.importMedia) {
            pickImage(entity);
        } else if (item.getItemId() == ViewIds.mediaFromUrl) {
            importImageFromUrl(entity);
        } else if (item.getItemId() == ViewIds.removeMedia) {
            removeImage(entity);
        } else if (item.getItemId() == ViewIds.viewImage) {
            String uri = null;

            if (entity != null)
                uri = entity.getImageUri();

            if (!StringUtils.isEmpty(uri))
                ImageViewer.show(getActivity(), getScreenImageLoader(), uri);
        } else if (item.getItemId() == ViewIds.editImage) {
            editImage(entity);
        }

        return false;
    }

    /**
     * Returns the EventBus result. Callers here take true as permission to go on, except the
     * proposition click listener, which inverts it.
     */
    private boolean dispatchEvent(String event, Object... params) {
        return EventBus.getInstance().dispatch(event, params);
    }

    public boolean isEditorResumed() {
        return resumed;
    }

    /**
     * The holder is passed in the event so a subscriber can supply a listener for
     * onImageLayoutItemClick. The menu is shown only when the dispatch returns true, but it is
     * returned either way.
     */
    private PopupMenu showImageLayoutMenu(final View anchorView, Qcm.QcmEntity entity, ImageView v, boolean extended, PopupMenu.OnMenuItemClickListener menuItemClickListener) {

        final ParcelableHolder listenerHolder = new ParcelableHolder();
        final PopupMenu menuHelper = new PopupMenu(anchorView.getContext(), anchorView);
        menuHelper.inflate(extended ? MenuIds.imageLayoutExtended : MenuIds.imageLayout);

        String scaleStr = entity.getExtras().getString("quasatro_image_scale_type");
        checkScaleTypeItem(menuHelper.getMenu(), scaleStr);

        menuHelper.setOnMenuItemClickListener(i -> onImageLayoutItemClick(menuItemClickListener, listenerHolder, entity, v, i));

        if (dispatchEvent("show_edit_picture_layout_menu", entity, menuHelper, anchorView, v, listenerHolder))
            menuHelper.show();

        return menuHelper;
    }

    /**
     * Layout menu for the question image, aimed at questionPictureView.
     */
    private PopupMenu showQuestionImageLayoutMenu(View view) {
        return showImageLayoutMenu(view, getQuestion(), questionPictureView, false);
    }

    public boolean isReady() {
        return getView() != null;
    }

    public boolean isActive() {
        return isAdded();
    }

    /**
     * && binds tighter than ||, so the result is true when a non-null Qcm's signature differs from
     * initialSignature, or when any resource change is recorded. For example, an unchanged
     * signature with one deleted URI gives true.
     */
    public boolean isModified() {
        Qcm qcm = getQcm();
        return qcm != null && !Objects.equals(initialSignature, qcm.getSignature())
                || createResourceSnapshot().countChanges() > 0;
    }

    public boolean hasPendingRequest() {
        return pendingRequestCode != null;
    }

    public boolean isQcmValid() {
        return QcmValidator.isValid(getQcm());
    }

    public boolean removeStateListener(StateListener stateListener) {
        return stateListeners.remove(stateListener);
    }

    /**
     * After a successful removal the stored scale type is dropped too. The question views return
     * to the add-image state, and proposition or comment views are rebound.
     */
    public void removeImage(Qcm.QcmEntity entity) {

        doRemoveImage(entity, getImageLoader(entity), new Callback2<Boolean>() {
            @Override
            public void onComplete(Boolean success) {
                if (success) {
                    entity.getExtras().remove("quasatro_image_scale_type");
                    if (entity instanceof Qcm.Question) {
                        questionPictureView.setVisibility(View.GONE);
                        questionImageView.setImageResource(CommonStringRes.icImage);
                        showQuestionPicture(false);
                    } else if (entity instanceof Qcm.Proposition) {
                        propositionView.notifyDataSetChanged();
                    } else if (entity instanceof Qcm.Comment)
                        bindComment((Qcm.Comment) entity);
                }
            }
        });
    }

    /**
     * Evicts the URI from both the memory and disk caches before marking it for deletion, so a
     * stale bitmap is not shown again. The callback receives the success flag in all cases.
     */
    private void doRemoveImage(Qcm.QcmEntity entity, ImageLoader imageLoader, Callback2 callback) {
        boolean success = false;
        try {
            String uri = entity.getImageUri();
            imageLoader.getMemoryCache().remove(uri);
            imageLoader.getDiskCache().remove(uri);
            markResourceForDeletion(uri);
            entity.setImageUri(null);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            onMediaError(e, "images", entity);
        } finally {
            if (callback != null) callback.onComplete(success);
        }
    }

    /**
     * Resolves the entity from the decoded location and routes the result to onSoundImported.
     */
    private Promise importSoundAt(String uri, QcmLocation qcmLocation) {
        Qcm.QcmEntity entity = MediaUtils.resolveEntity(qcmLocation, getQcm());
        return importSound(entity, uri, s -> onSoundImported(qcmLocation, entity, (Boolean) s));
    }

    private Promise importSound(Qcm.QcmEntity entity, String uri, Callback2 callback) {
        return importResource(entity, uri, "sounds", callback);
    }

    public void applyModel(Qcm qcm) {
        applyModel(qcm, false);
    }

    /**
     * Resolves the entity from the decoded location and routes the result to onImageImported.
     */
    private Promise importImageAt(String uri, QcmLocation qcmLocation) {
        Qcm.QcmEntity entity = MediaUtils.resolveEntity(qcmLocation, getQcm());
        return importImage(entity, uri, s -> onImageImported(qcmLocation, entity, (Boolean) s));
    }

    private Promise importImage(Qcm.QcmEntity entity, String uri, Callback2 callback) {
        return importResource(entity, uri, "images", callback);
    }

    /**
     * Returns a placeholder promise at once. After the delay, importImageInto binds it to the real
     * import promise, so callers can attach handlers before the import starts.
     */
    private Promise importImageDelayed(String uri, QcmLocation qcmLocation, int delay) {
        DefaultPromise promise = new DefaultPromise();
        postDelayed(() -> importImageInto(promise, uri, qcmLocation), delay);
        return promise;
    }

    private void importImageInto(DefaultPromise promise, String uri, QcmLocation qcmLocation) {
        promise.bind(importImageAt(uri, qcmLocation));
    }

    /**
     * Only "images" and "sounds" are accepted; null or any other type yields an already-failed
     * promise carrying IllegalArgumentException.
     */
    private Promise createImportPromise(FragmentActivity activity, Qcm.QcmEntity entity, String uri, String resourceType) {
        if (resourceType == null) {
            return ResultPromise.newFailedPromise(new IllegalArgumentException("The submitted resourceType can't be Null"));
        }
        if (!resourceType.equals("images") && !resourceType.equals("sounds")) {
            return ResultPromise.newFailedPromise(new IllegalArgumentException("The specified resource type is not supported"));
        }
        return MediaUtils.createEditorPromise(activity, getEditorContext(), Pair.create(getQcm(), entity), uri, resourceType);
    }

    /**
     * Fills the current Qcm from the given model instead of replacing the object, passes
     * resetMedia through, and rebinds.
     */
    public void applyModel(Qcm qcm, boolean resetMedia) {
        getQcm().fillAsModel(qcm, resetMedia);
        notifyDataSetChanged();
    }

    public boolean addCompletionCallback(Callback2 callback) {
        return addCompletionCallback(callback, -1);
    }

    /**
     * Delegates to CommonUtils.addToQueue, with -1 as the default index.
     */
    public boolean addCompletionCallback(Callback2 callback, int index) {
        return CommonUtils.addToQueue(completionCallbacks, callback, true, index);
    }

    /**
     * Drops the URI from pendingResources in all cases. It is added to deletedResources only when
     * non-empty and not already there, and only then does the method return true; marking the same
     * URI twice returns false the second time.
     */
    public boolean markResourceForDeletion(String uri) {
        pendingResources.remove(uri);

        if (!StringUtils.isEmpty(uri) && !deletedResources.contains(uri)) {
            deletedResources.add(uri);
            return true;
        }
        return false;
    }

    /**
     * Replaces both lists with the snapshot's contents; a null snapshot leaves them untouched.
     */
    public void restoreResources(ResourceSnapshot snapshot) {
        if (snapshot != null) {
            pendingResources.clear();
            deletedResources.clear();
            if (!snapshot.pendingResources.isEmpty()) {
                pendingResources.addAll(snapshot.pendingResources);
            }
            if (!snapshot.deletedResources.isEmpty()) {
                deletedResources.addAll(snapshot.deletedResources);
            }
        }
    }

    /**
     * Shows exactly one of the two sections: true shows the image section and the add-sound icon,
     * and false shows the sound section and the sound icon.
     */
    private void showImageSection(boolean b) {
        imageSection.setVisibility(b ? View.VISIBLE : View.GONE);
        soundSection.setVisibility(!b ? View.VISIBLE : View.GONE);
        soundIconView.setImageResource(b ? CommonStringRes.icSoundAdd : CommonStringRes.icSound);
    }

    private void showQuestionPicture(boolean visible) {
        imageLoadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void onCommentImageClick(Qcm.Comment comment, ImageView imageView, View v) {
        showImageMenu(v, comment, true, null, imageView);
    }

    private boolean onCommentImageLongClick(Qcm.Comment comment, View view) {
        ImageViewer.show(getActivity(), getScreenImageLoader(), comment.getImageUri());
        return false;
    }

    /**
     * Anchors to the type button.
     */
    public Pair showQcmTypeSelector() {
        return showQcmTypeSelector(null);
    }

    /**
     * Builds a focusable popup listing types through a ChoiceListController. The controller, popup
     * and Qcm go to subscribers under "open_qcm_type_selector", and the popup is shown only when
     * that dispatch returns true. The pair is returned in either case so callers can show or
     * adjust it.
     */
    public Pair showQcmTypeSelector(final View anchor) {
        Object[] params = new Object[3];

        final View container = getLayoutInflater().inflate(LayoutIds.qcmTypeSelector, null);
        final RecyclerView view = container.findViewById(ViewIds.typeList);

        final FragmentActivity activity = getActivity();
        final PopupWindow popupWindow = new PopupWindow(activity);


        popupWindow.setContentView(container);
        popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        popupWindow.setFocusable(true);
        popupWindow.setElevation(20f);

        popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.white)));


        final ChoiceListController controller = new ChoiceListController(view, activity);
        params[0] = controller;
        params[1] = popupWindow;
        controller.resetItems();

        controller.setClickListener((clickedView, type, profile) -> onTypeSelectorClick(popupWindow, clickedView, type, profile));

        // Clears the controller's listeners on dismiss, so its click lambda no longer refers to
        // the popup.
        popupWindow.setOnDismissListener(controller::clearListeners);

        params[2] = getQcm();

        if (dispatchEvent("open_qcm_type_selector", params)) {
            popupWindow.showAsDropDown(anchor == null ? typeButton : anchor);
        }
        return Pair.create(popupWindow, controller);

    }

    /**
     * Uses the editor context's metadata when it has any; otherwise the fragment's own bundle.
     */
    public com.quasatro.core.utils.Bundle getEditingMetadata() {
        return editorActivity != null && editorActivity.getEditingMetadata() != null ? editorActivity.getEditingMetadata() : editingMetadata;
    }


    /**
     * Picking a type dismisses the popup, sets the type, rebuilds the container for it and
     * refreshes the details. The info button only opens the type description. A null Qcm stops
     * before the type changes.
     */
    private boolean onTypeSelectorClick(PopupWindow popupWindow, View view, String type, int profile) {

        if (view.getId() == ViewIds.selectType) {

            popupWindow.dismiss();
            final Qcm qcm = getQcm();

            if (qcm == null)
                return false;

            qcm.setType(type);
            rebuildPropositionView();
            showQcmTypeDetails();
        } else if (view.getId() == ViewIds.typeInfo)
            showQcmTypeInfo(type);
        return false;
    }

    @Override
    public List getPropositions() {
        return propositionView.getPropositions();
    }

    /**
     * The unconditional cast requires the host to implement AudioPlayerFactory, or attachment
     * throws ClassCastException. The editor and provider roles are optional.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof EditorContext)
            editorActivity = (EditorContext) context;
        if (context instanceof QcmProvider)
            qcmProvider = (QcmProvider) context;

        mediaService = (AudioPlayerFactory) context;
    }


    /**
     * With a saved state, the Qcm is taken by index from the provider when the index key is
     * present, otherwise from the parcel. The resource lists and metadata are added to the current
     * ones. initialSignature is taken after restoration, so isModified measures changes since this
     * creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLayoutResource(LayoutIds.fragmentQcmEditor);
        savedState = savedInstanceState;

        if (hasSavedState()) {
            tag = savedInstanceState.getString("TAG");

            if (qcmProvider != null && savedInstanceState.containsKey(qcmIndexKey)) {

                int qcmIndex = savedInstanceState.getInt(qcmIndexKey);
                qcm = qcmProvider.getQcm(qcmIndex);

            } else qcm = (Qcm) savedInstanceState.getParcelable("qcm");

            if (savedState.containsKey(pendingResKey)) {
                List<String> res = savedState.getStringArrayList(pendingResKey);
                if (res != null && !res.isEmpty()) {
                    pendingResources.addAll(res);
                }
            }
            if (savedState.containsKey(deleteResKey)) {
                List<String> res = savedState.getStringArrayList(deleteResKey);
                if (res != null && !res.isEmpty()) {
                    deletedResources.addAll(res);
                }
            }

            if (savedState.containsKey(localeMetadataKey)) {
                Bundle metaData = savedState.getBundle(localeMetadataKey);
                if (metaData != null && !metaData.isEmpty()) {

                    AbstractMap meta = CommonUtils.toQuasatroBundle(metaData);

                    if (meta != null && !meta.isEmpty()) {
                        editingMetadata.putAll(meta);
                    }
                }
            }
        }
        initialSignature = qcm != null ? qcm.getSignature() : null;
    }

    /**
     * Saves an index when the provider's list contains the Qcm, otherwise the whole parcel. The
     * metadata is saved only when non-empty, and both resource lists are saved even when empty.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (qcmProvider != null && qcmProvider.getQcms() != null) {


            int qcmIndex = qcmProvider.getQcms().indexOf(getQcm());
            if (qcmIndex >= 0) {
                outState.putInt(qcmIndexKey, qcmIndex);
            } else outState.putParcelable("qcm", getQcm());

        } else outState.putParcelable("qcm", getQcm());

        if(!editingMetadata.isEmpty()){
            outState.putParcelable(localeMetadataKey, CommonUtils.toAndroidBundle(editingMetadata));
        }

        outState.putStringArrayList(pendingResKey, ((ArrayList<String>) pendingResources));

        outState.putStringArrayList(deleteResKey, ((ArrayList<String>) deletedResources));
        super.onSaveInstanceState(outState);
    }

    /**
     * Makes sure a question exists before binding and clears any pending request code left by a
     * finished activity round trip.
     */
    @Override
    public void onStart() {
        super.onStart();
        getOrCreateQuestion();
        pendingRequestCode = null;
        destroyed = true;
    }

    /**
     * Releases both players whenever the fragment pauses; the next bind creates new controllers.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (questionSoundPlayer != null)
            questionSoundPlayer.release();
        if (commentSoundPlayer != null)
            commentSoundPlayer.release();
    }

    /**
     * Looks up every view, creates the container only if none exists yet, wires listeners, then
     * binds the model. bindQcmViews must come last because it uses all of these fields.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        questionInput = (EditText) findViewById(ViewIds.questionInput);
        detailsText = (TextView) findViewById(ViewIds.qcmTypeDetails);
        addPropositionText = (TextView) findViewById(ViewIds.addProposition);
        scrollView = (NestedScrollView) findViewById(ViewIds.scrollView);
        soundIconView = (ImageView) findViewById(ViewIds.questionSound);
        questionImageView = (ImageView) findViewById(ViewIds.questionImageButton);
        questionPictureView = (ImageView) findViewById(ViewIds.questionPicture);
        imageLoadingView = findViewById(ViewIds.questionPictureLayout);
        imageSection = findViewById(ViewIds.questionImageSection);
        pictureMenuButton = (ImageView) findViewById(ViewIds.pictureMenu);
        shortcutsAnchor = findViewById(ViewIds.shortcuts);
        optionsButton = findViewById(ViewIds.options);
        typeButton = (ImageView) findViewById(ViewIds.qcmType);
        soundMenuAnchor = findViewById(ViewIds.soundMenu);
        commentLabel = (TextView) findViewById(ViewIds.commentLabel);
        soundSection = findViewById(ViewIds.questionSoundLayout);


        addPropositionText.setText(Html.fromHtml(getString(StringIds.addPropositionHtml)));

        if (propositionView == null) {
            createPropositionView();
        }

        questionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final Qcm.QcmEntity entity = getOrCreateQuestion();

                // Copies each text change into the question label, but only while the input is
                // enabled and has an input type.
                if (questionInput.getInputType() != 0 && questionInput.isEnabled() && entity != null) {

                    if (s instanceof Spannable && Objects.equals(entity.getExtras().getString("quasatro_text_engine"), "html") && s.length() > 0) {

                        Spanned spanned = (Spanned) s;
                        // With the html engine, the spans become HTML and the regex strips the
                        // leading opening tag and a trailing </p>; for example "<p
                        // dir=\"ltr\">Hello</p>" becomes "Hello".
                        String q = HtmlCompat.toHtml(spanned, HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
                        q = q.replaceAll("^(<p?[^>/]*>)|(</p>)$", "");
                        entity.setLabel(q);
                    } else
                        entity.setLabel(String.valueOf(s));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        pictureMenuButton.setOnClickListener(this);
        addPropositionText.setOnClickListener(this);
        shortcutsAnchor.setOnClickListener(this);
        optionsButton.setOnClickListener(this);
        typeButton.setOnClickListener(this);
        soundMenuAnchor.setOnClickListener(this);
        commentLabel.setOnClickListener(this);
        questionInput.setOnEditorActionListener(this);

        bindQcmViews();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Decodes the request code back into a QcmLocation. mediaType 0 goes to image import and 1 to
     * sound import. A canceled result shows the canceled message, and any other non-OK result
     * shows the no-file message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            QcmLocation location = QcmLocation.decode(requestCode);
            if (location.mediaType == 0) {
                String uri = null;
                String capturedPath = null;
                Promise promise;
                if (location.type == 0) {
                    com.quasatro.core.utils.Bundle metadata = getEditingMetadata();
                    if (intent != null) {
                        uri = intent.getDataString();
                    }
                    // For camera results the stored capture path takes priority over any intent
                    // data; the key is removed before importing so a later result cannot reuse it.
                    capturedPath = metadata.getString(pendingPictureKey, null);
                    uri = metadata.getString(pendingPictureKey, uri);
                    if (StringUtils.isEmpty(uri)) {
                        showMessage(StringIds.noFileSelected);
                        return;
                    }
                    metadata.remove(pendingPictureKey);
                    // The captured image is imported after a 500 ms delay through
                    // importImageDelayed; picker results import at once.
                    promise = importImageDelayed(uri, location, 500);
                } else if (location.type == 1) {
                    if (intent == null) {
                        showMessage(StringIds.noFileSelected);
                        return;
                    }
                    Uri data = intent.getData();
                    if (data == null) {
                        showMessage(StringIds.noFileSelected);
                        return;
                    }
                    uri = data.toString();
                    promise = importImageAt(uri, location);
                } else {
                    promise = null;
                }
                if (uri != null) {
                    // When the imported URI is the file this fragment captured, the file is
                    // deleted after the import settles, but only for a path with no scheme or a
                    // "file" scheme.
                    if (!StringUtils.isEmpty(capturedPath) && capturedPath.equals(uri)) {
                        final String sourceUri = capturedPath;
                        // once the import has settled, the captured picture file is deleted
                        promise.onSettled(result -> {
                            Uri parsed = Uri.parse(sourceUri);
                            if (parsed.getScheme() == null || "file".equals(parsed.getScheme())) {
                                new File(parsed.getPath()).delete();
                            }
                        });
                    }
                } else {
                    // A location type other than 0 or 1 leaves the URI null and ends here.
                    showMessage(StringIds.errorOccurred);
                }
            } else if (location.mediaType == 1) {
                onSoundPicked(intent, location);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            showMessage(StringIds.canceled);
        } else {
            showMessage(StringIds.noFileSelected);
        }
    }

    /**
     * Imports the picked audio URI, or shows an error toast when the intent or its data is
     * missing.
     */
    private void onSoundPicked(Intent intent, QcmLocation location) {
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                importSoundAt(data.toString(), location);
                return;
            }
        }
        ToastHelper.makeToastFromResource(getActivity(), StringIds.errorOccurred, Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses getQuestion, so with no question in the model the menu targets a detached question
     * built from the input.
     */
    public PopupMenu showQuestionImageMenu() {
        Qcm.Question question = getQuestion();
        return showImageMenu(questionImageView, question);
    }

    public void showQuestionSoundMenu(View v) {
        showSoundMenu(v, getQuestion());
    }

    /**
     * Routes taps by view identity, except shortcuts and the comment label, which are matched by
     * id. The options sheet is shown first and then dispatched so subscribers can extend it.
     */
    @Override
    public void onClick(final View v) {

        if (v == typeButton)
            showQcmTypeSelector();
        else if (v == optionsButton) {
            ProposalOptionsSheet proposalOptionsSheet = new ProposalOptionsSheet(getActivity(), StyleIds.optionsSheet);
            proposalOptionsSheet.setQcm(getQcm());
            proposalOptionsSheet.show();
            dispatchEvent("open_options_editor", proposalOptionsSheet, getQcm());
        } else if (v == questionImageView) {
            showQuestionImageMenu();
        } else if (v == soundIconView || v == soundMenuAnchor) {
            showQuestionSoundMenu(v);
        } else if (v == questionPictureView) {

            Qcm.Question question = getOrCreateQuestion();
            String uri = question.getImageUri();

            if (!StringUtils.isEmpty(uri)) {
                ImageViewer.show(getActivity(), getScreenImageLoader(), uri);
            }


        } else if (v == addPropositionText) {
            addEmptyProposition();
        } else if (v == pictureMenuButton) {
            showQuestionImageLayoutMenu(pictureMenuButton);
        } else if (v.getId() == ViewIds.shortcuts) {
            showShortcutsMenu();
        } else if (v.getId() == ViewIds.commentLabel) {
            editComment();
        }
    }

    /**
     * Done on the question input moves focus to the first proposition. Returning false leaves the
     * default IME handling in place.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (v == questionInput && actionId == EditorInfo.IME_ACTION_DONE) {
            if (propositionView instanceof PropositionEditableRecycleView) {
                PropositionEditableRecycleView propositionEditableRecycleView = (PropositionEditableRecycleView) propositionView;
                propositionEditableRecycleView.focusProposition(0);
            }
        }

        return false;
    }

    /**
     * Long press on the question picture opens its layout menu; the press is reported as not
     * consumed.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view == questionPictureView) {
            showQuestionImageLayoutMenu(view);
        }
        return false;
    }

    /**
     * Drops the completion callbacks and the container, so later calls that use propositionView
     * need a new view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        completionCallbacks.clear();
        propositionView = null;
    }

    public QcmFile getQcmFile() {
        return getEditorContext().getQcmFile();
    }

    /**
     * Trims first. When the views exist, it asserts validity while normalizing each label, and
     * posts the result display to the handler. The finally block posts a list refresh when
     * trimming changed anything, even after a failure. Without views it returns
     * QcmValidator.isValid with no UI updates.
     */
    public boolean validate() {
        boolean trimmed = trimPropositions();
        if (!isDetached() && questionInput != null && detailsText != null) {
            try {
                QcmValidator.assertQcmValid(getQcm(), (entity, closing) -> normalizeEntityLabel(entity, closing));
                post(() -> onValidationSucceeded());
            } catch (QcmValidator.ValidationIssue issue) {
                issue.printStackTrace();
                post(() -> onValidationFailed(issue));
                return false;
            } finally {
                if (trimmed) {
                    post(() -> refreshIfReady());
                }
            }
            return true;
        }
        return QcmValidator.isValid(getQcm());
    }

    /**
     * Only the first resume focuses the question and scrolls to the top; every resume marks the
     * editor resumed and notifies the state listeners with true.
     */
    public void onEditorResume() {

        if (!hasResumed && questionInput != null && scrollView != null) {
            questionInput.requestFocus();
            scrollView.smoothScrollTo(0, 0);
        }

        hasResumed = true;
        resumed = true;

        for (StateListener l : stateListeners)
            l.onStateChanged(this, true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * With a bound view it rebinds everything, which fires the completion callbacks, then
     * refreshes the list. Without one, each completion callback receives false.
     */
    @Override
    public void notifyDataSetChanged() {
        if (!isDetached() && getView() != null) {
            bindQcmViews();
            propositionView.notifyDataSetChanged();
        } else {
            for (Callback2 callback : completionCallbacks) {
                callback.onComplete(false);
            }
        }
    }

    /**
     * Fills the current Qcm from an empty model; applyModel already rebinds, so the views are
     * bound twice.
     */
    @Override
    public void reset() {
        applyModel(new Qcm());
        notifyDataSetChanged();
    }

    /**
     * The new last proposition takes its case sensitivity from the Qcm extra
     * "qcmmaker_default_case_sensitive", which defaults to false.
     */
    @Override
    public void addEmptyProposition() {
        propositionView.addEmptyProposition();
        Qcm qcm = getQcm();
        if (qcm != null) {
            int propositionCount = qcm.getPropositionCount();
            if (propositionCount > 0) {
                Qcm.Proposition proposition = qcm.getProposition(propositionCount - 1);
                com.quasatro.core.utils.Bundle extras = qcm.getExtras();
                if (extras != null) {
                    proposition.setCaseSensitive(extras.getBoolean("qcmmaker_default_case_sensitive", false));
                }
            }
        }
        // scroll down to the newly added proposition
        scrollView.postDelayed(new Runnable() {
            // Runs 500 ms later, once the new row is laid out. It scrolls to the relative top of
            // the container's last child, wrapped in nested-scroll calls so parent scrolling views
            // follow. A negative offset skips the scroll.
            @Override
            public void run() {
                PropositionContainer container = propositionView;
                if (container instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) container;
                    scrollView.startNestedScroll(2);
                    int scrollY = QuasatroViewUtils.getRelativeTop(scrollView, group.getChildAt(group.getChildCount() - 1));
                    if (scrollY >= 0) {
                        scrollView.setScrollY(scrollY);
                        scrollView.dispatchNestedPreScroll(0, scrollY, null, null);
                        scrollView.dispatchNestedScroll(0, 0, 0, scrollY, null);
                        scrollView.stopNestedScroll();
                    }
                } else {
                    scrollView.smoothScrollTo(0, scrollView.getBottom());
                }
            }
        }, 500L);
    }

    /**
     * Returns whether the propositions changed. For open and enumerate types, every proposition
     * URI is moved to deletedResources and the URI maps are cleared. Only lists of two or more are
     * trimmed. A single non-blank proposition that is false is made true. An exception returns
     * true, so validate still posts a refresh.
     */
    private boolean trimPropositions() {
        try {
            Qcm qcm = getQcm();

            // open and enumerate questions keep no proposition media: mark them for deletion
            if (qcm.hasProposition() &&
                    ("open".equals(qcm.getType())
                            || "enumerate_each".equals(qcm.getType())
                            || "enumerate_all".equals(qcm.getType()))) {
                for (Qcm.Proposition p : qcm.getPropositions()) {
                    if (!p.isUriMapEmpty()) {
                        for (String uri : p.getUris()) {
                            if (!deletedResources.contains(uri)) deletedResources.add(uri);
                        }
                        p.clearUriMap();
                    }
                }
            }

            // The count of trimmed propositions becomes a flag; for example, two trailing blanks
            // removed give a count of 2 and therefore true.
            boolean hasTrim = (qcm.hasProposition() && qcm.getPropositionCount() > 1
                    ? QcmValidator.trimPropositions(qcm) : 0) > 0;

            if (qcm.getPropositions().size() == 1) {
                Qcm.Proposition p = qcm.getProposition(0);
                if (!p.getTruth() && !p.isBlank()) {
                    p.setTruth(true);
                    return true;
                }
            }

            return hasTrim;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * On success it rebinds the question sound or refreshes the list; other entity types are not
     * refreshed here.
     */
    private void importSoundFromUrl(final Qcm.QcmEntity entity) {
        promptSoundUrl(entity, new Callback2<Boolean>() {
            @Override
            public void onComplete(Boolean aBoolean) {
                if (aBoolean) {
                    if (entity instanceof Qcm.Question) {
                        bindQuestionSound();
                    } else if (entity instanceof Qcm.Proposition) {
                        propositionView.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public void setPropositionStateChangeListener(OnPropositionStateChangeListener listener) {
        propositionView.setPropositionStateChangeListener(listener);
    }

    @Override
    public void setPropositions(List propositions) {
        propositionView.setPropositions(propositions);
    }

    private void promptSoundUrl(final Qcm.QcmEntity entity, final Callback2 callback) {

        String soundUri = null;

        if (entity != null)
            try {
                soundUri = entity.getSoundUri();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

        ConfirmDialog.showTextInput(getActivity(), CommonStringRes.icSoundLink, getString(StringIds.enterUrl), soundUri != null && !soundUri.startsWith("http") ? null : soundUri, getString(StringIds.urlHint), new Callback2<String>() {
            @Override
            public void onComplete(String s) {

                if (!s.startsWith("http"))
                    s = "http://" + s;

                if (s.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                    importSound(entity, s, callback);
                } else {
                    if (callback != null)
                        callback.onComplete(false);
                    Snackbar.make(addPropositionText, StringIds.invalidUrl, Snackbar.LENGTH_LONG).show();
                }
            }
        }).setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null)
                    callback.onComplete(false);
            }
        });
    }

    /**
     * Returns the live list, so callers' edits change what gets deleted.
     */
    public List getPendingResources() {
        return pendingResources;
    }

    public List getDeletedResources() {
        return deletedResources;
    }

    /**
     * Captures without naming an output file, leaving the path to MediaUtils.
     */
    private void takePicture(Qcm.QcmEntity entity) {
        takePicture(entity, null);
    }

    /**
     * The request code from resolveEntityIndex identifies the entity, and QcmLocation.decode maps
     * it back in onActivityResult and in the permission result.
     */
    private void takePicture(Qcm.QcmEntity entity, String file) {
        captureImage(MediaUtils.resolveEntityIndex(getQcm(), entity, 0, 0), file);
    }

    /**
     * Launches the picker and records the request code so hasPendingRequest reports it until
     * onStart.
     */
    private void pickImage(Qcm.QcmEntity entity) {
        int requestCode = MediaUtils.resolveEntityIndex(getQcm(), entity, 1, 0);
        MediaUtils.pickImage(this, requestCode);
        pendingRequestCode = requestCode;
    }

    /**
     * Starts recording with its own request code form; the result comes back through
     * onActivityResult as a sound import.
     */
    private void recordSound(Qcm.QcmEntity entity) {
        int requestCode = MediaUtils.resolveEntityIndex(getQcm(), entity, 0, 1);
        MediaUtils.recordAudio(this, requestCode);
        pendingRequestCode = requestCode;
    }

    private void pickSound(Qcm.QcmEntity entity) {
        int requestCode = MediaUtils.resolveEntityIndex(getQcm(), entity, 1, 1);
        MediaUtils.pickAudio(this, requestCode);
        pendingRequestCode = requestCode;
    }

    /**
     * Refreshes the target view through onImageUrlImported once the URL import settles.
     */
    private void importImageFromUrl(Qcm.QcmEntity entity) {
        promptImageUrl(entity, (succ) -> onImageUrlImported(entity, (Boolean) succ));
    }

    /**
     * Same prompt rules as promptSoundUrl, but the URL is imported as an image.
     */
    private void promptImageUrl(final Qcm.QcmEntity entity, final Callback2 callback) {
        String imageUri = null;

        if (entity != null)
            try {
                imageUri = entity.getImageUri();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

        ConfirmDialog.showTextInput(getActivity(), CommonStringRes.icImageLink, getString(StringIds.enterUrl), imageUri != null && !imageUri.startsWith("http") ? null : imageUri, getString(StringIds.urlHint), new Callback2<String>() {
            @Override
            public void onComplete(String s) {

                if (!s.startsWith("http"))
                    s = "http://" + s;

                if (s.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                    importImage(entity, s, callback);
                } else {
                    if (callback != null)
                        callback.onComplete(false);
                    Snackbar.make(addPropositionText, StringIds.invalidUrl, Snackbar.LENGTH_LONG).show();
                }
            }
        }).setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null)
                    callback.onComplete(false);
            }
        });
    }

    public EditorContext getEditorContext() {
        return editorActivity;
    }

    public void onEditorPause() {
        resumed = false;

        if (questionSoundPlayer != null)
            questionSoundPlayer.pause();

        if (commentSoundPlayer != null)
            commentSoundPlayer.pause();


        for (StateListener l : stateListeners)
            l.onStateChanged(this, false);
    }

    /**
     * Uses a Snackbar on the question image button when it exists, otherwise a long toast.
     */
    private void showSnackMessage(FragmentActivity activity, String message) {
        ImageView anchor = questionImageView;
        if (anchor != null) {
            Snackbar.make(anchor, message, Snackbar.LENGTH_LONG).setAction("Action", null).show();
        } else {
            ToastHelper.makeToast(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the container only when it is an instance of requiredType. A null type, a missing
     * container or a mismatch gives null.
     */
    public PropositionContainer getPropositionView(Class requiredType) {

        PropositionContainer outputPropositionView = null;

        try {
            if (requiredType == null || propositionView == null) return null;
            if (requiredType.isAssignableFrom(propositionView.getClass()))
                outputPropositionView = propositionView;
        } catch (Exception ignored) {
        }

        return outputPropositionView;
    }

    public Qcm getQcm() {
        return qcm;
    }

    /**
     * Replaces the model object and rebinds, or passes false to the completion callbacks when no
     * view exists.
     */
    public void setQcm(Qcm qcm) {
        this.qcm = qcm;
        notifyDataSetChanged();
    }

    /**
     * Unlike getQuestion, this attaches a new empty question to the Qcm when it has none, so later
     * label edits reach the model.
     */
    public Qcm.Question getOrCreateQuestion() {
        Qcm qcm = getQcm();
        if (qcm == null) return null;
        Qcm.Question question = qcm.getQuestion();
        if (question == null) {
            question = new Qcm.Question();
            qcm.setQuestion(question);
        }
        return question;
    }

    public QcmFile.ResEditor getEntityResEditor(Qcm.QcmEntity entity) {
        QcmFile.QcmResEditor qcmResEditor = getQcmResEditor();
        return qcmResEditor == null ? null : qcmResEditor.getEntityResEditor(entity);
    }

    public AudioPlayerFactory getAudioPlayerFactory() {
        return mediaService;
    }

    /**
     * Never changes the model: when the Qcm or its question is missing, it returns a detached
     * question built from the input text.
     */
    public Qcm.Question getQuestion() {
        if (getQcm() == null)
            return buildQuestionFromInput();
        final Qcm.Question q = getQcm().getQuestion();
        return q == null ? buildQuestionFromInput() : q;
    }

    /**
     * Queues the runnable on the handler's looper; validate uses it to keep view updates off its
     * own call path.
     */
    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Receives true from onEditorResume and false from onEditorPause.
     */
    public interface StateListener {
        void onStateChanged(QcmEditorFragment fragment, boolean activeState);
    }

    /**
     * Pair of URI lists that can be handed to newInstance or restoreResources. Its lists are
     * copied into the fragment's own lists.
     */
    public static class ResourceSnapshot {
        final List deletedResources = new ArrayList(),
                pendingResources = new ArrayList();

        /**
         * Treats every resource URI of the Qcm as pending, with nothing marked deleted.
         */
        public static ResourceSnapshot fromQcm(Qcm qcm) {
            ResourceSnapshot snapshot = new ResourceSnapshot();
            snapshot.addPendingResources(qcm.getResourceUris());
            return snapshot;
        }

        public void addPendingResources(List new_resources) {
            pendingResources.addAll(new_resources);
        }

        public void addDeletedResources(List del_resources) {
            deletedResources.addAll(del_resources);
        }

        public List getPendingResources() {
            return pendingResources;
        }

        /**
         * Counts pending and deleted entries together; for example, two pending and one deleted
         * give 3, which makes isModified true.
         */
        public int countChanges() {
            return pendingResources.size() + deletedResources.size();
        }
    }
}
