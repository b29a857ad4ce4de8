/*
 * Shows a bottom sheet for editing a Qcm's proposal options: case sensitivity, proposal
 * randomization, smart input (three tri-state toggles) and the per-exercise limits on proposals
 * and on true proposals. Every user change first goes through allowChange, which asks the
 * registered validators. Only then is it written into the Qcm's extras, setters or propositions,
 * and refresh() redraws all views from the Qcm. setQcm must be called before the user interacts,
 * because the handlers read the qcm field directly. refresh() does nothing until onCreate has
 * looked up the views and set ready. Enabling case sensitivity and smart input together on an
 * "open" Qcm raises a conflict dialog, and validators are dropped when the sheet leaves the
 * window.
 */
package app.editor;

import app.dialog.ChoiceDialog;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.util.CommonUtils;
import app.util.ParcelableHolder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import res.CommonStringRes;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.interfaces.QcmTypeHandler;
import com.quasatro.core.utils.Bundle;

import it.beppi.tristatetogglebutton_library.TriStateToggleButton;

import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.util2.StringUtils2;
import app.events2.LinkHandler;
import app.callback.Callback2;
import common.Refreshable;
import app.qcm.ui.QcmTypeResources;

public class ProposalOptionsSheet extends BottomSheetDialog implements Refreshable, View.OnClickListener {
    /**
     * Tri-state toggles; the mid state means the option is unset or automatic rather than on or
     * off.
     */
    TriStateToggleButton
            caseSensitiveToggle,
            randomizationToggle,
            smartInputToggle;
    TextView
            caseSensitiveLabel,
            randomizationLabel,
            smartInputLabel,
            maxLabel,
            maxTrueLabel,
            maxValue,
            maxTrueValue,
            handlerHelpText;
    /**
     * Help icons open explanatory dialogs, and the plus and minus buttons step the two limits; all
     * of them are routed through onClick.
     */
    View
            caseSensitiveHelp,
            randomizationHelp,
            randomizationDetail,
            smartInputHelp,
            maxHelp,
            maxTrueHelp,
            maxPlusButton,
            maxMinusButton,
            maxTruePlusButton,
            maxTrueMinusButton,
            orderHelp;

    /**
     * The Qcm being edited in place; setQcm assigns it, and no copy is taken.
     */
    Qcm qcm;
    /**
     * Stays null when the constructor's context is not a FragmentActivity; dialogs, toasts, string
     * lookups in onClick and openUrl all go through it.
     */
    FragmentActivity host;

    /**
     * Set only at the end of onCreate, once every view field has been assigned, so refresh never
     * touches views before they exist.
     */
    boolean ready = false;
    /**
     * Validators consulted by allowChange; filled by addValidator and emptied in
     * onDetachedFromWindow.
     */
    ConcurrentLinkedQueue<ProposalValidator> validators = new ConcurrentLinkedQueue<>();

    public ProposalOptionsSheet(Context context, int theme) {
        super(context, theme);
        if (context instanceof FragmentActivity)
            host = (FragmentActivity) context;
    }
    /**
     * Only the on state counts as true, so mid and off both give false.
     */
    private boolean isToggleOn(TriStateToggleButton.ToggleStatus status) {
        return TriStateToggleButton.ToggleStatus.on == status;
    }

    /**
     * Null stands for auto: applySmartInput removes the extra on null instead of storing a value.
     */
    private Boolean toggleStatusToBoolean(TriStateToggleButton.ToggleStatus status) {
        if (TriStateToggleButton.ToggleStatus.mid == status) return null;
        if (TriStateToggleButton.ToggleStatus.off == status) return Boolean.FALSE;
        if (TriStateToggleButton.ToggleStatus.on == status) return Boolean.TRUE;
        return null;
    }

    /**
     * Mid and any unmatched status both map to the if-needed randomization type.
     */
    private String toggleStatusToRandomization(TriStateToggleButton.ToggleStatus status) {
        if (TriStateToggleButton.ToggleStatus.mid == status) return Qcm.PROPOSITION_RANDOMIZATION_TYPE_IF_NEEDED;
        if (TriStateToggleButton.ToggleStatus.off == status) return Qcm.PROPOSITION_RANDOMIZATION_TYPE_NEVER;
        if (TriStateToggleButton.ToggleStatus.on == status) return Qcm.PROPOSITION_RANDOMIZATION_TYPE_ALWAYS;
        return Qcm.PROPOSITION_RANDOMIZATION_TYPE_IF_NEEDED;
    }

