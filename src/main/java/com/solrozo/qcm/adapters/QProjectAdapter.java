/*
 * Shows QProject items as grid cells built from a fixed layout. Each view holder fills its title,
 * description, date and icon in update and also serves as the image load callback for its own
 * picture, adjusting the scale type as loading goes on. Clicks on the clickable layout and on the
 * menu go to two different ItemEventListener methods with the holder's current adapter position.
 * Lookup and removal by URI scan the items and compare URI strings.
 */
package com.solrozo.qcm.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.interfaces.Updatable;
import com.android.qmaker.core.uis.adapters.AbstractAdapter;
import com.android.qmaker.core.utils.QPImageLoader;
import com.solrozo.qcm.R;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.utils.ToolKits;

import istat.android.base.tools.TextUtils;
import istat.android.base.utils.ImageLoader;

public class QProjectAdapter extends AbstractAdapter<QProject, QProjectAdapter.QProjectViewHolder> {


    ItemEventListener itemEventListener;


    private int emptyIconResource = R.drawable.qcm_icon;

    public void setEmptyIconResource(int emptyIconResource) {
        this.emptyIconResource = emptyIconResource;
    }

    public QProjectAdapter() {

    }


    @Override
    public QProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The grid layout is fixed here; unlike the package adapter, no constructor chooses
        // another.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_qproject_grid, parent, false);
        QProjectViewHolder viewHolder = new QProjectViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }


    QPImageLoader imageLoader;

    public void setImageLoader(QPImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }


    @Override
    public void onBindViewHolder(final QProjectViewHolder holder, final int position) {
        final QProject project = getItem(position);
        holder.update(project);

        // The position is read from getAdapterPosition at click time, so it follows moves made
        // after binding. Clicks on any other view are ignored.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemEventListener != null) {
                    if (v == holder.clickableLayout) {
                        itemEventListener.onItemClicked(v, project, holder.getAdapterPosition());
                    } else if (v == holder.menu) {
                        itemEventListener.onItemMenuClicked(v, project, holder.getAdapterPosition());
                    }
                }
            }
        };

        // Both views are used without a null check, so the grid layout must contain imageViewMenu
        // and linearLayoutClickable.
        holder.menu.setOnClickListener(listener);
        holder.clickableLayout.setOnClickListener(listener);


    }


    /**
     * Declared as Updatable of QPackage, and it is given QProject items in onBindViewHolder.
     * Implementing LoadCallback lets update pass the holder itself to the image loader.
     */
    public class QProjectViewHolder extends RecyclerView.ViewHolder implements Updatable<QPackage>, ImageLoader.LoadCallback {

        TextView textViewDescription;
        TextView textViewTitle;
        TextView textViewDate;
        ImageView imageViewPicture;
        View menu;
        public View baseView;

        View clickableLayout;


        public QProjectViewHolder(View itemView) {
            super(itemView);
            this.baseView = itemView;
            textViewDescription = itemView.findViewById(R.id.textViewDescription);
            textViewTitle = itemView.findViewById(R.id.textViewTitle);
            textViewDate = itemView.findViewById(R.id.textViewDate);
            imageViewPicture = itemView.findViewById(R.id.imv_picture);
            menu = itemView.findViewById(R.id.imageViewMenu);
            clickableLayout = itemView.findViewById(R.id.linearLayoutClickable);

        }


        /**
         * Description, title and date views are used without null checks, so the layout must
         * provide them. Always returns false, since consumed is never changed.
         */
        @Override
        public boolean update(QPackage qcmFile) {
            boolean consumed = false;
            QSummary summary = qcmFile.getSummary();
            if (!TextUtils.isEmpty(summary.getDescription())) {
                textViewDescription.setText(ToolKits.toSentence(summary.getDescription().replaceAll("\n", ""), "."));
            } else {
                textViewDescription.setText("");
            }
            if (!TextUtils.isEmpty(summary.getTitle())) {
                textViewTitle.setText(ToolKits.beginByUpperCase(summary.getTitle()));
            } else {
                textViewTitle.setText("");
            }

            if (imageLoader != null && imageViewPicture != null) {
                if (!TextUtils.isEmpty(summary.getIconUri())) {
                    String icon = summary.getIconUri();
                    // CENTER_CROP is set before loading starts; onLoad then switches to
                    // CENTER_INSIDE while the image loads, and onLoadSucceed goes back to crop.
                    imageViewPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageLoader.displayImage(qcmFile, icon, imageViewPicture, this);
                } else {
                    // A value of zero or less clears the picture instead of setting a placeholder.
                    if (emptyIconResource <= 0) {
                        imageViewPicture.setImageDrawable(null);
                    } else {
                        imageViewPicture.setImageResource(emptyIconResource);
                    }
                }

            }

            textViewDate.setText(com.android.quasatro.core.utils.ToolKits.getDisplayDateTime(summary.getUpdatedAt()));

            return consumed;
        }


        /**
         * The picture is centered inside while loading and after an error, and cropped to fill
         * once a bitmap arrives.
         */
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
            return false;
        }

        @Override
        public void onLoadCompleted(ImageLoader.PhotoToLoad photoToLoad, boolean success) {

        }
    }

    public void setItemEventListener(ItemEventListener itemEventListener) {
        this.itemEventListener = itemEventListener;
    }


    public interface ItemEventListener {
        void onItemMenuClicked(View v, QProject project, int position);

        void onItemClicked(View view, QProject project, int position);
    }


    /**
     * Returns the first item whose URI string matches, or null; a null uri throws once there is an
     * item to compare.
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
     * Index of the first match, or -1 when no item's URI matches.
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
     * Removes the match only when it is a QProject, passing the commit flag on; the match is
     * returned either way, and null when none is found.
     */
    public QPackage remove(String uri, boolean commit) {
        QPackage qcmFileInfo = getItem(uri);
        if (qcmFileInfo != null && qcmFileInfo instanceof QProject) {
            this.remove((QProject) qcmFileInfo, commit);
        }
        return qcmFileInfo;
    }


}
