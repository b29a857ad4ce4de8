/*
 * Shows QPackage items as RecyclerView rows built from a configurable layout. onBindViewHolder
 * first offers each row to the registered bind interceptors in list order; if none takes it, the
 * view holder's update fills text, the file and subject icons and a play-mode badge, and the
 * adapter then sends clicks on several child views to one ItemEventListener. Two image loaders,
 * one for file icons and one for subject icons, each fall back to the other when unset. The play
 * mode comes from a play settings configurator that is created lazily from the default when none
 * was set.
 */
package com.solrozo.qcm.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.engines.QContentHandler;
import com.android.quasatro.core.interfaces.Updatable;
import com.android.qmaker.core.uis.adapters.AbstractAdapter;
import com.android.qmaker.core.utils.QPImageLoader;
import com.android.qmaker.core.utils.RoundImageLoadCallback;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.managers.QPackagePlaySettingsManager;
import com.solrozo.qcm.utils.ToolKit;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.ToolKits;

import istat.android.base.tools.Bitmaps;
import istat.android.base.tools.TextUtils;
import istat.android.base.utils.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QPackageAdapter extends AbstractAdapter<QPackage, QPackageAdapter.QPackageViewHolder> {

    /**
     * Either loader may stay null; the getters below return the other one in that case, so setting
     * only one serves both kinds of icon.
     */
    QPImageLoader fileIconImageLoader;
    QPImageLoader subjectIconImageLoader;

    ItemEventListener itemEventListener;
    /**
     * Read by onCreateViewHolder, so a layout passed to a constructor must be in place before any
     * view holder is created.
     */
    int layout = R.layout.layout_item_qcmfile_linear;
    /**
     * A value of zero or less makes update clear the picture instead of showing a placeholder
     * drawable.
     */
    private int emptyIconResource = R.drawable.qcm_icon;

    /**
     * One callback is shared by every row; it acts on the ImageView carried in photoToLoad rather
     * than on a particular holder. The picture is centered inside while loading and after an
     * error, so a placeholder fits, and is cropped to fill once a bitmap arrives.
     */
    ImageLoader.LoadCallback mainImageLoadCallback = new ImageLoader.LoadCallback() {
        @Override
        public boolean onLoad(ImageLoader.PhotoToLoad photoToLoad) {
            if (photoToLoad.imageView != null) {
                photoToLoad.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            return false;
        }

        @Override
        public boolean onLoadSucceed(ImageLoader.PhotoToLoad photoToLoad, Bitmap bitmap) {
            if (photoToLoad.imageView != null) {
                photoToLoad.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            return false;
        }

        @Override
        public boolean onLoadError(ImageLoader.PhotoToLoad photoToLoad, Throwable error) {
            if (photoToLoad.imageView != null) {
                photoToLoad.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            if (error != null)
                error.printStackTrace();
            return false;
        }

        @Override
        public void onLoadCompleted(ImageLoader.PhotoToLoad photoToLoad, boolean success) {

        }
    };

    /**
     * Takes effect the next time a row without an icon URI is bound.
     */
    public void setEmptyIconResource(int emptyIconResource) {
        this.emptyIconResource = emptyIconResource;
    }

    public QPackageAdapter() {

    }

    public QPackageAdapter(int layout) {
        this(layout, null);
    }

    /**
     * A null list leaves the items untouched; the layout is assigned after this() so it replaces
     * the default.
     */
    public QPackageAdapter(int layout, List<QPackage> items) {
        this();
        this.layout = layout;
        if (items != null) {
            setItems(items, false);
        }

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    public void setFileIconImageLoader(QPImageLoader fileIconImageLoader) {
        this.fileIconImageLoader = fileIconImageLoader;
    }

    public void setSubjectIconImageLoader(QPImageLoader subjectIconImageLoader) {
        this.subjectIconImageLoader = subjectIconImageLoader;
    }

    public void setImageLoaders(QPImageLoader fileIconImageLoader, QPImageLoader subjectIconImageLoader) {
        this.fileIconImageLoader = fileIconImageLoader;
        this.subjectIconImageLoader = subjectIconImageLoader;
    }


    /**
     * Uses the same loader for file icons and subject icons.
     */
    public void setImageLoader(QPImageLoader imageLoader) {
        this.subjectIconImageLoader = this.fileIconImageLoader = imageLoader;
    }

    @Override
    public QPackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        QPackageViewHolder viewHolder = new QPackageViewHolder(view);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(final QPackageViewHolder holder, final int position) {
        final QPackage qcmFile = getItem(position);
        // Interceptors run in list order, and the first one that returns true ends the binding:
        // update is skipped and no click listeners are set, so that interceptor must fill the
        // whole row itself.
        for (ViewHolderBindInterceptor viewHolderBindInterceptor : viewHolderBindInterceptors) {
            if (viewHolderBindInterceptor.onInterceptViewHolderBinding(holder, position, qcmFile)) {
                return;
            }
        }
        holder.update(qcmFile);
        // One listener serves every clickable child, so the receiver tells them apart by the view
        // argument. The position it reports is the one passed to this bind call.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemEventListener != null)
                    itemEventListener.onItemEventClicked(v, qcmFile, position);
            }
        };
        // menu and textViewAction are used without a null check, so every layout given to this
        // adapter must contain imageViewMenu and textViewAction; the other views are optional.
        holder.menu.setOnClickListener(listener);
        holder.textViewAction.setOnClickListener(listener);
        if (holder.cancelAction != null)
            holder.cancelAction.setOnClickListener(listener);
        if (holder.layoutSubject != null)
            holder.layoutSubject.setOnClickListener(listener);
        if (holder.clickableLayout != null)
            holder.clickableLayout.setOnClickListener(listener);
        if (holder.imageViewPlayMode != null)
            holder.imageViewPlayMode.setOnClickListener(listener);
        if (holder.textViewLocation != null)
            holder.textViewLocation.setOnClickListener(listener);
        if (holder.textViewDate != null)
            holder.textViewDate.setOnClickListener(listener);


    }


    /**
     * Child views the layout lacks stay null, and update checks most of them before use, so one
     * holder serves both lean and full layouts.
     */
    public class QPackageViewHolder extends RecyclerView.ViewHolder implements Updatable<QPackage> {

        public TextView textViewDescription;
        public TextView textViewTitle;
        public TextView textViewAction;
        public TextView textViewSubject;
        public TextView textViewLocation;
        public TextView textViewDate;
        public ImageView imageViewPicture;
        public ImageView imageViewPlayMode;
        public ImageView imageViewSubject;
        public View menu;
        public View baseView;
        public View layoutSubject;

        public TextView textViewItemCount;
        public View viewItemCount;
        public View cancelAction;
        public View clickableLayout;

        public QPackageViewHolder(View itemView) {
            super(itemView);
            this.baseView = itemView;
            textViewDescription = itemView.findViewById(R.id.textViewDescription);
            textViewTitle = itemView.findViewById(R.id.textViewTitle);
            textViewSubject = itemView.findViewById(R.id.textViewSubject);
            textViewAction = itemView.findViewById(R.id.textViewAction);
            textViewDate = itemView.findViewById(R.id.textViewDate);
            imageViewPicture = itemView.findViewById(R.id.imv_picture);
            imageViewPlayMode = itemView.findViewById(R.id.imageViewPlayMode);
            imageViewSubject = itemView.findViewById(R.id.imageViewSubject);
            layoutSubject = itemView.findViewById(R.id.layoutSubject);
            menu = itemView.findViewById(R.id.imageViewMenu);
            clickableLayout = itemView.findViewById(R.id.linearLayoutClickable);
            cancelAction = itemView.findViewById(R.id.action_cancel);
            viewItemCount = itemView.findViewById(R.id.viewItemCount);
            textViewItemCount = itemView.findViewById(R.id.textViewItemCount);
            textViewLocation = itemView.findViewById(R.id.textViewLocation);


        }

        /**
         * Once loading ends, shows the subject image on success or the subject title on failure.
         * This happens only while the title is not visible; once the title is visible, neither
         * view is changed here.
         */
        ImageLoader.LoadCallback subjectImageLoadCallback = new ImageLoader.LoadCallback() {
            @Override
            public boolean onLoad(ImageLoader.PhotoToLoad photoToLoad) {
                return false;
            }

            @Override
            public boolean onLoadSucceed(ImageLoader.PhotoToLoad photoToLoad, Bitmap bitmap) {
                return false;
            }

            @Override
            public boolean onLoadError(ImageLoader.PhotoToLoad photoToLoad, Throwable error) {
                if (error != null)
                    error.printStackTrace();
                return false;
            }

            @Override
            public void onLoadCompleted(ImageLoader.PhotoToLoad photoToLoad, boolean success) {

                if (QPackageViewHolder.this.textViewSubject != null && QPackageViewHolder.this.textViewSubject.getVisibility() != View.VISIBLE) {
                    QPackageViewHolder.this.textViewSubject.setVisibility(success ? View.GONE : View.VISIBLE);
                    QPackageViewHolder.this.imageViewSubject.setVisibility(success ? View.VISIBLE : View.GONE);
                }
            }
        };


        /**
         * Always returns false, since consumed is never changed.
         */
        @Override
        public boolean update(QPackage qcmFile) {
            boolean consumed = false;
            QSummary summary = qcmFile.getSummary();


            if (textViewDescription != null) {
                if (!TextUtils.isEmpty(summary.getDescription())) {
                    // Newlines are removed before toSentence, so a description that spans several
                    // lines is shown as one run of text.
                    textViewDescription.setText(ToolKits.toSentence(summary.getDescription().replaceAll("\n", ""), "."));
                } else {
                    textViewDescription.setText("");
                }
            }

            if (textViewTitle != null) {

                if (!TextUtils.isEmpty(summary.getTitle())) {
                    String title = summary.getTitle();
                    // Titles are flattened only for single-line views; views with more lines keep
                    // the original line breaks.
                    if (textViewTitle.getMaxLines() == 1) {
                        title = TextUtils.linearized(title);
                    }
                    textViewTitle.setText(ToolKits.beginByUpperCase(title));
                } else {
                    textViewTitle.setText("");
                }
            }
            // With no subject, the shared undefined subject is shown; the null check below still
            // guards against that constant being null.
            Subject subject = summary.getSubject();
            if (subject == null)
                subject = QContentHandler.ContentSummary.SUBJECT_UNDEFINED;

            if (textViewSubject != null && subject != null) {
                textViewSubject.setText(ToolKits.beginByUpperCase(subject.getTitle()));
            }


            // When getDisplayDate gives null, a yyyy/MM/dd format of the same timestamp is tried,
            // and if that throws, the placeholder "- - -" stays.
            String date = com.android.quasatro.core.utils.ToolKits.getDisplayDate(summary.getUpdatedAt(), null);
            if (date == null) {
                date = "- - -";
                try {
                    date = new SimpleDateFormat("yyyy/MM/dd").format(new Date(summary.getUpdatedAt()));
                } catch (Exception ex) {
                }
            }

            if (textViewDate != null) {
                textViewDate.setText((date));
            }

            // Without any image loader the picture is not touched, so a recycled row keeps the
            // image of the item it showed before.
            if (imageViewPicture != null && getFileIconImageLoader() != null) {
                String imageUri = summary.getIconUri();

                if (imageViewPicture != null) {

                    if (!TextUtils.isEmpty(imageUri)) {
                        getFileIconImageLoader().displayImage(qcmFile, imageUri, imageViewPicture, mainImageLoadCallback);
                    } else {

                        if (emptyIconResource <= 0) {
                            imageViewPicture.setImageDrawable(null);
                        } else {
                            // The scale type is reset because mainImageLoadCallback may have left
                            // CENTER_CROP on this recycled view from an earlier item.
                            imageViewPicture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            imageViewPicture.setImageResource(emptyIconResource);
                        }
                    }


                }

            }


            // Subject icons are loaded through a rounding callback that passes its events on to
            // subjectImageLoadCallback.
            if (getSubjectIconImageLoader() != null) {
                String imageUri = subject != null ? subject.getIconUri() : null;
                if (imageViewSubject != null) {
                    if (!TextUtils.isEmpty(imageUri)) {

                        imageViewSubject.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // The target size in pixels comes from the subject_image_size dimension,
                        // so the rounded bitmap matches the size of the view.
                        int size = imageViewSubject.getResources().getDimensionPixelSize(R.dimen.subject_image_size);
                        getSubjectIconImageLoader().displayImage(qcmFile, imageUri, imageViewSubject, new RoundImageLoadCallback(size, subjectImageLoadCallback) {
                            // On error the title is switched in before the event is passed on, so
                            // the row shows the subject's name instead of an empty image.
                            @Override
                            public boolean onLoadError(ImageLoader.PhotoToLoad photoToLoad, Throwable error) {

                                if (QPackageViewHolder.this.textViewSubject != null && QPackageViewHolder.this.textViewSubject.getVisibility() != View.VISIBLE) {
                                    QPackageViewHolder.this.textViewSubject.setVisibility(View.VISIBLE);
                                    QPackageViewHolder.this.imageViewSubject.setVisibility(View.GONE);
                                }
                                return super.onLoadError(photoToLoad, error);
                            }
                        });
                    } else {
                        // Without an icon URI the book drawable is set, but if the title is hidden
                        // it is then made visible and the image hidden, so the title takes that
                        // place.
                        imageViewSubject.setImageResource(R.drawable.ic_action_dark_hard_bound_book);
                        if (QPackageViewHolder.this.textViewSubject != null && QPackageViewHolder.this.textViewSubject.getVisibility() != View.VISIBLE) {
                            QPackageViewHolder.this.textViewSubject.setVisibility(View.VISIBLE);
                            QPackageViewHolder.this.imageViewSubject.setVisibility(View.GONE);
                        }
                    }
                }


            }


            Context context = baseView.getContext();
            if (this.textViewAction != null) {
                this.textViewAction.setText(context.getString(R.string.action_play).toUpperCase());
            }


            // The configurator returns settings for this package; only playMode is read here, and
            // it picks the badge below.
            int playMode = getPlaySettingConfigurator().getConfig(qcmFile).getPlayMode();

            if (imageViewPlayMode != null) {
                int iconResId = R.drawable.qcm_icon;

                // play mode 1 is shown with the quizzer icon
                if (playMode == 1)
                    iconResId = R.drawable.quizzer_icon;

                QPImageLoader loader = getFileIconImageLoader();

                // The decoded badge is cached in the file-icon loader's memory cache under the
                // resource id as a string, so later binds reuse it instead of decoding again.
                // Without a loader, it is decoded on every bind.
                Bitmap bitmap = loader != null ? (Bitmap) loader.getImageLoader().getMemoryCache().get(iconResId + "") : null;

                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(imageViewPlayMode.getResources(), iconResId);
                    // Layouts that tag the play-mode view with TAG_ROUND_IMAGE_VIEW_PLAY_MODE get
                    // a cropped, rounded badge.
                    if (TAG_ROUND_IMAGE_VIEW_PLAY_MODE.equals(imageViewPlayMode.getTag())) {
                        bitmap = Bitmaps.getCroppedBitmap(bitmap, 50);
                    }
                    if (loader != null) {
                        loader.getImageLoader().getMemoryCache().put(iconResId + "", bitmap);
                    }
                }

                imageViewPlayMode.setImageBitmap(bitmap);
                // Set visible on every bind, so a layout may hide this view at first and still
                // show it once a row is bound.
                imageViewPlayMode.setVisibility(View.VISIBLE);


            }

            if (textViewLocation != null) {
                textViewLocation.setText(ToolKit.getHumanFileLocation(context, qcmFile));
            }


            return consumed;
        }

        /**
         * Layouts put this value as the tag of imageViewPlayMode to ask for a rounded play-mode
         * badge.
         */
        static final String TAG_ROUND_IMAGE_VIEW_PLAY_MODE = "imageViewRoundPlayMode";


    }

    public void setItemEventListener(ItemEventListener itemEventListener) {
        this.itemEventListener = itemEventListener;
    }


    /**
     * Returns the file-icon loader when no subject loader is set; it is null only if both are
     * unset.
     */
    public QPImageLoader getSubjectIconImageLoader() {
        return subjectIconImageLoader == null ? fileIconImageLoader : subjectIconImageLoader;
    }

    /**
     * The same fallback in reverse: the subject loader stands in when no file-icon loader is set.
     */
    public QPImageLoader getFileIconImageLoader() {
        return fileIconImageLoader == null ? subjectIconImageLoader : fileIconImageLoader;
    }

    public interface ItemEventListener {
        void onItemEventClicked(View view, QPackage qcmFile, int position);
    }

    /**
     * Linear scan comparing the URI string of each item, returning the first match or null. A null
     * uri throws NullPointerException as soon as there is one item to compare.
     */
    public QPackage getItem(String uri) {
        for (QPackage qcmFile : getItems()) {
            if (uri.equals(qcmFile.getUriString())) {
                return qcmFile;
            }
        }
        return null;
    }

    /**
     * Returns the position of the first item whose URI matches, or -1 when there is none; for
     * example, a match on the third item gives 2.
     */
    public int getItemIndex(String uri) {
        int index = 0;
        for (QPackage qcmFile : getItems()) {
            if (uri.equals(qcmFile.getUriString())) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public QPackage remove(String uri) {
        return remove(uri, true);
    }

    /**
     * The commit flag is handed to the inherited remove; when no item matches, nothing is removed
     * and null is returned.
     */
    public QPackage remove(String uri, boolean commit) {
        QPackage qcmFileInfo = getItem(uri);
        if (qcmFileInfo != null) {
            this.remove(qcmFileInfo, commit);
        }
        return qcmFileInfo;
    }

    public interface ViewHolderBindInterceptor {
        boolean onInterceptViewHolderBinding(QPackageViewHolder viewHolder, int position, QPackage qcmFile);
    }

    /**
     * Order of this list decides which interceptor sees a row first.
     */
    final List<ViewHolderBindInterceptor> viewHolderBindInterceptors = new ArrayList<>();

    public boolean addViewHolderBindInterceptor(ViewHolderBindInterceptor viewHolderBindInterceptor) {
        return addViewHolderBindInterceptor(-1, viewHolderBindInterceptor);
    }

    public boolean removeViewHolderBindInterceptor(ViewHolderBindInterceptor viewHolderBindInterceptor) {
        return viewHolderBindInterceptors.remove(viewHolderBindInterceptor);
    }

    /**
     * An interceptor already in the list is refused with false. A negative index or one larger
     * than the size appends, so with two interceptors, index 5 or -1 adds at the end and index 0
     * adds at the front.
     */
    public boolean addViewHolderBindInterceptor(int index, ViewHolderBindInterceptor viewHolderBindInterceptor) {
        synchronized (viewHolderBindInterceptor) {
            if (viewHolderBindInterceptors.contains(viewHolderBindInterceptor)) {
                return false;
            } else {
                if (index < 0 || index > viewHolderBindInterceptors.size()) {
                    viewHolderBindInterceptors.add(viewHolderBindInterceptor);
                } else {
                    viewHolderBindInterceptors.add(index, viewHolderBindInterceptor);
                }
                return true;
            }
        }

    }


    QPackagePlaySettingsManager.Configurator playSettingConfigurator;

    public void setPlaySettingConfigurator(QPackagePlaySettingsManager.Configurator playSettingConfigurator) {
        this.playSettingConfigurator = playSettingConfigurator;
    }

    /**
     * Replaces any configurator set before with the one QPackagePlaySettingsManager gives for this
     * tag.
     */
    public void setPlaySettingConfigurator(String tag) {
        this.playSettingConfigurator = QPackagePlaySettingsManager.use(tag);
    }

    /**
     * Created lazily on first bind from the default, so rows can be bound without any setter being
     * called first.
     */
    private QPackagePlaySettingsManager.Configurator getPlaySettingConfigurator() {
        if (playSettingConfigurator == null)
            playSettingConfigurator = QPackagePlaySettingsManager.useDefault();
        return playSettingConfigurator;
    }
}
