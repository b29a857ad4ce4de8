/*
 * Shows a list of Qcm.Proposition items in a RecyclerView, each row with a label, a checkbox or
 * radio button, and optional picture and audio icons. Binding writes the proposition's label,
 * truth state and text color into the row, and attaches click, touch and text listeners. Those
 * listeners write back into the same proposition objects: checking updates truth through
 * updateCheckState, and label edits update the label through a TextWatcher. Shared state (the
 * multiple flag, selectionType, inputEnable, the position-keyed color map and a lazily captured
 * default color) is read on every bind, so setters that change it call notifyDataSetChanged to
 * take effect on rows already shown.
 */
package com.android.qmaker.core.uis.adapters;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.PropositionStateChangeListener;
import com.quasatro.core.entities.Qcm;

import istat.android.base.tools.TextUtils;
import istat.android.base.utils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class PropositionAdapter extends RecyclerView.Adapter<PropositionAdapter.PropositionViewHolder> {

    /**
     * Selection modes read by PropositionViewHolder.getChecker to decide which button is visible;
     * NONE hides both.
     */
    public final static int TYPE_SELECTION_MULTIPLE = 0;
    public final static int TYPE_SELECTION_SINGLE = 1;
    public final static int TYPE_SELECTION_NONE = 2;

    /**
     * Used only when set; without it, pictures stay hidden even if a proposition has an image URI.
     */
    ImageLoader imageLoader;


    boolean inputEnable = true;
    /**
     * The live backing list: the adapter adds, removes and clears items in it, and getItems
     * returns it as is.
     */
    protected List<Qcm.Proposition> propositions = new ArrayList<>();

    int layout, selectionType;
    /**
     * Null until set or captured from the first bound label's text color in onBindViewHolder.
     */
    Integer defaultColor;
    /**
     * Override colors keyed by adapter position, not by proposition, so an entry stays with its
     * position when items are inserted or removed.
     */
    private final HashMap<Integer, Integer> colorMap = new HashMap<>();

    /**
     * Decides which button getChecker returns and whether checking one item clears the others in
     * updateCheckState.
     */
    boolean multiple = false;
    /**
     * When true, an empty label is GONE and frees its space; when false it is INVISIBLE and keeps
     * it.
     */
    boolean trimItemLabelViewIfEmptyContentEnable = false;
    OnItemCheckedChangeListener onItemCheckedChangeListener;
    PropositionStateChangeListener propositionStateChangeListener;
    OnBindViewHolderListener onBindViewHolderListener;
    OnItemViewLongClickListener onItemViewLongClickListener;
    OnItemViewClickListener onItemViewClickListener;

    @Deprecated
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public PropositionAdapter() {
        this(R.layout.layout_proposition_container, new ArrayList<>());
    }

    public PropositionAdapter(@LayoutRes int layout) {
        this(layout, new ArrayList<>());
    }

    public PropositionAdapter(@NonNull List<Qcm.Proposition> propositions) {
        this(R.layout.layout_proposition_container, propositions);
    }

    /**
     * A non-null list is stored by reference, so later add, remove and clear calls change the
     * caller's list; a null list leaves the empty ArrayList from the field initializer.
     */
    public PropositionAdapter(@LayoutRes int layout, @Nullable List<Qcm.Proposition> propositions) {
        this.layout = layout;
        if (propositions != null) {
            this.propositions = propositions;
        }
    }

    public void setTrimItemLabelViewIfEmptyContentEnable(boolean trimItemLabelViewIfEmptyContentEnable) {
        this.trimItemLabelViewIfEmptyContentEnable = trimItemLabelViewIfEmptyContentEnable;
    }

    public void setPropositionStateChangeListener(PropositionStateChangeListener propositionStateChangeListener) {
        this.propositionStateChangeListener = propositionStateChangeListener;
    }

    /**
     * The observer below is registered only while the adapter is attached, and is removed again on
     * detach.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        registerAdapterDataObserver(mDataObserver);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        unregisterAdapterDataObserver(mDataObserver);
    }

    private RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
        }
    };

    /**
     * Rebinding is needed because getChecker applies inputEnable to both buttons only during
     * onBindViewHolder.
     */
    public void setInputEnable(boolean inputEnable) {
        this.inputEnable = inputEnable;
        // notifyDataSetChanged can throw while the RecyclerView is computing a layout or
        // scrolling; the exception is printed so the flag is still stored.
        try {
            if (!isEmpty()) {
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Changes only which button is visible after the next bind; it neither rebinds nor changes the
     * multiple flag, so the returned checker still follows multiple.
     */
    public void setSelectionType(int selectionType) {
        this.selectionType = selectionType;
    }

    public int getSelectionType() {
        return selectionType;
    }

    @Deprecated
    public void setMultiple(boolean multiple) {
        this.setMultiple(multiple, true);
    }

    /**
     * Keeps multiple and selectionType in step: true gives TYPE_SELECTION_MULTIPLE (0), false
     * gives TYPE_SELECTION_SINGLE (1).
     */
    @Deprecated
    protected void setMultiple(boolean multiple, boolean notify) {
        this.multiple = multiple;
        this.selectionType = multiple ? TYPE_SELECTION_MULTIPLE : TYPE_SELECTION_SINGLE;
        if (notify && !isEmpty()) {
            notifyDataSetChanged();
        }
    }

    /**
     * Goes through the notifying setMultiple, so visible rows are rebound with the other button
     * type.
     */
    public boolean toggleMultiple() {
        setMultiple(!multiple);
        return multiple;
    }

    public boolean toggleInputState() {
        setInputEnable(!inputEnable);
        return inputEnable;
    }

    public void setPropositions(List<Qcm.Proposition> propositions) {
        this.propositions = propositions;
        notifyDataSetChanged();
    }

    /**
     * Takes effect only for view holders created after the call; existing holders keep the old
     * layout.
     */
    public void setLayout(int layout) {
        this.layout = layout;
    }

    @Override
    public PropositionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View baseView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new PropositionViewHolder(baseView);
    }

    /**
     * When false, tapping the label or row no longer toggles the checker; picture and audio taps
     * still do.
     */
    boolean checkOnItemClickEnable = true;

    public void setCheckOnItemClickEnable(boolean checkOnItemClickEnable) {
        this.checkOnItemClickEnable = checkOnItemClickEnable;
    }

    public int getDefaultColor() {
        return getDefaultColor(Color.WHITE);
    }


    /**
     * Returns defaultValue until a color is set or captured from a bound label.
     */
    public int getDefaultColor(int defaultValue) {
        return defaultColor != null ? defaultColor : defaultValue;
    }

    public Integer getDefaultColorIntegerValue() {
        return defaultColor;
    }

    public void setDefaultColor(@ColorInt int defaultColor) {
        this.defaultColor = defaultColor;
    }

    /**
     * Order matters here: the label text is set before this bind's TextWatcher is attached, so
     * filling the row does not trigger the new watcher and write the label back.
     */
    @Override
    public void onBindViewHolder(final PropositionViewHolder holder, final int position) {
        final Qcm.Proposition proposition = propositions.get(position);

        holder.label.setText(getPropositionDisplayText(proposition));
        final CompoundButton checker = holder.getChecker();
        // Sets the button from the model's truth value, so a recycled row never keeps the previous
        // item's check state.
        checker.setChecked(proposition.getTruth());

        OnTouchListener onTouchListener = newOnTouchListener(holder, proposition, position);
        OnClickListener onClickListener = newOnClickListener(holder, proposition, position);
        OnLongClickListener onLongClickListener = newOnLongClickListener(holder, proposition, position);
        checker.setOnTouchListener(onTouchListener);
        holder.label.setOnClickListener(onClickListener);
        holder.getBaseView().setOnClickListener(onClickListener);

        // Both branches capture defaultColor first, so a row without an override gets the original
        // label color back after being recycled from a colored row.
        if (colorMap.containsKey(position)) {
            if (defaultColor == null)
                defaultColor = holder.label.getCurrentTextColor();
            onApplyPropositionColor(holder, position, colorMap.get(position));
        } else {
            if (defaultColor == null)
                defaultColor = holder.label.getCurrentTextColor();
            onApplyPropositionColor(holder, position, defaultColor);
        }

        // A recycled holder still carries the watcher from its previous position; removing it
        // stops one label from feeding several watchers.
        if (holder.textWatcher != null)
            holder.label.removeTextChangedListener(holder.textWatcher);
        holder.textWatcher = newTextWatcher(holder, position);
        holder.label.addTextChangedListener(holder.textWatcher);


        // Checks the text just set, so the display text from getPropositionDisplayText decides
        // visibility.
        if (TextUtils.isEmpty(holder.label.getText())) {
            holder.label.setVisibility(trimItemLabelViewIfEmptyContentEnable ? View.GONE : View.INVISIBLE);
        } else {
            holder.label.setVisibility(View.VISIBLE);
        }

        // The picture and audio views are optional in the layout; both get the same click and
        // long-click listeners as the row.
        if (holder.picture != null) {
            if (imageLoader != null && !TextUtils.isEmpty(proposition.getImageUri())) {
                holder.picture.setVisibility(View.VISIBLE);
                imageLoader.displayImage(proposition.getImageUri(), holder.picture);
            } else {
                holder.picture.setVisibility(View.GONE);
            }
            holder.picture.setOnClickListener(onClickListener);
            holder.picture.setOnLongClickListener(onLongClickListener);
        }

        if (holder.audio != null) {
            if (!TextUtils.isEmpty(proposition.getSoundUri())) {
                holder.audio.setVisibility(View.VISIBLE);
            } else {
                holder.audio.setVisibility(View.GONE);
            }

            holder.audio.setOnClickListener(onClickListener);
            holder.audio.setOnLongClickListener(onLongClickListener);
        }

        // Runs last, so a listener can override anything set above.
        if (onBindViewHolderListener != null) {
            onBindViewHolderListener.onBindViewHolder(holder, proposition, position);
        }
    }

    /**
     * Subclasses can override this to color more than the label; it receives either the position's
     * override or defaultColor.
     */
    protected void onApplyPropositionColor(PropositionViewHolder viewHolder, int itemPosition, @ColorInt int color) {
        viewHolder.label.setTextColor(color);
    }

    protected String getPropositionDisplayText(Qcm.Proposition proposition) {
        return proposition.getLabel();
    }

    /**
     * Calls the subclass hook before the external listener, both with the live list and the item
     * at itemPosition.
     */
    private void notifyPropositionChanged(int itemPosition) {
        onPropositionChanged(propositions, propositions.get(itemPosition), itemPosition);
        if (propositionStateChangeListener != null)
            propositionStateChangeListener.onPropositionStateChanged(propositions, propositions.get(itemPosition), itemPosition);
    }

    /**
     * The position parameter is shadowed inside afterTextChanged, which reads the holder's current
     * adapter position when the text changes rather than the position at bind time.
     */
    private TextWatcher newTextWatcher(final PropositionViewHolder holder, final int position) {
        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Edits made while input is disabled change only the view, not the proposition.
                if (isInputEnable()) {

                    try {
                        int position = holder.getAdapterPosition();
                        if (position >= propositions.size())
                            return;
                        Qcm.Proposition proposition = propositions.get(position);
                        // Writing only when the text differs keeps setText with the same label
                        // from raising change events; a null label always counts as different.
                        if (proposition.getLabel() == null || !proposition.getLabel().equals(String.valueOf(s))) {
                            proposition.setLabel(String.valueOf(s));
                            notifyPropositionChanged(holder.getAdapterPosition());
                        }

                    } catch (Exception e) {
                        // Errors such as an index failure when the holder has no adapter position
                        // are printed instead of propagating from the text callback.
                        e.printStackTrace();
                    }

                }
            }
        };
        return textWatcher;
    }


    /**
     * A true return from onItemViewClickListener consumes the click before any check toggling
     * happens.
     */
    private OnClickListener newOnClickListener(final PropositionViewHolder holder, Qcm.Proposition proposition, final int position) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemViewClickListener != null) {
                    if (onItemViewClickListener.onItemViewClick(v, holder, proposition, position))
                        return;
                }

                // Label and row clicks toggle only when both checkOnItemClickEnable and
                // inputEnable are true.
                if (v == holder.label || v == holder.getBaseView()) {
                    if (checkOnItemClickEnable && inputEnable) {
                        final CompoundButton checker = holder.getChecker();
                        boolean newCheck = !checker.isChecked();
                        checker.setChecked(newCheck);
                        updateCheckState(holder.getAdapterPosition(), newCheck);
                        notifyItemChecked(holder, position, checker);
                    }

                } else {
                    // Clicks from the picture or audio views toggle the checker without checking
                    // those flags.
                    final CompoundButton checker = holder.getChecker();
                    boolean newCheck = !checker.isChecked();
                    checker.setChecked(newCheck);
                    updateCheckState(holder.getAdapterPosition(), newCheck);
                    notifyItemChecked(holder, position, checker);
                }
            }
        };
    }

    /**
     * Attached only to the picture and audio views; with no listener set it returns false, so the
     * long click is not consumed.
     */
    private OnLongClickListener newOnLongClickListener(final PropositionViewHolder holder, Qcm.Proposition proposition, final int position) {
        return new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return onItemViewLongClickListener != null && onItemViewLongClickListener.onItemViewLongClick(view, holder, proposition, position);
            }
        };
    }

    /**
     * Calls the subclass hook, then the deprecated listener, then onItemCheckedChangeListener,
     * which is skipped when position is no longer within the item count.
     */
    private void notifyItemChecked(final PropositionViewHolder holder, final int position, final CompoundButton checker) {


        onPropositionItemCheckStateChanged(holder, position, checker, checker.isChecked());

        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(checker, checker.isChecked());
        }

        if (onItemCheckedChangeListener != null) {
            Qcm.Proposition proposition = position < getItemCount() ? getItem(position) : null;

            if (proposition != null)
                onItemCheckedChangeListener.onCheckedChanged(holder, proposition, position);
        }
    }

    /**
     * Returns false so the button still receives the touch and toggles itself after this listener
     * has updated the model.
     */
    private OnTouchListener newOnTouchListener(final PropositionViewHolder holder, final Qcm.Proposition proposition, final int position) {
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (inputEnable) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        CompoundButton checker = (CompoundButton) view;
                        // In single mode a touch always selects the item: with multiple false,
                        // newCheck is true even if the radio button is already checked; in
                        // multiple mode a checked box gives false.
                        boolean newCheck = !multiple || !checker.isChecked();
                        updateCheckState(holder.getAdapterPosition(), newCheck);
                        notifyItemChecked(holder, position, checker);

                    }
                }
                return false;
            }
        };
    }

    /**
     * Empty hook for subclasses, called before any listener on each check change.
     */
    protected void onPropositionItemCheckStateChanged(PropositionViewHolder holder, int position, CompoundButton view, boolean checked) {

    }

    /**
     * Empty hook for subclasses, called on each accepted label edit before
     * propositionStateChangeListener.
     */
    protected void onPropositionChanged(List<Qcm.Proposition> propositions, Qcm.Proposition changed, int itemPosition) {

    }

    /**
     * Positions outside the list, including the -1 a holder reports without an adapter position,
     * are ignored.
     */
    private void updateCheckState(int position, boolean newCheck) {
        if (propositions.size() <= position || position < 0)
            return;
        propositions.get(position).setTruth(newCheck);

        // In single mode every truth is rewritten: for three items, position 1 and newCheck true
        // give false, true, false; newCheck false clears all three.
        if (!multiple) {
            int i = 0;
            for (Qcm.Proposition proposition : propositions) {
                proposition.setTruth(newCheck && i == position);
                // Only the other rows are refreshed; the touched row's button already shows the
                // new state.
                if (i != position)
                    try {
                        notifyItemChanged(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                i++;
            }
        }

    }

    @Override
    public int getItemCount() {
        return propositions.size();
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void setPropositionColor(int itemPosition, @ColorInt int color) {
        setPropositionColor(itemPosition, color, true);
    }

    /**
     * With notify false the color is stored but shown only when the row is next bound.
     */
    public void setPropositionColor(int itemPosition, @ColorInt int color, boolean notify) {
        if (notify) {
            // put returns the previous color, so the row is refreshed only when the color is new
            // or different; storing the same color at position 2 twice refreshes it once.
            if (!Objects.equals(color, colorMap.put(itemPosition, color)))
                notifyItemChanged(itemPosition);
        } else colorMap.put(itemPosition, color);
    }

    /**
     * Also empties the list passed to the constructor or setPropositions, since that list is
     * stored by reference.
     */
    public void clear() {
        colorMap.clear();
        propositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Does not rebind, so rows already shown keep their colors until their next bind.
     */
    public void resetPropositionColors() {
        colorMap.clear();
    }

    public Qcm.Proposition getItem(int position) {
        return propositions.get(position);
    }

    /**
     * The new item is appended, so its position is the last index of the grown list.
     */
    public void addItem(Qcm.Proposition proposition) {
        propositions.add(proposition);
        notifyItemInserted(propositions.size() - 1);
    }

    public void addItems(List<Qcm.Proposition> propositions) {
        this.propositions.addAll(propositions);
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions are ignored instead of throwing.
     */
    public void remove(int position) {
        if (position < 0 || position >= propositions.size())
            return;
        if (!propositions.isEmpty()) {
            propositions.remove(position);
            notifyItemRemoved(position);
        }
    }

    public List<Qcm.Proposition> getItems() {
        return propositions;
    }


    /**
     * The layout must contain R.id.content, R.id.checkbox and R.id.radiobutton; picture and audio
     * may be absent and are null then.
     */
    public class PropositionViewHolder extends RecyclerView.ViewHolder {


        public final View baseView;
        public final TextView label;
        public final ImageView picture, audio;
        /**
         * The watcher attached at the last bind, kept so the next bind can remove it.
         */
        private TextWatcher textWatcher;

        public PropositionViewHolder(View baseView) {
            super(baseView);
            this.baseView = baseView;
            label = baseView.findViewById(R.id.content);
            picture = baseView.findViewById(R.id.picture);
            audio = baseView.findViewById(R.id.audio);
        }

        public View getBaseView() {
            return this.baseView;
        }

        /**
         * Looks up both buttons on each call and reapplies visibility from selectionType and
         * enabled state from inputEnable, so it also syncs the row with the adapter's current
         * state.
         */
        public CompoundButton getChecker() {
            CompoundButton checkBox = itemView.findViewById(R.id.checkbox);
            CompoundButton radioButton = itemView.findViewById(R.id.radiobutton);
            checkBox.setVisibility(selectionType == TYPE_SELECTION_MULTIPLE ? View.VISIBLE : View.GONE);
            radioButton.setVisibility(TYPE_SELECTION_SINGLE == selectionType ? View.VISIBLE : View.GONE);
            checkBox.setEnabled(inputEnable);
            radioButton.setEnabled(inputEnable);
            // The returned button follows multiple, while visibility follows selectionType.
            return !multiple ? radioButton : checkBox;
        }

    }


    public boolean isInputEnable() {
        return inputEnable;
    }

    /**
     * Receives the checker and its checked state, but not the position or proposition;
     * OnItemCheckedChangeListener supplies both.
     */
    @Deprecated
    public void setOnItemCheckedStateChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public void setOnItemCheckedChangeListener(OnItemCheckedChangeListener onItemCheckedChangeListener) {
        this.onItemCheckedChangeListener = onItemCheckedChangeListener;
    }

    public void setOnItemViewClickListener(OnItemViewClickListener onItemViewClickListener) {
        this.onItemViewClickListener = onItemViewClickListener;
    }

    public void setOnItemViewLongClickListener(OnItemViewLongClickListener onItemViewLongClickListener) {
        this.onItemViewLongClickListener = onItemViewLongClickListener;
    }

    public void setOnBindViewHolderListener(OnBindViewHolderListener onBindViewHolderListener) {
        this.onBindViewHolderListener = onBindViewHolderListener;
    }

    public interface OnItemCheckedChangeListener {
        void onCheckedChanged(PropositionViewHolder holder, Qcm.Proposition proposition, int position);
    }

    public interface OnBindViewHolderListener {
        void onBindViewHolder(PropositionViewHolder holder, Qcm.Proposition proposition, int position);
    }


    /**
     * Return true to consume the click and skip the default check toggling.
     */
    public interface OnItemViewClickListener {
        boolean onItemViewClick(View v, PropositionViewHolder holder, Qcm.Proposition proposition, int position);
    }


    /**
     * The returned value becomes the result of onLongClick, so true consumes the long click.
     */
    public interface OnItemViewLongClickListener {
        boolean onItemViewLongClick(View v, PropositionViewHolder holder, Qcm.Proposition proposition, int position);
    }

}
