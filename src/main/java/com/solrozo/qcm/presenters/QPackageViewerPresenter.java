/*
 * Shows one QPackage's summary (title, description, dates, main icon, knowledge level, subject,
 * author, rating policy and config properties) in views found under a base view, and opens detail
 * dialogs when those views are clicked. update(QPackage) is the central path: it cancels pending
 * delayed UI work, stores the package, fills each area through the private updateQP* helpers and
 * then tells the optional EventListener the view changed. The listener can also take over clicks
 * and config-item clicks before the default dialogs run. The constructor subscribes to the
 * QContentHandler so that onEvent redraws the dates when the shown package's URI is reported, and
 * destroy() ends that subscription. Images come from loaders built by the handler, with the
 * quality set from screen size or dimension resources.
 */
package com.solrozo.qcm.presenters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.engines.QContentHandler;
import com.android.quasatro.core.entities.Property;
import com.android.quasatro.core.interfaces.MarksPolicyDefinition;
import com.android.qmaker.core.uis.adapters.PropertyAdapter;
import com.android.qmaker.core.uis.dialogs.PictureDialog;
import com.android.qmaker.core.uis.utils.SpaceItemDecoration;
import com.android.qmaker.core.uis.views.ViewTools;
import com.android.qmaker.core.utils.QPImageLoader;
import com.android.qmaker.core.utils.RoundImageLoadCallback;
import com.android.qmaker.exercise.interfaces.QpackageHolder;
import com.solrozo.qcm.R;
import com.solrozo.qcm.dialogs.DialogFactory;
import com.solrozo.qcm.dialogs.KnowledgeLevelDialog;
import com.solrozo.qcm.dialogs.MessageDialog;
import com.solrozo.qcm.dialogs.SubjectDialog;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.ToolKits;

import istat.android.base.tools.Bitmaps;
import istat.android.base.utils.ImageLoader;
import istat.android.base.utils.PayLoad;

/**
 * Acts as the click listener for the summary views, as a package-event listener on the handler, as
 * the item listener of the config property list, and as a QpackageHolder giving access to the
 * current package.
 */
public class QPackageViewerPresenter extends AbsPresenter<QPackage> implements View.OnClickListener, QContentHandler.QpackageEventListener, PropertyAdapter.ItemEventListener, QpackageHolder {
    /**
     * Limit in trimmed characters. A description of 300 or more characters is shortened to this
     * length and gets a visible read-more link, and a click on the description opens the full
     * text. A 299-character description is shown whole.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 300;

    /**
     * Main-looper handler used only for the delayed subject-description gravity change. update()
     * removes all of its pending callbacks so that a runnable queued for an earlier package never
     * restyles the new one.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    final QContentHandler qHandler;

    public final TextView textViewAuthorName;
    public final TextView textViewDescription;
    public final TextView textViewTitle;
    public final TextView textViewUpdateAt;
    public final TextView textViewCreateAt;

    public RecyclerView recyclerView;
    public final ImageView imageViewPicture;
    public final TextView textViewLevel;
    public final TextView textViewLevelDifficulty;
    public final TextView textViewMarkDefinition;
    public final TextView textViewReadMore;
    public final TextView buttonMainAction;


    public final TextView textViewSubjectDescription;
    public final TextView textViewSubjectTitle;
    public final ImageView imageViewSubjectIcon;
    public final ImageView imageViewMarksPolicyIcon;

    final View layoutSubject, layoutMarksPolicy, layoutKnowledgeLevel;
    protected PropertyAdapter qPackagePropertyAdapter;

    /**
     * Package currently shown. When it is null, the views show placeholders and onClick does
     * nothing.
     */
    QPackage qPackage;

    /**
     * Optional hooks for click interception and update notifications. Every use checks it for null
     * first.
     */
    EventListener eventListener;
    /**
     * Drawable shown when the package has no icon URI. A value of 0 or less leaves the image
     * view's current picture untouched.
     */
    private int emptyIconResource = R.drawable.ic_action_white_alphabet_q_comic_sans_ms;

