package app.survey.dialog;

import app.dialog.MessageDialog;

import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.survey.core.entities.Form;

import app.dialog.DialogHelper;

import app.resid.MenuIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import app.util2.DeviceUtils;

import app.events2.LinkHandler;

import app.callback.Callback2;

import survey.form.ui.FieldsAdapter;

/**
 * Message dialog listing form fields, with an optional acceptance checkbox. The positive button
 * closes it only after the fields validate.
 */
public class FormDialog extends MessageDialog {


    boolean acceptanceRequired;
    Form form;
    View rootView;

    /**
     * The buttons array maps by index to positive, negative and neutral. Entries past index 2 are
     * ignored, and an empty array sets no buttons. The callback runs only for the positive button
     * and receives the same Form given here.
     */
    public static MessageDialog create(final FragmentActivity activity, Object icon, String title, String msg, final String[] buttons, Form form, boolean acceptanceRequired, final Callback2<Form> callback){

        final FormDialog dialog = new FormDialog();

        dialog.setIcon(icon);
        dialog.setTitle3(title);
        dialog.setMessage(msg);
        dialog.setLayoutResId(MenuIds.formDialog);
        dialog.setLinkListener(new LinkHandler.LinkClickListener() {
            @Override
            public void onLinkClicked(String url, LinkHandler.LinkInfo linkInfo, String text) {
                DialogHelper.showSimple(activity, "Sorry, not yet implemented", "Should show a custom message from the author to justify the reason and the usage of data collected and the ability to contact the author of the quiz + a waning about privacy.");
            }

            @Override
            public void onLongClick(String link) {

            }
        });
        if(buttons.length > 0){
            dialog.setPositiveText(buttons[0]);
        }
        if(buttons.length > 1){
            dialog.setNegativeText(buttons[1]);
        }
        if(buttons.length > 2){
            dialog.setNeutralText(buttons[2]);
        }
        dialog.form = form;
        dialog.setCheckboxClickToggle(false);
        dialog.setCheckboxVisible(true);
        dialog.acceptanceRequired = acceptanceRequired;

        // The listener is added after showing. It fires only through notifyButtonClick in the
        // positive handler set in onDialogReady.
        dialog.showIn(activity);

        if(callback != null) {

            dialog.addClickListener(new ButtonClickListener() {
                @Override
                public void onClick(MessageDialog source, int button) {
                    if(button == DialogInterface.BUTTON_POSITIVE){
                        callback.onComplete(dialog.form);
                    }
                }
            });
        }
        return dialog;
    }

    @Override
    protected void onDialogReady(View root) {
        super.onDialogReady(root);

        rootView = root;
        View cbxContainer = getCheckboxContainer();
        String checkBoxText = getString(ResourceIds.acceptanceNote);

        // With empty fields the note gets an extra line and shrinks to 8.5sp. Otherwise the
        // empty-fields panel is hidden and the checkbox gets a 20 px top margin, since setMargins
        // takes pixels.
        if(form != null && form.hasEmptyFields()) {
            checkBoxText += " " + getString(ResourceIds.emptyFieldsNote);
            getNoteView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.5f);
        }
        else {
            rootView.findViewById(StringIds.emptyFieldsPanel).setVisibility(View.GONE);
            getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.7f);
            LinearLayout.LayoutParams lyp = (LinearLayout.LayoutParams) cbxContainer.getLayoutParams();
            lyp.setMargins(lyp.leftMargin, 20, lyp.rightMargin, lyp.bottomMargin);
        }

        getNoteView().setText(Html.fromHtml(checkBoxText));
        // Needed so links inside the HTML note respond to taps.
        getNoteView().setMovementMethod(new LinkMovementMethod());


        final RecyclerView recyclerView = (RecyclerView) root.findViewById(StringIds.fieldsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setScrollBarSize(8);
        recyclerView.setPadding(0, 15, 0, 15);
        final FieldsAdapter adapter = new FieldsAdapter();
        // A null form leaves the adapter without items.
        if(form != null)
            adapter.setItems(form.getFields());
        adapter.setRequiredMessage(getString(ResourceIds.fieldRequiredMessage));
        adapter.setFallbackError(getString(ResourceIds.fieldFallbackError));
        recyclerView.setAdapter(adapter);
        cbxContainer.setVisibility(acceptanceRequired ? View.VISIBLE : View.GONE);


        // Replacing the button's own listener keeps the dialog open on invalid input. Only a valid
        // form, with the box checked when acceptance is required, notifies and dismisses.
        this.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean valid = adapter.validate();
                if(valid && acceptanceRequired){
                    if(!getCheckBox().isChecked()){
                        DeviceUtils.vibrate2(getActivity(), 40);
                        // The note is made focusable so requestFocus can move to it and show the
                        // error.
                        getNoteView()
                                .setFocusable(true);
                        getNoteView()
                                .setFocusableInTouchMode(true);

                        getNoteView()
                                .setError(getString(ResourceIds.acceptanceRequiredError));
                        getNoteView()
                                .requestFocus();
                        return;
                    }
                }
                if(valid)
                {
                    // Listeners are notified before dismiss, while the dialog is still attached.
                    notifyButtonClick(DialogInterface.BUTTON_POSITIVE);
                    dismiss();
                }
            }
        });

        if(acceptanceRequired)
        getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getNoteView().setError(null);
            }
        });

    }
}
