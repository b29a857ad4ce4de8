/*
 * Shows a list of quiz propositions in a RecyclerView, one row each with a label, an optional
 * image and sound icon, and a checkbox or radio control. bindProposition fills a row from its
 * proposition and attaches new touch, click, long-click and text-watcher callbacks on every bind.
 * Those callbacks write back into the shared proposition list: toggling sets a proposition's
 * truth, and editing a label stores the new text. Each change then reaches the subclass hook
 * before the registered listeners. The enabled flag, the mode flags, the choice mode and
 * rowToggleEnabled decide which interactions act, and their setters refresh the rows so the next
 * bind picks up the new state.
 */
package app.adapter;

import app.interfaces.OnPropositionStateChangeListener;

import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.events2.ImageLoader;
import app.util2.StringUtils;

import com.quasatro.core.entities.Qcm;

import app.res.LayoutIds;
import app.res.ViewIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Subclasses can override onCheckChanged, onPropositionUpdated, getDisplayText and the per-row
 * setTextColor hook to react to changes or alter rendering.
 */
public abstract class PropositionAdapter extends RecyclerView.Adapter {
    int layoutId;
    protected List<Qcm.Proposition> propositions;
    BindListener bindListener;
    CheckListener checkListener;
    CompoundButton.OnCheckedChangeListener checkedChangeListener;
    OnPropositionStateChangeListener propositionListener;
    ImageLoader imageLoader;
    /**
     * Colors are keyed by adapter position, not by proposition, so inserting or removing items
     * does not shift them to follow their rows.
     */
    private final HashMap<Integer, Integer> positionColors;
    ItemClickListener itemClickListener;
    ItemLongClickListener itemLongClickListener;
    boolean enabled = true;
    // Bit 1: label editing, bit 2: checking.
    int modeFlags = 3;
    ChoiceMode choiceMode;
    /**
     * Null leaves the label at the size the layout gives it; bind applies a size only when this is
     * set.
     */
    Float textSize;
    /**
     * Stays null until set, or until the first bind captures the label's current color as the
     * default for all rows.
     */
    Integer textColor;
    boolean useCheckBoxes = false;
    boolean hideEmptyLabels = false;
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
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
     * When false, taps on the row, label, image or sound icon no longer toggle the check state;
     * touches on the control itself still do.
     */
    boolean rowToggleEnabled = true;

    public PropositionAdapter() {
        this(LayoutIds.propositionItem, new ArrayList<>());
    }

    public PropositionAdapter(int layoutId) {
        this(layoutId, new ArrayList<>());
    }

    /**
     * A null list gives an empty one, while a non-null list is kept without copying, so later adds
     * and removes change the caller's list too.
     */
    public PropositionAdapter(int layoutId, List<Qcm.Proposition> items) {
        this.propositions =  new ArrayList<>();
        this.positionColors = new HashMap<>();
        this.layoutId = layoutId;
        if(items != null) {
            this.propositions = items;
        }
    }

    private void updateTruth(int position, boolean truth){
        // Out-of-range positions are ignored, including RecyclerView.NO_POSITION (-1), which the
        // touch listener can pass here.
        if(propositions.size() <= position || position < 0) return;
        Qcm.Proposition proposition = propositions.get(position);
        proposition.setTruth(truth);
        // In radio mode every proposition is rewritten: checking index 2 of four gives false,
        // false, true, false, while unchecking it leaves all four false.
        if(!useCheckBoxes) {
            // With radio mode, only one can be true.
            int i = 0;
            for (Qcm.Proposition p : propositions) {
                p.setTruth(truth && i == position);
                // The try means a failing refresh of one row does not stop the loop from updating
                // the truth of the rows after it.
                try { notifyItemChanged(i); } catch (Exception e){ e.printStackTrace(); }
                i++;
            }
        }
    }

    private View.OnClickListener createClickListener(final PropositionHolder holder, final Qcm.Proposition item, final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClickListener != null) {
                    // A listener that returns true consumes the click, so no toggle happens.
                    if(itemClickListener.onItemViewClick(v, holder, item, position)) {
                        return;
                    }
                }

                // A click that does not come from the control itself toggles only when row
                // toggling is on and the checking flag (2) passes hasFlag, which also requires the
                // adapter to be enabled.
                if(v != holder.getCheckControl() && (!rowToggleEnabled || !hasFlag(2))) return;