    /**
     * Any exception while starting the VIEW activity, for example when no app can handle the URI,
     * is logged and reported with a short toast instead of being thrown.
     */
    private void openUrl(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            host.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(host, StringIds.linkOpenError, Toast.LENGTH_SHORT).show();
        }
    }

    // A validator returning true vetoes the change.
    private boolean allowChange(String action, Object input) {
        // With no validators the change is allowed at once, and no holder is built.
        if (!validators.isEmpty()) {
            // The &= operator does not short-circuit, so every validator is called even after one
            // has vetoed. With results false, true, false, allowed becomes true, then false, then
            // stays false. All validators share the one holder wrapping the input.
            boolean allowed = true;
            ParcelableHolder holder = new ParcelableHolder(input);
            for (ProposalValidator v : validators) {
                allowed &= !v.validate(qcm, action, holder);
            }
            return allowed;
        }
        return true;
    }
    /**
     * Stores the new default, pushes it to every proposition, then checks for a clash with smart
     * input on "open" Qcms. The dialog's positive button drops smart input, while the other button
     * turns case sensitivity back off; each choice is itself checked through allowChange.
     */
    private void applyCaseSensitive(boolean b) {
        qcm.putExtra("qcmmaker_default_case_sensitive", b);
        setPropositionsCaseSensitive(b);

        if ("open".equals(qcm.getType()) && b) {
            if (qcm.getExtras().getBoolean("quasatro_allow_smart_input")) {
                DialogHelper.buildDialog(host
                                , CommonStringRes.conflictIcon
                                , getContext().getString(StringIds.optionConflictTitle)
                                , getContext().getString(StringIds.optionConflictMessage
                                        , getContext().getString(StringIds.caseSensitiveFormat, "").replace("\n", "")
                                        , getContext().getString(StringIds.smartInputFormat, "").replace("\n", "")
                                )
                                , new String[]{
                                        getContext().getString(StringIds.conflictFirstChoice),
                                        getContext().getString(StringIds.conflictSecondChoice)
                                }, new MessageDialog.ButtonListener() {
                                    @Override
                                    public void onClick(MessageDialog dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            if (allowChange("proposal_input_help", null)) {
                                                smartInputToggle.setToggleMid(true);
                                                qcm.getExtras().remove("quasatro_allow_smart_input");
                                            }
                                        } else {
                                            if (allowChange("proposal_case_sensitiveness", Boolean.FALSE)) {
                                                caseSensitiveToggle.setToggleOff(true);
                                                qcm.putExtra("qcmmaker_default_case_sensitive", Boolean.FALSE);
                                                setPropositionsCaseSensitive(false);
                                            }
                                        }
                                    }
                                });
            } else {
                // Case sensitivity was turned on while the smart-input extra does not read true,
                // so the smart-input toggle is moved to mid.
                smartInputToggle.setToggleMid(true);
            }
        }
        // Runs immediately, before any conflict dialog is answered, so the views first show the
        // case-sensitive state just applied.
        refresh();
    }

    /**
     * Mirror of applyCaseSensitive. Null removes the extra so the option reads as auto. Here the
     * positive button gives up case sensitivity instead, so in both dialogs the positive choice
     * keeps the option the user has just changed.
     */
    private void applySmartInput(Boolean input) {
        if (input == null)
            qcm.getExtras().remove("quasatro_allow_smart_input");
        else {
            qcm.putExtra("quasatro_allow_smart_input", input);

            if (input && "open".equals(qcm.getType()) && qcm.isCaseSensitive()) {
                DialogHelper.buildDialog(host
                        , CommonStringRes.conflictIcon
                        , getContext().getString(StringIds.optionConflictTitle)
                        , getContext().getString(StringIds.optionConflictMessage
                                , getContext().getString(StringIds.smartInputFormat, "").replace("\n", "")
                                , getContext().getString(StringIds.caseSensitiveFormat, "").replace("\n", "")
                        )
                        , new String[]{
                                getContext().getString(StringIds.conflictFirstChoice),
                                getContext().getString(StringIds.conflictSecondChoice)
                        }, new MessageDialog.ButtonListener() {
                            @Override
                            public void onClick(MessageDialog dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    if (allowChange("proposal_case_sensitiveness", Boolean.FALSE)) {
                                        caseSensitiveToggle.setToggleOff(true);
                                        qcm.putExtra("qcmmaker_default_case_sensitive", Boolean.FALSE);
                                        setPropositionsCaseSensitive(false);
                                    }
                                } else {
                                    if (allowChange("proposal_input_help", null)) {
                                        smartInputToggle.setToggleMid(true);
                                        qcm.getExtras().remove("quasatro_allow_smart_input");
                                    }
                                }

                            }
                        });

            }
        }
        refresh();
    }


    /**
     * Rebuilds every toggle, label and visibility from the Qcm; refresh passes the qcm field,
     * which the limit rows below also read.
     */
    private void updateViews(Qcm qcm) {

        // An absent extra counts as case-insensitive.
        boolean caseSensitive = qcm.getExtras().getBoolean("qcmmaker_default_case_sensitive", false);
        String randomizationFlag = getContext().getString(StringIds.stateAuto);
        String randomizationType = qcm.getPropositionRandomizationType();
        String caseFlag;

        if (caseSensitive) {
            caseSensitiveToggle.setToggleOn();
            caseFlag = getContext().getString(StringIds.stateCaseSensitive);
        } else {
            caseSensitiveToggle.setToggleOff();
            caseFlag = getContext().getString(StringIds.stateCaseInsensitive);
        }
        if (Objects.equals(randomizationType, Qcm.PROPOSITION_RANDOMIZATION_TYPE_ALWAYS)) {
            randomizationToggle.setToggleOn();
            randomizationDetail.setVisibility(View.VISIBLE);
            randomizationFlag = getContext().getString(StringIds.stateEnabled);
        } else {
            randomizationDetail.setVisibility(View.GONE);
            if (Objects.equals(randomizationType, Qcm.PROPOSITION_RANDOMIZATION_TYPE_NEVER)) {
                randomizationToggle.setToggleOff();
                randomizationFlag = getContext().getString(StringIds.stateDisabled);
            } else {
                // Any value other than ALWAYS or NEVER, null included, is shown as auto. randomizationFlag
                // already holds the auto text from its initialisation, so the label is right even
                // when the toggle is left alone.
                if (randomizationToggle.getToggleStatus() != TriStateToggleButton.ToggleStatus.mid) {
                    randomizationToggle.setToggleMid();
                    randomizationFlag = getContext().getString(StringIds.stateAuto);
                }
            }
        }
        String smartInputFlag;
        Bundle bundle = (qcm.getExtras());
        // A missing key is shown as auto. As with randomization, the toggle is set to mid only
        // when it is not already there.
        if (!bundle.containsKey("quasatro_allow_smart_input")) {

            if (smartInputToggle.getToggleStatus() != TriStateToggleButton.ToggleStatus.mid) {
                smartInputToggle.setToggleMid();
            }

            smartInputFlag = getContext().getString(StringIds.stateAuto);


        } else {
            if (bundle.getBoolean("quasatro_allow_smart_input")) {
                smartInputToggle.setToggleStatus(TriStateToggleButton.ToggleStatus.on);
                smartInputFlag = getContext().getString(StringIds.stateEnabled);
            } else {
                smartInputToggle.setToggleStatus(TriStateToggleButton.ToggleStatus.off);
                smartInputFlag = getContext().getString(StringIds.stateDisabled);

            }
        }


        randomizationLabel.setText(getContext().getString(StringIds.randomizationFormat, randomizationFlag));
        smartInputLabel.setText(getContext().getString(StringIds.smartInputFormat, smartInputFlag));
        caseSensitiveLabel.setText(getContext().getString(StringIds.caseSensitiveFormat, caseFlag));

        // Limits of zero or below mean unlimited and display as the infinity sign; for example 0
        // shows "∞" and 3 shows "3".
        maxTrueValue.setText(this.qcm.getMaxTruePropositionPerExercise() > 0 ? this.qcm.getMaxTruePropositionPerExercise() + "" : "\u221e");
        maxValue.setText(this.qcm.getMaxPropositionPerExercise() > 0 ? this.qcm.getMaxPropositionPerExercise() + "" : "\u221e");

        maxTrueLabel.setText(getContext().getString(StringIds.maxTrueLabel));
        maxLabel.setText(getContext().getString(StringIds.maxLabel));

        // A Qcm without a type skips all of the visibility rules below.
        if (qcm.getType() != null) {
            QcmTypeHandler handler = Quasatro.retrieveTypeHandler(qcm, QcmTypeHandler.DEFAULT);

            // For ordering and matching types the randomization, smart-input and case help rows
            // are hidden, and the order help shows the type hint under a title line.
            if ("put_in_order".equals(qcm.getType())
                    || "match_all_column".equals(qcm.getType())
                    || "match_each_column".equals(qcm.getType())) {
                randomizationHelp.setVisibility(View.GONE);
                randomizationDetail.setVisibility(View.GONE);
                smartInputHelp.setVisibility(View.GONE);
                caseSensitiveHelp.setVisibility(View.GONE);
                orderHelp.setVisibility(View.VISIBLE);

                handlerHelpText.setText(getContext().getString(StringIds.typeHintTitle) + " :\n" + QcmTypeResources.getQcmTypeHint(getContext(), qcm));

            } else {
                // When the type handler does not allow randomization, the randomization rows and
                // both limit rows are hidden.
                if (!handler.isTypeAllowPropositionRandomization()) {
                    randomizationHelp.setVisibility(View.GONE);
                    randomizationDetail.setVisibility(View.GONE);
                    maxHelp.setVisibility(View.GONE);
                    maxTrueHelp.setVisibility(View.GONE);
                }

                // Blank-filling types hide the smart-input help row.
                if ("fill_in_each_blank".equals(qcm.getType())
                        || "fill_in_all_blank".equals(qcm.getType())) {
                    smartInputHelp.setVisibility(View.GONE);
                }
                orderHelp.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Applies the flag to each proposition of the current Qcm, not only to the stored default.
     */
    private void setPropositionsCaseSensitive(boolean sensitive) {
        for (Qcm.Proposition p : qcm.getPropositions()) {

            p.setCaseSensitive(sensitive);

        }
    }

    /**
     * Returning true vetoes the change. The holder wraps the proposed value: a Boolean, String or
     * Integer, or null when smart input is set back to auto.
     */
    public interface ProposalValidator {
        public boolean validate(Qcm qcm, String action, ParcelableHolder input);
    }

    /**
     * Delegates to CommonUtils.addToQueue with the given priority and returns its result.
     */
    public boolean addValidator(ProposalValidator validator, int priority) {
        return CommonUtils.addToQueue(validators, validator, true, priority);
    }
    /**
     * Does not redraw; onCreate refreshes if a Qcm is already set, otherwise the caller must call
     * refresh after this.
     */
    public void setQcm(Qcm qcm) {
        this.qcm = qcm;
    }

    @Override
    public boolean refresh() {
        if (!ready)
            return false;
        updateViews(qcm);
        return true;
    }

    @Override
    public void onClick(final View clicked) {
        // Dispatches by view identity: help icons, the true-limit buttons, the limit buttons, then
        // the two value fields.
        if (clicked == caseSensitiveHelp
                || clicked == smartInputHelp
                || clicked == randomizationHelp
                || clicked == maxHelp
                || clicked == maxTrueHelp)
        {
            int icon = CommonStringRes.infoIcon;
            String title = "";
            String message = "";

            if (clicked == caseSensitiveHelp) {
                icon = CommonStringRes.caseSensitiveIcon;
                // The title reuses the current label text, so it includes the option's current
                // state.
                title = caseSensitiveLabel.getText() + "";
                message = getContext().getString(StringIds.caseSensitiveHelp);
            } else if (clicked == smartInputHelp) {
                icon = CommonStringRes.smartInputIcon;
                title = smartInputLabel.getText() + "";
                message = getContext().getString(StringIds.smartInputHelp);
            } else if (clicked == randomizationHelp) {
                icon = CommonStringRes.randomizationIcon;
                title = randomizationLabel.getText() + "";
                message = getContext().getString(StringIds.randomizationHelp);
            } else if (clicked == maxHelp) {
                icon = CommonStringRes.maxIcon;
                // The title holds the name and the current limit on two lines, which
                // buildMessage's title formatting below turns into "name (limit)".
                title = host.getString(StringIds.maxTitle) + "\n" + (qcm.getMaxPropositionPerExercise() > 0 ? qcm.getMaxPropositionPerExercise() : "\u221e");
                message = getContext().getString(StringIds.maxHelp);
            } else if (clicked == maxTrueHelp) {
                icon = CommonStringRes.maxIcon;
                title = host.getString(StringIds.maxTrueTitle) + "\n" + (qcm.getMaxTruePropositionPerExercise() > 0 ? qcm.getMaxTruePropositionPerExercise() : "\u221e");
                message = getContext().getString(StringIds.maxTrueHelp);
            }


            message = message.replace("\n", "<br/>");
            // Newlines in the title become " (" and a ")" is appended. "Max\n5" becomes "Max (5)".
            // Links in the message open through openUrl.
            DialogHelper.buildMessage(host
                    , icon
                    ,   title.replace("\n"," (") + ")"
                    , message).setLinkListener(new LinkHandler.LinkClickListener() {
                @Override
                public void onLinkClicked(String linkText, LinkHandler.LinkInfo linkInfo, String url) {
                    openUrl(url);
                }

                @Override
                public void onLongClick(String source) {

                }
            });
        } else if (clicked == maxTrueMinusButton || clicked == maxTruePlusButton) {
            // Minus lowers a positive limit by one, so 1 becomes 0 and shows as unlimited. At 0
            // the value is null and no change is attempted. Plus adds one, so unlimited (0)
            // becomes 1.
            Integer v;
            if (clicked == maxTrueMinusButton) {
                v = (qcm.getMaxTruePropositionPerExercise() > 0 ? qcm.getMaxTruePropositionPerExercise() - 1 : null);
            } else {
                v = qcm.getMaxTruePropositionPerExercise() + 1;
            }

            if (v != null && allowChange("proposal_max_true_answer", v))
                qcm.setMaxTruePropositionPerExercise(v);

            maxTrueValue.setText(qcm.getMaxTruePropositionPerExercise() > 0 ? qcm.getMaxTruePropositionPerExercise() + "" : "\u221e");
        } else if (clicked == maxMinusButton || clicked == maxPlusButton) {
            // Minus above 2 steps down by one, but 2 or less falls to 0 (unlimited). Plus from 0
            // jumps to 2, otherwise adds one. So 3 goes to 2, 2 to 0, and 0 to 2, and these
            // buttons never produce 1. Validators are asked even when the value stays 0.
            int f = 0;
            if (clicked == maxMinusButton) {
                f = qcm.getMaxPropositionPerExercise() > 2 ? qcm.getMaxPropositionPerExercise() - 1 : 0;
            } else {
                f = qcm.getMaxPropositionPerExercise() + 1 + (qcm.getMaxPropositionPerExercise() > 0 ? 0 : 1);
            }

            if (allowChange("proposal_max_answer", f))
                qcm.setMaxPropositionPerExercise(f);

            // This display treats both 0 and 1 as unlimited.
            maxValue.setText(qcm.getMaxPropositionPerExercise() > 1 ? qcm.getMaxPropositionPerExercise() + "" : "\u221e");
        } else if (clicked == maxValue || clicked == maxTrueValue) {

            // Only a purely numeric text is offered as prefill, so "∞" leaves the input empty.
            String current = (((TextView) clicked).getText()+"");
            String prefill = (TextUtils.isDigitsOnly(current) ? current : "");

            ChoiceDialog.showInput(host
                    , host.getString(StringIds.valueInputTitle) + "!"
                    , null
                    , prefill
                    , host.getString(StringIds.valueInputHint) + "..."
                    , new Callback2<String>() {
                        @Override
                        public void onComplete(String result) {
                            // The validator sees the parsed number before anything changes; a veto
                            // leaves both the field and the Qcm untouched.
                            int value = StringUtils2.stringToInt(result);
                            if (!allowChange(clicked == maxValue ? "proposal_max_answer" : "proposal_max_true_answer", value))
                                return;
                            // An empty entry displays the infinity sign and shows a long toast
                            // explaining that there is no limit.
                            if (TextUtils.isEmpty(result)) {
                                ((TextView) clicked).setText("\u221e");
                                Toast.makeText(host, host.getString(StringIds.noLimitNotice) + " !", Toast.LENGTH_LONG).show();
                            } else {
                                ((TextView) clicked).setText(result);
                            }


                            ((TextView) clicked).setText(TextUtils.isEmpty(result) ? "\u221e" : result);
                            // The parsed value is stored in whichever limit the clicked field
                            // stands for.
                            if (clicked == maxValue) {
                                qcm.setMaxPropositionPerExercise(value);
                            } else {
                                qcm.setMaxTruePropositionPerExercise(value);
                            }
                        }


                    }).setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        // The order matters: views must be found before any listener or refresh can touch them,
        // and ready is set last.
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.proposalOptionsSheet);

        // Stretches the sheet's window to fill the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        caseSensitiveToggle = findViewById(ViewIds.caseSensitiveToggle);
        randomizationToggle = findViewById(ViewIds.randomizationToggle);
        smartInputToggle = findViewById(ViewIds.smartInputToggle);

        caseSensitiveLabel = findViewById(ViewIds.caseSensitiveLabel);
        randomizationLabel = findViewById(ViewIds.randomizationLabel);
        smartInputLabel = findViewById(ViewIds.smartInputLabel);
        maxLabel = findViewById(ViewIds.maxLabel);
        maxTrueLabel = findViewById(ViewIds.maxTrueLabel);
        maxValue = findViewById(ViewIds.maxValue);
        maxTrueValue = findViewById(ViewIds.maxTrueValue);
        handlerHelpText = findViewById(ViewIds.handlerHelpText);


        caseSensitiveHelp = findViewById(ViewIds.caseSensitiveHelp);
        randomizationHelp = findViewById(ViewIds.randomizationHelp);
        randomizationDetail = findViewById(ViewIds.randomizationDetail);
        smartInputHelp = findViewById(ViewIds.smartInputHelp);
        maxHelp = findViewById(ViewIds.maxHelp);
        maxTrueHelp = findViewById(ViewIds.maxTrueHelp);
        maxPlusButton = findViewById(ViewIds.maxPlusButton);
        maxMinusButton = findViewById(ViewIds.maxMinusButton);
        maxTruePlusButton = findViewById(ViewIds.maxTruePlusButton);
        maxTrueMinusButton = findViewById(ViewIds.maxTrueMinusButton);
        orderHelp = findViewById(ViewIds.orderHelp);

        caseSensitiveHelp.setOnClickListener(this);
        smartInputHelp.setOnClickListener(this);
        randomizationHelp.setOnClickListener(this);
        maxHelp.setOnClickListener(this);
        maxTrueHelp.setOnClickListener(this);
        maxPlusButton.setOnClickListener(this);
        maxMinusButton.setOnClickListener(this);
        maxTruePlusButton.setOnClickListener(this);
        maxTrueMinusButton.setOnClickListener(this);
        maxTrueValue.setOnClickListener(this);
        maxValue.setOnClickListener(this);


        // When a change is vetoed, refresh puts the toggle back to the state stored in the Qcm.
        caseSensitiveToggle.setOnToggleChanged(new TriStateToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(TriStateToggleButton.ToggleStatus toggleStatus, boolean booleanToggleStatus, int toggleIntValue) {
                boolean on = isToggleOn(toggleStatus);
                if (allowChange("proposal_case_sensitiveness", on))
                    applyCaseSensitive(on);
                else
                    refresh();
            }
        });

        // Refresh always runs, so a vetoed change returns the toggle to the Qcm's randomization
        // type.
        randomizationToggle.setOnToggleChanged(new TriStateToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(TriStateToggleButton.ToggleStatus toggleStatus, boolean booleanToggleStatus, int toggleIntValue) {
                String s = toggleStatusToRandomization(toggleStatus);
                if (allowChange("proposal_randomization_type", s))
                    qcm.setPropositionRandomizationType(s);
                refresh();
            }
        });

        // A mid status passes null, so validators see null and the extra is removed.
        smartInputToggle.setOnToggleChanged(new TriStateToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(TriStateToggleButton.ToggleStatus toggleStatus, boolean booleanToggleStatus, int toggleIntValue) {
                Boolean on = toggleStatusToBoolean(toggleStatus);
                if (allowChange("proposal_input_help", on))
                    applySmartInput(on);
                else
                    refresh();
            }
        });

        // If no Qcm is set yet, the first redraw is left to the caller after setQcm.
        ready = true;
        if (this.qcm != null) {
            refresh();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Clearing on detach means validators must be added again each time the sheet is shown.
        super.onDetachedFromWindow();
        validators.clear();
    }

    @Override
    protected void onStart() {
        // Adds nothing beyond the superclass start.
        super.onStart();
    }
}
