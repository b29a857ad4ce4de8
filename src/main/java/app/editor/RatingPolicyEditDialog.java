/*
 * Creates or edits a rating policy in a dialog whose form holds a title, three numeric fields
 * (marks per success, marks deducted per failure, marks for an empty answer) and three tri-state
 * toggles. newInstance configures and shows the dialog. Once it is ready, onContentReady finds the
 * views, wires the listeners and loads any existing policy, then updateSummary renders the summary
 * and shownCount records that the dialog has been shown. Field edits, step buttons and toggles
 * re-read the form through readDefinition and refresh the summary. The positive and negative
 * buttons run validate first, and only a valid form reaches onButtonClicked, which publishes an
 * event and saves the definition.
 */
package app.editor;

import app.callback.Callback2;

import app.callbacks.ItemProvider;

import app.dialog.MessageDialog;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.events2.EventBus;

import app.qcm.ui.MediaUtils;

import app.util2.DeviceUtils;
import app.util2.StringUtils;
import app.util2.StringUtils2;

import app.res.CommonStringRes;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.utils.SimpleRatingPolicy;

import app.storage.PolicySerializer;

import it.beppi.tristatetogglebutton_library.TriStateToggleButton;

import java.util.Objects;

public class RatingPolicyEditDialog extends MessageDialog {
    /**
     * Holds the definition being edited, or null when a new policy is being created; this choice
     * sets the button texts, the event name published and whether a stale repository entry is
     * removed.
     */
    RatingPolicyDefinition policyDefinition;
    /**
     * Receives the saved definition after a successful save.
     */
    Callback2 completionCallback;
    /**
     * Is the store that onButtonClicked saves into; for an edit it is also cast to
     * PolicySerializer to compare keys.
     */
    ItemProvider repository;
    /**
     * Counts the runs of onDialogReady; while it is zero, updateSummary summarizes the stored
     * policy instead of the form.
     */
    private int shownCount = 0;

    View titleHelpView, partialSuccessRow, partialHelpView, negativeHelpView, deductHelpView, addHelpView;
    View emptyAnswerMinusButton, emptyAnswerPlusButton, deductMinusButton, deductPlusButton, addMinusButton, addPlusButton;
    TextView cancelMarksLabel, partialSuccessLabel, addMarksLabel, deductMarksLabel, titleLabel, negativeScoreLabel;
    EditText emptyAnswerField, deductField, addField;

    TriStateToggleButton cancelMarksToggle, partialSuccessToggle, negativeScoreToggle;
    /**
     * Is read only in newInstance, where it decides whether a new policy gets a cancel button.
     */
    private boolean allowEmptyPolicy;
    private TextWatcher textWatcher;
    RatingPolicyEditDialog.OnPolicyChangedListener resultListener;

    /**
     * Rewrites each toggle label as its heading plus a second line naming the current setting,
     * then puts the policy's rating label in the message view. It returns early when there is no
     * activity.
     */
    private void updateSummary() {
        FragmentActivity ctx = getActivity();
        if (ctx == null) return;

        // Before the first display, summarize the policy being edited rather than the form's values.
        RatingPolicyDefinition selectedDefinition = shownCount == 0 && policyDefinition != null ? policyDefinition : readDefinition();
        SimpleRatingPolicy policy = new SimpleRatingPolicy(selectedDefinition);
        String summary = MediaUtils.getRatingLabel(ctx, policy);
        negativeScoreLabel.setText(getString(StringIds.use_negative_final_score) + "\n" + getString(policy.isAllowNegativeFinalScore() ? StringIds.mess_enabled : StringIds.mess_disabled));
        partialSuccessLabel.setText(getString(StringIds.use_partial_success) + "\n" + getString(policy.isAllowPartialSuccess() ? StringIds.partial_success_allowed : StringIds.partial_success_not_allowed));
        cancelMarksLabel.setText(getString(StringIds.cancel_marks_on_failure) + "\n" + getString(policy.shouldCancelMarksOnFailure() ? StringIds.cancel_marks_enabled : StringIds.cancel_marks_disabled));

        // For a new policy, the description placeholder stays until the first display; after that,
        // the summary replaces the message view's text.
        if (shownCount > 0 || policyDefinition != null)
            getMessageView().setText(summary);
    }

