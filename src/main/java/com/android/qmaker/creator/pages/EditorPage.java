/*
 * Edits one Qcm on screen: its question label, comment, question picture and audio, and its
 * propositions, through an inner PropositionEditionHandler chosen from the qcm type. The host
 * activity supplies the project (EditorHandler), the list of qcms (QcmProvider) and media players
 * (MediaPlayerProvider) in onAttach; onCreate restores state, onViewCreated binds views and builds
 * the handler, and updateContent copies the model into the views. Media edits run from a popup
 * menu through a permission check and a system activity, then come back through onActivityResult,
 * where the request code is decoded and the chosen file or link is written into the project's
 * resource editor. Paths written are tracked in editionPendingResources and paths removed in
 * editionResourceToRelease. commit deletes the removed ones and keeps the new ones;
 * deletePendingResource deletes the new ones instead.
 */
package com.android.qmaker.creator.pages;

import android.Manifest;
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
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.app.editor.EditorHandler;
import com.android.qmaker.core.engines.AndroidQuasatro;
import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.quasatro.core.interfaces.Focusable;
import com.android.quasatro.core.interfaces.MediaPlayerProvider;
import com.android.quasatro.core.interfaces.PropositionEditionHandler;
import com.android.quasatro.core.interfaces.PropositionStateChangeListener;
import com.android.qmaker.core.uis.adapters.PropositionAdapter;
import com.android.qmaker.core.uis.dialogs.AudioPlayerDialog;
import com.android.qmaker.core.uis.dialogs.InputDialog;
import com.android.qmaker.core.uis.dialogs.InputWebLinkDialog;
import com.android.qmaker.core.uis.dialogs.MessageDialog;
import com.android.qmaker.core.uis.dialogs.PictureDialog;
import com.android.quasatro.core.uis.pages.BasicPage;
import com.android.qmaker.core.uis.presenters.AudioPlayerPresenter;
import com.android.qmaker.core.uis.views.MatchColumnEditablePropositionView;
import com.android.qmaker.core.uis.views.PropositionEditableRecycleView;
import com.android.qmaker.core.uis.views.SimpleEditablePropositionView;
import com.android.qmaker.core.uis.views.ViewTools;
import com.android.qmaker.core.utils.BuildTools;
import com.android.quasatro.core.utils.FileUtils;
import com.android.qmaker.creator.R;
import com.android.qmaker.creator.dialogs.DialogFactory;
import com.android.qmaker.creator.dialogs.QcmOptionEditingBottomSheetDialog;
import com.android.qmaker.creator.dialogs.ShortcutManagerDialog;
import com.android.quasatro.creator.entities.PropositionShortcut;
import com.android.qmaker.creator.presenters.QcmTypeSelectorPresenter;
import app.qcm.ui.MediaUtils;
import app.qcm.ui.QcmLocation;
import app.qcm.ui.PropositionShortcutStore;
import app.qcm.ui.QcmTypeResources;
import com.android.qmaker.creator.utils.ResPictureCropper;
import com.android.qmaker.creator.utils.ResourceRequest;
import com.android.qmaker.creator.view.PropositionEditionNotSupportedView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.interfaces.QcmProvider;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.FileIoInterface;
import com.quasatro.core.utils.PayLoad;

import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;
import istat.android.base.utils.EventDispatcher;
import istat.android.base.utils.ImageLoader;
import istat.android.base.utils.LinkMovementMethod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The page also implements PropositionEditionHandler by passing each call to the inner handler, so
 * callers can use the page itself as the proposition editor. Focusable is kept as a plain flag
 * plus an audio cancel, and the page listens to the label field's IME actions to move focus into
 * the propositions.
 */
