/*
 * Shows one package's summary in a view tree and sends taps on those views to dialogs or to a
 * listener. The summary covers title, description, dates, icon, knowledge level, subject, author,
 * config properties and rating policy. bindPackage is the main entry point: it drops pending
 * delayed work, stores the package, runs one bind helper per section, then reports an edit to the
 * listener. The listener may claim card taps and property taps by returning true; otherwise the
 * holder opens its own dialogs. Image loads use loaders built from the current package, so a
 * package should be bound before icons are refreshed. The constructor registers the holder with
 * the engine, and it stays registered until unregister is called.
 */
package app.summary;

import app.adapter.PropertyAdapter;

import app.dialog.ImageViewer;

import app.util.PictureCache;
import app.util.ScaledImageListener;
import app.util.CommonUtils;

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

import res.Dimensions;
import res.Drawables;
import res.Ids;
import res.Strings;

import com.android.quasatro.core.entities.Property;
import com.android.quasatro.core.uis.views.QuasatroViewUtils;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.interfaces.MarksPolicyDefinition;
import com.quasatro.core.io.QFile;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.quasatro.core.utils.ToolKits;

import app.dialogs.AuthorContributionDialog;
import app.dialogs.AuthorDialog;
import app.dialogs.QcmDialogs;
import app.dialogs.SubjectDetailsDialog;
import app.dialogs.LevelIconDialog;
import app.dialogs.MessageDialog;

import app.exercise.callbacks.PackageProvider;

import app.qcm.ui.MediaUtils;

import ui.decor.GridSpacingItemDecoration;

import app.util2.BitmapScaler;
import app.util2.StringUtils;
import app.util2.StringUtils2;

import app.events2.ImageLoader;
import app.events2.Arguments;

import app.core.QEngine;
import app.core.QuasatroApp;

import design.Dimens;

/**
 * Plays four roles: click handler for its own views, engine listener for file events, click
 * handler for the config property list, and provider of the bound package.
 */
public class PackageSummaryHolder extends FragmentViewHolder implements View.OnClickListener, QEngine.EngineListener, PropertyAdapter.OnPropertyClickListener, PackageProvider {
    /**
     * Found by id in the constructor, and several get click listeners there at once, so the item
     * view must contain those ids.
     */
    public final TextView titleView, authorView, updatedView, levelView, subjectTitleView, subjectDescView, levelDifficultyView,
            expandView, descriptionView, createdView, policyView, configView;
    public final ImageView iconView, subjectIconView, policyIconView;
    public RecyclerView recyclerView;
    final View moreRow;
    final View levelRow;
    final View subjectRow;
    /**
     * Engine that builds the image loaders and delivers onEvent2; the holder registers with it in
     * the constructor.
     */
    final QEngine controller;
    protected PropertyAdapter adapter;
    /**
     * Package shown now; null means placeholder state, and getSummary, onClick and the loaders all
     * read it.
     */
    QPackage pack;
    /**
     * Set only through bind; when null, every tap falls through to the holder's own dialogs.
     */
    PackageSummaryListener listener;
    /**
     * Main-thread handler for the delayed gravity update in bindSubject; bindPackage clears it so
     * a callback from an earlier binding cannot restyle the new one.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shown when the package has no icon uri; loadIcon applies it only when it is above zero, so
     * setting 0 leaves the icon view as it was.
     */
    private int placeholderRes = Drawables.defaultIcon;
    /**
     * Shared by the subject and rating policy icon loads: the plain background is set when a load
     * starts. When it finishes, the loaded background is used only if the load succeeded and the
     * uri is not made only of digits.
     */
    ImageLoader.ImageLoadListener imageCallback = new ImageLoader.ImageLoadListener() {
        @Override
        public boolean onLoaded(ImageLoader.ImageLoadTarget target, Bitmap resource) {
            return false;
        }

        @Override
        public void onComplete(ImageLoader.ImageLoadTarget target, boolean success) {
            target.imageView.setBackgroundResource(success && !TextUtils.isDigitsOnly(target.uri) ? Drawables.iconBackgroundLoaded : Drawables.iconBackground);
        }

        @Override
        public boolean onLoadFailed(ImageLoader.ImageLoadTarget target, Throwable e) {
            return false;
        }

        @Override
        public boolean onStart(ImageLoader.ImageLoadTarget target) {
            target.imageView.setBackgroundResource(Drawables.iconBackground);
            return false;
        }
    };

