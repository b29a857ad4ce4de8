/*
 * Shows QPackage items in a selectable RecyclerView list. onBindViewHolder goes through
 * bindPackage, which first offers the row to the ordered interceptors in itemFilters; the first
 * one that returns true takes over that row completely. Otherwise bindPackage sets the selection
 * background, lets PackageViewHolder.bind fill text and images, and routes clicks on all action
 * views to one OnPackageActionListener. Cover and subject pictures go through two PictureCache
 * loaders that stand in for each other when one is missing. The play-mode icon is resolved in a
 * background task and shown only if the holder still shows the same package when the task
 * completes.
 */
package ui.lists;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SelectionAdapter;
import app.engine.PlayModes;
import app.events2.ImageLoader;
import promise.Promise;
import app.resid.DrawableIds;
import app.resid.LayoutIds;
import app.resid.MenuIds;
import app.resid.ResourceIds;
import app.resid.StringIds;
import background.BackgroundTask;
import promise.BasePromise.TaskContext;
import app.util.CommonUtils;
import app.util.PictureCache;
import app.util.ScaledImageListener;
import app.util.TaskPromise;
import app.util2.BitmapScaler;
import app.util2.StringUtils;
import app.core.QEngine;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.UriHelper;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.ToolKits;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PackageAdapter extends SelectionAdapter {
    /**
     * Ordered PackageInterceptor list; bindPackage consults the entries from first to last.
     */
    final List itemFilters = new ArrayList();
    /**
     * Layout inflated for every row; the two-argument constructor replaces it.
     */
    int itemLayoutRes = MenuIds.packageItem;
    PictureCache primaryLoader;
    PictureCache fallbackLoader;
    ImageLoader imageLoader;

    /**
     * A value of 0 or below means no placeholder: covers without an icon URI are cleared instead.
     */
    private int placeholderRes = LayoutIds.packagePlaceholder;
    /**
     * Source of per-package play settings; getCacheLoader fills it with the default configurator
     * when it is still null, and setCacheUri replaces it.
     */
    PlayModes.PlaySettings cacheLoader;
    /**
     * When true, bindPackage hides the action label, action button and overflow button on every
     * row, the same as while a selection exists.
     */
    boolean showActions = false;
    OnPackageActionListener actionListener;
    /**
     * Applied to the background view of selected rows; a null value leaves selected rows without a
     * background.
     */
    Integer backgroundColor = 0x6664B5F6;

    /**
     * Cover load callback: the image is centred inside its view while loading and after a failure,
     * so a placeholder is not cropped, and it switches to centre crop once a bitmap arrives.
     */
    ImageLoader.ImageLoadListener imageCallback = new ImageLoader.ImageLoadListener() {

        @Override
        public boolean onLoadFailed(ImageLoader.ImageLoadTarget target, Throwable error) {
            ImageView imageView = target.imageView;
            if (imageView != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            if(error != null){
                error.printStackTrace();
            }
            return false;
        }

        @Override
        public boolean onResourceReady(ImageLoader.ImageLoadTarget target, Bitmap bitmap) {

            ImageView imageView = target.imageView;
            if (imageView != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            return false;
        }

        @Override
        public boolean onLoadStarted(ImageLoader.ImageLoadTarget target) {
            ImageView imageView = target.imageView;
            if (imageView != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            return false;
        }

        @Override
        public void onLoadProgress(ImageLoader.ImageLoadTarget target, boolean loading) {

        }
    };

    public PackageAdapter() {
    }

    /**
     * A null list leaves the adapter without items; otherwise the items are set without change
     * notification.
     */
    public PackageAdapter(int layoutRess, List packages) {
        this();
        this.itemLayoutRes = layoutRess;
        if(packages != null)
        setItems(packages, false);
    }

    /**
     * Removes the first package with this URI and notifies the adapter; returns null when none
     * matches.
     */
    public QPackage removePackageByUri(String uri){
        return removePackageByUri(uri, true);
    }

    @Override
    public QPackage getItem(int index) {
        return (QPackage) super.getItem(index);
    }

    /**
     * Linear scan that returns the first match; uri must be non-null because equals is called on
     * it.
     */
    public QPackage findPackageByUri(String uri) {
        for (Object item : getItems()) {
            QPackage qp = (QPackage) item;
            if(uri.equals(qp.getUriString())){
                return qp;
            }
        }
        return null;
    }

    /**
     * Filled lazily so that setCacheUri can take effect if it runs before the first play-mode
     * lookup.
     */
    private PlayModes.PlaySettings getCacheLoader() {
        if (cacheLoader == null) {
            cacheLoader = QcmMaker.getDefaultPlaySettingConfigurator();
        }
        return cacheLoader;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPackage((PackageViewHolder) holder, position);
    }

    /**
     * Only the first package with a matching URI is removed; when nothing matches, nothing changes
     * and null is returned.
     */
    public QPackage removePackageByUri(String uri, boolean notify){
        QPackage qp = findPackageByUri(uri);
        if(qp != null){
            removeItem(qp, notify);
        }
        return qp;
    }

    public void setPlaceholderRes(int placeholderRes) {
        this.placeholderRes = placeholderRes;
    }

    /**
     * All rows are rebound at once because every bound row reads this flag.
     */
    public void setShowActions(boolean showActions) {
        this.showActions = showActions;
        notifyDataSetChanged();
    }

    /**
     * Either PictureCache may be null: getPrimaryLoader and getFallbackLoader each return the
     * other one in that case. The ImageLoader is used only for placeholder resources.
     */
    public void setLoaders(PictureCache primaryLoader, PictureCache fallbackLoader, ImageLoader imageLoader) {
        this.primaryLoader = primaryLoader;
        this.fallbackLoader = fallbackLoader;
        this.imageLoader = imageLoader;
    }

    public void setActionListener(OnPackageActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * A filter already in the list is moved only when index is in [0, size) and differs from its
     * current place, so with [A,B] a call (0,B) gives [B,A] and true, while (5,B) returns false
     * and changes nothing. A new filter is inserted at an index in range, otherwise appended, so
     * (5,C) on [A,B] gives [A,B,C]. The lock is taken on the filter object, not on the list.
     */
    public boolean addItemFilter(int index, PackageInterceptor filter) {
        synchronized (filter) {
            if (itemFilters.contains(filter)) {
                // The range is checked against the size before removal; because add accepts size
                // as an index, moving to the last slot still works after the list shrinks by one.
                if (index >= 0 && index < itemFilters.size() && itemFilters.indexOf(filter) != index) {
                    itemFilters.remove(filter);
                    itemFilters.add(index, filter);
                    return true;
                }
                return false;
            }
            if (index >= 0 && index < itemFilters.size()) {
                itemFilters.add(index, filter);
            } else {
                itemFilters.add(filter);
            }
        }
        return true;
    }

    /**
     * Appends a new filter at the end; a filter already present is left where it is, and false is
     * returned.
     */
    public boolean addItemFilter(PackageInterceptor filter) {
        return addItemFilter(-1, filter);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public int indexOfPackage(QPackage qp){
        return indexOfUri(qp.getUriString());
    }

    /**
     * Position of the first package whose URI equals uri, or -1 when none matches; the index
     * follows the same order as getItems.
     */
    public int indexOfUri(String uri){
        int index = 0;
        for (Object item : getItems()) {
            QPackage qp = (QPackage) item;
            if(uri.equals(qp.getUriString())){
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Binds one row. An interceptor that returns true skips everything below, including the
     * background, text, images and click wiring, so it must set up the whole row itself.
     */
    public void bindPackage(final PackageViewHolder holder, final int position) {
        final QPackage pkg = getItem(position);

        for (PackageInterceptor filter : (List<PackageInterceptor>) itemFilters) {
            if(filter.intercept(holder, position, pkg)){
                return;
            }
        }

        // The background is reset on unselected rows as well, so a recycled view does not keep the
        // selection colour.
        if(holder.backgroundView != null) {
            if (isSelected(position)) {
                if (backgroundColor != null) {
                    holder.backgroundView.setBackgroundColor(backgroundColor);
                } else {
                    holder.backgroundView.setBackground(null);
                }
            } else {
                holder.backgroundView.setBackground(null);
            }
        }


        holder.bind(pkg);
        // actionLabelView and actionButton are used without null checks, so every row layout must
        // contain both.
        boolean disableActions = hasSelection()|| showActions;
        holder.actionLabelView.setVisibility(disableActions?View.GONE:View.VISIBLE);
        holder.actionButton.setVisibility(disableActions?View.GONE:View.VISIBLE);
        // One listener serves every clickable child, and receivers tell them apart by the view
        // passed in. The position comes from holder.getAdapterPosition() at click time, not from the bind position.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onPackageAction(v, pkg, holder.getAdapterPosition());
                }
            }
        };

        holder.actionButton.setOnClickListener(clickListener);
        holder.actionLabelView.setOnClickListener(clickListener);

        if(holder.overflowButton != null){
            holder.overflowButton.setVisibility(disableActions?View.GONE:View.VISIBLE);
            holder.overflowButton.setOnClickListener(clickListener);
        }
        // The select button is disabled while actions are hidden, so it cannot be clicked during a
        // selection.
        if(holder.selectButton != null){
            holder.selectButton.setClickable(!disableActions);
            holder.selectButton.setEnabled(!disableActions);
            if(!disableActions) {
                holder.selectButton.setOnClickListener(clickListener);
            }
        }
        if(holder.optionsButton != null){
            holder.optionsButton.setOnClickListener(clickListener);
        }
        if(holder.playModeIconView != null){
            holder.playModeIconView.setOnClickListener(clickListener);
        }
        if(holder.extraView != null){
            holder.extraView.setOnClickListener(clickListener);
        }
        // The date view always gets the listener, but it is clickable only while actions are
        // shown.
        if(holder.dateView != null){
            holder.dateView.setOnClickListener(clickListener);
            holder.dateView.setClickable(!disableActions);
        }


    }

    @Override
    public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
        return new PackageViewHolder(view);
    }

    public void setCacheUri(String uri) {
        this.cacheLoader = QcmMaker.getPlaySettingsConfigurator(uri);
    }

    /**
     * Falls back to fallbackLoader when primaryLoader is null, so this is null only when neither
     * loader is set.
     */
    public PictureCache getPrimaryLoader() {
        return primaryLoader!=null?primaryLoader:fallbackLoader;
    }

    /**
     * Mirror of getPrimaryLoader: prefers fallbackLoader and uses primaryLoader when
     * fallbackLoader is null.
     */
    public PictureCache getFallbackLoader() {
        return fallbackLoader!=null?fallbackLoader:primaryLoader;
    }


    public static interface OnPackageActionListener {
        void onPackageAction(View actionView, QPackage pack, int position);
    }

    /**
     * Returning true tells bindPackage that this interceptor has bound the row, and the remaining
     * interceptors and the default binding are skipped.
     */
    public static interface PackageInterceptor {
        boolean intercept(PackageViewHolder holder, int position, QPackage pack);
    }

    /**
     * Views are optional and looked up once; bind and bindPackage check most of them for null, so
     * one holder class works with several row layouts.
     */
    public class PackageViewHolder extends RecyclerView.ViewHolder {

        public TextView descriptionView;
        public ImageView coverView;
        public TextView actionLabelView;
        public View actionButton;
        public TextView titleView;
        public TextView countView;
        public TextView dateView;
        public ImageView playModeIconView;
        public ImageView subjectIconView;
        public TextView subjectView;
        public View rootView;
        public View overflowButton;
        public View selectButton;
        public View optionsButton;
        public View footerView;
        public View backgroundView;
        public TextView extraView;
        /**
         * Package most recently passed to bind. An asynchronous play-mode result is compared with
         * it to detect that the holder was recycled in the meantime.
         */
        QPackage boundPackage;

        public PackageViewHolder(final View view) {
            super(view);
            rootView = view;
            descriptionView = view.findViewById(StringIds.textDescription);
            titleView = view.findViewById(StringIds.textTitle);
            subjectView = view.findViewById(StringIds.textSubject);
            actionLabelView = view.findViewById(StringIds.textAction);
            dateView = view.findViewById(StringIds.textDate);
            coverView = view.findViewById(StringIds.imageIcon);
            playModeIconView = view.findViewById(StringIds.imagePlayMode);
            subjectIconView = view.findViewById(StringIds.imageSubject);
            selectButton = view.findViewById(StringIds.buttonSelect);
            actionButton = view.findViewById(StringIds.buttonAction);
            optionsButton = view.findViewById(StringIds.buttonOptions);
            overflowButton = view.findViewById(StringIds.buttonOverflow);
            footerView = view.findViewById(StringIds.footer);
            countView = view.findViewById(StringIds.textCount);
            extraView = view.findViewById(StringIds.textExtra);

            backgroundView = view.findViewById(StringIds.background);

        }

        /**
         * Fills the row from the package summary, which must be non-null. Each view is updated
         * only if the layout contains it.
         */
        public boolean bind(final QPackage pkg) {
            QSummary summary = pkg.getSummary();
            if (descriptionView != null) {
                if (!StringUtils.isEmpty(summary.getDescription())) {
                    descriptionView.setText(ToolKits.toSentence(summary.getDescription().replaceAll("\n", ""), "."));
                } else {
                    descriptionView.setText("");
                }
            }
            if (titleView != null) {
                if (!StringUtils.isEmpty(summary.getTitle())) {
                    String name = summary.getTitle();
                    // Newlines are stripped only for single-line titles; titles with more lines
                    // keep their line breaks.
                    if (titleView.getMaxLines() == 1) {
                        name = StringUtils.replaceNewlines(name);
                    }
                    titleView.setText(ToolKits.beginByUpperCase(name));
                } else {
                    titleView.setText("");
                }
            }
            // A missing subject becomes the shared undefined subject, so the subject text and icon
            // logic below always has a subject to read.
            Subject subject = summary.getSubject();
            if (subject == null) {
                subject = QEngine.SubjectCounts.UNDEFINED_SUBJECT;
            }

            if (subjectView != null && subject != null) {
                subjectView.setText(ToolKits.beginByUpperCase(subject.getTitle()));
            }

            // When parseDate gives null, the date is formatted from the same value through
            // java.util.Date as yyyy/MM/dd. If that formatting throws, the text stays "- - -".
            String date = CommonUtils.parseDate(summary.getUpdatedAt(), null);
            if (date == null) {
                date = "- - -";
                try {
                    date = new SimpleDateFormat("yyyy/MM/dd").format(new Date(summary.getUpdatedAt()));

                } catch (Exception e) {

                }
            }
            if (dateView != null) {
                dateView.setText(date);
            }

            // Cover loading needs a PictureCache; with none set, the cover view is left as it is.
            if (coverView != null && getPrimaryLoader()!=null) {
                String imagePath = summary.getIconUri();
               if(coverView != null){
                   if (!StringUtils.isEmpty(imagePath)) {
                       getPrimaryLoader().loadPicture(pkg, imagePath, coverView, imageCallback);

                   }
                   else{
                       // Without an icon URI a placeholder is shown: it is cleared for
                       // placeholderRes at or below 0, and otherwise drawn through imageLoader
                       // when one is set, or as a plain resource.
                       if(placeholderRes <= 0){
                           coverView.setImageDrawable(null);
                       }
                       else {
                           coverView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                           if(imageLoader != null){
                               imageLoader.loadResource(placeholderRes, coverView, null);
                           }
                           else {
                               coverView.setImageResource(placeholderRes);
                           }
                       }
                   }
               }
            }

            // Subject icons use the fallback loader, which is the primary loader when no fallback
            // is set.
            if(getFallbackLoader() != null){
                String iconPath = null;

                if(subject != null){
                    iconPath = subject.getIconUri();
                }

                // subjectView is read without a null check here, so any layout with a subject icon
                // must also contain the subject text view.
                if(subjectIconView != null){
                    if(!StringUtils.isEmpty(iconPath)){
                        subjectIconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        int size = subjectIconView.getResources().getDimensionPixelSize(DrawableIds.subjectIconSize);
                        // The icon is scaled to the subjectIconSize dimension. On failure the icon
                        // is hidden and the subject text shown, unless the text is already
                        // visible.
                        getFallbackLoader().loadPicture(pkg, iconPath, subjectIconView, new ScaledImageListener(size, loadCallback){
                            @Override
                            public boolean onLoadFailed(ImageLoader.ImageLoadTarget target, Throwable error) {
                                if(subjectView.getVisibility() != View.VISIBLE){
                                    subjectView.setVisibility(View.VISIBLE);
                                    subjectIconView.setVisibility(View.GONE);
                                }
                                return super.onLoadFailed(target, error);
                            }
                        });
                    }else{
                        if(imageLoader != null){
                            imageLoader.loadResource(LayoutIds.subjectPlaceholder, subjectIconView, null);
                        }
                        else {
                            subjectIconView.setImageResource(LayoutIds.subjectPlaceholder);
                        }
                        // Without a subject icon URI, the subject text is shown in place of the
                        // icon after the placeholder is set.
                        if(subjectView.getVisibility() != View.VISIBLE){
                            subjectView.setVisibility(View.VISIBLE);
                            subjectIconView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            final Context context = rootView.getContext();
            if(actionLabelView != null){
                actionLabelView.setText(context.getString(ResourceIds.actionLabel).toUpperCase());
            }

            if (playModeIconView != null) {
                // Hidden while keeping its space until the asynchronous play-mode result arrives,
                // so the row layout does not shift.
                playModeIconView.setVisibility(View.INVISIBLE);
            }
            // Must be set before the task starts, because the completion check compares against
            // this field.
            boundPackage = pkg;

            // The play-mode config is read in a BackgroundTask, and applyPlayModeIcon handles the
            // result in onComplete().
            TaskPromise.runTaskNow(new BackgroundTask<Integer>() {
                @Override
                protected Integer doInBackground(TaskContext context) {
                    return getCacheLoader().getConfig(pkg).getPlayMode();
                }
            }).onComplete((result) -> {
                // If the holder was rebound before the task ended, for example bound to package A
                // and then to B while A's lookup was still running, A's result is dropped and only
                // B's result sets the icon.
                if (boundPackage == pkg) {
                    applyPlayModeIcon(context, (Promise.PromiseResult) result);
                }
            });

            if(extraView != null){
                extraView.setText(UriHelper.getPackageResolvedPath(context, pkg));
            }

            return false;
        }

        /**
         * Subject icon load callback. Once the subject text is visible, later progress events
         * leave both views unchanged. Before that, loading shows the icon and hides the text, and
         * the end of loading shows the text and hides the icon.
         */
        ImageLoader.ImageLoadListener loadCallback = new ImageLoader.ImageLoadListener() {
            @Override
            public boolean onLoadFailed(ImageLoader.ImageLoadTarget target, Throwable error) {
                if(error != null){
                    error.printStackTrace();
                }
                return false;
            }

            @Override
            public boolean onResourceReady(ImageLoader.ImageLoadTarget target, Bitmap bitmap) {
                return false;
            }

            @Override
            public boolean onLoadStarted(ImageLoader.ImageLoadTarget target) {
                return false;
            }

            @Override
            public void onLoadProgress(ImageLoader.ImageLoadTarget target, boolean loading) {
                if (subjectView.getVisibility() != View.VISIBLE) {
                    subjectView.setVisibility(loading ? View.GONE : View.VISIBLE);
                    subjectIconView.setVisibility(loading ? View.VISIBLE : View.GONE);
                }
            }
        };

        /**
         * A null result means mode 0. Only mode 1 selects the alternate icon; every other value
         * uses the default icon.
         */
        private void applyPlayModeIcon(Context context, Promise.PromiseResult result) {
            int mode = 0;
            if (result.getValue() != null) {
                mode = ((Integer) result.getValue());
            }

            if (playModeIconView != null) {
                int resId = mode == 1 ? LayoutIds.playModeOneIcon : LayoutIds.playModeDefaultIcon;
                // Bitmaps are cached in the primary loader's cache under the resource id written
                // as a string, so rows after the first reuse the decoded bitmap instead of
                // decoding it again.
                Bitmap b = getPrimaryLoader() != null ? getPrimaryLoader().getImageLoader().getBitmapCache().get(resId + "") : null;
                if (b == null) {

                    b = CommonUtils.getDrawableBitmap(context, resId);
                    if (b != null) {
                        // A view tagged "imageViewRoundPlayMode" gets the bitmap scaled by
                        // BitmapScaler with 50 before it is cached.
                        if ("imageViewRoundPlayMode".equals(playModeIconView.getTag())) {
                            b = BitmapScaler.scaleBitmap(b, 50);
                        }
                        if (getPrimaryLoader() != null) {
                            getPrimaryLoader().getImageLoader().getBitmapCache().put(resId + "", b);
                        }
                    }
                }
                // The view is made visible even when no bitmap could be decoded and b is still
                // null.
                playModeIconView.setImageBitmap(b);
                playModeIconView.setVisibility(View.VISIBLE);
            }
        }
    }


}