    /**
     * Every id looked up here must exist under baseView. A missing view yields null, and the
     * listener setup below would then throw.
     */
    public QPackageViewerPresenter(FragmentActivity activity, View baseView, QContentHandler qHandler) {
        super(activity, baseView);
        this.qHandler = qHandler;
        textViewAuthorName = findViewById(R.id.textViewAuthor);
        textViewDescription = findViewById(R.id.textViewDescription);
        textViewTitle = findViewById(R.id.textViewTitle);
        textViewUpdateAt = findViewById(R.id.textViewUpdateAt);
        textViewCreateAt = findViewById(R.id.textViewCreateAt);

        recyclerView = findViewById(R.id.recycleView);
        imageViewPicture = findViewById(R.id.imageViewPicture);
        textViewLevel = findViewById(R.id.textViewLevel);
        textViewLevelDifficulty = findViewById(R.id.textViewLevelDifficulty);
        textViewMarkDefinition = findViewById(R.id.textViewMarkDefinition);
        textViewReadMore = findViewById(R.id.textViewReadMore);
        buttonMainAction = findViewById(R.id.buttonMainAction);


        textViewSubjectDescription = findViewById(R.id.txt_subject_description);
        textViewSubjectTitle = findViewById(R.id.txt_subject_title);
        imageViewSubjectIcon = findViewById(R.id.img_subject_icon);
        imageViewMarksPolicyIcon = findViewById(R.id.imageViewMarksPolicyIcon);

        layoutSubject = findViewById(R.id.layout_subject);
        layoutMarksPolicy = findViewById(R.id.layoutMarksPolicy);
        layoutKnowledgeLevel = findViewById(R.id.layoutKnowledgeLevel);

        // Filled by updateQPConfig. Its item clicks come back to onItemClicked through this
        // presenter.
        qPackagePropertyAdapter = new PropertyAdapter();
        qPackagePropertyAdapter.setEventListener(this);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(1, 1, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(qPackagePropertyAdapter);

        layoutSubject.setOnClickListener(this);
        layoutKnowledgeLevel.setOnClickListener(this);
        textViewAuthorName.setOnClickListener(this);
        buttonMainAction.setOnClickListener(this);

        textViewTitle.setOnClickListener(this);
        textViewAuthorName.setOnClickListener(this);
        textViewDescription.setOnClickListener(this);
        textViewReadMore.setOnClickListener(this);
        imageViewPicture.setOnClickListener(this);
        layoutMarksPolicy.setOnClickListener(this);

        // From here until destroy() or setQPackageUpdateWatcherEnable(false), the handler delivers
        // package events to onEvent.
        qHandler.registerQpackageEventListener(this);
    }


    @Override
    public void onEvent(QSystem system, int event, String uri, PayLoad p) {
        if (qPackage != null && uri.equals(qPackage.getUriString())) {
            updateDate(getQPackageSummary());
            notifyViewUpdated();
        }
    }

    /**
     * Passing false stops onEvent from redrawing. Passing true registers this presenter with the
     * handler again.
     */
    public void setQPackageUpdateWatcherEnable(boolean qPackageUpdateWatcherEnable) {
        if (qPackageUpdateWatcherEnable) {
            qHandler.registerQpackageEventListener(this);
        } else {
            qHandler.unRegisterQpackageEventListener(this);
        }
    }

    /**
     * Removes this presenter from the handler's listeners so that onEvent stops firing. Explicit
     * update() calls still work afterwards.
     */
    public void destroy() {
        qHandler.unRegisterQpackageEventListener(this);
    }

    /**
     * Uses the window's decor view as the base, so view ids are searched across the whole activity
     * window.
     */
    public QPackageViewerPresenter(FragmentActivity activity, QContentHandler qHandler) {
        this(activity, activity.getWindow().getDecorView(), qHandler);
    }

    public void setQPackagePropertyAdapter(PropertyAdapter qPackagePropertyAdapter) {
        // carry the items of the previous adapter over to the new one
        if (this.qPackagePropertyAdapter != null && !this.qPackagePropertyAdapter.isEmpty()) {
            qPackagePropertyAdapter.setItems(this.qPackagePropertyAdapter.getItems());
        }

        this.qPackagePropertyAdapter = qPackagePropertyAdapter;
        this.recyclerView.setAdapter(this.qPackagePropertyAdapter);
    }

    public PropertyAdapter getQPackagePropertyAdapter() {
        return qPackagePropertyAdapter;
    }

    public QContentHandler getQHandler() {
        return qHandler;
    }

    @Override
    public Context getContext() {
        // Prefers the activity as the context and falls back to the base view's context when the
        // activity is null.
        return activity != null ? activity : baseView.getContext();
    }

    public View getBaseView() {
        return baseView;
    }

    @Override
    protected <T extends View> T findViewById(int resId) {
        // Searches only inside the base view, which scopes every id lookup in the constructor to
        // that layout.
        return getBaseView().findViewById(resId);
    }

    @Override
    public void onClick(View view) {
        if (qPackage == null) return;
        final QSummary summary = qPackage.getSummary();
        boolean isHandled = false;
        if (eventListener != null)
            isHandled = eventListener.onClickActionView(view, qHandler, qPackage);

        if (!isHandled) {
            // A description click opens the full text only when isTextTooLarge holds, which is the
            // same case in which update() showed a shortened text and the read-more link.
            if (view.getId() == R.id.textViewAuthor)
                DialogFactory.showAuthoringDialog(activity, newResImageLoader(), qPackage);
            else if (view.getId() == R.id.textViewReadMore || (view.getId() == R.id.textViewDescription && isTextTooLarge(summary.getDescription())))
                MessageDialog.show((FragmentActivity) getContext(), getContext().getString(R.string.title_description), summary.getDescription());
            else if (view.getId() == R.id.layout_subject) {
                // With no subject set, the click is silently ignored.
                if (summary.getSubject() != null)
                    SubjectDialog.show((FragmentActivity) getContext(), newResImageLoader(), summary.getSubject());
            } else if (view.getId() == R.id.imageViewPicture) {
                // The picture dialog uses a loader whose quality comes from the screen height, and
                // it opens only when an icon URI exists.
                final String iconUri = summary.getIconUri();
                if (!istat.android.base.tools.TextUtils.isEmpty(iconUri)) {
                    PictureDialog.show(getContext(), newOptimizedImageLoader(), iconUri);
                }
            } else if (view.getId() == R.id.layoutKnowledgeLevel) {
                // The dialog shows getRecommendedLevel(), while update() fills the level views
                // from getLevel(); a null recommended level opens nothing.
                if (summary.getRecommendedLevel() != null) {
                    KnowledgeLevelDialog.show((FragmentActivity) getContext(), newResImageLoader(), summary.getRecommendedLevel());
                }
            }

        }
    }

    /**
     * Same as refresh(true): the package file is synced before the redraw.
     */
    public void refresh() {
        refresh(true);
    }

    /**
     * Only QcmFile packages are handled; a null package or any other type does nothing. When sync
     * is true, sync() runs first, then the listener's onRefresh receives the flag, and finally
     * update() redraws from the package.
     */
    public void refresh(boolean sync) {
        if (qPackage != null && qPackage instanceof QcmFile) {
            if (sync)
                ((QcmFile) qPackage).sync();
            notifyRefresh(sync);
            update(qPackage);
        }
    }

    /**
     * Replaces the listener before drawing, so the onViewUpdated call at the end of this update
     * already reaches the new listener. Passing null removes it.
     */
    public boolean update(QPackage q, EventListener listener) {
        this.eventListener = listener;
        return update(q);
    }


    @Override
    public boolean update(QPackage q) {
        // Cancels the 50 ms gravity runnable from an earlier updateQPSubject call before the new
        // subject is drawn.
        handler.removeCallbacksAndMessages(null);
        this.qPackage = q;
        if (q != null) {
            String subjectDescription = null;
            final QSummary summary = q.getSummary();
            textViewTitle.setText(ToolKits.toSentence(summary.getTitle(), ""));
            // An empty or null description clears textViewDescription and hides the read-more
            // link.
            if (istat.android.base.tools.TextUtils.isEmpty(summary.getDescription()) == false)
                subjectDescription = istat.android.base.tools.ToolKits.Word.beginByUpperCase(summary.getDescription());

            // Example: a 450-character description exceeds the limit, so it is trimmed, shortened
            // to 300 characters with shortWord, and read-more is made visible.
            if (istat.android.base.tools.TextUtils.isEmpty(subjectDescription) == false) {
                if (isTextTooLarge(subjectDescription)) {
                    subjectDescription = istat.android.base.tools.ToolKits.Word.shortWord(subjectDescription.trim(), MAX_DESCRIPTION_LENGTH);
                    textViewReadMore.setVisibility(View.VISIBLE);
                } else
                    textViewReadMore.setVisibility(View.GONE);

                textViewDescription.setText(subjectDescription);
            } else {
                textViewDescription.setText("");
                textViewReadMore.setVisibility(View.GONE);
            }

            // The remaining areas are drawn from the same summary. summary.getConfig() must be
            // non-null in this branch, because the rating-policy call reads its definition
            // directly.
            updateDate(summary);
            updateQPIcon(summary.getIconUri(), false);
            updateQPKnowledgeLevel(summary.getLevel());
            updateQPSubject(summary.getSubject());
            updateQPAuthor(summary.getAuthor());
            updateQPConfig(summary.getConfig());
            updateQPRatingPolicyDefinition(summary.getConfig().getRatingPolicyDefinition());
        } else {
            // Null package: text areas show "...", and the icon falls back to emptyIconResource
            // because the URI is null. The rating-policy and config helpers return early on null,
            // so the marks text and the property list keep what they showed before.
            textViewTitle.setText("...");
            textViewDescription.setText("...");
            updateDate(null);
            updateQPIcon(null, true);
            updateQPKnowledgeLevel(null);
            updateQPSubject(null);
            updateQPAuthor(null);
            updateQPConfig(null);
            updateQPRatingPolicyDefinition(null);
        }

        // Runs on both branches, so the listener is told after a clear as well as after a fill.
        notifyViewUpdated();

        // Always returns false, whatever was drawn.
        return false;
    }

    /**
     * Shared by update() and onEvent. Each date is prefixed with its localized label and formatted
     * by getDisplayDateTime; a null summary puts "..." in both views.
     */
    private void updateDate(QSummary summary) {
        if (summary == null) {
            textViewCreateAt.setText("...");
            textViewUpdateAt.setText("...");
        } else {
            textViewCreateAt.setText(getContext().getString(R.string.txt_created_at) + " " + com.android.quasatro.core.utils.ToolKits.getDisplayDateTime(summary.getCreatedAt()));
            textViewUpdateAt.setText(getContext().getString(R.string.txt_updated_at) + " " + com.android.quasatro.core.utils.ToolKits.getDisplayDateTime(summary.getUpdatedAt()));
        }
    }

    /**
     * Does nothing without a listener; otherwise it passes the base view, handler and current
     * package, which may be null.
     */
    private void notifyViewUpdated() {
        if (eventListener != null) {
            eventListener.onViewUpdated(getBaseView(), qHandler, qPackage);
        }
    }

    /**
     * Forwards the sync flag so the listener knows whether the file was re-synced before the
     * redraw.
     */
    private void notifyRefresh(boolean syncData) {
        if (eventListener != null) {
            eventListener.onRefresh(getBaseView(), qHandler, qPackage, syncData);
        }
    }

    public void refreshIcon() {
        refreshIcon(true);
    }

    /**
     * Needs a loaded package: getQPackageSummary() returns null otherwise, and reading its icon
     * URI would throw.
     */
    public void refreshIcon(boolean forceRefresh) {
        updateQPIcon(getQPackageSummary().getIconUri(), forceRefresh);
    }

    /**
     * An empty URI shows the fallback drawable at FIT_CENTER. Otherwise the icon is loaded with a
     * screen-width-based loader. With forceRefresh, that URI's file-cache and memory-cache entries
     * are removed first so the image is fetched again instead of served from cache.
     */
    private void updateQPIcon(String iconUri, boolean forceRefresh) {
        if (istat.android.base.tools.TextUtils.isEmpty(iconUri)) {
            if (emptyIconResource > 0) {
                imageViewPicture.setImageResource(emptyIconResource);
                imageViewPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        } else {
            ImageLoader imageLoader = newQIconImageLoader();
            if (forceRefresh) {
                imageLoader.getFileCache().remove(iconUri);
                imageLoader.getMemoryCache().remove(iconUri);
            }
            imageLoader.displayImage(iconUri, imageViewPicture, createMainPictureImageLoadCallback());
        }
    }

    /**
     * Takes effect the next time an empty icon URI is drawn; 0 disables the fallback.
     */
    public void setEmptyIconResource(int emptyIconResource) {
        this.emptyIconResource = emptyIconResource;
    }

    /**
     * Switches the main picture's scale type with the load state: CENTER_INSIDE while loading and
     * on error, so placeholder icons are not cropped, and CENTER_CROP once a bitmap arrives, so it
     * fills the view.
     */
    private ImageLoader.LoadCallback createMainPictureImageLoadCallback() {
        return new ImageLoader.LoadCallback() {
            @Override
            public void onLoadCompleted(ImageLoader.PhotoToLoad photoToLoad, boolean success) {

            }

            @Override
            public boolean onLoad(ImageLoader.PhotoToLoad photoToLoad) {
                photoToLoad.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                return false;
            }

            @Override
            public boolean onLoadSucceed(ImageLoader.PhotoToLoad photoToLoad, Bitmap b) {
                photoToLoad.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return false;
            }

            @Override
            public boolean onLoadError(ImageLoader.PhotoToLoad photoToLoad, Throwable e) {
                if (photoToLoad.imageView != null)
                    photoToLoad.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                if (e != null)
                    e.printStackTrace();

                return false;
            }
        };
    }

    /**
     * Null counts as not too large. Otherwise the trimmed length is compared, so surrounding
     * whitespace never pushes a text over the 300-character limit.
     */
    private boolean isTextTooLarge(String str) {
        return str != null && str.trim().length() >= MAX_DESCRIPTION_LENGTH;
    }

    public QSystem getQSystem() {
        return getQHandler().getSystem();
    }


    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Null when no package is loaded.
     */
    public String getQPackageUriString() {
        return getQPackage() != null ? getQPackage().getUriString() : null;
    }

    public QSummary getQPackageSummary() {
        if (qPackage == null) return null;
        return qPackage.getSummary();
    }

    /**
     * True only when a package is loaded and its summary has a non-empty icon URI.
     */
    public boolean hasMainPicture() {
        final QSummary compat = getQPackageSummary();
        return compat != null && istat.android.base.tools.TextUtils.isEmpty(compat.getIconUri()) == false;
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    /**
     * Null when no package is loaded.
     */
    public QSummary.Config getQPackageConfig() {
        final QSummary compat = getQPackageSummary();
        return compat == null ? null : compat.getConfig();
    }

    /**
     * Writes the definition into the loaded summary's config, redraws only the marks-policy area
     * and notifies the listener. A package must be loaded; nothing here saves the change.
     */
    public void applyRatingPolicyDefinition(RatingPolicyDefinition definition) {
        getQPackageSummary().getConfig().setRatingPolicyDefinition(definition);
        updateQPRatingPolicyDefinition(definition);
        notifyViewUpdated();
    }

    /**
     * Sets the subject on the loaded summary, redraws the subject area and notifies the listener;
     * a package must be loaded.
     */
    public void applySubject(Subject subject) {
        getQPackageSummary().setSubject(subject);
        updateQPSubject(subject);
        notifyViewUpdated();
    }

    /**
     * Sets the level on the loaded summary, redraws the level views and notifies the listener; a
     * package must be loaded.
     */
    public void applyKnowledgeLevel(KnowledgeLevel level) {
        getQPackageSummary().setKnowledgeLevel(level);
        updateQPKnowledgeLevel(level);
        notifyViewUpdated();
    }

    /**
     * Chooses the shown text in stages. For type "marks_policy_compat", the title is used as an id
     * in the marks-policy repository; a definition found there supplies the description, otherwise
     * the title is used. An empty result then falls back to the title, and an empty title to a
     * localized "no description" message. The icon comes from model.getIconUri().
     */
    private void updateQPRatingPolicyDefinition(RatingPolicyDefinition model) {
        if (model == null) return;
        try {
            String markDefinitionDescription = null;
            String iconUri = "2131231022";
            if (model != null) {
                markDefinitionDescription = model.getDescription();
                iconUri = model.getIconUri();
                if ("marks_policy_compat".equals(model.getType())) {
                    MarksPolicyDefinition definition = QcmMaker.editor().getMarksPolicyDefinitionRepository().findById(model.getTitle());
                    if (definition != null)
                        markDefinitionDescription = definition.getDescription();
                    else
                        markDefinitionDescription = model.getTitle();
                }
            }
            if (istat.android.base.tools.TextUtils.isEmpty(markDefinitionDescription))
                markDefinitionDescription = model.getTitle();

            if (istat.android.base.tools.TextUtils.isEmpty(markDefinitionDescription))
                markDefinitionDescription = getContext().getString(R.string.message_no_rating_policy_description);

            if (istat.android.base.tools.TextUtils.isEmpty(markDefinitionDescription) == false) {
                textViewMarkDefinition.setText(markDefinitionDescription);
            }
            // The loader resolves the icon relative to the current package. While loading and on
            // error it shows the round checker drawable, and it crops the image to a circle of
            // dialog_icon_size pixels.
            final ImageLoader imageLoader = qHandler.newResImageLoader(qPackage);
            imageLoader.setErrorIcon(R.drawable.ic_action_white_round_checker);
            imageLoader.setProgressIcon(R.drawable.ic_action_white_round_checker);
            final int circleSize = getResources().getDimensionPixelSize(R.dimen.dialog_icon_size);

            imageLoader.displayImage(iconUri, imageViewMarksPolicyIcon, new RoundImageLoadCallback(circleSize, loadCallback));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a description, the title is shown above the description in the smaller description
     * size. Without one, the title is hidden and its text moves into the description view,
     * centered in the larger knowledge-level size. A null subject shows "..." and the unspecified
     * label.
     */
    private void updateQPSubject(Subject subject) {
        if (subject != null) {
            String description = istat.android.base.tools.TextUtils.trim(subject.getDescription());

            final boolean hasValidationDescription = istat.android.base.tools.TextUtils.isEmpty(description) == false;
            final boolean hasValidentitle = istat.android.base.tools.TextUtils.isEmpty(subject.getTitle()) == false;

            // An empty title shows the localized "undefined" label, capitalized otherwise.
            textViewSubjectTitle.setText(hasValidentitle ? ToolKits.beginByUpperCase(subject.getTitle()) : getContext().getString(R.string.txt_undefined));
            if (hasValidationDescription) {
                if (hasValidentitle) {
                    textViewSubjectTitle.setVisibility(View.VISIBLE);
                    textViewSubjectDescription.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    // In the titled case the knowledge-level layout's padding is reset to 0,
                    // undoing the 6-pixel vertical padding set by the no-description branch.
                    layoutKnowledgeLevel.setPadding(0, 0, 0, 0);
                }

                ViewTools.setTextSize(textViewSubjectDescription, R.dimen.qsummary_description_sp);

                // The "." argument goes to toSentence only when the description has more than one
                // whitespace-separated word. For example, "basic algebra" splits into 2 parts and
                // gets it, while "algebra" splits into 1 and gets "".
                textViewSubjectDescription.setText(istat.android.base.tools.ToolKits.Word.toSentence(description, description.split("\\s").length > 1 ? "." : ""));
                // once laid out: center a single line, start-align multiple lines
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The 50 ms delay lets the TextView lay out the new text so that
                        // getLineCount() reflects it. update() cancels this runnable when another
                        // package arrives first.
                        final int gravity = textViewSubjectDescription.getLineCount() <= 1 ? Gravity.CENTER_HORIZONTAL : Gravity.START;
                        textViewSubjectDescription.setGravity(gravity | Gravity.CENTER_VERTICAL);
                    }
                }, 50);

            } else {
                textViewSubjectTitle.setVisibility(View.GONE);
                textViewSubjectDescription.setGravity(Gravity.CENTER);
                // Padding is in raw pixels, not dp.
                layoutKnowledgeLevel.setPadding(0, 6, 0, 6);
                ViewTools.setTextSize(textViewSubjectDescription, R.dimen.qsummary_knowledge_level_sp);

                if (hasValidentitle) {
                    textViewSubjectDescription.setText(subject.getTitle());
                } else {
                    textViewSubjectDescription.setText(getContext().getString(R.string.txt_undefined));
                }
            }


            // The subject icon uses the hard-bound book drawable while loading and on error, and
            // is cropped round at dialog_icon_size. The shared loadCallback sets its background.
            final ImageLoader imageLoader = newResImageLoader();
            imageLoader.setErrorIcon(R.drawable.ic_action_white_hard_bound_book);
            imageLoader.setProgressIcon(R.drawable.ic_action_white_hard_bound_book);
            final String iconUri = subject.getIconUri();
            final int circleSize = getResources().getDimensionPixelSize(R.dimen.dialog_icon_size);

            imageLoader.displayImage(iconUri, imageViewSubjectIcon, new RoundImageLoadCallback(circleSize, loadCallback));

        } else {
            textViewSubjectTitle.setText("...");
            textViewSubjectDescription.setText(R.string.txt_unspecified);
            textViewSubjectDescription.setGravity(Gravity.CENTER);
        }
    }

    /**
     * The difficulty display name is wrapped in parentheses, so a name D shows as "(D)". The
     * difficulty view is hidden when that name is empty or when no level is given, and any
     * exception is only logged.
     */
    private void updateQPKnowledgeLevel(KnowledgeLevel level) {
        try {
            if (level != null) {
                textViewLevel.setText(istat.android.base.tools.ToolKits.Word.beginByUpperCase(level.getTitle()));
                String difficultyStr = com.android.quasatro.core.utils.ToolKits.getDisplayName(getContext(), level.getDifficulty());

                if (!istat.android.base.tools.TextUtils.isEmpty(difficultyStr)) {
                    textViewLevelDifficulty.setText("(" + difficultyStr + ")");
                    textViewLevelDifficulty.setVisibility(View.VISIBLE);
                } else {
                    textViewLevelDifficulty.setVisibility(View.GONE);
                }
                return;
            } else {
                textViewLevel.setText(R.string.txt_unspecified);
                textViewLevelDifficulty.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null config leaves the current rows in place. Otherwise all rows are replaced by those
     * built from the config, and their extra keys drive onItemClicked.
     */
    private void updateQPConfig(QSummary.Config config) {
        if (config == null) return;

        qPackagePropertyAdapter.setItems(com.android.quasatro.core.utils.ToolKits.questionnaireConfigProperties(getContext(), config));
    }

    /**
     * A null author shows the anonymous label. Otherwise "created by: name" is shown, and if a
     * photo URI exists it is loaded without memory or file cache, then set as a round start
     * drawable. load() is used rather than displayImage because the bitmap goes into a compound
     * drawable, not an ImageView.
     */
    private void updateQPAuthor(Author author) {
        if (author == null) {
            textViewAuthorName.setText(getContext().getString(R.string.txt_anonymous_author));
        } else {
            textViewAuthorName.setText(getContext().getString(R.string.txt_create_by) + ": " + author.getDisplayName());
            final String photoUri = author.photoUri;
            final int iconSize = getResources().getDimensionPixelSize(R.dimen.app_bar_medium_height);
            // Quality is the app_bar_medium_height dimension converted from pixels to dp; for
            // example, 112 px at density 2.0 gives 56.
            int quality = (int) (iconSize / getResources().getDisplayMetrics().density);
            final ImageLoader imageLoader = newResImageLoader();

            imageLoader.setUseMemoryCache(false);
            imageLoader.setUseFileCache(false);
            imageLoader.setImageQuality(quality);


            if (istat.android.base.tools.TextUtils.isEmpty(photoUri) == false) {
                imageLoader.load(photoUri, new RoundImageLoadCallback() {
                    @Override
                    public boolean onLoadSucceed(ImageLoader.PhotoToLoad p, Bitmap b) {

                        try {
                            BitmapDrawable iconLeft = new BitmapDrawable(Bitmaps.getCroppedBitmap(b, 95));
                            Drawable iconRight = getContext().getResources().getDrawable(R.drawable.ic_action_inflate);
                            // The cropped photo goes at the start and the inflate icon at the end
                            // of the author text. The padding tweaks below shift the title and
                            // date views to line up with the added drawable and are in raw pixels.
                            textViewAuthorName.setCompoundDrawablesRelativeWithIntrinsicBounds(iconLeft, null, iconRight, null);
                            textViewAuthorName.setCompoundDrawablePadding(10);
                            textViewAuthorName.setPadding(14, 8, textViewAuthorName.getPaddingRight(), 8);

                            textViewCreateAt.setPadding(8, 0, 0, 0);
                            textViewUpdateAt.setPadding(8, 0, 0, 0);
                            textViewTitle.setPadding(2, 0, 0, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public void onItemClicked(View view, Property property, int position) {
        if (eventListener != null && eventListener.onClickQPackageConfigPropertyItemView(view, property, position))
            return;

        String title = "";
        String msg = "My hello description";

        switch (property.getExtra()) {
            case "totalQuestionCount":
                title = activity.getString(R.string.txt_qcm_conf_q_total) + " : " + property.value;
                msg = activity.getString(R.string.txt_qcm_conf_q_total_description);
                break;
            case "randomEnable":
                title = activity.getString(R.string.txt_qcm_conf_random_enable) + " : " + property.value;
                msg = activity.getString(R.string.txt_qcm_conf_random_enable_description);
                break;
            case "maxRandom":
                title = activity.getString(R.string.txt_qcm_conf_q_per_session) + " : " + property.value;
                msg = activity.getString(R.string.txt_qcm_conf_q_per_session_description);
                break;
            case "duration":
                title = activity.getString(R.string.txt_qcm_conf_duration) + " : " + property.value;
                msg = activity.getString(R.string.txt_qcm_conf_duration_description);
                break;
            case "language":
                title = activity.getString(R.string.txt_qcm_conf_language) + " : " + property.value;
                msg = activity.getString(R.string.txt_qcm_conf_language_description);
                break;
            case "showCorrectionEnable":
                title = activity.getString(R.string.txt_qcm_conf_show_correction) + " : " + property.value;
                msg = activity.getString(R.string.txt_qcm_conf_show_correction_description);
                break;
            case "smartChoiceEnable":
                title = activity.getString(R.string.txt_qcm_conf_q_smart_choice) + " : " + property.value;
                msg = activity.getString(R.string.txt_qcm_conf_q_smart_choice_description);
                break;
            case "codeVersion":
                title = activity.getString(R.string.txt_qcm_conf_code_version) + " : " + property.value;
                msg = activity.getString(R.string.txt_qcm_conf_code_version_description);
                break;
            case "buildToolsVersion":
                title = activity.getString(R.string.txt_qcm_conf_builder_version) + " : " + property.value;
                msg = activity.getString(R.string.txt_qcm_conf_builder_version_description);
                break;
        }

        MessageDialog.show(activity, R.drawable.ic_action_white_settings, title, msg, new String[]{activity.getString(R.string.action_ok)}, null);
    }

    /**
     * Needs a loaded package; otherwise getQPackage() is null and this throws.
     */
    public String getQPackageId() {
        return getQPackage().getSummary().getId();
    }

    /**
     * Redraws without syncing, which applies only to QcmFile packages, then evicts the icon URI
     * from both caches and blanks the image view last, so the view ends empty. A package must be
     * loaded.
     */
    public void removeIcon() {
        refresh(false);
        final ImageLoader imageLoader = newQIconImageLoader();
        final String iconUriString = getQPackageSummary().getIconUri();
        if (!istat.android.base.tools.TextUtils.isEmpty(iconUriString)) {
            imageLoader.getFileCache().remove(iconUriString);
            imageLoader.getMemoryCache().remove(iconUriString);
        }
        imageViewPicture.setImageDrawable(null);
    }

    /**
     * Clears only the memory caches of the icon and resource loaders; file caches stay. It returns
     * false in every case, and with no package it clears nothing.
     */
    public boolean clearCache() {
        try {
            if (getQPackageSummary() == null) return false;

            final ImageLoader imageLoader = newQIconImageLoader();
            imageLoader.clearMemoryCache();

            newResImageLoader().clearMemoryCache();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * In the two boolean hooks, returning true skips the presenter's default dialog for that
     * click.
     */
    public interface EventListener {
        boolean onClickQPackageConfigPropertyItemView(View view, Property property, int position);

        boolean onClickActionView(View v, QContentHandler handler, QPackage q);

        void onRefresh(View view, QContentHandler handler, QPackage qPackage, boolean syncData);

        void onViewUpdated(View view, QContentHandler handler, QPackage qPackage);
    }

    /**
     * Shared by the subject and marks-policy icon loads through RoundImageLoadCallback. While
     * loading, the view gets the padded no-stroke round background. When loading ends, it gets the
     * stroked round background only on success with a URL that is not all digits; a digits-only
     * URL keeps the no-stroke one.
     */
    ImageLoader.LoadCallback loadCallback = new ImageLoader.LoadCallback() {
        @Override
        public boolean onLoad(ImageLoader.PhotoToLoad p) {
            p.imageView.setBackgroundResource(R.drawable.shape_round_no_stroke_subject_icon_pd_15);
            return false;
        }

        @Override
        public boolean onLoadSucceed(ImageLoader.PhotoToLoad p, Bitmap b) {
            return false;
        }

        @Override
        public boolean onLoadError(ImageLoader.PhotoToLoad p, Throwable e) {
            return false;
        }

        @Override
        public void onLoadCompleted(ImageLoader.PhotoToLoad p, boolean success) {
            p.imageView.setBackgroundResource(success && !TextUtils.isDigitsOnly(p.url) ? R.drawable.shape_round_subject_icon : R.drawable.shape_round_no_stroke_subject_icon_pd_15);
        }
    };

    @Override
    public boolean update(Object... values) {
        return update(qPackage);
    }

    @Override
    public <T extends QPackage> T getQPackage() {
        return (T) qPackage;
    }

    /**
     * Plain loader built by the handler with no package context.
     */
    public ImageLoader newImageLoader() {
        return qHandler.newImageLoader();
    }

    /**
     * Loader that resolves resources against the current package, which may be null.
     */
    public ImageLoader newResImageLoader() {
        return qHandler.newResImageLoader(qPackage);
    }

    public QPImageLoader newQPackageImageLoader() {
        return qHandler.newQPackageImageLoader();
    }

    /**
     * Sets quality to the screen width in dp; for example, 1080 px at density 3.0 gives 360. Used
     * for the main icon and its cache evictions.
     */
    public ImageLoader newQIconImageLoader() {
        ImageLoader imageLoader = newResImageLoader();

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        int quality = (int) (size.x / getResources().getDisplayMetrics().density);
        imageLoader.setImageQuality(quality);
        return imageLoader;
    }

    /**
     * Same as the icon loader but uses the screen height; for example, 2340 px at density 3.0
     * gives 780. Used for the full-picture dialog.
     */
    public ImageLoader newOptimizedImageLoader() {
        ImageLoader imageLoader = newResImageLoader();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        int quality = (int) (size.y / getResources().getDisplayMetrics().density);
        imageLoader.setImageQuality(quality);
        return imageLoader;
    }
}