    /**
     * Runs every check, sets an error on each failing view and moves focus only to the first
     * failure, because `ok` is still true only for the first check that fails. It returns true
     * when no check fails.
     */
    private boolean validate() {
        boolean ok = true;
        SimpleRatingPolicy policy = buildPolicy();
        if (StringUtils.isEmpty(policy.getTitle())) {
            ok = false;
            getInputView().setError(getString(StringIds.a_title_for_this_policy_is_required));
            getInputView().requestFocus();
        }
        // Marks per success must be strictly positive, so 0 and negative values both fail.
        if (policy.getMarksToAddPerSuccess() <= 0) {
            addField.setError(getString(StringIds._marks_to_add_for_a_correct_answer_must_be_positive));
            if (ok) addField.requestFocus();
            ok = false;
        }
        double defaultEmptyAnswerMarks = policy.getMarksToApplyOnEmptyAnswer();
        // A nonzero empty-answer mark must lie between minus the deduction and the addition, and 0
        // is always accepted. Example: with deduct 1 and add 2, the values -1 and 2 pass while
        // -1.5 and 3 fail.
        if (defaultEmptyAnswerMarks != 0 && (defaultEmptyAnswerMarks < -policy.getMarksToDeducePerFailure() || defaultEmptyAnswerMarks > policy.getMarksToAddPerSuccess())) {
            String errorMess = getString(StringIds.default_marks_on_empty_answer) + " " + getString(StringIds.accepted_values_range);
            // Drops a trailing period so the range can be appended and the sentence ends with a
            // single period.
            if (errorMess.endsWith("."))
                errorMess = errorMess.substring(0, errorMess.length() - 1);
            errorMess += " [";
            // The minus sign is written only for a positive deduction. Example: deduct 1 and add 2
            // give " [-1.0, 2.0].", and deduct 0 gives " [0.0, 2.0].".
            if (policy.getMarksToDeducePerFailure() > 0) errorMess += "-";
            errorMess += policy.getMarksToDeducePerFailure() + ", " + policy.getMarksToAddPerSuccess() + "].";
            emptyAnswerField.setError(errorMess);
            if (ok) emptyAnswerField.requestFocus();
            ok = false;
        }

        // A negative final score needs some way to lose marks, so the check fails when nothing is
        // deducted per failure and empty answers give zero or more. Example: deduct 0 with empty
        // -1 passes.
        if (policy.isAllowNegativeFinalScore() && policy.getMarksToDeducePerFailure() <= 0 && policy.getMarksToApplyOnEmptyAnswer() >= 0) {
            negativeScoreLabel.setError(getString(StringIds.marks_deduce_requirement_to_go_negative_score));
            // The label must accept focus for requestFocus to show its error popup. The
            // negative-score toggle listener undoes the clickability.
            negativeScoreLabel.setFocusable(true);
            negativeScoreLabel.setFocusableInTouchMode(true);
            negativeScoreLabel.setClickable(true);
            if (ok) negativeScoreLabel.requestFocus();
            ok = false;
        } else {
            // Unlike the field errors, this label's error is cleared here whenever the rule
            // passes.
            negativeScoreLabel.setError(null);
        }

        return ok;
    }

    private SimpleRatingPolicy buildPolicy() {
        return new SimpleRatingPolicy(readDefinition());
    }

    private RatingPolicyDefinition readDefinition() {
        double deduceMarksPerFailure = StringUtils2.toDouble(deductField.getText());
        double emptyAnswerMarks = StringUtils2.toDouble(emptyAnswerField.getText());
        // The mapping is inverted: the toggle's off state means partial success is allowed, which
        // matches how onContentReady loads it.
        boolean allowPartialSuccess = partialSuccessToggle.getToggleStatus() == TriStateToggleButton.ToggleStatus.off;
        boolean resetMarksOnSuccess = !allowPartialSuccess;
        // Example: with the partial toggle on, allowPartialSuccess is false, so
        // cancelMarksOnFailure is true whatever the cancel toggle shows.
        boolean cancelMarksOnFailure = !allowPartialSuccess || cancelMarksToggle.getToggleStatus() == TriStateToggleButton.ToggleStatus.on;
        boolean allowNegativeFinalScore = negativeScoreToggle.getToggleStatus() == TriStateToggleButton.ToggleStatus.on;
        double addMarksPerSuccess = StringUtils2.toDouble(addField.getText());
        // The title comes from the input field and the description from getMessage.
        return new SimpleRatingPolicy.DefinitionBuilder().setAllowPartialSuccess(allowPartialSuccess).setResetMarksOnSuccess(resetMarksOnSuccess).setAllowNegativeFinalScore(allowNegativeFinalScore).setCancelMarksOnFailure(cancelMarksOnFailure).setMarksOnNoAnswer(emptyAnswerMarks).setMarksToAddPerSuccess(addMarksPerSuccess).setMarksToDeducePerfailure(deduceMarksPerFailure).setTitle(getInputText()).setDescription(getMessage()).build();
    }

