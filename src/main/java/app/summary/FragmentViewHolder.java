/*
 * Base holder that keeps a root view and its owning activity for subclasses to find and bind
 * views.
 */
package app.summary;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

abstract class FragmentViewHolder {
    final View itemView;
    final FragmentActivity fragment;

    public FragmentViewHolder(FragmentActivity fragment, View itemView) {
        this.fragment = fragment;
        this.itemView = itemView;
    }
}
