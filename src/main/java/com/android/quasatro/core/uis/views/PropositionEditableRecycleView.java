/*
 * Shows a list of editable propositions in a RecyclerView through its inner
 * EditPropositionAdapter, and passes the adapter's events outward. The constructor installs a
 * linear layout manager and builds the adapter. initAdapter wires the bind, check and state-change
 * callbacks so that each one runs the view's protected hook first and then any listener set from
 * outside. IME actions move focus to the next row, or at the last row either append an empty
 * proposition or hide the keyboard, and losing focus can trim a label. Adapter data changes reach
 * an optional external observer through adapterDataObserver.
 */
package com.android.quasatro.core.uis.views;

import app.adapter.EditableItemAdapter;
import app.adapter.PropositionAdapter;
import app.dialog.ImageViewer;
import app.events2.ImageLoader;
import exercise.ExerciseBoard;
import exercise.ExerciseInput;
import app.interfaces.OnPropositionStateChangeListener;
import app.interfaces.PropositionContainer;
import app.res.LayoutIds;
import app.res.ViewIds;
import app.util2.DeviceUtils;
import codec.ValueDecoder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Qcm.Proposition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PropositionEditableRecycleView extends PatchedRecyclerView implements PropositionContainer,
        ExerciseInput, PropositionAdapter.BindListener, PropositionAdapter.ItemClickListener, PropositionAdapter.ItemLongClickListener, ExerciseBoard {

    /**
     * Check state given to each empty proposition that addEmptyProposition creates; false until
     * setDefaultCheckState changes it.
     */
    boolean defaultCheckState = false;
    EditPropositionAdapter propositionAdapter;
    /**
     * Zero means the default row layout: createAdapter and the EditPropositionAdapter constructor
     * both fall back to LayoutIds.propositionItem when it is 0.
     */
    int itemLayout = 0;

    /**
     * Allow to retrieve focused items
     */
    EditableItemAdapter.OnItemFocusChangeListener onItemFocusChangeListener;
    PropositionAdapter.CheckListener onItemCheckedChangeListener;
    PropositionAdapter.ItemClickListener itemViewClickListener;
    PropositionAdapter.ItemLongClickListener itemViewLongClickListener;
    /**
     * Raw queue read during binding, where it is cast to BindListener; each entry runs after the
     * view's own onBindViewHolder hook and before onBindViewHolderListener.
     */
    ConcurrentLinkedQueue bindListeners = new ConcurrentLinkedQueue<>();
    PropositionAdapter.BindListener onBindViewHolderListener;
    RecyclerView.AdapterDataObserver dataObserver;
    /**
     * True by default: an IME action on the last row appends an empty proposition; when false, the
     * keyboard is hidden instead.
     */
    boolean appendFieldOnImeValidationEnable = true;
    boolean autoTrimOnLoseFocusEnable = false;
    /**
     * Installed on the adapter by the EditPropositionAdapter constructor. The external
     * onItemEditorActionListener is asked first, and if it returns true none of the handling below
     * runs.
     */
    private EditableItemAdapter.OnItemEditorActionListener editorActionListener = new EditableItemAdapter.OnItemEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event, int position) {
            if (onItemEditorActionListener != null && onItemEditorActionListener.onEditorAction(v, actionId, event, position))
                return true;

            // Only DONE, NEXT and GO are handled; other actions return false. Example with 3
            // items: an action at position 1 focuses row 2, while an action at position 2 either
            // appends a fourth row or hides the keyboard.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
                // Compared with the adapter item count; the next row is looked up by adapter
                // position.
                if (position < getItemCount() - 1) {
                    // Null when the next row is not laid out, for instance scrolled off screen;
                    // focus then stays put, but the action is still reported as handled.
                    PropositionAdapter.PropositionHolder next = getPropositionHolder(position + 1);
                    if (next != null)
                        next.label.requestFocus();
                    return true;
                } else if (appendFieldOnImeValidationEnable)
                    addEmptyProposition();
                else {
                    // Any failure while hiding the keyboard is only printed, so the action still
                    // returns true.
                    try {
                        View focusedView = PropositionEditableRecycleView.this.getFocusedChild();
                        if (focusedView != null)
                            DeviceUtils.hideKeyboardFromView(focusedView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
            return false;
        }
    };
    String textHint;
    PropositionAdapter.ChoiceMode selectorType;
    OnPropositionStateChangeListener propositionStateChangeListener;
    EditableItemAdapter.OnItemEditorActionListener onItemEditorActionListener;
    /**
     * Installed on the adapter by the EditPropositionAdapter constructor. When getPropositionAt
     * gives null because the position is past the end of the list, neither the hook nor the
     * external listener is told about the change.
     */
    private EditableItemAdapter.OnItemFocusChangeListener focusChangeListener = new EditableItemAdapter.OnItemFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus, int position) {
            Qcm.Proposition proposition = getPropositionAt(position);
            if (proposition == null)
                return;

            // Trims only on focus loss and only when enabled. A label of "  Paris " becomes
            // "Paris" in both the model and the field. The view is cast to TextView, so the
            // adapter must report focus on a text view.
            if (autoTrimOnLoseFocusEnable && !hasFocus && proposition.getLabel() != null) {
                final String label = proposition.getLabel().trim();
                // Writes back only when trimming changed something, so an unchanged label is not
                // set again on the field.
                if (!Objects.equals(proposition.getLabel(), label)) {
                    proposition.setLabel(label);
                    ((TextView) v).setText(label);
                }
            }

            // The subclass hook runs before the external focus listener.
            onItemFocusChanged(v, hasFocus, proposition, position);
            if (onItemFocusChangeListener != null)
                onItemFocusChangeListener.onFocusChange(v, hasFocus, position);
        }
    };
    /**
     * Forwards every adapter callback to the observer from setDataObserver; with none set, nothing
     * is forwarded. Both onItemRangeChanged forms call super first.
     */
    RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (dataObserver != null)
                dataObserver.onChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            // The two-argument super method does nothing, so only the external observer reacts.
            super.onItemRangeChanged(positionStart, itemCount);
            if (dataObserver != null)
                dataObserver.onItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            // The library's default three-argument method calls the two-argument one, which is
            // overridden above. The external observer therefore receives the two-argument call as
            // well as the payload call below.
            super.onItemRangeChanged(positionStart, itemCount, payload);
            if (dataObserver != null)
                dataObserver.onItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (dataObserver != null)
                dataObserver.onItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            if (dataObserver != null)
                dataObserver.onItemRangeMoved(fromPosition, toPosition, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (dataObserver != null)
                dataObserver.onItemRangeRemoved(positionStart, itemCount);
        }
    };

    public PropositionEditableRecycleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Field initialisers have already run when initAdapter is called here, so itemLayout is 0 and
     * textHint is null. The first adapter therefore uses the default layout with no hint;
     * setItemLayout and setTextHint apply their values later.
     */
    public PropositionEditableRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setLayoutManager(QuasatroViewUtils.createSafeLinearLayoutManager(context));
        initAdapter();
    }

    /**
     * Unregistering an observer that is not registered throws IllegalStateException in
     * RecyclerView's observable; it is swallowed so detaching never fails.
     */
    private void unregisterAdapterObserver() {
        try {
            propositionAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when there is no adapter or position is not below propositionAdapter.getItemCount();
     * position must not be negative.
     */
    public Proposition getProposition(int position) {
        return propositionAdapter != null && propositionAdapter.getItemCount() > position ? propositionAdapter.getProposition(position) : null;
    }

    /**
     * Relies on a non-null adapter, unlike getProposition. Example: with 2 items, position 2
     * returns null and position 1 returns the last proposition.
     */
    public Proposition getPropositionAt(int position) {

        return getItemCount() <= position ? null : getPropositions().get(position);
    }

    /**
     * Takes a child index, not an adapter position: once the list is scrolled, child 0 may hold
     * adapter item 5.
     */
    protected PropositionAdapter.PropositionHolder getViewHolderAt(int position) {
        if (position >= getChildCount())
            return null;

        View view = getChildAt(position);
        if (view == null)
            return null;

        return (PropositionAdapter.PropositionHolder) getChildViewHolder(view);
    }

    /**
     * Holder of the row bound at this adapter position; null when that row is not laid out.
     */
    public PropositionAdapter.PropositionHolder getPropositionHolder(int position) {
        // Unlike getViewHolderAt, this takes an adapter position.
        return (PropositionAdapter.PropositionHolder) findViewHolderForAdapterPosition(position);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Passes the index to requestFieldFocus, which also counts laid-out children, not adapter
     * positions.
     */
    public boolean focusProposition(int position) {
        return requestFieldFocus(position);
    }

    @Override
    public void notifyDataSetChanged() {
        if (propositionAdapter != null)
            propositionAdapter.notifyDataSetChanged();
    }

    /**
     * Runs from the constructor and again from setItemLayout, each time building a fresh adapter.
     * Hint, choice mode and listeners are applied again to the new adapter. Values set directly on
     * the previous adapter, such as the image loader, text size or input options, are not copied,
     * so set them after setItemLayout.
     */
    protected void initAdapter() {

        propositionAdapter = createAdapter();
        // Bind order: the view's hook first, then each queued listener, then
        // onBindViewHolderListener.
        propositionAdapter.setBindListener(new PropositionAdapter.BindListener() {
            @Override
            public void onBindViewHolder(PropositionAdapter.PropositionHolder holder, Proposition proposition, int position) {
                PropositionEditableRecycleView.this.onBindViewHolder(holder, proposition, position);
                if (!bindListeners.isEmpty()) {
                    for (PropositionAdapter.BindListener listener : (ConcurrentLinkedQueue<PropositionAdapter.BindListener>) bindListeners) {
                        listener.onBindViewHolder(holder, proposition, position);
                    }
                }
                if (onBindViewHolderListener != null)
                    onBindViewHolderListener.onBindViewHolder(holder, proposition, position);
            }
        });

        // New adapters start with focus on the last item enabled;
        // setFieldRequestFocusOnAppendEnable changes this on the current adapter only.
        propositionAdapter.setFocusLastItem(true);
        propositionAdapter.setItemClickListener(this);
        propositionAdapter.setItemLongClickListener(this);
        propositionAdapter.setHintText(textHint);

        // bindAdapter applies the stored selectorType and calls super.setAdapter directly, so the
        // type check in this class's setAdapter is not involved.
        bindAdapter(propositionAdapter);
        // This registration is the one that normally holds; the later attempt in
        // onAttachedToWindow hits an observer that is already registered and fails silently.
        propositionAdapter.registerAdapterDataObserver(adapterDataObserver);

        propositionAdapter.setCheckListener(new PropositionAdapter.CheckListener() {
            @Override
            public void onChecked(PropositionAdapter.PropositionHolder holder, Proposition iItem, int position) {
                onItemChecked(holder, iItem, position);
                if (onItemCheckedChangeListener != null)
                    onItemCheckedChangeListener.onChecked(holder, iItem, position);
            }
        });

        propositionAdapter.setPropositionListener(new OnPropositionStateChangeListener() {
            @Override
            public void onPropositionStateChanged(List iItems, Qcm.Proposition modifiedProposition, int action) {
                PropositionEditableRecycleView.this.onPropositionStateChanged(iItems, modifiedProposition, action);

                if (propositionStateChangeListener != null)
                    propositionStateChangeListener.onPropositionStateChanged(iItems, modifiedProposition, action);
            }
        });
    }

    /**
     * Subclasses may override this to supply their own EditPropositionAdapter; initAdapter uses
     * whatever it returns.
     */
    protected EditPropositionAdapter createAdapter() {
        return itemLayout != 0 ? new EditPropositionAdapter(itemLayout) : new EditPropositionAdapter();
    }

    /**
     * Called when user checked (choose) an item.
     *
     * @param holder The holder
     * @param item The elt.
     * @param position The item position in list
     */
    protected void onItemChecked(PropositionAdapter.PropositionHolder holder, Proposition item, int position) {
    }

    /**
     * The external click listener is asked first, and if it consumes the click no image viewer
     * opens. A click on the row's image opens the proposition's image with the adapter's loader,
     * and this method then still returns false.
     */
    @Override
    public boolean onItemViewClick(View view, PropositionAdapter.PropositionHolder holder, Proposition iItem, int position) {
        if (itemViewClickListener != null && itemViewClickListener.onItemViewClick(view, holder, iItem, position))
            return true;

        if (view == holder.imageView) {
            ImageViewer.show(getContext(), propositionAdapter.getImageLoader(), iItem.getImageUri());
        }
        return false;
    }

    /**
     * Called when the adapter binds the proposition at given position.
     *
     * @param holder The view holder
     * @param iItem The proposition
     * @param position The proposition position
     */
    @Override
    public void onBindViewHolder(PropositionAdapter.PropositionHolder holder, Proposition iItem, int position) {
    }

    /**
     * Called when iItem's focus has changed.
     *
     * @param view The view
     * @param hasFocus Tell if request focus has been gained
     * @param iItem The iItem.
     * @param position The iItem position
     */
    protected void onItemFocusChanged(View view, boolean hasFocus, Proposition iItem, int position) {
    }

    protected void onPropositionStateChanged(List iItems, Qcm.Proposition modifiedProposition, int action) {
    }

    /**
     * Counts laid-out children, not adapter positions, and expects each row to contain a view with
     * id ViewIds.inputField. Returns true once focus is requested, whether or not the field
     * actually took it.
     */
    public boolean requestFieldFocus(int position) {
        if (getChildCount() > position) {
            getChildAt(position).findViewById(ViewIds.inputField).requestFocus();
            return true;
        }
        return false;
    }

    @Override
    public boolean onItemViewLongClick(View view, PropositionAdapter.PropositionHolder holder, Proposition iItem, int position) {
        // Long clicks are handled only by the external listener; with none set this returns false.
        return itemViewLongClickListener != null && itemViewLongClickListener.onItemViewLongClick(view, holder, iItem, position);

    }

    /**
     * Needs propositionAdapter to be set; getPropositionAt depends on it.
     */
    public int getItemCount() {
        return propositionAdapter.getItemCount();
    }

    protected final int getItemLayout() {
        return itemLayout;
    }

    /**
     * Returns a new empty list when there is no adapter, whereas getPropositions below reads the
     * adapter without a null check.
     */
    public List<Proposition> getItems() {
        return propositionAdapter != null ? propositionAdapter.getPropositions() : new ArrayList<Proposition>();
    }

    protected EditPropositionAdapter getPropositionAdapter() {
        return propositionAdapter;
    }

    @Override
    public List<Proposition> getPropositions() {
        return propositionAdapter.getPropositions();
    }

    public PropositionAdapter.ChoiceMode getSelectorType() {
        return selectorType;
    }

    /**
     * Makes the given adapter current, pushes the stored choice mode to it, and attaches it.
     * Returns false and changes nothing for a null adapter.
     */
    boolean bindAdapter(EditPropositionAdapter adapter) {
        if (adapter == null)
            return false;

        propositionAdapter = adapter;
        propositionAdapter.setChoiceMode(this.selectorType);
        super.setAdapter(adapter);

        return true;
    }

    /**
     * Registers the forwarding observer on the adapter when attached; errors are ignored.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (propositionAdapter != null) {
            try {
                // The observer usually stays registered from initAdapter, so the exception from
                // registering it twice is swallowed here.
                propositionAdapter.registerAdapterDataObserver(adapterDataObserver);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterAdapterObserver();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
    }

    @Override
    public void addEmptyProposition() {
        // Starts with an empty label and the default check state.
        propositionAdapter.add(new Proposition("", defaultCheckState));
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Accepts only an EditPropositionAdapter. Unlike bindAdapter, it leaves propositionAdapter
        // unchanged, so this view's own methods keep using that field.
        if (!(adapter instanceof EditPropositionAdapter))
            throw new IllegalArgumentException("Not a valid Adapter instance onli EditPropositionAdapter instance is allowed.");

        super.setAdapter(adapter);
    }

    public void setAdapterItemLayout(int itemLayout) {
        // Changes the layout on the current adapter, whereas setItemLayout builds a new adapter.
        propositionAdapter.setLayoutId(itemLayout);
    }

    public void setAppendEditableFieldOnImeValidationActionEnable(boolean appendEditableFieldOnImeValidationActionEnable) {
        this.appendFieldOnImeValidationEnable = appendEditableFieldOnImeValidationActionEnable;
    }

    public void setAutoTrimPropositionInputTextOnLoseFocusEnable(boolean enable) {
        this.autoTrimOnLoseFocusEnable = enable;
    }

    public void setCancelableItemEnable(boolean cancelableItemEnable) {
        // Passes the flag to the adapter's setEditable.
        propositionAdapter.setEditable(cancelableItemEnable);
    }

    public void setDataObserver(RecyclerView.AdapterDataObserver observer) {
        this.dataObserver = observer;
    }

    public void setDefaultCheckState(boolean checked) {
        this.defaultCheckState = checked;
    }

    public void setFieldRequestFocusOnAppendEnable(boolean focusOnAppendEnable) {
        propositionAdapter.setFocusLastItem(focusOnAppendEnable);
    }

    public void setImageLoader(ImageLoader loader) {
        propositionAdapter.setImageLoader(loader);
    }

    @Override
    public void setInputEnable(boolean enable) {
        // Enables or disables input on the rows through the adapter.
        propositionAdapter.setEnabled(enable);
    }

    public void setInputHint(ValueDecoder hint) {
        if (propositionAdapter != null)
            propositionAdapter.setHintDecoder(hint);
    }

    public void setInputImeOptions(int imeOptions) {
        if (propositionAdapter != null)
            propositionAdapter.setImeOptions(imeOptions);
    }

    public void setInputSingleLine(boolean singleLine) {
        if (propositionAdapter != null)
            propositionAdapter.setSingleLine(singleLine);
    }

    public void setItemLayout(int itemLayout) {
        // Stored first so that createAdapter, called from initAdapter, uses the new layout.
        this.itemLayout = itemLayout;
        initAdapter();
    }

    /**
     * Set the choice selectionType. You may call this method whenever you want
     *
     * @param type The selector type
     */
    public void setItemSelectorType(PropositionAdapter.ChoiceMode type) {

        // Stored so that bindAdapter applies it again to any adapter built later.
        this.selectorType = type;
        if (propositionAdapter != null)
            propositionAdapter.setChoiceMode(this.selectorType);
    }

    public void setOnBindViewHolderListener(PropositionAdapter.BindListener onBindViewHolderListener) {
        this.onBindViewHolderListener = onBindViewHolderListener;
    }

    public void setOnItemCheckedChangeListener(PropositionAdapter.CheckListener onItemCheckedChangeListener) {
        this.onItemCheckedChangeListener = onItemCheckedChangeListener;
    }

    public void setOnItemEditorActionListener(EditableItemAdapter.OnItemEditorActionListener editorActionListener) {
        this.onItemEditorActionListener = editorActionListener;
    }

    public void setOnItemFocusChangeListener(EditableItemAdapter.OnItemFocusChangeListener focusChangeListener) {
        this.onItemFocusChangeListener = focusChangeListener;
    }

    public void setOnItemViewClickListener(PropositionAdapter.ItemClickListener itemViewClickListener) {
        this.itemViewClickListener = itemViewClickListener;
    }

    public void setOnItemViewLongClickListener(PropositionAdapter.ItemLongClickListener itemViewLongClickListener) {
        this.itemViewLongClickListener = itemViewLongClickListener;
    }

    @Override
    public void setPropositionStateChangeListener(OnPropositionStateChangeListener listener) {
        this.propositionStateChangeListener = listener;
    }

    @Override
    public void setPropositionTextDefaultColor(int color) {
        // Passes the adapter's current text colour as the second argument, so only the first
        // colour changes.
        this.propositionAdapter.setItemColor(color, this.propositionAdapter.getTextColor());
    }

    @Override
    public void setPropositions(List<Proposition> propositions) {

        // A null list leaves the current propositions in place, but the refresh below still runs.
        if (propositions != null && this.propositionAdapter != null)
            this.propositionAdapter.setPropositions(propositions);

        final RecyclerView.Adapter adapter = getAdapter();
        // When the attached adapter is a PropositionAdapter it is told that all data changed;
        // otherwise propositionAdapter is attached again through bindAdapter.
        if (adapter != null && adapter instanceof PropositionAdapter) {
            adapter.notifyDataSetChanged();
        }
        else if (propositionAdapter != null) {
            bindAdapter(propositionAdapter);
        }
    }

    public void setTextHint(String hint) {
        // Stored so that initAdapter gives the hint to any adapter it builds later.
        this.textHint = hint;
        if (propositionAdapter != null)
            propositionAdapter.setHintText(hint);
    }

    @Override
    public void setTextSize(float s) {
        if (propositionAdapter != null)
            propositionAdapter.setTextSize(s);

    }

    /**
     * An inner class, so each instance reaches this view's focus and editor-action listeners and
     * its getPropositionHolder.
     */
    public class EditPropositionAdapter extends EditableItemAdapter {

        public EditPropositionAdapter() {
            this(LayoutIds.propositionItem);
        }

        public EditPropositionAdapter(int layoutResId) {
            // Zero falls back to the default row layout.
            super(layoutResId == 0 ? LayoutIds.propositionItem : layoutResId);

            setFocusChangeListener(focusChangeListener);
            setEditorActionListener(editorActionListener);
        }

        @Override
        protected boolean onEditorClick(PropositionHolder propositionHolder, int position) {
            // Moves focus to the row before the clicked one when that row is laid out; position 0
            // moves nothing. Example: a click at position 3 focuses row 2's label, after which the
            // superclass handles the click and supplies the return value.
            if (position > 0) {
                PropositionHolder holder = PropositionEditableRecycleView.this.getPropositionHolder(position - 1);
                if (holder != null)
                    holder.label.requestFocus();
            }
            return super.onEditorClick(propositionHolder, position);
        }
    }
}
