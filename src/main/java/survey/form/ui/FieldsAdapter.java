/*
 * Shows each Form.Field as a text input row, writes typed text back into the field, and shows
 * validation errors per field. validate runs every field's checkup, stores one message per failing
 * field in the errors map, and triggers a rebind. bindField then reads that map to set or clear
 * each row's error. The required and fallback messages must be set before validate runs, or
 * required fields get no visible error.
 */
package survey.form.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseListAdapter;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import com.google.android.material.textfield.TextInputLayout;
import com.quasatro.survey.core.entities.Form;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FieldsAdapter extends BaseListAdapter {
    ConcurrentLinkedQueue queue;
    /**
     * Keyed by the Field object and holding its error message; a field that passes validation is
     * removed.
     */
    HashMap errors;
    private String requiredMessage;
    private String fallbackError;

    public FieldsAdapter() {
        queue = new ConcurrentLinkedQueue();
        errors = new LinkedHashMap();
    }

    public void bindField(final FieldViewHolder holder, int position) {
        final Form.Field field = (Form.Field) getItem(position);
        // The old watcher is removed before bind calls setText, so loading a recycled row's new
        // value does not fire a write-back. It is added again only after the text is in place.
        if (holder.watcher != null)
            holder.editText.removeTextChangedListener(holder.watcher);
        holder.bind(field);
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The field is looked up by the holder's current binding position when the text
                // changes, not taken from the one captured at bind time.
                int i = holder.getBindingAdapterPosition();
                Form.Field shownField = (Form.Field) getItem(i);
                shownField.setValue(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        holder.editText.addTextChangedListener(holder.watcher);

        String errorMessage = (String) errors.get(field);
        // TextUtils.isEmpty also treats null as empty, so a field stored with a null
        // requiredMessage shows no error.
        if (!TextUtils.isEmpty(errorMessage)) {
            holder.editText.setError(errorMessage);
            // Each failing row asks for focus when bound, so focus ends on whichever failing row
            // was bound last.
            holder.editText.requestFocus();
        } else {
            holder.editText.setError(null);
        }
    }

    @NonNull
    @Override
    public FieldViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.fieldItem, parent, false);
        return new FieldViewHolder(view);
    }

    public void setFallbackError(String fallbackError) {
        this.fallbackError = fallbackError;
    }

    public void setRequiredMessage(String requiredMessage) {
        this.requiredMessage = requiredMessage;
    }

    public boolean validate() {
        boolean accept = true;
        for (Object o : getItems()) {
            Form.Field field = (Form.Field) o;
            List<Form.FieldValidationError> list = field.checkup();
            // A field whose checkup returns null or an empty list passes, and its old error is
            // removed.
            if (list != null && !list.isEmpty()) {
                accept = false;
                // When the first error is a RequiredFieldError, only requiredMessage is stored,
                // and any other errors are not shown.
                if (list.get(0) instanceof Form.RequiredFieldError) {
                    errors.put(field, requiredMessage);
                } else {
                    String errorMessage = "";
                    // Messages are joined with newlines: errors "too short" and "no digits" give
                    // "too short\nno digits".
                    for (Object error : list) {
                        if (!TextUtils.isEmpty(errorMessage))
                            errorMessage += "\n";
                        errorMessage += ((Form.FieldValidationError) error).getMessage();
                    }
                    // Used only when every message was empty; with no fallback set, an empty
                    // string is stored and bindField shows no error.
                    if (TextUtils.isEmpty(errorMessage) && fallbackError != null)
                        errorMessage = fallbackError;
                    errors.put(field, errorMessage);
                }
            } else errors.remove(field);
        }
        // The list is redrawn after each check, so error texts are shown or cleared through bindField.
        notifyDataSetChanged();

        return accept;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindField((FieldViewHolder) holder, position);
    }

    public static class FieldViewHolder extends RecyclerView.ViewHolder {
        EditText editText;
        TextInputLayout inputLayout;
        TextWatcher watcher;

        public FieldViewHolder(@NonNull View itemView) {
            super(itemView);
            editText = itemView.findViewById(ViewIds.fieldInput);
            inputLayout = itemView.findViewById(ViewIds.fieldInputLayout);
        }

        void bind(Form.Field field) {
            // The label wins whenever it is non-null, even if empty; the hint is used only when
            // the label is null.
            String hint = field.getLabel() != null ? field.getLabel() : field.getHint();
            inputLayout.setHint(hint);
            editText.setText(field.getValueString());
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
        }
    }
}
