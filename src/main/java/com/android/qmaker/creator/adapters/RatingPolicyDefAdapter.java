/*
 * Shows RatingPolicyDefinition rows, each with a picture and its description, and reports taps on
 * the clickable area to a SelectionListener. The selected row is tracked by signature string
 * rather than by position. The view holder's update compares each item's signature with it to pick
 * a checked or unchecked drawable. Icons given by URI are loaded through an ImageLoader that is
 * created on first use unless one was set.
 */
package com.android.qmaker.creator.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.engines.AndroidQuasatro;
import com.android.quasatro.core.interfaces.Updatable;
import com.android.qmaker.core.uis.adapters.AbstractAdapter;
import com.android.qmaker.creator.R;
import com.quasatro.core.entities.RatingPolicyDefinition;

import istat.android.base.tools.TextUtils;
import istat.android.base.utils.ImageLoader;

import java.util.List;

public class RatingPolicyDefAdapter extends AbstractAdapter<RatingPolicyDefinition, RatingPolicyDefAdapter.RatingPolicyDefinitionViewHolder> {
    int layout = R.layout.layout_item_notation;
    SelectionListener selectionListener;
    ImageLoader imageLoader;
    /**
     * Null means nothing is selected; neither setter refreshes rows already bound, so a change
     * shows only on the next bind.
     */
    String selectedItemSignature;

    public RatingPolicyDefAdapter() {
    }

    public RatingPolicyDefAdapter(List<RatingPolicyDefinition> data) {
        super(data);
    }

    public void setSelectedItem(String selectedItemSignature) {
        this.selectedItemSignature = selectedItemSignature;
    }

    public void setSelected(RatingPolicyDefinition item) {
        // A null item leaves the previous selection in place.
        if(item!=null)
            selectedItemSignature = item.getSignature();
    }

    public class RatingPolicyDefinitionViewHolder extends RecyclerView.ViewHolder implements Updatable<RatingPolicyDefinition> {
        ImageView imageViewPicture;
        TextView textViewMarkDefinition;
        View clickableView;

        public RatingPolicyDefinitionViewHolder(View view) {
            super(view);
            this.imageViewPicture = view.findViewById(R.id.imageViewPicture);
            this.textViewMarkDefinition = view.findViewById(R.id.textViewMarkDefinition);
            this.clickableView = view.findViewById(R.id.layout_clickable);
        }

        @Override
        public boolean update(RatingPolicyDefinition object) {
            // An icon URI takes precedence, so rows with an icon do not show their selection state
            // in the picture.
            if (!TextUtils.isEmpty(object.getIconUri())) {
                getImageLoader().displayImage(object.getIconUri(), imageViewPicture);
            } else {
                // The green round check is used only when a selection exists and equals this
                // item's signature; otherwise the white square is used. getSignature() must be
                // non-null whenever a selection is set, since equals is called on it.
                int image = selectedItemSignature == null ? R.drawable.ic_action_white_square_undeterminate_checked_30 : object.getSignature().equals(selectedItemSignature) ?
                        R.drawable.ic_action_green_round_checked_30 : R.drawable.ic_action_white_square_undeterminate_checked_30;
                imageViewPicture.setImageResource(image);
            }
            textViewMarkDefinition.setText(object.getDescription());
            return true;
        }
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public ImageLoader getImageLoader() {
        // Created lazily on first request, then reused for every later row.
        if (imageLoader == null)
            imageLoader = AndroidQuasatro.newImageLoader();
        return imageLoader;
    }

    @Override
    public RatingPolicyDefinitionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(layout,
                parent, false);
        return new RatingPolicyDefinitionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RatingPolicyDefinitionViewHolder holder, final int position) {
        final RatingPolicyDefinition item = getItem(position);
        holder.update(item);
        // The listener is set again on each bind so the captured item matches the row's current
        // data.
        holder.clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionListener != null) {
                    // Falls back to the bind-time position if getAdapterPosition throws; a
                    // NO_POSITION result of -1 is passed on unchanged.
                    int finalPosition = position;
                    try {
                        finalPosition = holder.getAdapterPosition();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The adapter does not update selectedItemSignature itself; only the listener
                    // is told.
                    selectionListener.onSelected(item, finalPosition);
                }

            }
        });
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public interface SelectionListener {
        void onSelected(RatingPolicyDefinition item, int position);
    }
}
