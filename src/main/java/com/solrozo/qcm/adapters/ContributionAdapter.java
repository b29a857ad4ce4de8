/*
 * A RecyclerView adapter that lists Contribution items, each pairing an Author with a float
 * percentage, in one inflated item layout. Items come either from a list or from an
 * Author-to-Float map whose entries are wrapped one at a time. Binding hands each item to its view
 * holder's update method and wires a click that reports the item and its position to an optional
 * listener. Holders use the adapter's single, lazily created ImageLoader for author photos.
 */
package com.solrozo.qcm.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.interfaces.Updatable;
import com.android.qmaker.core.uis.adapters.AbstractAdapter;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.Contribution;
import com.quasatro.core.entities.Author;

import istat.android.base.tools.TextUtils;
import istat.android.base.utils.ImageLoader;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContributionAdapter extends AbstractAdapter<Contribution, ContributionAdapter.ContributionViewHolder> {
    int layout= R.layout.layout_item_author;
    ImageLoader imageLoader;
    ItemEventListener itemEventListener;
    private ImageLoader.LoadCallback imageLoadCallback;

    public ContributionAdapter() {
    }


    public ContributionAdapter(List<Contribution> contributions){
        super(contributions);
    }

    public ContributionAdapter(Map<Author,Float> contributions) {
        setContributions(contributions);
    }

    public void setContributions(Map<Author, Float> contributions) {
        // clean(false) runs before any entry is added, and its flag matches the false passed to
        // addItem below.
        clean(false);
        addContributions(contributions);
    }

    public  void addContributions(Map<Author,Float> contributions){
        // Items are added in the map's own iteration order, so a HashMap gives no fixed order on
        // screen.
        Set<Map.Entry<Author,Float>> entries=contributions.entrySet();
        for (Map.Entry<Author, Float> e : entries) {
            addItem(new Contribution(e.getKey(), e.getValue()), false);
        }
    }

    public ImageLoader getImageLoader() {
        // The default loader is created only on first use; a loader passed to setImageLoader
        // before then is used instead.
        if(imageLoader == null) {
            imageLoader= new ImageLoader(QcmMaker.getInstance2());
        }
        return imageLoader;
    }

    @Override
    public ContributionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ContributionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContributionViewHolder holder, final int position) {
        final Contribution contribution=getItem(position);
        holder.update(contribution);
        // A new click listener is installed on every bind, and it reads itemEventListener at click
        // time, so a listener set after binding still receives clicks.
        holder.clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemEventListener!=null){
                    itemEventListener.onItemEventClicked(v,contribution,position);
                }
            }
        });
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setImageLoadCallback(ImageLoader.LoadCallback imageLoadCallback) {
        this.imageLoadCallback = imageLoadCallback;
    }

    public void setItemEventListener(ItemEventListener itemEventListener) {
        this.itemEventListener = itemEventListener;
    }

    public interface ItemEventListener{
        void onItemEventClicked(View sender,Contribution object,int position);
    }

    public class ContributionViewHolder extends RecyclerView.ViewHolder implements Updatable<Contribution>{
        TextView textViewAuthorDisplayName, textViewPercentage;
        ImageView imageViewPicture;
        View clickableView;

        public ContributionViewHolder(View itemView) {
            super(itemView);
            textViewAuthorDisplayName = itemView.findViewById(R.id.textViewDisplayName);
            textViewPercentage = itemView.findViewById(R.id.textViewPercentage);
            clickableView = itemView.findViewById(R.id.layout_clickable);
            imageViewPicture = itemView.findViewById(R.id.imageViewPicture);
        }

        @Override
        public boolean update(Contribution contribution) {
            textViewAuthorDisplayName.setText(contribution.getAuthor().getDisplayName());
            if (contribution.getPercentage() == 0) {
                textViewPercentage.setVisibility(View.GONE);
            } else if (contribution.getPercentage() <= -1) {
                textViewPercentage.setVisibility(View.VISIBLE);
                textViewPercentage.setText(textViewPercentage.getContext().getString(R.string.txt_contribution_calculating));
            } else {
                textViewPercentage.setVisibility(View.VISIBLE);
                textViewPercentage.setText(textViewPercentage.getContext().getString(R.string.txt_contribution) + " " + contribution.getPercentage() + "%");
            }
            if (TextUtils.isEmpty(contribution.getAuthor().photoUri)) {
                imageViewPicture.setImageResource(R.drawable.ic_action_dark_person);
            } else {
                getImageLoader().displayImage(contribution.getAuthor().photoUri, imageViewPicture, imageLoadCallback);
            }
            return false;
        }
    }
}
