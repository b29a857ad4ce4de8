/*
 * Shows Contribution entries in a RecyclerView. onCreateViewHolder inflates itemLayoutRes, and
 * onBindViewHolder hands each holder to bindContribution, which fills the row through
 * ContributionViewHolder.bind and then wires the action view to the click listener. Avatars come
 * from an ImageLoader that is created on first use unless one was set before. The optional
 * imageListener set on the adapter is passed to every avatar load.
 */
package ui.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseListAdapter;
import app.core.QuasatroApp;
import app.events2.ImageLoader;
import app.resid.LayoutIds;
import app.resid.MenuIds;
import app.resid.ResourceIds;
import app.resid.StringIds;
import app.util2.StringUtils;

import com.solrozo.qcm.entities.Contribution;

import java.util.List;

public class ContributionAdapter extends BaseListAdapter{
    /**
     * Layout inflated for each row by onCreateViewHolder; it must contain every view the holder
     * constructor looks up.
     */
    int itemLayoutRes = MenuIds.contributionItem;
    OnContributionClickListener clickListener;
    ImageLoader imageLoader;
    /**
     * May stay null; it is passed unchanged to each avatar load.
     */
    private ImageLoader.ImageLoadListener imageListener;
    public ContributionAdapter(List items) {
        super(items);
    }

    @Override
    public ContributionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent,false);
        return new ContributionViewHolder(view);
    }

    public class ContributionViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView amountView;
        ImageView avatarView;
        View actionView;

        public ContributionViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(StringIds.textAuthor);
            amountView = itemView.findViewById(StringIds.textPercentage);
            actionView = itemView.findViewById(StringIds.contributionAction);
            avatarView = itemView.findViewById(StringIds.imageAvatar);
        }

        /**
         * A percentage of 0 hides the amount view, and any value at or below -1 shows the
         * undefined label. Other values show the prefix, a space, the number and a percent sign,
         * so 25 gives the prefix text followed by " 25%". The author is read without a null check,
         * so every contribution must have one.
         */
        public boolean bind(Contribution contribution){
            titleView.setText(contribution.getAuthor().getDisplayName());
            if(contribution.getPercentage() == 0){
                amountView.setVisibility(View.GONE);
            }
            else if(contribution.getPercentage() <= -1){
                amountView.setVisibility(View.VISIBLE);
                amountView.setText(amountView.getContext().getString(ResourceIds.percentageUndefined));
            }
            else{
                amountView.setVisibility(View.VISIBLE);
                amountView.setText(amountView.getContext().getString(ResourceIds.percentagePrefix)+" "+contribution.getPercentage()+"%");
            }
            // An empty photo URI sets the bundled default avatar directly and does not call the
            // loader.
            if(StringUtils.isEmpty(contribution.getAuthor().photoUri)){
                avatarView.setImageResource(LayoutIds.defaultAvatar);
            }
            else {
                getImageLoader().load(contribution.getAuthor().photoUri, avatarView, imageListener);
            }
            return false;
        }
    }

    /**
     * Built on the first call and reused afterwards; calling setImageLoader before the first bind
     * replaces the default.
     */
    public ImageLoader getImageLoader() {
        if(imageLoader == null){
            imageLoader = QuasatroApp.createImageLoader();
        }
        return imageLoader;
    }

    /**
     * The handler captures the item and position of this bind, so a click reports the bind-time
     * position. The listener field is read at click time, so a listener set after binding still
     * receives clicks, and clicks are ignored while it is null.
     */
    public void bindContribution(final ContributionViewHolder holder, final int position){
        final Contribution contribution = (Contribution) getItem(position);
        holder.bind(contribution);
        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null){
                    clickListener.onContributionClick(v, contribution, position);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindContribution((ContributionViewHolder) holder, position);
    }

    public void setImageListener(ImageLoader.ImageLoadListener imageListener) {
        this.imageListener = imageListener;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public static interface OnContributionClickListener{
        void onContributionClick(View view, Contribution contribution, int position);
    }

    public void setClickListener(OnContributionClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
