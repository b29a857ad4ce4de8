/*
 * Shows a list of Exercise items as selectable rows and forwards row clicks to an optional
 * listener. onCreateViewHolder inflates the configured layout, and onBindViewHolder hands each row
 * to bindExercise. bindExercise sets the title, the checked state and the background, then adds a
 * click handler. Last, unless an ItemFilter claims the row, a treated exercise gets a custom
 * checkbox tint. Selection state comes from the SelectionAdapter base class through isSelected.
 */
package exercise.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SelectionAdapter;
import app.events2.HtmlFormatter;
import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.util2.StringUtils;

import com.quasatro.core.entities.Exercise;

import java.util.List;
import java.util.Objects;

public class ExerciseAdapter extends SelectionAdapter {

    /**
     * Returning true tells bindExercise that the filter has handled the row, so the default
     * checkbox tinting is skipped. It runs after the title, the checkbox, the background and the
     * click handler are already set.
     */
    public interface ItemFilter {
        boolean filter(ExerciseViewHolder viewHolder, Exercise exercise, int position);
    }

    public interface ItemClickListener {
        void onItemClick(View view, Exercise exercise, int position);
    }

    ItemClickListener clickListener;
    ItemFilter itemFilter;

    /**
     * The layout inflated for every row; it must contain the itemRoot, title and checkBox views
     * that ExerciseViewHolder looks up.
     */
    int layoutRes;

    public ExerciseAdapter(List list) {
        this(LayoutIds.exerciseItem, list);
    }

    public ExerciseAdapter(int layoutRes, List list) {
        super(list);
        this.layoutRes = layoutRes;
    }

    public void bindExercise(final ExerciseViewHolder holder, int position) {
        // A null item returns before anything on the holder is changed.
        final Exercise exercise = (Exercise) getItem(position);
        if (exercise == null)
            return;
        // titleText is assigned inside the condition below, so a non-empty label is kept as the title
        // and only a missing question or empty label gets the bracketed placeholder.
        String titleText = null;
        String textFormat = null;
        // Without a context a fixed placeholder becomes the title, and textFormat stays null, so
        // the html step below never applies.
        Context context = holder.titleView.getContext();
        if (context != null) {
            if (exercise.getQuestion() == null || StringUtils.isEmpty(titleText = exercise.getQuestion().getLabel())) {
                titleText = "[ " + holder.titleView.getContext().getString(StringIds.emptyQuestionLabel) + " ]";
            } else {
                // Reached only when there is a question and its label is not empty; a value of
                // "html" sends the label through HtmlFormatter below.
                textFormat = exercise.getQuestion().getExtras().getString("quasatro_text_engine");
            }
        } else {
            titleText = "--- .. --";
        }
        if (Objects.equals(textFormat, "html"))
            titleText = HtmlFormatter.format(titleText);
        holder.titleView.setText(titleText);
        holder.checkBox.setChecked(exercise.isTreated());

        // A selected row always gets DKGRAY; any other row gets one of two fixed colors, chosen by
        // isProspected.
        if (isSelected(position)) {
            holder.rootView.setBackgroundColor(Color.DKGRAY);
        } else {
            holder.rootView.setBackgroundColor(exercise.isProspected() ? 0xFF222222 : 0xFF111111);
        }
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time rather than at bind time, so one set after
                // binding still fires. The position also comes from the holder at click time,
                // because the bound position can go stale once items move.
                ItemClickListener clickListener = ExerciseAdapter.this.clickListener;
                if (clickListener != null) {
                    clickListener.onItemClick(view, exercise, holder.getAdapterPosition());
                }
            }
        };
        holder.rootView.setOnClickListener(onClickListener);

        if (itemFilter == null || !itemFilter.filter(holder, exercise, position)) {
            if (exercise.isTreated()) {
                ColorStateList stateList;
                // ColorStateList uses the first state set that matches, so the empty set must come
                // last as the catch-all. A checked box gets checkedColor, and any other state gets
                // the checkbox's default text color.
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                };
                int[] colors = new int[]{
                        holder.rootView.getContext().getResources().getColor(ColorIds.checkedColor),
                        holder.checkBox.getTextColors().getDefaultColor()
                };
                stateList = new ColorStateList(states, colors);
                androidx.core.widget.CompoundButtonCompat.setButtonTintList(holder.checkBox, stateList);
            }
            // let remain the default stateList
        }
    }

    @NonNull
    @Override
    public ExerciseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new ExerciseViewHolder(view);
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setItemFilter(ItemFilter itemFilter) {
        this.itemFilter = itemFilter;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every holder this adapter receives was built by onCreateViewHolder, so the cast holds.
        bindExercise((ExerciseViewHolder) holder, position);
    }

    public class ExerciseViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView titleView;
        public CheckBox checkBox;


        public ExerciseViewHolder(View view) {
            super(view);
            rootView = view.findViewById(ViewIds.itemRoot);
            titleView = view.findViewById(ViewIds.title);
            checkBox = view.findViewById(ViewIds.checkBox);

        }
    }
}