    /**
     * Uses the activity's decor view as the item view, so ids are searched across the whole
     * window.
     */
    public PackageSummaryHolder(FragmentActivity fragment, QEngine controller) {
        this(fragment, fragment.getWindow().getDecorView(), controller);
    }

    /**
     * super runs first so findView has an item view. The adapter is attached before any bind fills
     * it, and engine registration comes last.
     */
    public PackageSummaryHolder(FragmentActivity fragment, View itemView, QEngine controller) {
        super(fragment, itemView);
        this.controller = controller;
        this.authorView = (TextView) findView(Ids.author);
        this.descriptionView = (TextView) findView(Ids.description);
        this.titleView = (TextView) findView(Ids.title);
        this.updatedView = (TextView) findView(Ids.updatedAt);
        this.createdView = (TextView) findView(Ids.createdAt);
        this.recyclerView = (RecyclerView) findView(Ids.properties);
        this.iconView = (ImageView) findView(Ids.icon);
        this.levelView = (TextView) findView(Ids.level);
        this.levelDifficultyView = (TextView) findView(Ids.levelDifficulty);
        this.policyView = (TextView) findView(Ids.ratingPolicy);
        this.expandView = (TextView) findView(Ids.expand);
        this.configView = (TextView) findView(Ids.config);
        this.subjectDescView = (TextView) findView(Ids.subjectDescription);
        this.subjectTitleView = (TextView) findView(Ids.subjectTitle);
        this.subjectIconView = (ImageView) findView(Ids.subjectIcon);
        this.policyIconView = (ImageView) findView(Ids.ratingPolicyIcon);
        this.subjectRow = findView(Ids.subjectRow);
        this.moreRow = findView(Ids.moreRow);
        this.levelRow = findView(Ids.levelRow);

        // Taps on config property rows come back to onItemClick.
        this.adapter = new PropertyAdapter();
        adapter.setOnItemClickListener(this);

        // Single-column list with spacing between rows and default change animations.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 1, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        subjectRow.setOnClickListener(this);
        levelRow.setOnClickListener(this);
        authorView.setOnClickListener(this);
        configView.setOnClickListener(this);
        titleView.setOnClickListener(this);
        authorView.setOnClickListener(this);
        descriptionView.setOnClickListener(this);
        expandView.setOnClickListener(this);
        iconView.setOnClickListener(this);
        moreRow.setOnClickListener(this);
        // Pair with unregister() to stop receiving onEvent2 for this holder.
        controller.addListener(this);
    }

    /**
     * A null summary shows "..." in both date views; otherwise each view gets its localized label
     * followed by the formatted date.
     */
    private void bindSummaryDates(QSummary summary) {
        if (summary == null) {
            createdView.setText("...");
            updatedView.setText("...");
        } else {
            createdView.setText(getContext().getString(Strings.createdAt) + " " + CommonUtils.parseDateTime(summary.getCreatedAt()));
            updatedView.setText(getContext().getString(Strings.updatedAt) + " " + CommonUtils.parseDateTime(summary.getUpdatedAt()));

        }
    }

    /**
     * A null author shows the no-author text and loads no photo. Otherwise the text is set first
     * and the photo is fetched only for a non-empty uri. The requested size is the pixel dimension
     * divided by screen density, e.g. 96 px at density 2.0 gives 48.
     */
    private void bindAuthor(Author author) {
        if (author == null) {
            authorView.setText(getContext().getString(Strings.noAuthor));
        } else {
            authorView.setText(getContext().getString(Strings.author) + ": " + author.getDisplayName());

            String url = author.photoUri;
            int size = (int) (getResources().getDimensionPixelSize(Dimensions.authorPhotoSize) / getResources().getDisplayMetrics().density);
            ImageLoader loader = createIconRequest();
            loader.setCropEnabled(false);
            loader.setFadeEnabled(false);
            loader.setSize(size);


            if (!StringUtils.isEmpty(url)) {
                loader.fetch(url, new ScaledImageListener() {
                    @Override
                    public boolean onLoaded(ImageLoader.ImageLoadTarget target, Bitmap resource) {
                        try {
                            BitmapDrawable drawable = new BitmapDrawable(BitmapScaler.scale(resource, 95));
                            Drawable badgeDrawable = getContext().getResources().getDrawable(Drawables.authorBadge);

                            authorView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, badgeDrawable, null);
                            authorView.setCompoundDrawablePadding(10);

                            authorView.setPadding(16, 8, authorView.getPaddingRight(), 8);
                            createdView.setPadding(8, 0, 0, 0);
                            updatedView.setPadding(8, 0, 0, 0);
                            titleView.setPadding(2, 0, 0, 0);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return false;
                    }
                });
            }
        }
    }