public class EditorPage extends BasicPage
        implements View.OnClickListener,
        PropositionEditionHandler, PropositionStateChangeListener, Focusable, TextView.OnEditorActionListener {


    /**
     * Event name sent each time a handler is built. Its PayLoad carries this page, the new handler
     * and the qcm, and it goes out before the handler view is added to the container, so a
     * listener sees the handler before it is on screen.
     */
    public static final String EVENT_MOST_SUITABLE_VIEW_FOUND = "most_suitable_view_found";
    ImageView actionAddPicture, picture, actionAddAudio, actionCrop;
    View actionAudioEdit;
    ImageView actionQcmType;
    View actionMoreOptions;

    View actionShortcut;

    EditText txt_qcm_label;
    View layoutActionCrop;
    View layoutActionAddAudio;
    /**
     * Set in onAttach only when the host context is an EditorHandler. getEditingProject and
     * getResEditor read it directly, so every resource operation needs a host that implements
     * EditorHandler.
     */
    EditorHandler projectEditor;


    /**
     * Set in onAttach when the host is a QcmProvider. It lets the saved state hold just the qcm's
     * position in the provider's list, and lets onCreate take the qcm back from that list.
     */
    QcmProvider qcmProvider;

    TextView instructionTextView;

    AudioPlayerPresenter questionAudioPlayerPresenter;
    /**
     * Cast without a type check in onAttach, so attaching to a context that is not a
     * MediaPlayerProvider throws ClassCastException.
     */
    MediaPlayerProvider mediaPlayerProvider;

    NestedScrollView scrollView;
    View audioPlayerView;

    TextView textViewAddComment, actionAddView;

    /**
     * Saved-state keys. EXTRA_QCM_INDEX is written only when the qcm was found in the provider's
     * list; otherwise the whole qcm goes under "qcm".
     */
    final String EXTRA_RES_IN_PENDING = "res_pending", EXTRA_RES_TO_DELETE = "res_to_delete", EXTRA_QCM_INDEX = "qcm_index";

    /**
     * A random string per new instance. onCreate replaces it with the value saved under "TAG", so
     * a page rebuilt from saved state keeps its earlier tag.
     */
    public String TAG = "" + Math.random();

    /**
     * Starts as an empty Qcm so getQcm is non-null before newInstance, render or onCreate put the
     * real one in place.
     */
    Qcm mQcm = new Qcm();
    Bundle savedState;

    PropositionEditionHandler propositionEditionHandler;
    boolean started = false;


    /**
     * Keeps the given qcm object itself as the model. Views are not bound yet, so the screen is
     * filled later by updateContent at the end of onViewCreated.
     */
    public static EditorPage newInstance(Qcm qcm) {
        EditorPage editorPage = new EditorPage();
        editorPage.fillEditorWithQcm(qcm);
        return editorPage;
    }

    /**
     * Needs a created view, because both the label field and the handler are used. The proposition
     * list is left with exactly one empty editable field.
     */
    @Override
    public void clear() {
        txt_qcm_label.setText("");
        propositionEditionHandler.clear();
        propositionEditionHandler.appendEditableField();
    }

    /**
     * Binds the views, builds the proposition handler once, hooks the label to the model and the
     * click targets to onClick, and ends with updateContent. The order matters: updateContent
     * needs both the handler and the bound views.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txt_qcm_label = (EditText) findViewById(R.id.edt_question);
        instructionTextView = (TextView) findViewById(R.id.txt_directive_message);
        actionAddView = (TextView) findViewById(R.id.actionAddView);
        actionAddView.setText(Html.fromHtml(getString(R.string.txt_add_proposition)));
        scrollView = (NestedScrollView) findViewById(R.id.scrollView);

        actionAddAudio = (ImageView) findViewById(R.id.action_add_audio);
        actionAddPicture = (ImageView) findViewById(R.id.action_dark_add_picture);

        picture = (ImageView) findViewById(R.id.img_picture);
        layoutActionCrop = findViewById(R.id.layoutActionCrop);
        layoutActionAddAudio = findViewById(R.id.layoutActionAddAudio);
        actionCrop = (ImageView) findViewById(R.id.actionCrop);

        actionShortcut = findViewById(R.id.actionShortcut);
        actionMoreOptions = findViewById(R.id.actionMoreOptions);

        actionQcmType = (ImageView) findViewById(R.id.actionQcmType);
        actionAudioEdit = findViewById(R.id.actionAudioEdit);
        textViewAddComment = (TextView) findViewById(R.id.textViewAddComment);

        audioPlayerView = findViewById(R.id.audioPlayerView);
        // The handler is built only while none exists; onDestroy sets it back to null. Later type
        // changes swap it through resetPropositionEditionHandler.
        if (propositionEditionHandler == null) {
            preparePropositionEditionHandler();
            // The not-supported view has no editable rows, so the shortcut and add-proposition
            // actions are hidden rather than left to act on nothing.
            if (propositionEditionHandler instanceof PropositionEditionNotSupportedView) {
                actionShortcut.setVisibility(View.INVISIBLE);
                actionAddView.setVisibility(View.GONE);
            }
        }

        txt_qcm_label.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Every keystroke writes the label straight into the question. getEditingQuestion
                // attaches a new question when the qcm has none, so the model stays current
                // without a separate save step. A null qcm skips the write.
                Qcm.Question question = getEditingQuestion();
                if (question != null)
                    question.setLabel(String.valueOf(charSequence));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        actionCrop.setOnClickListener(this);
        actionAddView.setOnClickListener(this);
        actionShortcut.setOnClickListener(this);
        actionMoreOptions.setOnClickListener(this);
        actionQcmType.setOnClickListener(this);
        actionAudioEdit.setOnClickListener(this);
        textViewAddComment.setOnClickListener(this);

        txt_qcm_label.setOnEditorActionListener(this);


        // The watcher is already attached here, so the setText calls inside updateContent also
        // pass through it and write the same label back into the question.
        updateContent();
    }

    /**
     * Picks a handler for the current qcm, announces it through the event, adds it to the
     * proposition container when it is a View, and registers this page for state changes. The
     * caller must make sure the container holds no older handler view.
     */
    private PropositionEditionHandler preparePropositionEditionHandler() {
        PropositionEditionHandler handler = findMostSuitableEditionHandler(getQcm());
        PayLoad payLoad = PayLoad.using(this, handler, getQcm());
        EventDispatcher.getInstance().dispatchEvent(EVENT_MOST_SUITABLE_VIEW_FOUND, payLoad);

        // Only handlers that are Views are shown. They fill the container's width and wrap their
        // height.
        FrameLayout propositionContainer = (FrameLayout) findViewById(R.id.inf_qcm_checker);
        if (handler instanceof View) {
            View view = (View) handler;
            propositionContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // With this page as listener, onPropositionStateChanged can refresh the instruction text
        // while propositions are edited.
        handler.setPropositionStateChangeListener(this);
        propositionEditionHandler = handler;
        return handler;
    }

    /**
     * Picks the editor from the qcm type. "match_each_column" gives the two-column view. A null
     * type or one of auto, select_each, select_all, multiple or single gives the simple view with
     * its default selection. Any other type string gives the simple view checked by default with
     * selection type 2. For example, a type "x" ends up on that last path, and every existing
     * proposition is then marked true.
     */
    private PropositionEditionHandler findMostSuitableEditionHandler(Qcm qcm) {
        PropositionEditableRecycleView v;
        String qcmType = qcm != null ? qcm.getType() : null;
        if ("match_each_column".equals(qcmType)) {
            MatchColumnEditablePropositionView columnEditedPropositionView = new MatchColumnEditablePropositionView(getActivity());
            columnEditedPropositionView.setTextHint(getString(R.string.txt_prompt_column_a_label), getString(R.string.txt_prompt_column_b_label));
            v = columnEditedPropositionView;
        } else {
            SimpleEditablePropositionView columnEditedPropositionView = new SimpleEditablePropositionView(getActivity());
            columnEditedPropositionView.setTextHint(getString(R.string.txt_prompt_proposition_label));
            v = columnEditedPropositionView;
            if (qcmType == null || "auto".equals(qcmType) || "select_each".equals(qcmType) || "select_all".equals(qcmType) || "multiple".equals(qcmType) || "single".equals(qcmType)) {

            } else {
                v.setDefaultCheckState(true);
                v.setSelectionType(2);
            }
        }

        // With selection type 2 every existing proposition is forced to true, so the stored truths
        // match the checked-by-default display.
        if (v.getSelectionType() == 2) {
            if (qcm.hasProposition())
                for (Qcm.Proposition proposition : qcm.getPropositions()) {
                    proposition.setTruth(true);
                }
        }
        // Each row gets an image loader sized to the screen and the page's click and long-click
        // routers for picture and audio items.
        v.setImageLoader(newResImageLoader());
        v.setOnItemViewClickListener(mPropositionEditionHandlerItemViewClick);
        v.setOnItemViewLongClickListener(mPropositionEditionHandlerItemViewLongClick);

        return v;
    }

    /**
     * Old views are removed first so the container holds only the new handler. updateContent then
     * loads the qcm's propositions into it.
     */
    private void resetPropositionEditionHandler() {
        FrameLayout propositionContainer = (FrameLayout) findViewById(R.id.inf_qcm_checker);
        propositionContainer.removeAllViews();
        preparePropositionEditionHandler();
        updateContent();
    }

    /**
     * Copies the model into the views and returns true only when everything was filled. It returns
     * false when the page is detached, has no view or no qcm, or when a step throws. A failing
     * BuildTools.checkup does not stop the fill; it only makes sure the instruction text is
     * visible.
     */
    private boolean updateContent() {
        if (isDetached() || getView() == null) {

            displayEditingInstructionMessage();
            return false;
        }
        Qcm qcm = getQcm();
        if (qcm == null) {

            displayEditingInstructionMessage();
            return false;
        }
        try {
            displayEditingInstructionMessage();
            BuildTools.checkup(qcm);
        } catch (Exception e) {
            try {
                instructionTextView.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        try {
            // The handler is given the qcm's own list, so edits made in the handler go straight
            // into the model list.
            propositionEditionHandler.setProposition(qcm.getPropositions());

            if (qcm.getQuestion() != null) {
                txt_qcm_label.setText(qcm.getQuestion().getLabel());
                displayComment(qcm.getFirstComment());
            } else
                txt_qcm_label.setText("");
            // A qcm with no propositions still gets one empty field, so there is always somewhere
            // to type.
            if (!qcm.hasProposition())
                propositionEditionHandler.appendEditableField();


            // Listeners are set again on every refresh. Setting the same listener twice has no
            // further effect.
            if (actionAddPicture != null) {
                actionAddPicture.setOnClickListener(this);
            }
            if (actionAddAudio != null) {
                actionAddAudio.setOnClickListener(this);
            }
            if (picture != null) {
                picture.setOnClickListener(this);
            }


            // getEditingQuestion attaches a question whenever the qcm is non-null, so this branch
            // always runs at this point, and the picture and audio controls always follow the
            // model.
            if (getEditingQuestion() != null) {
                displayQuestionPicture();
                displayQuestionAudioOption();
            }

            updateQcmTypeIndicator(qcm);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void updateQcmTypeIndicator(Qcm qcm) {
        actionQcmType.setImageResource(QcmTypeResources.getQcmTypeIcon(qcm));
    }

    /**
     * Unlike getQuestion, this changes the model: when the qcm has no question, a new empty one is
     * attached and returned. Returns null only when there is no qcm.
     */
    private Qcm.Question getEditingQuestion() {
        Qcm qcm = getQcm();
        if (qcm == null)
            return null;
        Qcm.Question question = qcm.getQuestion();
        if (question == null) {
            question = new Qcm.Question();
            qcm.setQuestion(question);
        }


        return question;
    }

    /**
     * Builds a question that is not attached to the qcm. Its label is the trimmed text of the
     * field when the view exists, otherwise the label of the qcm's current question, if any.
     */
    private Qcm.Question createQuestion() {
        Qcm.Question question = new Qcm.Question();
        if (txt_qcm_label != null)
            question.setLabel(txt_qcm_label.getText().toString().trim());
        else if (getQcm().getQuestion() != null)
            question.setLabel(getQcm().getQuestion().getLabel());
        return question;
    }

    /**
     * Returns the qcm's question when one exists, otherwise a detached one from createQuestion.
     * Callers that need changes to reach the model should use getEditingQuestion.
     */
    public Qcm.Question getQuestion() {
        if (getQcm() == null)
            return createQuestion();
        Qcm.Question question = getQcm().getQuestion();

        return question != null ? question : createQuestion();
    }


    /**
     * Restores state only when a bundle is given. onAttach runs before onCreate, so qcmProvider is
     * already known here. When the saved position is present, the qcm is taken from the provider's
     * list, so lookups that search that list with indexOf can find it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_editor);
        savedState = savedInstanceState;
        if (isItRestoringMode()) {
            TAG = savedInstanceState.getString("TAG");
            if (qcmProvider != null && savedInstanceState.containsKey(EXTRA_QCM_INDEX)) {
                int qcmIndex = savedInstanceState.getInt(EXTRA_QCM_INDEX);
                mQcm = qcmProvider.getQcm(qcmIndex);
            } else
                mQcm = savedInstanceState.getParcelable("qcm");
            // A null list read from the bundle is replaced with an empty one, because
            // isQcmResourceChanged, the remove calls and the delete loops use both lists without
            // null checks.
            if (savedInstanceState.containsKey(EXTRA_RES_IN_PENDING)) {
                editionPendingResources = savedInstanceState.getStringArrayList(EXTRA_RES_IN_PENDING);
                if (editionPendingResources == null) {
                    editionPendingResources = new ArrayList<>();
                }
            }
            if (savedInstanceState.containsKey(EXTRA_RES_TO_DELETE)) {
                editionResourceToRelease = savedInstanceState.getStringArrayList(EXTRA_RES_TO_DELETE);
                if (editionResourceToRelease == null) {
                    editionResourceToRelease = new ArrayList<>();
                }
            }
        }
    }


    /**
     * Makes sure a question is attached before the user interacts, so later reads of the editing
     * question find one.
     */
    @Override
    public void onStart() {
        super.onStart();
        getEditingQuestion();
        started = true;
    }

    /**
     * Keeps the optional EditorHandler and QcmProvider roles of the host and always takes its
     * MediaPlayerProvider role.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EditorHandler) {
            projectEditor = (EditorHandler) context;
        }
        if (context instanceof QcmProvider) {
            qcmProvider = (QcmProvider) context;
        }
        mediaPlayerProvider = (MediaPlayerProvider) context;
    }


    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    public Qcm getQcm() {
        return mQcm;
    }

    /**
     * Returns -1 when there is no provider, the provider has no list, or the qcm is not in it.
     */
    public int indexOfQcm() {
        return qcmProvider != null && qcmProvider.getQcms() != null ? qcmProvider.getQcms().indexOf(getQcm()) : -1;
    }

    /**
     * Saves a compact position when the qcm is in the provider's list and the whole qcm otherwise.
     * For example, a qcm at position 3 saves only the int 3, and onCreate takes entry 3 from the
     * provider again. The casts hold because both lists are only ever given ArrayList instances
     * here and in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (qcmProvider != null && qcmProvider.getQcms() != null) {
            int index = qcmProvider.getQcms().indexOf(getQcm());
            if (index >= 0)
                outState.putInt(EXTRA_QCM_INDEX, index);
            else
                outState.putParcelable("qcm", getQcm());
        } else
            outState.putParcelable("qcm", getQcm());
        outState.putStringArrayList(EXTRA_RES_IN_PENDING, (ArrayList<String>) editionPendingResources);
        outState.putStringArrayList(EXTRA_RES_TO_DELETE, (ArrayList<String>) editionResourceToRelease);
        outState.putString("TAG", TAG);
        super.onSaveInstanceState(outState);
    }

    private void fillEditorWithQcm(Qcm qcm) {
        mQcm = qcm;
    }

    /**
     * True only when onCreate received a non-null bundle.
     */
    private boolean isItRestoringMode() {
        return savedState != null;
    }

    /**
     * Routes clicks by view identity, and by id for the shortcut and comment views. Clicking the
     * picture opens a full view only when the question has an image uri.
     */
    @Override
    public void onClick(View view) {
        if (view == actionQcmType) {
            showQcmTypePopupMenu();
        } else if (view == actionMoreOptions) {
            // The bottom sheet is given the same qcm object, so option changes made there go
            // straight into the model.
            QcmOptionEditingBottomSheetDialog sheet = new QcmOptionEditingBottomSheetDialog(getActivity(), R.style.SheetDialog);
            sheet.setTargetQcm(getQcm());
            sheet.show();

        } else if (view == actionAddPicture)
            showTackQuestionPicturePopupMenu();
        else if ((view == actionAddAudio) || (view == actionAudioEdit)) {
            onEditAudioButtonClicked(view);
        } else if (view == picture) {

            String uri = getEditingQuestion().getImageUri();
            if (!TextUtils.isEmpty(uri))
                PictureDialog.show(getActivity(), newResImageLoader(),
                        uri);

        } else if (view == actionAddView) {
            appendEditableField();
        } else if (view == actionCrop) {
            startPictureCropper(getQuestion());
        } else if (view.getId() == R.id.actionShortcut) {
            displayShortcutMenu();
        } else if (view.getId() == R.id.textViewAddComment) {
            showEditCommentDialog();
        }
    }

    /**
     * Shows the type selector as a dropdown under the type icon. Being focusable lets the popup
     * take key input so it can be dismissed. Elevation is set only on Lollipop and later, where
     * PopupWindow.setElevation exists.
     */
    private void showQcmTypePopupMenu() {

        View popupView = getLayoutInflater().inflate(R.layout.layout_qcm_type_selector, null);

        final PopupWindow popupWindow = new PopupWindow(getActivity());
        popupWindow.setContentView(popupView);
        popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        popupWindow.setFocusable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            popupWindow.setElevation(20);
        popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.white)));
        popupWindow.showAsDropDown(actionQcmType);


        QcmTypeSelectorPresenter qcmTypeSelectorPresenter = new QcmTypeSelectorPresenter(getActivity(), popupView);
        qcmTypeSelectorPresenter.update();
        qcmTypeSelectorPresenter.setItemEventListener(new QcmTypeSelectorPresenter.ItemEventListener() {
            @Override
            public void onItemEventClicked(View view, String type, int eventType) {
                if (view.getId() == R.id.layout_clickable) {
                    popupWindow.dismiss();

                    // Changing the type rebuilds the handler, because the editor view and its
                    // truth rules depend on the type, and then refreshes the instruction text for
                    // the new type.
                    getQcm().setType(type);
                    resetPropositionEditionHandler();
                    displayEditingInstructionMessage();
                } else if (view.getId() == R.id.actionViewHelp) {

                    showQcmTypeHelpDescriptionDialog(type);
                }
            }
        });
    }

    /**
     * The dialog title is the type hint, and the message is the type description followed by a
     * blank line and the type title.
     */
    private void showQcmTypeHelpDescriptionDialog(String type) {
        FragmentActivity context = getActivity();
        DialogFactory.showMessage(context, QcmTypeResources.getTypeIcon(type), QcmTypeResources.getTypeHint(context, type),
                QcmTypeResources.getTypeDescription(context, type) + "\n\n"
                        + QcmTypeResources.getTypeTitle(context, type));
    }

    /**
     * The input starts with the first comment's label. On completion every comment is removed and
     * the result, when non-empty, becomes the only comment, so submitting empty text removes the
     * comment.
     */
    private void showEditCommentDialog() {
        final Qcm qcm = getQcm();
        if (qcm == null)
            return;
        final FragmentActivity context = getActivity();
        InputDialog inputDialog = InputDialog.create(R.drawable.ic_action_white_edit, getString(R.string.title_add_comment),
                getString(R.string.message_add_comment),
                qcm.hasComment() ? qcm.getFirstComment().getLabel() : null,
                getString(R.string.hint_add_comment), new String[]{context.getString(com.android.qmaker.core.R.string.action_ok),
                        context.getString(com.android.qmaker.core.R.string.action_cancel)}, new CompletionListener<String>() {


                    @Override
                    public void onComplete(String result) {
                        qcm.clearComments();
                        if (!TextUtils.isEmpty(result))
                            qcm.appendComments(result);
                        displayComment(qcm.getFirstComment());
                    }
                });
        // InputDialog.create may return null, in which case nothing is shown.
        if (inputDialog != null) {
            inputDialog.setHideHeaderOnKeyboardShownEnable(true);
            inputDialog.show(context);
        }
    }

    /**
     * Empty text is centred so the view reads as a placeholder; real text is left-aligned and
     * vertically centred.
     */
    private void displayComment(Qcm.Comment comments) {

        String comment = comments != null ? comments.getLabel() : null;
        textViewAddComment.setText(comment);
        if (TextUtils.isEmpty(comment))
            textViewAddComment.setGravity(Gravity.CENTER);
        else
            textViewAddComment.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    /**
     * Lists the stored shortcuts by name, plus a final entry that opens the manager.
     * Menu.add(title) gives shortcut items id 0, so the manager entry is told apart by its
     * R.id.actionAddView id. A selected shortcut is found again by its title, so the name is the
     * lookup key.
     */
    private void displayShortcutMenu() {
        View v = actionShortcut;
        List<PropositionShortcut> shortcuts = new PropositionShortcutStore().findAll();
        final PopupMenu popupMenu = new PopupMenu(v.getContext(), v);

        if (shortcuts != null && !shortcuts.isEmpty())
            for (PropositionShortcut shortcut : shortcuts) {
                popupMenu.getMenu().add(shortcut.getName());
            }
        popupMenu.getMenu().add(0, R.id.actionAddView, 0, "> " + getString(R.string.title_manage_proposition_shortcut));
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.actionAddView) {
                    displayShortcutManagerDialog();
                } else {
                    PropositionShortcut shortcut = new PropositionShortcutStore().findByName(item.getTitle().toString());
                    if (shortcut != null && getQcm() != null && propositionEditionHandler != null) {
                        // Replaces the qcm's whole proposition list with the shortcut's. Only the
                        // handler is refreshed; the label and media are left as they are.
                        getQcm().setPropositions(shortcut.getPropositions());
                        propositionEditionHandler.refresh();
                    }
                }
                return false;
            }
        });
    }

    /**
     * The completion callback does nothing. The dialog itself is passed on through the
     * "editor.signal" event with the "manage_prop_shortcut" key for any registered listener.
     */
    private void displayShortcutManagerDialog() {

        ShortcutManagerDialog shortcutManagerDialog = ShortcutManagerDialog.show(getActivity(), new CompletionListener<Void>() {
            @Override
            public void onComplete(Void result) {

            }
        });

        EventDispatcher.getInstance().dispatchEvent("editor.signal", null, "manage_prop_shortcut", shortcutManagerDialog);

    }


    /**
     * On KitKat and older a caution dialog appears first. When that helper returns false, no
     * dialog was shown and the menu opens at once; otherwise the menu opens only if the positive
     * button is pressed.
     */
    public void onEditAudioButtonClicked(final View v) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (!DialogFactory.showObsoleteAndroidVersionEditButNotPlayCautionDialog(getActivity(), new CompletionListener<Integer>() {
                @Override
                public void onComplete(Integer result) {
                    if (result == DialogInterface.BUTTON_POSITIVE) {
                        showTackAudioPopupMenu(v, getQuestion());
                    }
                }
            })) {
                showTackAudioPopupMenu(v, getQuestion());
            }
        } else
            showTackAudioPopupMenu(v, getQuestion());
    }

    /**
     * Offers record, gallery, web link and remove for the entity's sound. Remove is hidden when
     * there is no entity or no sound uri. The returned menu is already showing.
     */
    public PopupMenu showTackAudioPopupMenu(View v, final Qcm.QcmEntity entity) {
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.inflate(R.menu.menu_popup_manage_audio);
        if (entity == null || TextUtils.isEmpty(entity.getSoundUri())) {
            popupMenu.getMenu().findItem(R.id.action_remove).setVisible(false);
        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_record) {
                    openAudioRecorder(entity);
                } else if (item.getItemId() == R.id.action_gallery) {
                    openAudioGallery(entity);
                } else if (item.getItemId() == R.id.action_web_link) {
                    openAudioURLInputDialog(entity);

                } else if (item.getItemId() == R.id.action_remove) {
                    removeAudio(entity);
                }
                return false;
            }
        });
        return popupMenu;
    }


    /**
     * Shows the picture menu under the add-picture icon for the question returned by getQuestion.
     */
    public PopupMenu showTackQuestionPicturePopupMenu() {
        Qcm.Question question = getQuestion();
        return showPicturePopupMenu(actionAddPicture, question);
    }

    /**
     * The camera item is hidden on devices without a camera, and remove is hidden when the entity
     * has no image uri.
     */
    public PopupMenu showPicturePopupMenu(View v, final Qcm.QcmEntity entity) {
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.inflate(R.menu.menu_popup_manage_picture);
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            popupMenu.getMenu().findItem(R.id.action_camera).setVisible(false);
        }
        if (entity == null || TextUtils.isEmpty(entity.getImageUri())) {
            popupMenu.getMenu().findItem(R.id.action_remove).setVisible(false);
        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_camera) {
                    openCamera(entity);
                } else if (item.getItemId() == R.id.action_gallery) {
                    openPictureGallery(entity);
                } else if (item.getItemId() == R.id.action_web_link) {
                    openPictureURLInputDialog(entity);
                } else if (item.getItemId() == R.id.action_remove) {
                    removePicture(entity);
                }
                return false;
            }
        });
        return popupMenu;
    }

    private void startPictureCropper(Qcm.QcmEntity qcmEntity) {
        startPictureCropper(qcmEntity, picture);
    }

    /**
     * Only local images can be cropped. A uri matching the web pattern (http, https or ftp, then
     * URL characters) gets an explanation dialog instead. Any exception, including the null editor
     * returned for a qcm that is not in the project, ends in the crop-not-supported snackbar.
     */
    private void startPictureCropper(Qcm.QcmEntity qcmEntity, ImageView v) {

        try {
            QcmFile.ResEditor resEditor = getQcmEntityEditor(qcmEntity);
            if (resEditor.getImageResEntry().getUriString().matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                MessageDialog.show(getActivity(),
                        R.drawable.ic_action_white_info,
                        getString(R.string.txt_oops), getString(R.string.message_cant_crop_picture_from_url),
                        new String[]{getString(R.string.action_ok)}, null);
                return;
            }
            ResPictureCropper cropper = new ResPictureCropper.Builder()
                    .setImageLoader(newResImageLoader())
                    .setResEditor(resEditor)
                    .create(getActivity());

            cropper.startCropper(v);
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(actionCrop, R.string.message_error_crop_not_supported, Snackbar.LENGTH_LONG)
                    .setAction(R.string.txt_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    }).show();
        }
    }

    /**
     * The request code must decode through ResourceRequest.fromRequestCode to channel 0 and
     * resourceType 0. It is reused for the permission request, so onRequestPermissionsResult can
     * restart the camera and onActivityResult can route the captured file.
     */
    private void openCamera(Qcm.QcmEntity qcmEntity) {
        int requestCode = ResourceRequest.createQcmEntityRequestCode(getQcm(), qcmEntity, 0, 0).getRequestCode();
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera(requestCode);
            return;
        } else {

            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Same flow as openCamera but with read permission and the code pair (1, 0), which the result
     * handlers resolve to the picture picker.
     */
    private void openPictureGallery(Qcm.QcmEntity qcmEntity) {
        int requestCode = ResourceRequest.createQcmEntityRequestCode(getQcm(), qcmEntity, 1, 0).getRequestCode();
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        } else
            MediaUtils.pickImage(this, requestCode);


    }

    /**
     * Code pair (0, 1) stands for recording audio. It needs write permission, and after a grant
     * onRequestPermissionsResult restarts the recorder.
     */
    private void openAudioRecorder(Qcm.QcmEntity qcmEntity) {
        int requestCode = ResourceRequest.createQcmEntityRequestCode(getQcm(), qcmEntity, 0, 1).getRequestCode();
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            MediaUtils.recordAudio(this, requestCode);
            return;
        } else {

            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Code pair (1, 1) stands for picking an audio file after read permission is granted.
     */
    private void openAudioGallery(Qcm.QcmEntity qcmEntity) {
        int requestCode = ResourceRequest.createQcmEntityRequestCode(getQcm(), qcmEntity, 1, 1).getRequestCode();
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        } else
            MediaUtils.pickAudio(this, requestCode);

    }


    /**
     * Refreshes the question's audio controls when a link was applied.
     */
    private void openAudioURLInputDialog(final Qcm.QcmEntity qcmEntity) {
        openAudioURLInputDialog(qcmEntity, new CompletionListener<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
                if (result)
                    displayQuestionAudioOption();
            }
        });
    }

    private void openAudioURLInputDialog(final Qcm.QcmEntity qcmEntity, final CompletionListener<Boolean> completionListener) {
        String defVal = null;
        try {
            defVal = qcmEntity != null ? qcmEntity.getSoundUri() : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (defVal != null && !defVal.startsWith("http"))
            defVal = null;
        InputWebLinkDialog inputDialog = InputWebLinkDialog.show(getActivity(),
                R.drawable.ic_action_white_add_sound_10,
                getString(R.string.action_web_link),
                defVal,
                getString(R.string.prompt_add_photo_url),
                new CompletionListener<String>() {
                    @Override
                    public void onComplete(String result) {
                        if (!result.startsWith("http"))
                            result = "http://" + result;
                        if (result.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {

                            applyAudioOnQcmEntity(qcmEntity, result, completionListener);
                        } else {
                            if (completionListener != null)
                                completionListener.onComplete(false);
                            Snackbar.make(actionAddView, R.string.message_error_invalid_web_link, Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
        inputDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (completionListener != null)
                    completionListener.onComplete(false);
            }
        });

    }

    /**
     * Changes the controls only after a successful removal. The call that hides the adder is
     * followed by displayQuestionAudioOption, which sees the sound now cleared and shows the adder
     * again.
     */
    private void removeAudio(final Qcm.QcmEntity qcmEntity) {
        removeAudio(qcmEntity, new CompletionListener<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
                if (result) {
                    setAudioAdderEnable(false);
                    displayQuestionAudioOption();
                }
            }
        });
    }

    /**
     * Marks the sound path for deletion at commit, drops it from the pending list and clears the
     * entity's sound. Removing a sound added in this session therefore moves its path from pending
     * to release, so commit deletes it. Any exception, such as a null entity, gives the listener
     * false.
     */
    private void removeAudio(final Qcm.QcmEntity qcmEntity, CompletionListener<Boolean> completionListener) {
        boolean succeed = false;
        try {
            {
                String uri = qcmEntity.getSoundUri();
                if (!editionResourceToRelease.contains(uri))
                    editionResourceToRelease.add(uri);
                editionPendingResources.remove(uri);
                qcmEntity.setSoundUri(null);
                if (questionAudioPlayerPresenter != null)
                    questionAudioPlayerPresenter.cancel();
            }
            succeed = true;
        } catch (Exception e) {
            e.printStackTrace();
            displayResEditionError(e, "sounds", qcmEntity);
        } finally {
            if (completionListener != null)
                completionListener.onComplete(succeed);
        }

    }


    /**
     * True while any resource has been added or removed since the last commit or rollback.
     */
    public boolean isQcmResourceChanged() {
        return !editionPendingResources.isEmpty() || !editionResourceToRelease.isEmpty();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array (an interrupted request) is treated as a denial. The action
        // to resume is picked by the channel and resource type in the request code.
        if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            // The same request code is passed on to the started activity, so onActivityResult
            // decodes the same target, index and resource type.
            ResourceRequest resourceRequest = ResourceRequest.fromRequestCode(requestCode);
            int channel = resourceRequest.channel;
            switch (channel) {
                case 0:
                    if (resourceRequest.resourceType == 1)
                        MediaUtils.recordAudio(this, requestCode);
                    else
                        startCamera(requestCode);
                    break;
                case 1:
                    if (resourceRequest.resourceType == 1)
                        MediaUtils.pickAudio(this, requestCode);
                    else
                        MediaUtils.pickImage(this, requestCode);
                    break;
            }
        } else {
            // Every denied or interrupted request shows the same snackbar, whatever kind of media
            // was asked for.
            Snackbar.make(actionAddPicture, R.string.message_permission_denied_cant_edit_picture, Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    })
                    .show();


        }

    }

    private void startCamera(int requestCode) {
        String flush = MediaUtils.captureImageFromFragmentNamed(this, requestCode, null);
        picture.setContentDescription("file://" + flush);
    }

    /**
     * Handles only RESULT_OK results and routes them by resource type and channel. A result code
     * of 0 is RESULT_CANCELED and shows the cancelled message; any other code shows the
     * unexpected-error message.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            ResourceRequest resourceRequest = ResourceRequest.fromRequestCode(requestCode);

            if (resourceRequest.resourceType == 0) {
                if (resourceRequest.channel == 0) {
                    // The camera result is applied after a 500 delay through picture.postDelayed,
                    // using the path stored in startCamera. If the picture view is null, nothing
                    // is applied.
                    applyPictureOnRequestTarget(picture.getContentDescription() + "", resourceRequest, 500);
                } else if (resourceRequest.channel == 1) {
                    final Uri fileUri = data.getData();
                    String path = FileUtils.getPath(getActivity(), fileUri);
                    if (path == null) {
                        path = fileUri.toString();
                    } else
                        path = "file://" + path;
                    applyPictureOnRequestTarget(path, resourceRequest);
                }
            } else if (resourceRequest.resourceType == 1) {
                handleAudioResult(data, resourceRequest);
            }
        } else if (resultCode == 0) {
            Snackbar.make(actionAddPicture, R.string.message_canceled, Snackbar.LENGTH_LONG).setAction("Action", null).show();
        } else {
            Snackbar.make(actionAddPicture, R.string.message_unexpected_error, Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }

    }

    /**
     * Recorded and picked audio both arrive as the intent's data uri. A missing intent gives a
     * toast and no change.
     */
    private void handleAudioResult(Intent data, ResourceRequest resourceRequest) {

        if (data == null) {
            Toast.makeText(getActivity(), R.string.message_something_gone_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        applyAudioOnRequestTarget(data.getData().toString(), resourceRequest);
    }


    /**
     * The cropped bitmap is written over the question image only when the snackbar times out.
     * Pressing undo ends with DISMISS_EVENT_ACTION, not a timeout, so nothing is written and the
     * stored picture is shown again. A write failure is passed to notifyResourceWritingFailure.
     */
    private void notifyQuestionPictureCropped(final Bitmap croppedBitmap) {
        Snackbar.make(actionCrop, R.string.message_cropping_succeed, BaseTransientBottomBar.LENGTH_LONG)
                .setAction(R.string.action_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        displayQuestionPicture();
                    }
                }).addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                if (event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_TIMEOUT) {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // The quality argument has no effect for PNG, which is lossless.
                    croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    try {
                        getQuestionResEditor().getImageResEntry().
                                write(new ByteArrayInputStream(outputStream.toByteArray()));
                    } catch (IOException e) {
                        e.printStackTrace();
                        notifyResourceWritingFailure(e);

                    }
                }
            }
        });
    }

    /**
     * Name under which the entity's resource is stored in the given catalog, built by MediaUtils
     * from the qcm, the entity and the source uri.
     */
    private String getQcmEntityResourceName(Qcm.QcmEntity qcmEntity, String catalog, String resUri) {
        return MediaUtils.generateEntityName(getQcm(), qcmEntity, catalog, resUri);
    }

    /**
     * Runs the two-argument form after the given delay on the picture view's queue. When the
     * picture view is null the request is dropped.
     */
    private void applyPictureOnRequestTarget(final String pictureUri, final ResourceRequest resourceRequest, int delay) {
        if (picture != null)
            picture.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyPictureOnRequestTarget(pictureUri, resourceRequest);
                }
            }, delay);
    }

    /**
     * Finds the target entity from the request's target and index. Only target 0 updates this
     * page: the question preview is shown on success and hidden, with cropping turned off, on
     * failure. Any other target shows the error toast whatever the result.
     */
    private void applyPictureOnRequestTarget(String pictureUri, final ResourceRequest resourceRequest) {
        Qcm.QcmEntity qcmEntity = MediaUtils.resolveEntity(new QcmLocation(0, resourceRequest.target, resourceRequest.index, resourceRequest.resourceType), getQcm());

        applyPictureOnQcmEntity(qcmEntity, pictureUri, new CompletionListener<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
                if (resourceRequest.target == 0) {
                    if (result) {
                        displayQuestionPicture();
                    } else {
                        picture.setVisibility(View.GONE);
                        setCropperEnable(false);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.message_unexpected_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stores the picture and removes the memory-cache entry under the returned name, so a stale
     * bitmap cached under that name is not shown. IllegalArgumentException, which putResource
     * throws for a null uri, means nothing was picked. The listener always gets the outcome from
     * the finally block.
     */
    private void applyPictureOnQcmEntity(final Qcm.QcmEntity qcmEntity, String pictureUri, CompletionListener<Boolean> completionListener) {
        boolean succeed = false;
        try {
            String resName = putAsQcmEntityResource(qcmEntity, "images", pictureUri);
            newResImageLoader().getMemoryCache().remove(resName);
            succeed = true;
        } catch (IOException e) {
            Toast.makeText(getContext(), R.string.message_something_gone_wrong, Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException e) {
            Toast.makeText(getActivity(), R.string.message_no_picture_selected, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.message_something_gone_wrong, Toast.LENGTH_SHORT).show();
            DialogFactory.showMessage(getActivity(), R.drawable.ic_action_white_warning, getString(R.string.title_error), getString(R.string.message_something_gone_wrong));
            e.printStackTrace();
        } finally {
            if (completionListener != null) {
                completionListener.onComplete(succeed);
            }
        }
    }

    /**
     * Same delayed form as for pictures, also posted on the picture view.
     */
    private void applyAudioOnRequestTarget(final String audioUri, final ResourceRequest resourceRequest, int delay) {
        if (picture != null)
            picture.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyAudioOnRequestTarget(audioUri, resourceRequest);
                }
            }, delay);
    }

    /**
     * Only target 0 refreshes the question's audio controls; other targets get the error toast.
     */
    private void applyAudioOnRequestTarget(String audioUri, final ResourceRequest resourceRequest) {
        Qcm.QcmEntity qcmEntity = MediaUtils.resolveEntity(new QcmLocation(0, resourceRequest.target, resourceRequest.index, resourceRequest.resourceType), getQcm());

        applyAudioOnQcmEntity(qcmEntity, audioUri, new CompletionListener<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
                if (resourceRequest.target == 0) {
                    if (result) {
                        displayQuestionAudioOption();
                    } else {
                        setAudioAdderEnable(false);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.message_unexpected_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stores the sound in the "sounds" catalog. On success the listener gets true, and on any
     * failure it gets false after a toast. A null uri also switches the controls to player mode.
     */
    private void applyAudioOnQcmEntity(final Qcm.QcmEntity qcmEntity, String audioUri, CompletionListener<Boolean> completionListener) {
        boolean succeed = false;
        try {
            putAsQcmEntityResource(qcmEntity, "sounds", audioUri);
            succeed = true;
        } catch (IOException e) {
            Toast.makeText(getContext(), R.string.message_something_gone_wrong, Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException e) {
            setAudioAdderEnable(false);
            Toast.makeText(getActivity(), R.string.message_no_media_selected, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.message_something_gone_wrong, Toast.LENGTH_SHORT).show();
            DialogFactory.showMessage(getActivity(), R.drawable.ic_action_white_warning, getString(R.string.title_error), getString(R.string.message_something_gone_wrong));
        } finally {
            if (completionListener != null) {
                completionListener.onComplete(succeed);
            }
        }
    }


    /**
     * Paths to delete from the project at commit. putResource takes a path back out, so a resource
     * that is removed and then stored again is kept.
     */
    List<String> editionResourceToRelease = new ArrayList<>();
    /**
     * Paths newly created in this session. deletePendingResource deletes them to roll back, and
     * commit forgets them so they are kept.
     */
    List<String> editionPendingResources = new ArrayList<>();

    /**
     * Resolves the entity's resource editor and the name for the new entry, then stores it.
     */
    private String putAsQcmEntityResource(Qcm.QcmEntity qcmEntity, String catalog, String resUri) throws IOException, IllegalArgumentException {
        QcmFile.ResEditor resEditor = getQcmEntityEditor(qcmEntity);
        String resName = getQcmEntityResourceName(qcmEntity, catalog, resUri);
        return putResource(resEditor, resName, catalog, resUri);
    }

    /**
     * Stores a resource from one of three sources. Web links are kept as links; "content" uris are
     * read through the ContentResolver; anything else is opened as a file. A null uri throws
     * IllegalArgumentException. Returns the path the editor reports for the stored entry.
     */
    private String putResource(QcmFile.ResEditor resEditor, String resName, String catalog, String resUri) throws IOException, IllegalArgumentException {
        if (resUri == null)
            throw new IllegalArgumentException("Given uri to flush can not be NULL");

        boolean onPendingResourceList;
        String lastResPath;
        if (resUri.startsWith("http://") || resUri.startsWith("https://")) {
            // A web link is kept as a link, not as a local entry, so it is never added to the
            // pending list.
            onPendingResourceList = true;
            lastResPath = resEditor.set(catalog, resUri);
        } else if (resUri.startsWith("content")) {
            Uri fileUri = Uri.parse(resUri);

            // Existence is checked before the write. For example, after removing the question
            // picture its path P stays on disk until commit. Picking a new picture with the same
            // name overwrites P, finds that P existed, leaves it off the pending list, and then
            // removes P from the release list, so neither commit nor rollback deletes the new
            // picture.
            onPendingResourceList = resEditor.getResEntry(catalog, resName).exists();
            InputStream in = getContext().getContentResolver().openInputStream(fileUri);
            lastResPath = resEditor.set(catalog, in, resName);
        } else {
            File file = FileIoInterface.create(resUri);

            onPendingResourceList = resEditor.getResEntry(catalog, resName).exists();
            FileInputStream in = new FileInputStream(file);
            lastResPath = resEditor.set(catalog, in, resName);
        }
        // only newly created entries are tracked as pending
        if (!onPendingResourceList) {
            if (!editionPendingResources.contains(lastResPath)) {
                editionPendingResources.add(lastResPath);
            }
        }
        // A path just written is no longer something to delete at commit.
        editionResourceToRelease.remove(lastResPath);
        return lastResPath;
    }


    /**
     * With a sound, shows the speaker icon, switches from the adder to the player and builds the
     * player. Without one, shows the add icon and the adder.
     */
    private void displayQuestionAudioOption() {
        if (!TextUtils.isEmpty(getEditingQuestion().getSoundUri())) {
            actionAddAudio.setImageResource(R.drawable.ic_action_dark_speaker_on);
            setAudioAdderEnable(false);
            prepareAudioPlayer();

        } else {
            actionAddAudio.setImageResource(R.drawable.ic_action_dark_add_sound);
            setAudioAdderEnable(true);
        }
    }

    /**
     * The MediaPlayer is created through a Callable that reads the question's sound uri when it is
     * called, so a sound changed later is still picked up. If building the player fails, the
     * player view is hidden.
     */
    private void prepareAudioPlayer() {
        final Qcm.Question question = getEditingQuestion();
        try {

            questionAudioPlayerPresenter = new AudioPlayerPresenter.Builder()
                    .setMediaPlayer(new Callable<MediaPlayer>() {
                        @Override
                        public MediaPlayer call() throws Exception {
                            return mediaPlayerProvider.getMediaPlayer(question.getSoundUri());
                        }
                    })
                    .setLooping(true)
                    .setSeekBarId(R.id.seekBar)
                    .setTogglePlayButtonId(R.id.actionButton)
                    .setPreparingIndicatorViewId(R.id.progressBar)
                    .setTargetView(audioPlayerView)
                    .create(getActivity());

        } catch (Exception e) {
            e.printStackTrace();
            if (audioPlayerView != null)
                audioPlayerView.setVisibility(View.GONE);
        }

    }

    /**
     * With an image uri, shows the preview, enables cropping and loads the image, centred inside
     * while loading and centre-cropped once loaded. Without one, hides the preview and shows the
     * add-photo icon.
     */
    private void displayQuestionPicture() {
        String questionImageUri = getEditingQuestion().getImageUri();

        if (!TextUtils.isEmpty(questionImageUri)) {

            actionAddPicture.setImageResource(R.drawable.ic_action_dark_take_photo);

            picture.setVisibility(View.VISIBLE);
            setCropperEnable(true);

            ImageLoader imageLoader = newResImageLoader();
            imageLoader.displayImage(questionImageUri, picture, new ImageLoader.LoadCallback() {
                @Override
                public boolean onLoad(ImageLoader.PhotoToLoad photoToLoad) {

                    photoToLoad.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    return false;
                }

                @Override
                public boolean onLoadSucceed(ImageLoader.PhotoToLoad photoToLoad, Bitmap bitmap) {

                    photoToLoad.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    picture.requestFocus();

                    // setMargins takes pixels, so these margins do not scale with screen density.
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.cardViewMediaPanel).getLayoutParams();
                    p.setMargins(14, 9, 8, 8);
                    findViewById(R.id.cardViewMediaPanel).setLayoutParams(p);
                    return false;
                }

                @Override
                public boolean onLoadError(ImageLoader.PhotoToLoad photoToLoad, Throwable throwable) {

                    // On a load error the media panel is made fully opaque and the image is fitted
                    // inside the view.
                    findViewById(R.id.layoutMediaPanel).setAlpha(1f);
                    if (photoToLoad.imageView != null) {
                        photoToLoad.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }
                    if (throwable != null)
                        throwable.printStackTrace();
                    return false;
                }

                @Override
                public void onLoadCompleted(ImageLoader.PhotoToLoad photoToLoad, boolean clean) {

                }
            });
        } else {
            picture.setVisibility(View.GONE);
            actionAddPicture.setImageResource(R.drawable.ic_action_dark_add_photo);
        }
    }

    /**
     * Builds a new loader bound to the editing project on each call, so it needs projectEditor.
     */
    private ImageLoader newResImageLoader() {

        ImageLoader imageLoader = AndroidQuasatro.newResImageLoader(getEditingProject());
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        // image quality follows the screen width in dp
        imageLoader.setImageQuality((int) (((size.x) / getResources().getDisplayMetrics().density)));
        return imageLoader;
    }


    /**
     * Shows the question picture again when a link was applied.
     */
    private void openPictureURLInputDialog(final Qcm.QcmEntity qcmEntity) {
        openPictureURLInputDialog(qcmEntity, new CompletionListener<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
                if (result)
                    if (result) {
                        displayQuestionPicture();
                    }
            }
        });
    }

    private void openPictureURLInputDialog(final Qcm.QcmEntity qcmEntity, final CompletionListener<Boolean> completionListener) {
        String defVal = null;
        try {
            defVal = qcmEntity != null ? qcmEntity.getImageUri() : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (defVal != null && !defVal.startsWith("http"))
            defVal = null;
        InputWebLinkDialog inputDialog = InputWebLinkDialog.show(getActivity(),
                R.drawable.ic_action_white_add_photo_10,
                getString(R.string.action_web_link),
                defVal,
                getString(R.string.prompt_add_photo_url),
                new CompletionListener<String>() {
                    @Override
                    public void onComplete(String result) {
                        if (!result.startsWith("http"))
                            result = "http://" + result;
                        if (result.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {

                            applyPictureOnQcmEntity(qcmEntity, result, completionListener);
                        } else {
                            if (completionListener != null)
                                completionListener.onComplete(false);
                            Snackbar.make(actionAddView, R.string.message_error_invalid_web_link, Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
        inputDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (completionListener != null)
                    completionListener.onComplete(false);
            }
        });

    }

    /**
     * Shows or hides the whole crop action layout.
     */
    private void setCropperEnable(boolean cropperEnable) {
        layoutActionCrop.setVisibility(cropperEnable ? View.VISIBLE : View.GONE);
    }

    /**
     * The adder and the player are shown one at a time, and the icon follows whichever is visible.
     */
    private void setAudioAdderEnable(boolean audioAdderEnable) {
        layoutActionAddAudio.setVisibility(audioAdderEnable ? View.VISIBLE : View.GONE);
        audioPlayerView.setVisibility(!audioAdderEnable ? View.VISIBLE : View.GONE);
        actionAddAudio.setImageResource(audioAdderEnable ? R.drawable.ic_action_dark_add_sound : R.drawable.ic_action_dark_speaker_on);
    }


    /**
     * After a successful removal, hides the preview and the crop action.
     */
    private void removePicture(final Qcm.QcmEntity qcmEntity) {
        removePicture(qcmEntity, new CompletionListener<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
                if (result) {

                    picture.setVisibility(View.GONE);

                    setCropperEnable(false);
                }
            }
        });
    }

    /**
     * Removes the image uri from the loader's memory and file caches, marks the path for deletion
     * at commit and drops it from the pending list, resets the icon and clears the uri. Any
     * exception, such as a null entity, gives the listener false.
     */
    private void removePicture(final Qcm.QcmEntity qcmEntity, CompletionListener<Boolean> completionListener) {
        boolean succeed = false;
        try {
            {
                String uri = qcmEntity.getImageUri();
                ImageLoader imageLoader = newResImageLoader();

                imageLoader.getMemoryCache().remove(uri);
                imageLoader.getFileCache().remove(uri);
                if (!editionResourceToRelease.contains(uri))
                    editionResourceToRelease.add(uri);
                editionPendingResources.remove(uri);
                actionAddPicture.setImageResource(R.drawable.ic_action_dark_add_photo);
                qcmEntity.setImageUri(null);
            }
            succeed = true;
        } catch (Exception e) {
            e.printStackTrace();
            displayResEditionError(e, "images", qcmEntity);
        } finally {
            if (completionListener != null)
                completionListener.onComplete(succeed);
        }

    }

    /**
     * Passes the call to the handler, so it needs the handler to exist.
     */
    @Override
    public void setInputEnable(boolean enable) {

        propositionEditionHandler.setInputEnable(enable);
    }


    /**
     * Does nothing without a view. Otherwise refills the page from the model and then refreshes
     * the handler's rows.
     */
    @Override
    public void refresh() {
        if (isDetached() || getView() == null)
            return;

        updateContent();

        propositionEditionHandler.refresh();
    }

    /**
     * Copies an empty model into the current qcm instead of replacing it, so the page keeps the
     * same object and that object keeps its place in the provider's list.
     */
    @Override
    public void reset() {
        renderWithModel(new Qcm());
        refresh();
    }

    /**
     * Replaces the model object itself and refills the page. Unlike renderWithModel, the old qcm
     * object is left unchanged.
     */
    public void render(Qcm qcm) {
        mQcm = qcm;
        refresh();
    }

    /**
     * Changes the current qcm in place. Its extras are cleared and filled from the model, and its
     * question and proposition list are set to the model's own objects.
     */
    public void renderWithModel(Qcm qcm) {
        getQcm().getExtras().clear();
        getQcm().putExtras(qcm.getExtras());
        getQcm().setQuestion(qcm.getQuestion());
        getQcm().setPropositions(qcm.getPropositions());
        refresh();
    }

    @Override
    public void setProposition(List<Qcm.Proposition> propositions) {
        propositionEditionHandler.setProposition(propositions);
    }

    @Override
    public void setPropositionStateChangeListener(PropositionStateChangeListener propositionStateChangeListener) {
        propositionEditionHandler.setPropositionStateChangeListener(propositionStateChangeListener);
    }

    @Override
    public List<Qcm.Proposition> getPropositions() {
        return propositionEditionHandler.getPropositions();
    }

    /**
     * Adds a field and, after a 500 delay, scrolls so the new last row is visible. For a ViewGroup
     * handler the offset comes from the last child's top relative to the scroll view and is also
     * sent as nested-scroll events, so nested-scroll parents see the same offset. Other handlers
     * just scroll toward the bottom.
     */
    @Override
    public void appendEditableField() {
        propositionEditionHandler.appendEditableField();
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (propositionEditionHandler instanceof ViewGroup) {
                    ViewGroup handlerGroup = (ViewGroup) propositionEditionHandler;
                    scrollView.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                    int scroll = ViewTools.findTopRelativeToParent(scrollView, handlerGroup.getChildAt(handlerGroup.getChildCount() - 1));
                    scrollView.setScrollY(scroll);
                    scrollView.dispatchNestedPreScroll(0, scroll, null, null);
                    scrollView.dispatchNestedScroll(0, 0, 0, scroll, null);
                    scrollView.stopNestedScroll();
                } else
                    scrollView.smoothScrollTo(0, scrollView.getBottom());
            }
        }, 500);
    }

    /**
     * Asks BuildTools whether the current qcm is valid, without touching the views.
     */
    public boolean isValid() {
        return BuildTools.isValid(getQcm());
    }

    /**
     * Trims only when there are more than one proposition. If exactly one remains and it is false,
     * it is validated at index 0 and set true, and the method reports a change. For example, if
     * trimming leaves a single false proposition, that proposition becomes true. Any exception
     * gives false.
     */
    public boolean trimPropositions() {
        try {
            Qcm qcm = getQcm();
            boolean trimmed = false;
            if (qcm.hasProposition() && qcm.getPropositions().size() > 1)
                trimmed = BuildTools.trimPropositions(qcm) > 0;
            if (qcm.getPropositions().size() == 1 && !qcm.getProposition(0).getTruth()) {
                BuildTools.validate(qcm, 0);
                qcm.getProposition(0).setTruth(true);
                return trimmed |= true;
            }
            return trimmed;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only when BuildTools.validate passes. On success the instruction is restored
     * and the label error cleared. Validation codes 1 and 123 mark the question label and scroll
     * to the top; other codes show a red warning and scroll to it. A trim is followed by handler
     * refreshes before and after validation, so the rows match the trimmed list.
     */
    public boolean validate() {
        boolean trimed = trimPropositions();
        if (isDetached()) {
            return false;
        }
        if (txt_qcm_label != null && instructionTextView != null) {
            if (trimed) {
                propositionEditionHandler.refresh();
            }
            try {
                BuildTools.validate(getQcm());
                if (txt_qcm_label != null && !isDetached()) {
                    displayEditingInstructionMessage();
                    txt_qcm_label.setError(null);
                }
                return true;
            } catch (BuildTools.ValidationException m) {
                m.printStackTrace();
                if (txt_qcm_label != null && !isDetached() && getActivity() != null && !getActivity().isFinishing()) {
                    if (m.getCode() == 1 || m.getCode() == 123) {
                        txt_qcm_label.setError(getActivity().getString(R.string.message_error_question_mal_formed));
                        scrollView.smoothScrollTo(0, 0);

                    } else {
                        displayEditingWaringMessage(m);
                        scrollView.smoothScrollTo(0, instructionTextView.getTop());
                        instructionTextView.setVisibility(View.VISIBLE);
                        txt_qcm_label.setError(null);
                    }

                }

            } finally {
                if (trimed) {
                    propositionEditionHandler.refresh();
                }
            }
        }

        return false;
    }

    /**
     * Rolls back new resources. Returns -1 when nothing is pending or there is no resource editor,
     * 0 when an exception occurs, and otherwise the count of paths the editor deleted. The finally
     * block clears the list on every path, including the -1 return.
     */
    public int deletePendingResource() {
        int count = 0;
        try {
            if (!editionPendingResources.isEmpty() && getQuestionResEditor() != null) {
                for (String path : editionPendingResources) {
                    count += getQuestionResEditor().deleteByPath(path) ? 1 : 0;
                }
            } else return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            editionPendingResources.clear();
        }
        return count;
    }

    /**
     * Deletes the resources marked for release, then forgets the pending ones, which keeps the new
     * resources.
     */
    public void commit() {

        deleteUselessResource();
        if (editionPendingResources != null) {
            editionPendingResources.clear();
        }
    }

    /**
     * Returns the live pending list, not a copy, so changes made by a caller affect commit and
     * rollback.
     */
    public List<String> getPendingResUriToAppend() {
        return editionPendingResources;
    }

    public List<String> getPendingResUriToDelete() {
        return editionResourceToRelease;
    }

    /**
     * Same counting as deletePendingResource (-1, 0 or the number deleted), applied to the release
     * list, which is always cleared afterwards.
     */
    public int deleteUselessResource() {
        int count = 0;
        try {
            if (!editionResourceToRelease.isEmpty() && getQuestionResEditor() != null) {

                for (String path : editionResourceToRelease) {
                    {
                        count += getQuestionResEditor().deleteByPath(path) ? 1 : 0;
                    }
                }
            } else return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            editionResourceToRelease.clear();
        }
        return count;
    }

    /**
     * Evaluates as size > 2 OR (first label non-empty AND the changed proposition is in the list).
     * For example, two propositions with an empty first label leave the instruction as it is.
     */
    @Override
    public void onPropositionStateChanged(List<Qcm.Proposition> propositions, Qcm.Proposition statedProposition, int source) {
        if (propositions.size() > 2 || !TextUtils.isEmpty(propositions.get(0).getLabel()) && propositions.contains(statedProposition)) {
            displayEditingInstructionMessage();
        }
    }

    /**
     * Shows the type hint as a link, followed by the type title. The movement method catches the
     * "#details" click and opens the help dialog for the qcm's current type instead of following
     * the link.
     */
    private void displayEditingInstructionMessage() {
        instructionTextView.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
        instructionTextView.setText(Html.fromHtml("<a href=\"#details\">" + QcmTypeResources.getQcmTypeHint(getContext(), getQcm()) + "</a> : " + QcmTypeResources.getQcmTypeTitle(getContext(), getQcm())));
        instructionTextView.setVisibility(View.VISIBLE);
        instructionTextView.setMovementMethod(new LinkMovementMethod(new LinkMovementMethod.OnTextViewClickMovementListener() {
            @Override
            public void onLinkClicked(String link, LinkMovementMethod.LinkType type, String url) {
                if (mQcm != null)
                    showQcmTypeHelpDescriptionDialog(mQcm.getType());
            }

            @Override
            public void onLongClick(String link) {

            }
        }, getActivity()));
    }

    /**
     * Shows the validation warning in red in place of the instruction text.
     */
    private void displayEditingWaringMessage(BuildTools.ValidationException m) {
        instructionTextView.setTextColor(getResources().getColor(R.color.red_warning));
        instructionTextView.setText(QcmEditorTools.getEditingWarningMessage(getActivity(), m));
        instructionTextView.setVisibility(View.VISIBLE);
    }

    public MediaPlayerProvider getMediaPlayerProvider() {
        return mediaPlayerProvider;
    }

    public EditorHandler getProjectEditor() {
        return projectEditor;
    }

    /**
     * Needs projectEditor from onAttach.
     */
    public QcmFile getEditingProject() {
        return getProjectEditor().getEditingQcmFile();
    }

    /**
     * Each of these editor getters returns null when getResEditor finds no editor for this qcm.
     */
    public QcmFile.ResEditor getQuestionResEditor() throws QException {
        QcmFile.QcmResEditor resEditor = getResEditor();
        if (resEditor == null)
            return null;
        return resEditor.getQuestionResEditor();
    }

    public QcmFile.ResEditor getPropositionResEditor(int proposition) throws QException {
        QcmFile.QcmResEditor resEditor = getResEditor();
        if (resEditor == null) {
            return null;
        }
        return resEditor.getPropositionResEditor(proposition);
    }

    public QcmFile.ResEditor getCommentEditor(int index) throws QException {
        QcmFile.QcmResEditor resEditor = getResEditor();
        if (resEditor == null) {
            return null;
        }
        return resEditor.getCommentResEditor(index);
    }

    public QcmFile.ResEditor getQcmEntityEditor(Qcm.QcmEntity qcmEntity) throws QException {
        QcmFile.QcmResEditor resEditor = getResEditor();
        if (resEditor == null) {
            return null;
        }
        return resEditor.getEntityResEditor(qcmEntity);
    }

    /**
     * Searches the project's getZalmeRel() list for this qcm. A qcm that is not in that list has
     * no resource editor, so every entity editor is null for it.
     */
    public QcmFile.QcmResEditor getResEditor() throws QException {
        int index = getProjectEditor().getEditingQcmFile().getZalmeRel().indexOf(getQcm());
        if (index < 0)
            return null;
        return getProjectEditor().getEditingQcmFile().getQcmResEditor(index);
    }

    /**
     * False when there is no qcm; otherwise the qcm reports its own edited state.
     */
    public boolean hasBeenEdited() {
        return getQcm() != null && getQcm().hasBeenEdited();
    }

    /**
     * consulted turns true on the first requestFocus and stays true; focused follows requestFocus
     * and clearFocus.
     */
    boolean consulted = false;
    boolean focused = false;

    @Override
    public void requestFocus() {

        // Only the first focus request moves focus to the label and scrolls to the top; later
        // requests just set the flag.
        if (!consulted) {
            if (txt_qcm_label != null && scrollView != null) {
                txt_qcm_label.requestFocus();
                scrollView.smoothScrollTo(0, 0);
            }
        }
        consulted = true;
        focused = true;
    }

    @Override
    public void clearFocus() {
        focused = false;
        // Losing focus stops any playing question audio.
        if (questionAudioPlayerPresenter != null)
            questionAudioPlayerPresenter.cancel();
    }

    @Override
    public boolean hasFocus() {
        return focused;
    }

    /**
     * Pressing Done on the question label moves focus to the first proposition row. Returning
     * false lets the default Done handling run as well.
     */
    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (textView == txt_qcm_label) {
            if (i == EditorInfo.IME_ACTION_DONE) {
                if (propositionEditionHandler instanceof PropositionEditableRecycleView) {
                    ((PropositionEditableRecycleView) propositionEditionHandler).requestChildFocus(0);
                }
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses question audio when the page pauses.
        if (questionAudioPlayerPresenter != null)
            questionAudioPlayerPresenter.pausePlaying();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the handler means onViewCreated builds a new one if this instance creates a
        // view again.
        propositionEditionHandler = null;
    }

    PropositionAdapter.OnItemViewClickListener mPropositionEditionHandlerItemViewClick = new PropositionAdapter.OnItemViewClickListener() {
        @Override
        public boolean onItemViewClick(View view, PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition item, int position) {
            // A picture click is passed on as an "append_media" signal for "images", and counts as
            // handled only when the dispatch returns false. An audio click opens the player only
            // when its "sounds" signal dispatch returns true, and is always handled.
            if (view == holder.picture) {
                return !EventDispatcher.getInstance().dispatchEvent("editor.signal", "append_media", "images", item);
            } else if (view.getId() == R.id.audio) {
                if (EventDispatcher.getInstance().dispatchEvent("editor.signal", "append_media", "sounds", item))
                    AudioPlayerDialog.show(getActivity(), getMediaPlayerProvider(), item.getSoundUri());
                return true;
            }
            return false;
        }
    };

    PropositionAdapter.OnItemViewLongClickListener mPropositionEditionHandlerItemViewLongClick = new PropositionAdapter.OnItemViewLongClickListener() {
        @Override
        public boolean onItemViewLongClick(View view, PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition item, int position) {
            // A long press on a picture or audio item gives a short vibration and opens a preview
            // of that item's media.
            if (view.getId() == R.id.picture) {
                ToolKits.Hardware.vibrate(getActivity(), 45);
                PictureDialog.show(getActivity(), newResImageLoader(), item.getImageUri());
            } else if (view.getId() == R.id.audio) {
                ToolKits.Hardware.vibrate(getActivity(), 45);
                AudioPlayerDialog.show(getActivity(), getMediaPlayerProvider(), item.getSoundUri());
            }
            return false;
        }
    };

    private void displayResEditionError(Exception e, String catalog, Qcm.QcmEntity qcmEntity) {
    }

    private void notifyResourceWritingFailure(Throwable e) {

    }



}
