/*
 * Declares a RecyclerView adapter with its own view holder type; it reports an item count of zero,
 * so RecyclerView lays out no rows and binding has nothing to do.
 */
package com.android.qmaker.core.uis.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class QcmFileAdapter extends RecyclerView.Adapter<QcmFileAdapter.QcmFileViewHolder> {


    @NonNull
    @Override
    public QcmFileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull QcmFileViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }


    public static class QcmFileViewHolder extends RecyclerView.ViewHolder {


        public QcmFileViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
