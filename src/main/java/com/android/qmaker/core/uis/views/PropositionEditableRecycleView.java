/*
 * Shows and edits a list of propositions through one EditPropositionAdapter, which the constructor
 * makes through an overridable factory method. The constructor also makes the view the adapter's
 * bind listener and installs the IME action listener. Most public methods forward to the adapter.
 * The inner adapter sends each proposition change to the onPropositionStateChanged hook.
 */
package com.android.qmaker.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.uis.adapters.EditablePropositionAdapter;
import com.android.qmaker.core.uis.adapters.PropositionAdapter;
import com.android.quasatro.core.interfaces.PropositionEditionHandler;
import com.android.quasatro.core.interfaces.PropositionStateChangeListener;
import com.quasatro.core.entities.Qcm;

import istat.android.base.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Editable list of propositions on one EditPropositionAdapter. New fields are appended with the
 * default check state; the IME action of the last field appends a new one when that is enabled,
 * and of any other field moves the focus to the next one.
 */
public class PropositionEditableRecycleView extends RecyclerView implements PropositionEditionHandler, PropositionAdapter.OnBindViewHolderListener {
    /**
     * Set once in the constructor; every forwarding method depends on it.
     */
    protected EditPropositionAdapter propositionAdapter;
    /**
     * Used for fields appended by appendEditableField. setDefaultCheckState also passes it on to
     * the adapter.
     */
    boolean defaultCheckState = false;
    boolean appendEditableFieldOnImeValidationActionEnable = true;
    /**
     * Kept so that setDataObserver can unregister it before registering a replacement.
     */
    RecyclerView.AdapterDataObserver dataObserver;

    public PropositionEditableRecycleView(Context context) {
        this(context, null);
    }

