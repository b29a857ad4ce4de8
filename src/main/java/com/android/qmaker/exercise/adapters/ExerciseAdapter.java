/*
 * Shows a list of Exercise items in a RecyclerView, with one inflated row per exercise holding its
 * question label and a checkbox that mirrors whether the exercise is treated. onCreateViewHolder
 * inflates the layout held in layoutResource. onBindViewHolder fills the row, colors its
 * background by selection and prospected state, and wires a click that forwards to the optional
 * ItemEventListener. An optional OnBindViewHolderInterceptor is asked after the default binding,
 * and when it returns true the checkbox tint step is skipped. setLayout affects only rows inflated
 * after the call.
 */
package com.android.qmaker.exercise.adapters;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.uis.adapters.SelectableAdapter;
import com.android.qmaker.exercise.R;
import com.quasatro.core.entities.Exercise;

import istat.android.base.tools.TextUtils;

import java.util.List;

public class ExerciseAdapter extends SelectableAdapter<Exercise, ExerciseAdapter.ViewHolder> {

    int layoutResource;
    ItemEventListener itemEventListener;
    OnBindViewHolderInterceptor onBindViewHolderInterceptor;
    ColorStateList defaultCheckboxColorList;

    public ExerciseAdapter() {
        this(null);
    }

    /**
     * Falls back to the bundled layout_qcm_item row layout, and the list, possibly null, goes
     * unchanged to SelectableAdapter.
     */
    public ExerciseAdapter(List<Exercise> qcms) {
        this(R.layout.layout_qcm_item, qcms);

    }

    public ExerciseAdapter(int layoutQcmItem, List<Exercise> qcms) {
        super(qcms);
        this.layoutResource = layoutQcmItem;
    }


    public void setLayout(int layoutResource) {
        this.layoutResource = layoutResource;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(parent.getContext()).inflate(layoutResource, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final Exercise exercise = this.getItem(position);
        String label = exercise.getQuestion().getLabel();
        // An empty label is replaced by the no-label message wrapped in square brackets, and the
        // context check guards the getString call.
        if (holder.label.getContext() != null && TextUtils.isEmpty(label))
            label = "[ " + holder.label.getContext().getString(R.string.message_question_no_label) + " ]";
        holder.label.setText(label);

        holder.checkBox.setChecked(exercise.isTreated());

        // Selection, tracked by SelectableAdapter, wins over the prospected state: a selected row
        // is dark grey, otherwise prospected rows get 0xFF222222 and the rest get 0xFF111111.
        if (isSelected(position)) {


            holder.baseView.setBackgroundColor(Color.DKGRAY);

        } else {
            holder.baseView.setBackgroundColor(exercise.isProspected() ? 0xFF222222 : 0xFF111111);
        }

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at click time rather than capturing position, so the
                // reported index follows the item after other items move; the listener may be
                // null.
                if (itemEventListener != null)
                    itemEventListener.onItemEventClicked(v, exercise, holder.getAdapterPosition());

            }
        };
        holder.baseView.setOnClickListener(clickListener);

        // The interceptor runs after the label, checkbox, background and click are set, so it can
        // override any of them; returning true only suppresses the tint below.
        boolean intercepted = this.onBindViewHolderInterceptor != null && this.onBindViewHolderInterceptor.onInterceptViewHolderBinding(holder, exercise, position);

        if ((!intercepted) && exercise.isTreated()) {


            @ColorInt int primaryColor = holder.baseView.getContext().getResources().getColor(R.color.colorPrimary);
            // A two-entry state list: the checked state uses colorPrimary, and the empty state set
            // matches every other state with the checkbox's current default text color.
            int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};
            int[] colors = new int[]{primaryColor, holder.checkBox.getTextColors().getDefaultColor()};
            CompoundButtonCompat.setButtonTintList(holder.checkBox, new ColorStateList(states, colors));
        }
    }


    public void setItemEventListener(ExerciseAdapter.ItemEventListener itemEventListener) {
        this.itemEventListener = itemEventListener;
    }

    public void setOnBindViewHolderInterceptor(OnBindViewHolderInterceptor onBindViewHolderInterceptor) {
        this.onBindViewHolderInterceptor = onBindViewHolderInterceptor;
    }


    /**
     * Looks up its three views by id once, so the row layout must contain lyt_base, txt_qcm_item
     * and ch_qcm_item or the matching field is null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public View baseView;

        public TextView label;
        public CheckBox checkBox;


        public ViewHolder(View itemView) {
            super(itemView);

            baseView = itemView.findViewById(R.id.lyt_base);

            label = itemView.findViewById(R.id.txt_qcm_item);
            checkBox = itemView.findViewById(R.id.ch_qcm_item);

        }


    }

    public interface ItemEventListener {

        void onItemEventClicked(View view, Exercise exercise, int position);
    }

    public interface OnBindViewHolderInterceptor {

        /**
         * Returning true tells the adapter the binding was handled, which skips the
         * treated-checkbox tint.
         */
        boolean onInterceptViewHolderBinding(ViewHolder viewHolder, Exercise exercise, int position);
    }
}