    /**
     * Shows the help text for the clicked help view as an error popup with an icon on its matching
     * label, or hides the popup if one is already shown, so a second click closes it. Any other
     * view does nothing.
     */
    private void showErrorFor(View view) {
        TextView tv = null;
        String message = null;
        // The partial-success row itself, rather than a help icon, opens help on the cancel-marks
        // label.
        if (view == partialSuccessRow) {
            tv = cancelMarksLabel;
            message = getString(StringIds.allow_partial_success_message);
        } else if (view == partialHelpView) {
            tv = partialSuccessLabel;
            message = getString(StringIds.use_partial_success_message);
        } else if (view == negativeHelpView) {
            tv = negativeScoreLabel;
            message = getString(StringIds.allow_negative_final_score_message);
        } else if (view == deductHelpView) {
            tv = deductMarksLabel;
            message = getString(StringIds.marks_to_subtract_aper_faild_question);
        } else if (view == addHelpView) {
            tv = addMarksLabel;
            // The add-marks help also appends the empty-answer help text.
            message = getString(StringIds.marks_to_add_aper_success_question) + " " + getString(StringIds.default_marks_on_empty_answer);
        } else if (view == titleHelpView) {
            tv = titleLabel;
            message = getString(StringIds.policy_title_help);
        }
        if (tv != null) {
            if (tv.getError() != null || message == null) {
                tv.setError(null);
            } else {
                // setError with a drawable draws the icon only when its bounds are set, so they
                // are set to its intrinsic size.
                Drawable drawable = getActivity().getResources().getDrawable(CommonStringRes.I);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                tv.setError(message, drawable);
                // Focus makes the popup appear, and the label's focus listener clears it when
                // focus leaves.
                tv.requestFocus();
            }
        }
    }

    /**
     * Clears a label's error popup once the label loses focus. It casts to TextView, so it is
     * attached only to labels.
     */
    private static void clearErrorOnBlur(View tv, boolean hasFocus) {
        if (!hasFocus && ((TextView) tv).getError() != null) {
            ((TextView) tv).setError(null);
        }
    }

