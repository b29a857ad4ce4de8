/*
 * Declares a RecyclerView adapter over IconItem entries, built on AbstractAdapter. Its view holder
 * only wraps the item view it is given.
 */
package com.solrozo.qcm.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.uis.adapters.AbstractAdapter;
import com.quasatro.core.interfaces.IconItem;

public class IconItemAdapter extends AbstractAdapter<IconItem,IconItemAdapter.IconItemViewHolder>{

    @Override
    public IconItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(IconItemViewHolder holder, int position) {

    }

    /**
     * Adds nothing to the base ViewHolder beyond keeping its itemView.
     */
    public class IconItemViewHolder extends RecyclerView.ViewHolder {

        public IconItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
