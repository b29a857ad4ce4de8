/*
 * Shows QProject items as RecyclerView rows with a title, description, date and icon, plus an edit
 * button and a menu button. onBindViewHolder goes through bindProject, which fills the row via
 * ProjectViewHolder.bind and sends button clicks to one OnProjectActionListener. Each holder is
 * also its own image-load listener, so it adjusts the icon scale type as a PictureCache load
 * proceeds. Lookups and removals match packages by URI string.
 */
package ui.lists;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseListAdapter;
import app.events2.ImageLoader;
import app.resid.LayoutIds;
import app.resid.MenuIds;
import app.resid.StringIds;
import app.util.CommonUtils;
import app.util.PictureCache;
import app.util2.StringUtils;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.utils.ToolKits;

public class ProjectAdapter extends BaseListAdapter {
    OnProjectActionListener listener;
    /**
     * Values at or below 0 clear the icon instead of showing a placeholder.
     */
    private int placeholderRes = LayoutIds.packagePlaceholder;
    /**
     * Optional; while it is null, bind leaves the icon view as it is.
     */
    PictureCache imageLoader;

    @Override
    public ProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(MenuIds.projectItem, parent,false);
        return new ProjectViewHolder(view);
    }

    /**
     * Handles its own icon load events: the icon is centred inside while loading and after a
     * failure, and switches to centre crop once the bitmap is ready.
     */
    public class ProjectViewHolder extends RecyclerView.ViewHolder implements ImageLoader.ImageLoadListener {

        public View rootView;
        TextView descriptionView;
        ImageView iconView;
        View editButton;
        View deleteButton;
        TextView dateView;
        TextView titleView;
        /**
         * The edit and delete buttons come from the action and options ids of the project row
         * layout.
         */
        public ProjectViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            descriptionView = itemView.findViewById(StringIds.textDescription);
            titleView = itemView.findViewById(StringIds.textTitle);
            dateView = itemView.findViewById(StringIds.textDate);
            iconView = itemView.findViewById(StringIds.imageIcon);
            editButton = itemView.findViewById(StringIds.buttonAction);
            deleteButton = itemView.findViewById(StringIds.buttonOptions);
        }

        /**
         * The text views are cleared when the summary has an empty value for them.
         */
        public boolean bind(QPackage pack){
            // The description, title and date views are used without null checks, so the project
            // layout must contain all three.
            QSummary summary = pack.getSummary();
            if (!StringUtils.isEmpty(summary.getDescription())) {
                descriptionView.setText(ToolKits.toSentence(summary.getDescription().replaceAll("\n", ""), "."));
            } else {
                descriptionView.setText("");
            }
            if (!StringUtils.isEmpty(summary.getTitle())) {
                String name = summary.getTitle();
                titleView.setText(ToolKits.beginByUpperCase(name));
            } else {
                titleView.setText("");
            }

            if (imageLoader != null ) {
                if(iconView != null) {
                    if (!StringUtils.isEmpty(summary.getIconUri())) {
                        String imagePath = summary.getIconUri();
                        // Centre crop is set before the load starts; onLoadStarted then switches
                        // to centre inside until the bitmap arrives.
                        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageLoader.loadPicture(pack, imagePath, iconView, this);
                    } else {
                        if(placeholderRes <= 0) {
                            iconView.setImageDrawable(null);
                        }
                        else {
                            iconView.setImageResource(placeholderRes);
                        }
                    }
                }
            }


            dateView.setText(CommonUtils.parseDateTime(summary.getUpdatedAt()));
            return false;
        }

        @Override
        public boolean onLoadFailed(ImageLoader.ImageLoadTarget target, Throwable error) {
            ImageView imageView = target.imageView;
            if(imageView != null){
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            return false;
        }

        @Override
        public boolean onResourceReady(ImageLoader.ImageLoadTarget target, Bitmap bitmap) {
            ImageView imageView = target.imageView;
            if(imageView != null){
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            return false;
        }

        @Override
        public boolean onLoadStarted(ImageLoader.ImageLoadTarget target) {
            ImageView imageView = target.imageView;
            if(imageView != null){
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            return false;
        }

        @Override
        public void onLoadProgress(ImageLoader.ImageLoadTarget target, boolean loading) {

        }
    }

    /**
     * One listener serves both buttons, told apart by the clicked view. The position comes from
     * holder.getAdapterPosition() at click time. Clicks do nothing while no listener is set.
     */
    public void bindProject(final ProjectViewHolder holder, int position){
        // Every item must be a QProject, because the cast fails on a plain QPackage.
        final QProject project = (QProject) getItem(position);
        holder.bind(project);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    if(v == holder.deleteButton){
                        listener.onProjectMenuClick(v, project, holder.getAdapterPosition());
                    }
                    else if(v == holder.editButton){
                        listener.onProjectClick(v, project, holder.getAdapterPosition());
                    }
                }
            }
        };
        holder.editButton.setOnClickListener(clickListener);
        holder.deleteButton.setOnClickListener(clickListener);

    }

    /**
     * Linear scan that returns the first item with an equal URI string, which may be a plain
     * QPackage rather than a project; uri must be non-null.
     */
    public QPackage findProjectByUri(String uri){
        for (Object item : getItems()) {
            QPackage qp = (QPackage) item;
            if(uri.equals(qp.getUriString())){
                return qp;
            }
        }
        return null;
    }


    public QPackage removeProjectByUri(String uri){
        return removeProjectByUri(uri, true);
    }

    /**
     * Only a QProject is removed. A match of another package type is returned without being
     * removed, and null is returned when nothing matches.
     */
    public QPackage removeProjectByUri(String uri, boolean notify){
        QPackage qp = findProjectByUri(uri);
        if(qp == null || !(qp instanceof QProject)){
            return qp;
        }
        removeItem((QProject) qp, notify);
        return qp;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindProject((ProjectViewHolder) holder, position);
    }

    public void setPlaceholderRes(int placeholderRes) {
        this.placeholderRes = placeholderRes;
    }

    public void setImageLoader(PictureCache imageLoader) {
        this.imageLoader = imageLoader;
    }

    public static interface OnProjectActionListener{
        void onProjectMenuClick(View view, QProject project, int position);
        void onProjectClick(View view, QProject project, int position);
    }

    public void setListener(OnProjectActionListener listener) {
        this.listener = listener;
    }

    /**
     * Position of the first item whose URI equals uri, counted in the order of getItems, or -1
     * when none matches.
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
}