    public PropositionEditableRecycleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PropositionEditableRecycleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout manager is set before the adapter is attached.
        setLayoutManager(ViewTools.createPatchedLinearLayoutManager(context));
        // Runs from the constructor, so a subclass override sees its own fields before their
        // initializers have run.
        propositionAdapter = onCreateEditPropositionAdapter();
        // Replaced if setOnBindViewHolderListener is called, after which the onBindViewHolder hook
        // no longer runs.
        propositionAdapter.setOnBindViewHolderListener(this);
        // Field initializers run after super(), so editorActionListener is already set here.
        propositionAdapter.setOnItemEditorActionListener(editorActionListener);
        setAdapter(propositionAdapter);
    }

    protected EditPropositionAdapter onCreateEditPropositionAdapter() {
        return new EditPropositionAdapter();
    }

    private final EditablePropositionAdapter.OnItemEditorActionListener editorActionListener = new EditablePropositionAdapter.OnItemEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event, int position) {
            // Any other action returns false and is left to the default handling.
            if (actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_GO)
                return false;
            // For example, with 3 fields an action on position 1 moves to field 2, while an action
            // on position 2, the last one, appends a field when appending is enabled.
            if (position < getItemCount() - 1) {
                // The holder is null when that row is not laid out; the list then only scrolls to
                // it and the focus does not move.
                PropositionAdapter.PropositionViewHolder next = getViewHolder(position + 1);
                if (next != null)
                    next.label.requestFocus();
                else
                    scrollToPosition(position + 1);
                // Returning true consumes the action, so the default IME handling does not also
                // run.
                return true;
            }
            if (appendEditableFieldOnImeValidationActionEnable) {
                appendEditableField();
                return true;
            }
            // On the last field with appending disabled, the action is left unhandled.
            return false;
        }
    };

    /**
     * Hook run when a field is bound, unless another listener was set through
     * setOnBindViewHolderListener.
     */
    @Override
    public void onBindViewHolder(PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {

    }

    /**
     * Hook run when a proposition changes, before the listener set through
     * setPropositionStateChangeListener.
     */
    protected void onPropositionStateChanged(List<Qcm.Proposition> propositions, Qcm.Proposition proposition, int position) {

    }

    public PropositionAdapter.PropositionViewHolder getViewHolder(int position) {
        // Null when no holder is laid out for that position.
        return (PropositionAdapter.PropositionViewHolder) findViewHolderForAdapterPosition(position);
    }

    /**
     * Gives the focus to the field at that position; false when it is not shown.
     */
    public boolean requestChildFocus(int position) {
        PropositionAdapter.PropositionViewHolder holder = getViewHolder(position);
        // Also false when the label refuses the focus.
        return holder != null && holder.label.requestFocus();
    }

    public int getItemCount() {
        return propositionAdapter.getItemCount();
    }

    @Override
    public void appendEditableField() {
        // The new field has an empty label and takes defaultCheckState.
        propositionAdapter.addItem(new Qcm.Proposition("", defaultCheckState));
    }

    @Override
    public void setProposition(List<Qcm.Proposition> propositions) {
        propositionAdapter.setPropositions(propositions);
        // The adapter is told to redraw every row after its list is replaced.
        propositionAdapter.notifyDataSetChanged();
    }

    @Override
    public List<Qcm.Proposition> getPropositions() {
        return propositionAdapter.getItems();
    }

    @Override
    public void clear() {
        propositionAdapter.clear();
    }

    @Override
    public void setInputEnable(boolean inputEnable) {
        propositionAdapter.setInputEnable(inputEnable);
    }

    public boolean isInputEnable() {
        return propositionAdapter.isInputEnable();
    }

    @Override
    public void refresh() {
        propositionAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the fields, then appends one.
     */
    @Override
    public void reset() {
        // The field appended afterwards takes defaultCheckState.
        setProposition(new ArrayList<>());
        appendEditableField();
    }

    @Override
    public void setPropositionStateChangeListener(PropositionStateChangeListener propositionStateChangeListener) {
        propositionAdapter.setPropositionStateChangeListener(propositionStateChangeListener);
    }

    public void setSelectionType(int selectionType) {
        propositionAdapter.setSelectionType(selectionType);
    }

    public int getSelectionType() {
        return propositionAdapter.getSelectionType();
    }

    public void setDefaultCheckState(boolean checked) {
        // Stored here for appendEditableField and also passed to the adapter as its own default.
        defaultCheckState = checked;
        propositionAdapter.setCheckBoxDefaultCheckState(checked);
    }

    public void setAppendEditableFieldOnImeValidationActionEnable(boolean enable) {
        appendEditableFieldOnImeValidationActionEnable = enable;
    }

    public void setCancelableItemEnable(boolean enable) {
        propositionAdapter.setCancelableItemEnable(enable);
    }

    public void setFieldRequestFocusOnAppendEnable(boolean enable) {
        propositionAdapter.setFieldRequestFocusOnAppend(enable);
    }

    public void setInputImeOptions(int imeOptions) {
        // Passes the same action listener again, so fields with the new IME options keep the next,
        // append and focus handling.
        propositionAdapter.setInputImeOptions(imeOptions, editorActionListener);
    }

    public void setTextHint(String hint) {
        propositionAdapter.setInputHint(hint);
    }

    public void setAdapterItemLayout(int layout) {
        propositionAdapter.setLayout(layout);
    }

    public void setImageLoader(ImageLoader imageLoader) {
        propositionAdapter.setImageLoader(imageLoader);
    }

    public void setOnBindViewHolderListener(PropositionAdapter.OnBindViewHolderListener listener) {
        // Replaces this view as the bind listener.
        propositionAdapter.setOnBindViewHolderListener(listener);
    }

    public void setOnItemViewClickListener(PropositionAdapter.OnItemViewClickListener listener) {
        propositionAdapter.setOnItemViewClickListener(listener);
    }

    public void setOnItemViewLongClickListener(PropositionAdapter.OnItemViewLongClickListener listener) {
        propositionAdapter.setOnItemViewLongClickListener(listener);
    }

    /**
     * The observer replaces the one set before.
     */
    public void setDataObserver(RecyclerView.AdapterDataObserver observer) {
        // For example, setting observer B after observer A unregisters A, and passing null just
        // removes the current observer.
        if (dataObserver != null)
            propositionAdapter.unregisterAdapterDataObserver(dataObserver);
        dataObserver = observer;
        if (observer != null)
            propositionAdapter.registerAdapterDataObserver(observer);
    }

    /**
     * Not static, so it can call the enclosing view's hook; it can only be created with an
     * enclosing view instance.
     */
    public class EditPropositionAdapter extends EditablePropositionAdapter {

        public EditPropositionAdapter() {
            super();
        }

        public EditPropositionAdapter(int layout) {
            super(layout);
        }

        @Override
        protected void onPropositionChanged(List<Qcm.Proposition> propositions, Qcm.Proposition changed, int itemPosition) {
            // Each proposition change reaches the enclosing view's hook along with the full list
            // and the changed position.
            onPropositionStateChanged(propositions, changed, itemPosition);
        }
    }
}