                CompoundButton control = holder.getCheckControl();
                // The control is flipped before the model, and onToggled runs last.
                int pos = holder.getAdapterPosition();
                if(pos == RecyclerView.NO_POSITION) return;
                // The control never received this touch, so its state is flipped here by hand
                // before the model is updated.
                boolean checked = ! control.isChecked();
                control.setChecked(checked);
                updateTruth(pos, checked);
                onToggled(holder, pos, control, checked);
            }
        };
    }

    private View.OnLongClickListener createLongClickListener(final PropositionHolder holder, final Qcm.Proposition item, final int position) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return itemLongClickListener != null && itemLongClickListener.onItemViewLongClick(v, holder, item, position);

            }
        };
    }

    private View.OnTouchListener createTouchListener(final PropositionHolder holder, final Qcm.Proposition item, final int position) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch listeners run before the control's own touch handling. On ACTION_UP,
                // isChecked still holds the old state, so the model and onToggled get its inverse.
                if(hasFlag(2) && event.getAction() == MotionEvent.ACTION_UP) {
                    // The cast holds because this listener is attached only to the check control
                    // in bindProposition.
                    CompoundButton cb = (CompoundButton) v;
                    boolean checked = !cb.isChecked();
                    int pos = holder.getAdapterPosition();
                    updateTruth(pos, checked);
                    if(pos != RecyclerView.NO_POSITION) PropositionAdapter.this.onToggled(holder, pos, cb, checked);
                }

                // Returning false lets the control go on to handle the touch and flip its own
                // checked state.
                return false;
            }
        };
    }

    private TextWatcher createTextWatcher(final PropositionHolder holder, final int position) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void afterTextChanged(Editable s) {
                // Label edits are saved only while flag 1 is set and the adapter is enabled.
                if(!hasFlag(1)) return;

                try {
                    int pos = holder.getBindingAdapterPosition();
                    if (pos >= propositions.size()) return;

                    Qcm.Proposition p = propositions.get(pos);

                    String newContent = String.valueOf(s);
                    // Skipping identical text avoids rewriting the label and firing the update
                    // hooks when nothing changed.
                    boolean sameContent = p.getLabel() != null && p.getLabel().equals(newContent);

                    if (!sameContent) {
                        // Store the label as HTML when the text engine is html
                        if (Objects.equals(p.getExtras().getString("quasatro_text_engine"), "html")
                                && s != null && s.length() > 0) {
                            // The regex removes one opening tag at the start and a closing </p> at
                            // the end, so an input such as <p dir="ltr">Paris</p> is stored as
                            // Paris.
                            String html = HtmlCompat.toHtml(s, HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE).replaceAll("^(<p?[^>/]*>)|(</p>)$", "");
                            p.setLabel(html);
                        } else {
                            // Text that is empty or not html is stored as a plain string; an empty
                            // html edit is stored as an empty string.
                            p.setLabel(String.valueOf(s));
                        }

                        PropositionAdapter.this.onLabelChanged(pos);
                    }
                } catch (Exception ignored){ ignored.printStackTrace(); }

            }
        };
    }

    /**
     * Notification order: the subclass hook, then the checked-change listener, then checkListener.
     * checkListener runs only if the position is still inside the list. checked is the state the
     * control takes, which a tap on the control sets only after this runs.
     */
    private void onToggled(PropositionHolder pHolder, int position, CompoundButton cb, boolean checked) {
        PropositionAdapter.this.onCheckChanged(pHolder, position, cb, checked);
        if(checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(cb, checked);
        }
        if(checkListener != null) {
            Qcm.Proposition item = null;
            // The item is looked up only if the position is still inside the list; otherwise
            // checkListener is not called.
            if(position < getItemCount()) item = getProposition(position);
            if(item != null) checkListener.onChecked(pHolder, item, position);
        }
    }

    private void onLabelChanged(int position) {
        // The subclass hook runs before the external listener; both receive the whole list, the
        // edited item and its position.
        this.onPropositionUpdated(propositions, propositions.get(position), position);
        if(propositionListener != null) {
            propositionListener.onPropositionStateChanged(propositions, propositions.get(position), position);
        }
    }

    public enum ChoiceMode { CHECKBOX, RADIOBUTTON, NONE }

    public class PropositionHolder extends RecyclerView.ViewHolder {

        public final TextView label;
        public final ImageView imageView;
        public final ImageView soundView;
        public final View root;
        TextWatcher textWatcher;

        public PropositionHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            // The image and sound views may be absent from the layout and stay null, which
            // bindProposition checks; the label is used without a null check.
            label = itemView.findViewById(ViewIds.label);
            imageView = itemView.findViewById(ViewIds.image);
            soundView = itemView.findViewById(ViewIds.sound);
        }

        public View findViewById(int id) { return root.findViewById(id); }

        public View getRootView() { return root; }

        /**
         * Every call resets the visibility of both controls from choiceMode and their enabled
         * state from the adapter, so calling it also refreshes the row. The control returned
         * depends only on useCheckBoxes, so with ChoiceMode.NONE, or a mode that disagrees with
         * it, the returned control is hidden.
         */
        public CompoundButton getCheckControl() {
            CompoundButton checkBox = (CompoundButton) findViewById(ViewIds.checkbox);
            CompoundButton radioButton = (CompoundButton) findViewById(ViewIds.radioButton);

            checkBox.setVisibility(ChoiceMode.CHECKBOX == PropositionAdapter.this.choiceMode ? View.VISIBLE:View.GONE);
            radioButton.setVisibility(ChoiceMode.RADIOBUTTON == PropositionAdapter.this.choiceMode ? View.VISIBLE : View.GONE);
            checkBox.setEnabled(enabled);
            radioButton.setEnabled(enabled);
            return !useCheckBoxes ? radioButton : checkBox;
        }

    }

    public static interface ItemClickListener {
        boolean onItemViewClick(View v, PropositionAdapter.PropositionHolder pHolder, Qcm.Proposition item, int position);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public static interface ItemLongClickListener {
        boolean onItemViewLongClick(View v, PropositionAdapter.PropositionHolder pHolder, Qcm.Proposition item, int position);
    }

    public void setItemLongClickListener(ItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public static interface BindListener {
        void onBindViewHolder(PropositionAdapter.PropositionHolder pHolder, Qcm.Proposition item, int position);
    }

    public static interface CheckListener {
        void onChecked(PropositionAdapter.PropositionHolder pHolder, Qcm.Proposition item, int position);
    }

    public void setCheckListener(PropositionAdapter.CheckListener checkListener) {
        this.checkListener = checkListener;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    public void setBindListener(BindListener bindListener) {
        this.bindListener = bindListener;
    }

    public void setItemColor(int position, int color) {
        putItemColor(position, color, true);
    }

    /**
     * With notify, the row is refreshed only when the color differs from the previous one: setting
     * the same color twice at position 2 refreshes once. Without notify, the caller must refresh
     * the row itself.
     */
    public void putItemColor(int position, int color, boolean notify) {
        if(notify) {
            Integer old = positionColors.put(position, color);
            // A position with no previous color has old == null, which never equals the boxed
            // color, so the row is refreshed.
            if(!Integer.valueOf(color).equals(old)) {
                notifyItemChanged(position);
            }
        } else {
            positionColors.put(position, color);
        }
    }

    /**
     * Listener notified when a proposition label is edited.
     */
    public void setPropositionListener(OnPropositionStateChangeListener listener) {
        this.propositionListener = listener;
    }

    public void add(Qcm.Proposition item) {
       add(item, true);
    }

    /**
     * The list is used as is, without copying. Every call triggers a refresh.
     */
    public void setPropositions(List<Qcm.Proposition> items) {
        this.propositions = items;
        notifyDataSetChanged();
    }

    public void add(Qcm.Proposition item, boolean notify) {
        this.propositions.add(item);
        // The new item is always appended, so its index is the new size minus one.
        if(notify) notifyItemInserted(this.propositions.size()-1);
    }

    public void setHideEmptyLabels(boolean hideEmptyLabels) {
        this.hideEmptyLabels = hideEmptyLabels;
    }

    public void addAll(List<Qcm.Proposition> items) {
        addAll(items, true);
    }

    public void addAll(List<Qcm.Proposition> items, boolean notify) {
        // Appends into the current list, which may be the caller's own list.
        this.propositions.addAll(items);
        if(notify) notifyDataSetChanged();
    }

    /**
     * Indices come back in list order: truths false, true, true give [1, 2].
     */
    public List<Integer> getCheckedIndices() {
        List<Integer> indices = new ArrayList<>();
        for(int i = 0; i < propositions.size(); ++i) {
            if(propositions.get(i).getTruth()) {
                indices.add(i);
            }
        }
        return indices;
    }

    public List<Qcm.Proposition> getCheckedPropositions() {
        List<Qcm.Proposition> indices = new ArrayList<>();
        for(Qcm.Proposition i : this.propositions) {
            if(i.getTruth()) {
                indices.add(i);
            }
        }
        return indices;
    }


    /**
     * Gives white until a color has been set or captured at the first bind.
     */
    public int getTextColor() { return getTextColorOr(Color.WHITE); }

    public int getTextColorOr(int defaultColor) {
        return textColor != null ? textColor : defaultColor;
    }

    public ImageLoader getImageLoader() { return imageLoader; }

    public Qcm.Proposition getProposition(int position) { return propositions.get(position); }

    public List<Qcm.Proposition> getPropositions() {
        return propositions;
    }

    public int getItemColor(int position, int defaultColor) {
        Integer color = positionColors.get(position);
        return color != null ? color : defaultColor;
    }

    /**
     * An empty or null label is returned unchanged. Only the "html" engine is parsed into styled
     * text; a missing engine defaults to "plain", and any other value returns the raw string.
     */
    protected CharSequence getDisplayText(Qcm.Proposition proposition) {
        String text = proposition.getLabel();
        if(StringUtils.isEmpty(text)) return text;
        // Get textEngine
        String textEngine = proposition.getExtras().getString("quasatro_text_engine", "plain");
        switch (textEngine) {
            case "html":
                return Html.fromHtml(text);

        }
        return text;
    }

    public boolean isEmpty() { return getItemCount() == 0; }

    public boolean isEnabled() { return enabled; }

    /**
     * A disabled adapter fails every flag. With the default 3, both editing (1) and checking (2)
     * pass; setModeFlags(2) turns off label editing only.
     */
    public boolean hasFlag(int mode) { return enabled && (mode & modeFlags) != 0; }

    public boolean isCheckboxMode() {
        return useCheckBoxes;
    }

    protected void setTextColor(PropositionHolder pHolder, int position, int color) {
        pHolder.label.setTextColor(color);
    }

    /**
     * Called for every (re)bind; the holder may be reused from another position, so every view
     * state is set explicitly rather than assumed.
     */
    public void bindProposition(final PropositionHolder pHolder, final int position) {
        final Qcm.Proposition item = propositions.get(position);

        CharSequence text = getDisplayText(item);
        // The old watcher is removed before setText so the displayed text is not treated as a user
        // edit and written back into the proposition.
        if(pHolder.textWatcher != null) pHolder.label.removeTextChangedListener(pHolder.textWatcher);
        pHolder.label.setText(text);

        // This call also applies the current choice mode and enabled state to both controls.
        final CompoundButton cb = pHolder.getCheckControl();

        cb.setChecked(item.getTruth());

        // Fresh listeners are made for each bind; the item and position they pass to item
        // listeners are the bind-time values.
        final View.OnTouchListener touchListener = createTouchListener(pHolder, item, position);
        final View.OnClickListener clickListener = createClickListener(pHolder, item, position);
        final View.OnLongClickListener longListener = createLongClickListener(pHolder, item, position);

        cb.setOnTouchListener(touchListener);
        pHolder.label.setOnClickListener(clickListener);
        pHolder.getRootView().setOnClickListener(clickListener);

        // Bind text color
        if(positionColors.containsKey(position)) {
            // The first bind takes the layout's label color as the default, so a row that loses
            // its custom color is reset to that color on rebind.
            if(textColor == null) textColor = pHolder.label.getCurrentTextColor();
            Integer color = positionColors.get(position);
            if(color != null) setTextColor(pHolder, position, color);
        } else {
            if(textColor == null) textColor = pHolder.label.getCurrentTextColor();
            setTextColor(pHolder, position, textColor);
        }



        // Bind text mode
        TextWatcher watcher = createTextWatcher(pHolder, position);
        // The watcher is kept on the holder so the next bind of this holder can remove it before
        // changing the text.
        pHolder.textWatcher = watcher;
        pHolder.label.addTextChangedListener(watcher);


        if(textSize != null) {
            pHolder.label.setTextSize(textSize);
        }

        // Empty labels become INVISIBLE, keeping their space, or GONE, collapsing it, when
        // hideEmptyLabels is set.
        if(StringUtils.isEmpty(pHolder.label.getText())) {
            pHolder.label.setVisibility( hideEmptyLabels ? View.GONE : View.INVISIBLE);
        } else {
            pHolder.label.setVisibility(View.VISIBLE);
        }

        if (pHolder.imageView != null) {


            // The image is hidden when there is no loader as well as when the proposition has no
            // image URI.
            if (imageLoader == null || StringUtils.isEmpty(item.getImageUri())) {
                pHolder.imageView.setVisibility(View.GONE);
            } else {
                pHolder.imageView.setVisibility(View.VISIBLE);
                imageLoader.load(item.getImageUri(), pHolder.imageView);
            }


            // Image taps behave like row taps, including toggling when row toggling is allowed.
            pHolder.imageView.setOnClickListener(clickListener);
            pHolder.imageView.setOnLongClickListener(longListener);
        }

        if (pHolder.soundView != null) {
            // Only visibility depends on the sound URI; the icon's clicks go to the same click and
            // long-click listeners as the row.
            if (StringUtils.isEmpty(item.getSoundUri())) {
                pHolder.soundView.setVisibility(View.GONE);
            } else {
                pHolder.soundView.setVisibility(View.VISIBLE);
            }

            pHolder.soundView.setOnClickListener(clickListener);
            pHolder.soundView.setOnLongClickListener(longListener);
        }

        // The bind listener runs last, so it can override anything set above.
        if (bindListener != null) {
            bindListener.onBindViewHolder(pHolder, item, position);
        }
    }

    @Override
    public int getItemCount() {
        return propositions.size();
    }

    @Override
    public PropositionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout id is read when a holder is created, so setLayoutId affects only holders
        // created afterwards.
        View v = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
        return new PropositionHolder(v);
    }

    protected void onPropositionUpdated(List<Qcm.Proposition> items, Qcm.Proposition item, int position) {

    }

    protected void onCheckChanged(PropositionHolder pHolder, int position, CompoundButton cb, boolean checked) {

    }

    public Qcm.Proposition removeProposition(int position) {
        return removeProposition(position, true);
    }

    public Qcm.Proposition removeProposition(int position, boolean notify) {
        // Invalid positions return null without touching the list or notifying.
        if(position < 0 || position >= propositions.size() || propositions.isEmpty()) return null;
        Qcm.Proposition removed = propositions.remove(position);
        if(removed != null && notify) {
            notifyItemRemoved(position);
        }
        return removed;
    }

    public void clearItemColors() {
        clearItemColorsAndRefresh(true);
    }

    public void clearItemColorsAndRefresh(boolean refresh) {
        positionColors.clear();
        if(refresh) notifyDataSetChanged();
    }

    public void setRowToggleEnabled(boolean rowToggleEnabled) {
        this.rowToggleEnabled = rowToggleEnabled;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * The refresh is skipped for an empty list, and any exception from it is printed instead of
     * thrown.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        try {
            if (!isEmpty()) notifyDataSetChanged();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * A value of 0 also disables the whole adapter, including the controls; any nonzero value
     * enables it.
     */
    public void setModeFlags(int modeFlags) {
        this.modeFlags = modeFlags;
        setEnabled(modeFlags != 0);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The no-op observer is registered on attach and removed again on detach.
        registerAdapterDataObserver(dataObserver);
    }

    public void setCheckboxMode(boolean checkboxMode) {
        configureCheckboxMode(checkboxMode, true);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindProposition((PropositionHolder) holder, position);
    }

    /**
     * Keeps useCheckBoxes and choiceMode in step: true gives CHECKBOX, false gives RADIOBUTTON.
     */
    public void configureCheckboxMode(boolean checkboxMode, boolean refresh) {
        this.useCheckBoxes = checkboxMode;
        applyChoiceMode(checkboxMode ? ChoiceMode.CHECKBOX : ChoiceMode.RADIOBUTTON, refresh);
    }

    /**
     * Sets the checkbox flag without refreshing, then replaces the choice mode, so choiceMode can
     * differ from what the flag alone would give.
     */
    public void setChoiceMode(ChoiceMode choiceMode, boolean checkboxMode, boolean refresh) {
        configureCheckboxMode(checkboxMode, false);
        applyChoiceMode(choiceMode, refresh);
    }

    /**
     * useCheckBoxes is left as it is, so the returned control and radio-style exclusivity still
     * follow the earlier setting.
     */
    public void setChoiceMode(ChoiceMode choiceMode) {
        applyChoiceMode(choiceMode, true);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        unregisterAdapterDataObserver(dataObserver);
    }

    public void applyChoiceMode(ChoiceMode choiceMode, boolean refresh) {
        this.choiceMode = choiceMode;
        if(refresh && !isEmpty()) notifyDataSetChanged();
    }

    public void setTextSize(Float textSize) {
        // The rows are refreshed only when the size really changes; passing null clears the stored
        // size.
        boolean changed = ! Objects.equals(textSize, this.textSize);
        this.textSize = textSize;
        if(changed) notifyDataSetChanged();
    }

    /**
     * No refresh is issued; existing holders keep the layout they were created with.
     */
    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }
}
