/*
 * Turns each proposition row of the inherited adapter into an editable text field with a cancel
 * button, applying the input settings held in the adapter fields each time a row is bound.
 * Settings changed through the setters reach existing rows only when those rows are rebound, and
 * the IME setters force that by refreshing when items exist. Editor actions, focus changes and
 * cancel clicks read the row's current adapter position when the event happens and call an
 * overridable hook before any registered listener. Cancelling a row removes it unless onCancelItem
 * claims it.
 */
package com.android.qmaker.core.uis.adapters;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.android.qmaker.core.R;

import istat.android.base.interfaces.Decoder;
import istat.android.base.tools.TextUtils;

public class EditablePropositionAdapter extends PropositionAdapter {
    /**
     * When true, binding ticks any unticked checker; when false, binding leaves the checker alone,
     * so this setting can add ticks but never clears them.
     */
    private boolean checkBoxDefaultCheckState;
    boolean cancelableItemEnable = true;
    OnItemEditorActionListener onItemEditorActionListener;
    boolean fieldRequestFocusOnCheckStateChanged = true;
    private boolean fieldRequestFocusOnAppend;
    /**
     * A value of zero or below, including this default of -1, leaves the field's IME options and
     * editor-action listener untouched during binding.
     */
    int inputImeOptions = -1;
    boolean inputSingleLine = false;
    /**
     * Maps a row position to its hint; while null, binding does not touch the hint.
     */
    private Decoder<String, Integer> inputHintDecoder;


    /**
     * Rows allow multiple selection, and clicking an item does not toggle its check, so the
     * checker changes only through its own button.
     */
    public EditablePropositionAdapter(int layout) {
        super(layout);
        setMultiple(true);
        setCheckOnItemClickEnable(false);
    }

    public EditablePropositionAdapter() {
        this(R.layout.layout_proposition_editor);
    }

    /**
     * When items exist, all rows are rebound so the new options reach fields already on screen; an
     * empty adapter needs no refresh.
     */
    public void setInputImeOptions(int options) {
        this.inputImeOptions = options;
        if (getItemCount() > 0)
            notifyDataSetChanged();
    }

    /**
     * Unlike the IME setters, this does not refresh, so the value reaches a row only when that row
     * is next bound.
     */
    public void setInputSingleLine(boolean inputSingleLine) {
        this.inputSingleLine = inputSingleLine;
    }

    public boolean isInputSingleLine() {
        return inputSingleLine;
    }

    public void setInputImeOptions(int options, OnItemEditorActionListener listener) {
        this.inputImeOptions = options;
        this.onItemEditorActionListener = listener;
        if (getItemCount() > 0)
            notifyDataSetChanged();
    }

    public void setInputHintDecoder(Decoder<String, Integer> inputHintDecoder) {
        this.inputHintDecoder = inputHintDecoder;
    }

    public void setCancelableItemEnable(boolean cancelableItemEnable) {
        this.cancelableItemEnable = cancelableItemEnable;
    }

    public void setFieldRequestFocusOnAppend(boolean fieldRequestFocusOnAppend) {
        this.fieldRequestFocusOnAppend = fieldRequestFocusOnAppend;
    }

    public void setFieldRequestFocusOnCheckStateChanged(boolean fieldRequestFocusOnCheckStateChanged) {
        this.fieldRequestFocusOnCheckStateChanged = fieldRequestFocusOnCheckStateChanged;
    }

    public void setCheckBoxDefaultCheckState(boolean checkBoxDefaultCheckState) {
        this.checkBoxDefaultCheckState = checkBoxDefaultCheckState;
    }

    public void setOnItemEditorActionListener(OnItemEditorActionListener onItemEditorActionListener) {
        this.onItemEditorActionListener = onItemEditorActionListener;
    }

    @Override
    public void setOnItemCheckedChangeListener(OnItemCheckedChangeListener listener) {
        super.setOnItemCheckedChangeListener(listener);
    }

    public boolean isCancelableItemEnable() {
        return cancelableItemEnable;
    }

