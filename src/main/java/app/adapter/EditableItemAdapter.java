/*
 * Binds each row of a PropositionAdapter as an editable text entry with a remove control, an
 * optional hint, IME handling and focus callbacks. bindProposition runs the superclass binding
 * first, then sets up the remove control, focus, input type, hint, check state and listeners on
 * the holder's label. Editor-action and focus events pass the holder's layout position to a
 * protected hook first and then to the optional listener. A click on the remove control calls
 * onEditorClick and removes the row only when that hook returns false.
 */
package app.adapter;

import app.res.ViewIds;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util2.StringUtils;

import codec.ValueDecoder;

public abstract class EditableItemAdapter extends PropositionAdapter{

    public static interface OnItemEditorActionListener{
        boolean onEditorAction(TextView v, int actionId, KeyEvent event, int index);
    }

    public static interface OnItemFocusChangeListener{
        void onFocusChange(View v, boolean hasFocus, int index);
    }

    OnItemEditorActionListener editorActionListener;
    OnItemFocusChangeListener focusChangeListener;

    boolean editable = true, focusOnCheck = true;
    /**
     * -1 means unset; bindProposition applies the options and attaches the editor-action listener
     * only for values above zero.
     */
    int imeOptions = -1;
    boolean singleLine = false;

    private boolean focusLastItem, autoCheck;

    private ValueDecoder hintDecoder;

    /**
     * Rows start in checkbox mode with row toggling turned off.
     */
    public EditableItemAdapter(int stringLayout) {
        super(stringLayout);
        setCheckboxMode(true);
        setRowToggleEnabled(false);
    }

    @Override
    public void setCheckListener(CheckListener checkListener) {
        super.setCheckListener(checkListener);
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setFocusLastItem(boolean focusLastItem) {
        this.focusLastItem = focusLastItem;
    }

    public void setHintText(String hintText){
        // The decoder ignores the position and returns the same text for every row.
        setHintDecoder(new ValueDecoder() {
            public String decodeHint(Integer index) {
                return hintText;
            }

            @Override
            public Object decode(Object value) {
                return decodeHint((Integer) value);
            }
        });
    }

    public void setHintDecoder(ValueDecoder hintDecoder) {
        this.hintDecoder = hintDecoder;
    }

    public void setImeOptions(int imeOptions){
        this.imeOptions = imeOptions;
        // Rebinds existing rows so the new options reach views already on screen.
        if(getItemCount() > 0) notifyDataSetChanged();
    }

    @Override
    public void bindProposition(final PropositionHolder holder, int position) {
        super.bindProposition(holder, position);
        // set listener to item remove control
        holder.getRootView().findViewById(ViewIds.removeControl).setOnClickListener(createClickListener(holder));
        // set visibility of Editor remove control
        holder.getRootView().findViewById(ViewIds.removeControl).setVisibility(
                isEnabled() && isEditable()? View.VISIBLE : View.GONE);
        // request focus to last item
        if(focusLastItem && position + 1 == getItemCount()) {
            // Posting defers requestFocus until after the current bind has returned.
            holder.label.post(()->focusEditText(holder));
        }
        // change input type depending on whether this adapter is enabled
        holder.label.setInputType(isEnabled() ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
        holder.label.setVisibility(View.VISIBLE);
        //set hint if any is specified
        if(hintDecoder != null) {
            try {
                // The position is boxed to an Integer, which the decoder from setHintText casts
                // back; a failing decoder is printed and binding goes on without a hint.
                String hint = (String)hintDecoder.decode(position);
                // An empty or null hint leaves whatever hint the label already has.
                if(!StringUtils.isEmpty(hint)){
                    holder.label.setHint(hint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(holder.getCheckControl() != null && autoCheck){
            if(!holder.getCheckControl().isChecked()){
                holder.getCheckControl().setChecked(autoCheck);
            }
        }

        holder.label.setSingleLine(singleLine);

        if(imeOptions > 0) {
            holder.label.setImeOptions(imeOptions);
            holder.label.setOnEditorActionListener((v, actionId, event)
                    -> handleEditorAction(holder, v, actionId, event));
        }
        holder.label.setOnFocusChangeListener((v,hasFocus)->handleEditorFocusChange(holder,v,hasFocus));
    }

    private boolean handleEditorAction(PropositionHolder holder, TextView v, int actionId, KeyEvent event){
        // The layout position is read at event time rather than captured at bind time, so recycled
        // holders report their current row; a negative value means the holder is not laid out and
        // the event is ignored.
        int position = holder.getLayoutPosition();
        if(position >= 0) {
            onEditorAction(v, actionId, event, position);
            // The hook's result is not used; only the listener can mark the action as handled.
            return editorActionListener != null && editorActionListener.onEditorAction(v, actionId, event, position);
        }
        return false;
    }

    protected void onEditorAction(TextView v, int actionId, KeyEvent event, int index){

    }

    private void handleEditorFocusChange(PropositionHolder holder, View v, boolean hasFocus){
        int position = holder.getLayoutPosition();
        if(position >= 0) {
            onFocusChanged(v, hasFocus, position);
            if(focusChangeListener != null){
                focusChangeListener.onFocusChange(v, hasFocus, position);
            }
        }
    }

    protected void onFocusChanged(View v, boolean hasFocus, int index){

    }

    private static void focusEditText(PropositionHolder holder){
        holder.label.requestFocus();
    }

    @Override
    protected void onCheckChanged(PropositionHolder holder, int position, CompoundButton buttonView, boolean isChecked) {
        if(focusOnCheck) {
            holder.label.requestFocus();
            // Moves the cursor to the end of the text, so a three-character label gets selection
            // 3.
            if (holder.label instanceof EditText && holder.label.getText().length() > 0) {
                ((EditText) holder.label).setSelection(holder.label.getText().length());
            }
        }
    }

    private View.OnClickListener createClickListener(final PropositionHolder holder){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus and the editor-action listener are dropped first so the label fires no
                // further editor events while its row goes away.
                holder.label.clearFocus();
                holder.label.setOnEditorActionListener(null);
                int position = holder.getAdapterPosition();
                // if this action was not handled then remove the item from data set
                if(!onEditorClick(holder, position)){
                    removeProposition(position);
                }
            }
        };
    }

    protected boolean onEditorClick(PropositionHolder holder, int position){
        return false;
    }

    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
    }

    public void setEditorActionListener(OnItemEditorActionListener editorActionListener) {
        this.editorActionListener = editorActionListener;
    }

    public void setFocusChangeListener(OnItemFocusChangeListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast assumes every holder this adapter creates is a PropositionHolder.
        bindProposition((PropositionHolder) holder, position);
    }
}