    /**
     * When the field gains focus and holds zero, its text is selected after 200 ms so typing
     * replaces it. On losing focus and after every text change, the summary is refreshed.
     */
    private void bindField(EditText field) {
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (StringUtils2.toDouble(field.getText()) == 0)
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                field.selectAll();

                            }
                        }, 200);
                } else {
                    updateSummary();
                }
            }
        });
        // textWatcher only holds the watcher added most recently.
        if (textWatcher != null)
            field.removeTextChangedListener(textWatcher);
        // Each call stores its new watcher in textWatcher. Because the removal above targets the
        // field being bound, each of the three fields keeps its own watcher.
        field.addTextChangedListener(this.textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSummary();
            }
        });
    }

    /**
     * Configures the dialog and shows it at once. With an existing policy, the buttons read
     * update, cancel and revert. A new policy gets save and set-default, plus cancel only when
     * allowEmptyPolicy is true.
     */
    public static RatingPolicyEditDialog newInstance(FragmentActivity activity, ItemProvider repository, RatingPolicyDefinition policy, boolean allowEmptyPolicy, Callback2 callback) {
        RatingPolicyEditDialog dialog = new RatingPolicyEditDialog();
        dialog.setTitle3(activity.getString(StringIds.policy));
        dialog.setMessage(activity.getString(StringIds.description));
        dialog.setInputHint(activity.getString(StringIds.title));
        dialog.setLayoutResId(LayoutIds.q_marks_policy_ui);
        dialog.policyDefinition = policy;
        dialog.repository = repository;
        dialog.completionCallback = callback;
        dialog.allowEmptyPolicy = allowEmptyPolicy;
        dialog.setIconResource(CommonStringRes.q);
        dialog.setInputVisible(true);
        dialog.setPositiveText(activity.getString(policy != null ? StringIds.action_update : StringIds.action_save));
        if (policy != null || allowEmptyPolicy)         dialog.setNegativeText(activity.getString(StringIds.action_cancel));
        dialog.setNeutralText(activity.getString(policy != null ? StringIds.action_revert : StringIds.action_set_default));

        dialog.setFocusInput(false);
        dialog.setShowKeyboard(false);
        dialog.setLockOrientation(true);
        dialog.show(activity.getSupportFragmentManager(), "MarksDefEditDialog");
        return dialog;
    }

    /**
     * The listener receives the button code and the definition after a successful save.
     */
    public void setOnPolicyChangedListener(RatingPolicyEditDialog.OnPolicyChangedListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        // The positive and negative codes take the same save path, and any other code does nothing
        // here.
        if (which == DialogInterface.BUTTON_POSITIVE || which == DialogInterface.BUTTON_NEGATIVE) {
            // When no callback or listener is set, nothing is read, published or saved.
            if (completionCallback != null || resultListener != null) {
                RatingPolicyDefinition definition = readDefinition();
                // An edit publishes "updated" with the new and old definitions, and a new policy
                // publishes "created". The save goes ahead only when publish returns true.
                if (EventBus.getInstance().publish(policyDefinition != null
                                ? "scoring_policy_on_updated" : "scoring_policy_on_created",
                        definition, policyDefinition, this)) {
                    if (policyDefinition != null) {
                        // Drop the entry stored under the previous key when the edit changed the key.
                        try {
                            // Any exception here, including a failed cast, is printed and skipped,
                            // so the save below still runs.
                            PolicySerializer serializer = (PolicySerializer) repository;
                            String previousKey = (String) serializer.serialize(policyDefinition);
                            // When the keys are equal, the save overwrites the same entry.
                            // Otherwise the entry under the old key is removed first so it does
                            // not remain beside the new one.
                            if (!Objects.equals(previousKey, (String) serializer.serialize(definition))) {
                                repository.remove(previousKey);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs for both new and edited policies, after any stale entry has been
                    // removed.
                    repository.save(definition);

                    if (completionCallback != null)
                        completionCallback.onComplete(definition);
                    if (resultListener != null)
                        resultListener.onPolicyChanged(which, definition);
                }
            }
        }
    }

    /**
     * Finds every view, binds the fields, wires the step buttons, help views, labels and toggles,
     * loads an existing policy and takes over the confirm buttons.
     */
    protected void onContentReady(View contentView) {
        titleHelpView = contentView.findViewById(ViewIds.dmp_help_ui_title);
        partialSuccessRow = contentView.findViewById(ViewIds.dmp_m_ui_partial_sucess_section_tv);
        partialHelpView = contentView.findViewById(ViewIds.dmp_help_ui_use_partial_success);
        negativeHelpView = contentView.findViewById(ViewIds.dmp_help_ui_negative_final_mark);
        deductHelpView = contentView.findViewById(ViewIds.dmp_help_ui_dmp_m_v_mps);
        addHelpView = contentView.findViewById(ViewIds.dmp_help_ui_dmp_m_v_mpa);
        emptyAnswerMinusButton = contentView.findViewById(ViewIds.dmp_m_ui_mdea_v_minus);
        emptyAnswerPlusButton = contentView.findViewById(ViewIds.dmp_m_ui_mdea_v_plus);
        deductMinusButton = contentView.findViewById(ViewIds.dmp_m_ui_dmp_m_v_mps_minus);
        deductPlusButton = contentView.findViewById(ViewIds.dmp_m_ui_dmp_m_v_mps_plus);
        addMinusButton = contentView.findViewById(ViewIds.dmp_m_ui_dmp_m_v_mpa_minus);
        addPlusButton = contentView.findViewById(ViewIds.dmp_m_ui_dmp_m_v_mpa_plus);
        cancelMarksLabel = contentView.findViewById(ViewIds.dmp_m_ui_partial_success_section_tv);
        partialSuccessLabel = contentView.findViewById(ViewIds.dmp_m_ui_use_partial_success_tv);
        addMarksLabel = contentView.findViewById(ViewIds.dmp_m_ui_dmp_m_v_mpa_label);
        deductMarksLabel = contentView.findViewById(ViewIds.dmp_m_ui_dmp_m_v_mps_label);
        titleLabel = contentView.findViewById(ViewIds.dmp_m_ui_title_tv);
        negativeScoreLabel = contentView.findViewById(ViewIds.dmp_m_ui_negative_final_score_tv);
        emptyAnswerField = contentView.findViewById(ViewIds.dmp_m_ui_mdea_v);
        deductField = contentView.findViewById(ViewIds.dmp_m_ui_mdpf_v);
        addField = contentView.findViewById(ViewIds.dmp_m_ui_mpa_v);

        cancelMarksToggle = contentView.findViewById(ViewIds.dmp_m_ui_cancel_state_tsb);
        partialSuccessToggle = contentView.findViewById(ViewIds.dmp_m_ui_use_partial_success_tsb);
        negativeScoreToggle = contentView.findViewById(ViewIds.dmp_m_ui_negative_final_mark_tsb);

        // The fields are bound before the policy is loaded below, so loading fires their watchers.
        // Because shownCount is still zero, those calls summarize the stored policy.
        bindField(emptyAnswerField);
        bindField(deductField);
        bindField(addField);
        // Steps a numeric field by one and clears its error. Empty-answer marks can go below zero,
        // but the deduct and add fields step down only from a positive value and vibrate
        // otherwise.
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == ViewIds.dmp_m_ui_mdea_v_minus) {
                    emptyAnswerField.setError(null);
                    emptyAnswerField.setText(String.valueOf(StringUtils2.toDouble(emptyAnswerField.getText()) - 1));
                } else if (view.getId() == ViewIds.dmp_m_ui_mdea_v_plus) {
                    emptyAnswerField.setError(null);
                    emptyAnswerField.setText(String.valueOf(StringUtils2.toDouble(emptyAnswerField.getText()) + 1));
                } else if (view.getId() == ViewIds.dmp_m_ui_dmp_m_v_mps_minus) {
                    double marks = StringUtils2.toDouble(deductField.getText());
                    if (marks > 0) {
                        deductField.setError(null);
                        deductField.setText(String.valueOf(marks - 1));
                    } else {
                        DeviceUtils.vibrate2(getActivity(), 40);
                    }
                } else if (view.getId() == ViewIds.dmp_m_ui_dmp_m_v_mps_plus) {
                    deductField.setError(null);
                    deductField.setText(String.valueOf(StringUtils2.toDouble(deductField.getText()) + 1));
                } else if (view.getId() == ViewIds.dmp_m_ui_dmp_m_v_mpa_plus) {
                    addField.setError(null);
                    addField.setText(String.valueOf(StringUtils2.toDouble(addField.getText()) + 1));
                } else if (view.getId() == ViewIds.dmp_m_ui_dmp_m_v_mpa_minus) {
                    double marks = StringUtils2.toDouble(addField.getText());
                    if (marks > 0) {
                        addField.setError(null);
                        addField.setText(String.valueOf(marks - 1));
                    } else {
                        DeviceUtils.vibrate2(getActivity(), 40);
                    }
                }
                // Runs on every click, including the clicks that only vibrate.
                updateSummary();
            }
        };

        emptyAnswerMinusButton.setOnClickListener(buttonListener);
        emptyAnswerPlusButton.setOnClickListener(buttonListener);
        deductMinusButton.setOnClickListener(buttonListener);
        deductPlusButton.setOnClickListener(buttonListener);
        addPlusButton.setOnClickListener(buttonListener);
        addMinusButton.setOnClickListener(buttonListener);

        View.OnClickListener helpClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showErrorFor(v);
            }
        };
        View.OnFocusChangeListener labelFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                clearErrorOnBlur(v, hasFocus);
            }
        };
        cancelMarksLabel.setOnFocusChangeListener(labelFocusChangeListener);
        partialSuccessLabel.setOnFocusChangeListener(labelFocusChangeListener);
        addMarksLabel.setOnFocusChangeListener(labelFocusChangeListener);
        deductMarksLabel.setOnFocusChangeListener(labelFocusChangeListener);
        titleLabel.setOnFocusChangeListener(labelFocusChangeListener);
        negativeScoreLabel.setOnFocusChangeListener(labelFocusChangeListener);
        // The labels must be focusable so showErrorFor's requestFocus can show their popups and
        // losing focus can clear them.
        cancelMarksLabel.setFocusable(true);
        partialSuccessLabel.setFocusable(true);
        addMarksLabel.setFocusable(true);
        deductMarksLabel.setFocusable(true);
        titleLabel.setFocusable(true);
        negativeScoreLabel.setFocusable(true);
        cancelMarksLabel.setFocusableInTouchMode(true);
        partialSuccessLabel.setFocusableInTouchMode(true);
        addMarksLabel.setFocusableInTouchMode(true);
        deductMarksLabel.setFocusableInTouchMode(true);
        titleLabel.setFocusableInTouchMode(true);
        negativeScoreLabel.setFocusableInTouchMode(true);

        titleHelpView.setOnClickListener(helpClickListener);
        // The partial-success row serves as a help target as well as a layout row.
        partialSuccessRow.setOnClickListener(helpClickListener);
        partialHelpView.setOnClickListener(helpClickListener);
        negativeHelpView.setOnClickListener(helpClickListener);
        deductHelpView.setOnClickListener(helpClickListener);
        addHelpView.setOnClickListener(helpClickListener);

        if (policyDefinition != null) {
            SimpleRatingPolicy policy = new SimpleRatingPolicy(policyDefinition);
            addField.setText(String.valueOf(policy.getMarksToAddPerSuccess()));
            deductField.setText(String.valueOf(policy.getMarksToDeducePerFailure()));
            emptyAnswerField.setText(String.valueOf(policy.getMarksToApplyOnEmptyAnswer()));
            negativeScoreToggle.setToggleStatus(policy.isAllowNegativeFinalScore() ? TriStateToggleButton.ToggleStatus.on : TriStateToggleButton.ToggleStatus.off);
            // Uses the same inverted mapping as readDefinition: allowing partial success turns the
            // toggle off.
            partialSuccessToggle.setToggleStatus(policy.isAllowPartialSuccess() ? TriStateToggleButton.ToggleStatus.off : TriStateToggleButton.ToggleStatus.on);
            cancelMarksToggle.setToggleStatus(policy.shouldCancelMarksOnFailure() ? TriStateToggleButton.ToggleStatus.on : TriStateToggleButton.ToggleStatus.off);
            // The cancel-marks row is shown only when partial success is allowed, because
            // otherwise readDefinition forces cancellation on.
            partialSuccessRow.setVisibility(policy.isAllowPartialSuccess() ? View.VISIBLE : View.GONE);
            getInputView().setText(policy.getTitle());
        }
        partialSuccessToggle.setOnToggleChanged(new TriStateToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(TriStateToggleButton.ToggleStatus f_2, boolean toggleEnabled, int i) {
                // Any change to the partial-success toggle resets the cancel toggle to off. The
                // row is then hidden when toggleEnabled is true.
                cancelMarksToggle.setToggleOff();
                partialSuccessRow.setVisibility(toggleEnabled ? View.GONE : View.VISIBLE);
                updateSummary();
            }
        });
        cancelMarksToggle.setOnToggleChanged(new TriStateToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(TriStateToggleButton.ToggleStatus f_2, boolean toggleEnabled, int i) {
                updateSummary();
            }
        });
        negativeScoreToggle.setOnToggleChanged(new TriStateToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(TriStateToggleButton.ToggleStatus f_2, boolean toggleEnabled, int i) {
                // Clears the flag set by validate and removes the clickability it added. The label
                // stays focusable as set up for its help popup.
                if (negativeScoreLabel.getError() != null) {
                    negativeScoreLabel.setError(null);
                    negativeScoreLabel.setFocusable(true);
                    negativeScoreLabel.setFocusableInTouchMode(true);
                    negativeScoreLabel.setClickable(false);
                }
                updateSummary();
            }
        });
        final Button positiveButton = getButton(DialogInterface.BUTTON_POSITIVE);
        final View negativeButton = getButton(DialogInterface.BUTTON_NEGATIVE);

        // Putting click listeners on the positive and negative buttons themselves lets a failed
        // validate keep the dialog open and vibrate. When validate passes, the button code is
        // forwarded through onClick and the dialog is dismissed.
        View.OnClickListener confirmButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate()) {
                    // Any button other than the positive one is treated as negative.
                    RatingPolicyEditDialog.this.onClick(getDialog(), v == positiveButton ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
                    dismiss();
                } else {
                    DeviceUtils.vibrate2(getActivity(), 40);
                }
            }
        };
        positiveButton.setOnClickListener(confirmButtonListener);
        negativeButton.setOnClickListener(confirmButtonListener);

    }

    /**
     * The form is wired and filled before the base class setup runs, then summarized once.
     * shownCount is raised last so that this summary and the watcher calls made during loading
     * still use the stored policy.
     */
    @Override
    protected void onDialogReady(View contentView) {
        onContentReady(contentView);
        super.onDialogReady(contentView);
        updateSummary();
        shownCount++;
    }

    /**
     * Is called with the button code and the saved definition.
     */
    public interface OnPolicyChangedListener {
        void onPolicyChanged(int which, RatingPolicyDefinition policy);
    }
}