    /**
     * A null config returns early, so the property list keeps the items it already held.
     */
    private void bindConfig(QSummary.Config config) {
        if (config == null)
            return;

        adapter.setItems(CommonUtils.getConfigProperties(getContext(), config));
    }

    /**
     * An empty uri shows the placeholder (when one is set) fitted to center. Otherwise a loader
     * sized to the screen width is used. When the flag is true, the uri is first removed from the
     * memory and disk caches so a file changed at the same uri is read again.
     */
    private void loadIcon(String uri, boolean androidMode) {
        if (StringUtils.isEmpty(uri)) {
            if (placeholderRes > 0) {
                iconView.setImageResource(placeholderRes);
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        } else {
            ImageLoader loader = createWidthIconRequest();
            if (androidMode) {
                loader.getMemoryCache().remove(uri);
                loader.getDiskCache().remove(uri);
            }

            loader.load(uri, iconView, createIconListener());
        }
    }


    /**
     * Title is capitalized; the difficulty label appears in parentheses and its view is hidden
     * when the label is empty. A null level sets the not-defined text and leaves the difficulty
     * view untouched. Exceptions are printed and swallowed.
     */
    private void bindKnowledgeLevel(KnowledgeLevel level) {
        try {
            if (level != null) {
                levelView.setText(StringUtils2.capitalize(level.getTitle()));
                String diffLabel = CommonUtils.getDifficultyLabel(getContext(), level.getDifficulty());
                if (!StringUtils.isEmpty(diffLabel)) {
                    levelDifficultyView.setText("(" + diffLabel + ")");
                    levelDifficultyView.setVisibility(View.VISIBLE);
                } else {
                    levelDifficultyView.setVisibility(View.GONE);
                }
            } else {
                levelView.setText(Strings.notDefined);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null policy returns without touching the policy text or icon. The description is chosen by
     * a fallback chain: type-specific text, then the policy title, then the default string.
     */
    private void bindRatingPolicy(RatingPolicyDefinition policy) {
        if (policy == null)
            return;

        try {
            final String raw = "" + Drawables.ratingPolicyIcon;

            String desc = null;
            String iconUri = policy.getIconUri();
            String policyName = policy.getType();

            // Simple policies at type version 2.0 or above with a non-empty description show that
            // description; older ones get a generated rating label. For example, version 1.5 gets
            // the label, while version 2.0 with a description shows the description.
            if (SimpleRatingPolicy.TYPE_NAME.equals(policyName)) {
                SimpleRatingPolicy simpleRatingPolicy = new SimpleRatingPolicy(policy);
                if (!(simpleRatingPolicy.getTypeVersionNumber() < 2.0f) && !StringUtils.isEmpty(simpleRatingPolicy.getDescription())) {
                    desc = policy.getDescription();
                } else {
                    desc = MediaUtils.getRatingLabel(getContext(), simpleRatingPolicy);
                }
            }


            // Compat policies are looked up in the marks policy registry by title; if no entry is
            // found, the title itself is used.
            if ("marks_policy_compat".equals(policy.getType())) {
                MarksPolicyDefinition definition = QuasatroApp.getAppDirEngine().getMarksPolicyRegistry().get(policy.getTitle());
                if (definition != null) {
                    desc = definition.getDescription();
                } else {
                    desc = policy.getTitle();
                }
            }

            if (StringUtils.isEmpty(desc)) {
                desc = policy.getTitle();
            }

            if (StringUtils.isEmpty(desc)) {
                desc = getContext().getString(Strings.defaultRatingPolicy);
            }

            // After the default-string fallback, this check only matters if that string resource
            // is itself empty.
            if (!StringUtils.isEmpty(desc)) {
                policyView.setText(desc);
            }

            // The icon loads through a package loader with the policy drawable as both placeholder
            // and error image, scaled to the icon dimension and styled by imageCallback.
            ImageLoader loader = controller.createPackageLoader(pack);
            loader.setPlaceholder(Drawables.ratingPolicyIcon);
            loader.setErrorImage(Drawables.ratingPolicyIcon);
            int width = getResources().getDimensionPixelSize(Dimens.iconSize);
            loader.load(iconUri, policyIconView, new ScaledImageListener(width, imageCallback));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null subject shows placeholders centered. Otherwise the layout depends on whether a
     * trimmed description exists: with one, title and description are shown separately; without
     * one, the title moves into the description view.
     */
    private void bindSubject(Subject subject) {
        if (subject == null) {
            subjectTitleView.setText("...");
            subjectDescView.setText(Strings.notDefined);

            subjectDescView.setGravity(Gravity.CENTER);
        } else {
            String desc = StringUtils.trimToString(subject.getDescription());
            boolean hasDesc = !StringUtils.isEmpty(desc);
            boolean hasTitle = !StringUtils.isEmpty(subject.getTitle());

            subjectTitleView.setText(hasTitle ? ToolKits.beginByUpperCase(subject.getTitle()) : getContext().getString(Strings.noSubject));

            // Title visibility, start alignment and the level row padding reset only when a title
            // also exists; with a description but no title, the title view keeps its earlier
            // visibility.
            if (hasDesc) { // Description available
                if (hasTitle) {
                    subjectTitleView.setVisibility(View.VISIBLE);
                    subjectDescView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    levelRow.setPadding(0, 0, 0, 0);
                }

                QuasatroViewUtils.setTextSizeFromDimen(subjectDescView, Dimensions.subjectDescriptionTextSize);
                // Passes "." as the ending for descriptions of more than one whitespace-split word
                // and an empty ending otherwise. For example, "Linear algebra" splits into 2 parts
                // and gets "." while "Algebra" gets "".
                subjectDescView.setText(StringUtils2.ensureEndsWithPunctuation(desc, desc.split("\\s").length > 1 ? "." : ""));
                // Line count is only known after layout
                handler.postDelayed(new Runnable() {
                    // Runs 50 ms later: a single line is centered, and longer text starts at the
                    // leading edge; vertical centering is kept either way.
                    @Override
                    public void run() {
                        final int lines = subjectDescView.getLineCount();
                        final int gravityHorizontalAlignment = lines <= 1 ? Gravity.CENTER : Gravity.START;
                        subjectDescView.setGravity(gravityHorizontalAlignment | Gravity.CENTER);
                    }
                }, 50);

            } else { // title as description
                // Title view hidden; the description view takes the title text at title size, and
                // the level row gets vertical padding.
                subjectTitleView.setVisibility(View.GONE);
                subjectDescView.setGravity(Gravity.CENTER);
                levelRow.setPadding(0, 6, 0, 6);
                QuasatroViewUtils.setTextSizeFromDimen(subjectDescView, Dimensions.subjectTitleTextSize);
                if (hasTitle) {
                    subjectDescView.setText(subject.getTitle());
                } else {
                    subjectDescView.setText(getContext().getString(Strings.noSubject));
                }
            }

            // The subject icon loads whether or not a description exists, with the subject
            // drawable as placeholder and error image.
            ImageLoader loader = createIconRequest();
            loader.setPlaceholder(Drawables.subjectIcon);
            loader.setErrorImage(Drawables.subjectIcon);
            int width = getResources().getDimensionPixelSize(Dimens.iconSize);
            loader.load(subject.getIconUri(), subjectIconView, new ScaledImageListener(width, imageCallback));
        }
    }


    /**
     * The main icon stays CENTER_INSIDE while loading or after a failure and switches to
     * CENTER_CROP only when a bitmap arrives.
     */
    private ImageLoader.ImageLoadListener createIconListener() {
        return new ImageLoader.ImageLoadListener() {
            @Override
            public boolean onLoaded(ImageLoader.ImageLoadTarget target, Bitmap resource) {
                target.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return false;
            }

            @Override
            public void onComplete(ImageLoader.ImageLoadTarget target, boolean success) {

            }

            @Override
            public boolean onLoadFailed(ImageLoader.ImageLoadTarget target, Throwable e) {
                if (target.imageView != null) {
                    target.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }

                if (e != null)
                    e.printStackTrace();

                return false;
            }

            @Override
            public boolean onStart(ImageLoader.ImageLoadTarget target) {
                target.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                return false;
            }
        };
    }

    /**
     * Length counts after trimming, so 299 characters plus surrounding spaces is not long.
     * bindPackage and onClick both use this test, so the expand link and the description tap
     * agree.
     */
    private boolean isLongText(String text) {
        return text != null && text.trim().length() >= 300;
    }

    /**
     * The sync flag is passed through from refresh unchanged.
     */
    private void notifyListenerOpen(boolean sync) {
        if (listener != null)
            listener.onDetailsRequested(getItemView(), controller, pack, sync);
    }

    private void notifyListenerChanged() {
        if (listener != null)
            listener.onEditRequested(getItemView(), controller, pack);
    }

    /**
     * Passes true, so the icon's cache entries are removed before it reloads.
     */
    public void refreshIconAnimated() {
        refreshIcon(true);
    }

    /**
     * Needs a bound package, since getSummary returns null when none is set.
     */
    public void refreshIcon(boolean animated) {
        QSummary summary = getSummary();
        String uri = summary.getIconUri();
        loadIcon(uri, animated);
    }

    /**
     * Rebinds first (only QcmFile packages are rebound), then removes the icon uri from both
     * caches and clears the view's drawable.
     */
    public void resetIcon() {
        refresh(false);

        ImageLoader loader = createWidthIconRequest();

        String localIconUri = getSummary().getIconUri();
        if (!StringUtils.isEmpty(localIconUri)) {
            loader.getMemoryCache().remove(localIconUri);
            loader.getDiskCache().remove(localIconUri);
        }

        iconView.setImageDrawable(null);
    }

    /**
     * Takes effect on the next loadIcon call, not on an icon already shown.
     */
    public void setPlaceholderResource(int placeholderResId) {
        this.placeholderRes = placeholderResId;
    }


    /**
     * Returns false in both branches. An empty description hides the expand link but leaves the
     * description text as it was. Text over 300 trimmed characters is cut to 300 and the expand
     * link is shown.
     */
    public boolean bindPackage(QPackage pack) {
        // Cancels a pending subject gravity update posted for an earlier binding.
        this.handler.removeCallbacksAndMessages(null);
        this.pack = pack;
        if (pack != null) {
            QSummary summary = pack.getSummary();

            titleView.setText(ToolKits.toSentence(summary.getTitle(), ""));
            String description = StringUtils.isEmpty(summary.getDescription()) ? null : StringUtils2.capitalize(summary.getDescription());
            if (!StringUtils.isEmpty(description)) {

                if (isLongText(description)) {
                    description = StringUtils2.truncate(description.trim(), 300);
                    expandView.setVisibility(View.VISIBLE);
                } else
                    expandView.setVisibility(View.GONE);

                descriptionView.setText(description);
            } else {
                expandView.setVisibility(View.GONE);
            }

            bindSummaryDates(summary);
            loadIcon(summary.getIconUri(), false);
            bindKnowledgeLevel(summary.getLevel());
            bindSubject(summary.getSubject());
            bindAuthor(summary.getAuthor());
            bindConfig(summary.getConfig());
            // Calls getRatingPolicyDefinition on the config directly, unlike bindConfig, which
            // allows a null config.
            bindRatingPolicy(summary.getConfig().getRatingPolicyDefinition());
        } else {
            titleView.setText("...");
            descriptionView.setText("...");
            bindSummaryDates(null);
            loadIcon(null, true);
            bindKnowledgeLevel(null);
            bindSubject(null);
            bindAuthor(null);
            bindConfig(null);
            bindRatingPolicy(null);
        }

        // Runs in both branches, so the listener also hears about unbinding to null.
        notifyListenerChanged();

        return false;
    }

    /**
     * The listener is stored before binding so the onEditRequested fired at the end of bindPackage
     * reaches it.
     */
    public boolean bind(QPackage pack, PackageSummaryListener listener) {
        this.listener = listener;
        return bindPackage(pack);
    }

    @Override
    public QPackage getPackage() {
        return pack;
    }

    @Override
    public void onEvent2(QSystem system, int event, String sourceId, Arguments args) {
        QFile file = pack;
        if (file != null && sourceId.equals(file.getUriString())) {
            bindSummaryDates(getSummary());
            notifyListenerChanged();
        }
    }


    /**
     * The listener gets the first chance; if it is absent or returns false, the property's extra
     * key picks a localized title and explanation for an info dialog. Keys outside the switch keep
     * the initial title and description.
     */
    @Override
    public void onItemClick(View v, Property item, int position) {
        if (listener == null || !listener.onPropertyClicked(v, item, position)) {
            String title = "";
            String description = "My hello description";
            switch (item.getExtra()) {
                case "duration":
                    title = fragment.getString(Strings.duration) + " : " + item.value;
                    description = fragment.getString(Strings.durationDescription);
                    break;
                case "randomEnable":
                    title = fragment.getString(Strings.random) + " : " + item.value;
                    description = fragment.getString(Strings.randomDescription);
                    break;
                case "smartChoiceEnable":
                    title = fragment.getString(Strings.smartChoice) + " : " + item.value;
                    description = fragment.getString(Strings.smartChoiceDescription);
                    break;
                case "showCorrectionEnable":
                    title = fragment.getString(Strings.showCorrection) + " : " + item.value;
                    description = fragment.getString(Strings.showCorrectionDescription);
                    break;
                case "maxRandom":
                    title = fragment.getString(Strings.maxRandom) + " : " + item.value;
                    description = fragment.getString(Strings.maxRandomDescription);
                    break;
                case "totalQuestionCount":
                    title = fragment.getString(Strings.questionCount) + " : " + item.value;
                    description = fragment.getString(Strings.questionCountDescription);
                    break;
                case "buildToolsVersion":
                    title = fragment.getString(Strings.buildToolsVersion) + " : " + item.value;
                    description = fragment.getString(Strings.buildToolsVersionDescription);
                    break;
                case "codeVersion":
                    title = fragment.getString(Strings.codeVersion) + " : " + item.value;
                    description = fragment.getString(Strings.codeVersionDescription);
                    break;
                case "language":
                    title = fragment.getString(Strings.language) + " : " + item.value;
                    description = fragment.getString(Strings.languageDescription);
                    break;
            }

            MessageDialog.create(fragment, Drawables.infoIcon, title, description, new String[]{fragment.getString(Strings.ok)}, null);
        }
    }

    /**
     * Writes the level into the summary, redraws only the level row, then reports an edit; a
     * package must be bound.
     */
    public void changeKnowledgeLevel(KnowledgeLevel level) {
        getSummary().setKnowledgeLevel(level);
        bindKnowledgeLevel(level);

        notifyListenerChanged();
    }

    /**
     * Stores the policy in the summary config, redraws only the policy row, then reports an edit.
     */
    public void changeRatingPolicy(RatingPolicyDefinition policy) {
        getSummary().getConfig().setRatingPolicyDefinition(policy);
        bindRatingPolicy(policy);

        notifyListenerChanged();
    }

    /**
     * Stores the subject, redraws only the subject row, then reports an edit.
     */
    public void changeSubject(Subject subject) {
        getSummary().setSubject(subject);
        bindSubject(subject);

        notifyListenerChanged();
    }

    /**
     * Returns false on every path; with no summary it clears nothing, and exceptions are printed
     * and swallowed.
     */
    public boolean clearImages() {
        try {
            QSummary summary = getSummary();
            if (summary == null)
                return false;
            createWidthIconRequest().clear();
            createIconRequest().clear();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void unregister() {
        controller.unregisterListener(this);
    }

    /**
     * Searches under the item view, which is the whole decor view when the single-view constructor
     * was used.
     */
    protected View findView(int id) {
        return getItemView().findViewById(id);
    }

    public View getItemView() {
        return itemView;
    }

    /**
     * Prefers the activity, falling back to the item view's context when no activity is held.
     */
    public Context getContext() {
        return fragment != null ? fragment : itemView.getContext();
    }

    public QSummary.Config getConfig() {
        QSummary summary = getSummary();
        return summary == null ? null : summary.getConfig();
    }

    public PropertyAdapter getAdapter() {
        return adapter;
    }

    public QSummary getSummary() {
        if (pack == null)
            return null;

        return pack.getSummary();
    }

    public String getUriString() {
        return getPackage() != null ? getPackage().getUriString() : null;
    }

    /**
     * Does nothing while no package is bound. The listener may claim the tap; otherwise the view
     * id picks the default. The author tap opens contributions if there are any, then the author
     * dialog, then a no-author notice. The expand link, or a tap on long description text, shows
     * the full description. Subject and level rows open detail dialogs when data exists, and a
     * non-empty icon opens a full-height viewer.
     */
    @Override
    public void onClick(View v) {
        if (pack == null)
            return;

        QSummary summary = pack.getSummary();

        if (listener == null || !listener.onCardClicked(v, controller, pack)) {

            if (v.getId() == Ids.author) {
                if (summary.getContributorCount() > 0)
                    AuthorContributionDialog.newInstance(fragment, createIconRequest(), pack);
                else if (summary.getAuthor() != null)
                    AuthorDialog.newInstanceForPackage(fragment, createIconRequest(), pack);
                else
                    QcmDialogs.showNoAuthorDialog(fragment);
            } else if (v.getId() == Ids.expand || (v.getId() == Ids.description && isLongText(summary.getDescription()))) {
                // The cast succeeds when an activity was passed in, because getContext returns it
                // first.
                MessageDialog.showSimple((FragmentActivity) getContext(), getContext().getString(Strings.description), summary.getDescription());
            } else if (v.getId() == Ids.subjectRow) {
                if (summary.getSubject() != null)
                    SubjectDetailsDialog.create((FragmentActivity) getContext(), createIconRequest(), summary.getSubject());
            } else if (v.getId() == Ids.icon) {
                String iconUri = summary.getIconUri();
                if (!StringUtils.isEmpty(iconUri)) {
                    ImageViewer.show(getContext(), createHeightIconRequest(), iconUri);
                }
            } else if (v.getId() == Ids.levelRow) {
                if (summary.getRecommendedLevel() != null)
                    LevelIconDialog.create((FragmentActivity) getContext(), createIconRequest(), summary.getRecommendedLevel());
            }
        }
    }

    /**
     * Resources come from the same context getContext returns.
     */
    public Resources getResources() {
        return getContext().getResources();
    }

    public boolean hasIcon() {
        final QSummary summary = getSummary();
        return summary != null && !StringUtils.isEmpty(summary.getIconUri());
    }

    /**
     * Size is the screen height in pixels divided by density, e.g. 1920 px at density 3.0 gives
     * 640.
     */
    public ImageLoader createHeightIconRequest() {
        ImageLoader loader = createIconRequest();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        int height = (int) (size.y / getResources().getDisplayMetrics().density);
        loader.setSize(height);
        return loader;
    }

    /**
     * Size is the screen width in pixels divided by density, e.g. 1080 px at density 3.0 gives
     * 360.
     */
    public ImageLoader createWidthIconRequest() {
        ImageLoader loader = createIconRequest();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        int widtht = (int) (size.x / getResources().getDisplayMetrics().density);
        loader.setSize(widtht);
        return loader;
    }

    public PictureCache getPictureCache() {
        return controller.getPictureCache();
    }

    /**
     * Each call builds a fresh loader from the engine, tied to the package bound at that moment.
     */
    public ImageLoader createIconRequest() {
        return controller.createPackageLoader(pack);
    }

    public void syncAndRefresh() {
        refresh(true);
    }

    /**
     * Only QcmFile packages are refreshed. When sync is true the file is synced first, then the
     * listener is told details were requested, and then all views are rebound.
     */
    public void refresh(boolean sync) {
        if (pack != null && (pack instanceof QcmFile)) {
            if (sync)
                ((QcmFile) pack).sync();

            notifyListenerOpen(sync);

            bindPackage(pack);
        }
    }

    /**
     * Boolean methods return true when the listener has handled the tap, which skips the holder's
     * own dialogs.
     */
    public static interface PackageSummaryListener {
        void onDetailsRequested(View sender, QEngine controller, QPackage pack, boolean sync);

        void onEditRequested(View sender, QEngine controller, QPackage pack);

        boolean onPropertyClicked(View v, Property item, int position);

        boolean onCardClicked(View v, QEngine controller, QPackage item);
    }
}