    @Override
    public void onBindViewHolder(final PropositionViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        holder.getBaseView().findViewById(R.id.action_cancel).setOnClickListener(createOnCancelActionListener(holder));
        // The cancel button shows only while input is enabled and cancelling is allowed; otherwise
        // it is GONE and takes no space.
        holder.getBaseView().findViewById(R.id.action_cancel).setVisibility(isInputEnable() && isCancelableItemEnable() ? View.VISIBLE : View.GONE);
        // Only the last row, such as position 4 of 5 items, gets focus; posting defers the request
        // until the view is attached and laid out.
        if (fieldRequestFocusOnAppend && position + 1 == getItemCount())
            holder.label.post(new Runnable() {
                @Override
                public void run() {
                    holder.label.requestFocus();
                }
            });
        // TYPE_NULL keeps the keyboard from editing the text while input is disabled.
        holder.label.setInputType(isInputEnable() ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
        holder.label.setVisibility(View.VISIBLE);
        if (inputHintDecoder != null) {
            try {
                final String hint = inputHintDecoder.decode(position);
                // An empty hint is passed as null, which clears any hint left on a recycled view;
                // if the decoder throws, the failure is printed and the previous hint stays.
                holder.label.setHint(TextUtils.isEmpty(hint) ? null : hint);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (holder.getChecker() != null && checkBoxDefaultCheckState && !holder.getChecker().isChecked())
            holder.getChecker().setChecked(checkBoxDefaultCheckState);
        holder.label.setSingleLine(inputSingleLine);
        if (inputImeOptions > 0) {
            holder.label.setImeOptions(inputImeOptions);
            holder.label.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The subclass hook always runs first. Only the listener's result decides
                    // whether the action is consumed. The position is read when the action
                    // occurs.
                    int currentPosition = holder.getAdapterPosition();
                    // A negative position means the holder is no longer bound to an item, so the
                    // action is not consumed and no hook runs.
                    if (currentPosition < 0)
                        return false;
                    onItemEditorAction(v, actionId, event, currentPosition);
                    if (onItemEditorActionListener != null) {
                        return onItemEditorActionListener.onEditorAction(v, actionId, event, currentPosition);
                    } else return false;
                }
            });
        }
        // This listener is set on every bind, whatever the other settings are, so the hook and the
        // listener hear focus changes for every row.
        holder.label.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition < 0)
                    return;
                onItemFocusChange(v, hasFocus, currentPosition);
                if (onFocusChangeListener != null) {
                    onFocusChangeListener.onFocusChange(v, hasFocus, currentPosition);
                }
            }
        });
    }

    @Override
    protected void onPropositionItemCheckStateChanged(final PropositionAdapter.PropositionViewHolder viewHolder, int position, CompoundButton button, boolean isChecked) {
        // Focus moves to the row's field so the user can type right after ticking; with the text
        // "abc", the cursor lands at 3, after the last character.
        if (fieldRequestFocusOnCheckStateChanged) {
            viewHolder.label.requestFocus();
            // Move the cursor to the end of the existing text
            if (viewHolder.label instanceof EditText) {
                if (viewHolder.label.getText().length() > 0)
                    ((EditText) viewHolder.label).setSelection(viewHolder.label.getText().length());
            }
        }
    }

    protected void onItemFocusChange(View v, boolean hasFocus, int position) {

    }

    /**
     * Called after onItemFocusChange with the row's current position; while this is null, only the
     * hook runs.
     */
    OnItemEditorFocusChangeListener onFocusChangeListener;

    public interface OnItemEditorActionListener {
        boolean onEditorAction(TextView v, int actionId, KeyEvent event, int position);
    }

    protected void onItemEditorAction(TextView v, int actionId, KeyEvent event, int position) {

    }


    /**
     * Wraps the single string in a decoder that ignores the position, so every row shows the same
     * hint.
     */
    public void setInputHint(final String inputHint) {
        this.inputHintDecoder = new Decoder<String, Integer>() {
            @Override
            public String decode(Integer position) throws Exception {
                return inputHint;
            }
        };
    }

    public void setInputHint(Decoder<String, Integer> inputHintDecoder) {
        this.inputHintDecoder = inputHintDecoder;
    }

    public interface OnItemEditorFocusChangeListener {
        void onFocusChange(View v, boolean hasFocus, int position);
    }

    private View.OnClickListener createOnCancelActionListener(final PropositionViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus is cleared before the position is read, so the focus-change hooks still
                // see this row's valid position.
                holder.label.clearFocus();
                // The position is read at click time.
                int position = holder.getAdapterPosition();
                if (position < 0)
                    return;
                if (!onCancelItem(holder, position)) {
                    // The editor listener is detached before removal so the field, once recycled,
                    // does not fire actions for the removed item.
                    holder.label.setOnEditorActionListener(null);
                    remove(position);
                }
            }
        };
    }

    /**
     * Returning true keeps the row and skips removal; the default false lets the adapter remove
     * it.
     */
    protected boolean onCancelItem(PropositionViewHolder holder, int position) {
        return false;
    }
}
