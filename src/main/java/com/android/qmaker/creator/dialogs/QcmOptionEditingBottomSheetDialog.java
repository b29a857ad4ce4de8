/*
 * Shows a full-screen bottom sheet that edits the options of one Qcm in place: case sensitivity,
 * how propositions are shuffled, the smart input aid, and the maximum number of propositions and
 * true answers per exercise. Each toggle listener or button writes straight to the target Qcm, its
 * extras or its propositions, then calls refresh, which reads the Qcm back and sets the toggles,
 * state labels and row visibility to match its type. The target Qcm must be set before any
 * listener fires, and the created flag holds refresh back until onCreate has bound the views. For
 * the "open" type, case sensitivity and the smart input aid conflict, and a warning dialog lets
 * the user keep one of the two.
 */
package com.android.qmaker.creator.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.quasatro.core.interfaces.Refreshable;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.qmaker.core.uis.dialogs.InputDialog;
import com.android.qmaker.creator.R;
import app.qcm.ui.QcmTypeResources;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.interfaces.QcmTypeHandler;

import istat.android.base.tools.ToolKits;
import istat.android.base.utils.LinkMovementMethod;

import it.beppi.tristatetogglebutton_library.TriStateToggleButton;

import java.util.Objects;

/**
 * Acts as its own click listener: every clickable view is routed to the single onClick, which
 * picks a branch by comparing view identity.
 */
public class QcmOptionEditingBottomSheetDialog extends BottomSheetDialog implements Refreshable, View.OnClickListener {

     /**
      * View references bound in onCreate; they are null until then, which is why refresh checks
      * created before it touches them.
      */
     TriStateToggleButton switchCaseSensitiveState, switchShuffleResponseState, switchInputHelpState;
     View layoutCaseSensitiveState, layoutShuffleResponseState, layoutInputHelpState, layoutShuffleDetails, layoutNoOptions;
     View layoutMaxPropositionPerExercise, layoutMaxTrueAnswerPerExercise;
     TextView textViewCaseSensitiveState, textViewInputHelpState, textViewShuffleResponseState, textViewLabelMaxAnswerPerExercise, textViewLabelMaxPropositionPerExercise;
     TextView textViewValueAnswerPerExercise, textViewValuePropositionPerExercise, textViewNoOptions;
     View actionViewMoreMaxAnswerPerExercise, actionViewLessMaxAnswerPerExercise, actionViewMoreMaxPropositionPerExercise,
            actionViewLessMaxPropositionPerExercise;
     /**
      * The Qcm being edited; changes are written to this object directly. The listeners and
      * onClick use it without a null check, so it must be set before the sheet is shown.
      */
     Qcm targetQcm;
     /**
      * Set only when the context passed in is a FragmentActivity, otherwise it stays null; the
      * message dialogs, the input dialog, toasts and link opening all take it.
      */
     FragmentActivity activity;
     /**
      * Extra key on the Qcm holding the case-sensitivity choice; refresh reads the case toggle
      * from this extra, not from the propositions.
      */
     final String QCM_EXTRA_DEFAULT_CASE_SENSITIVE="qcmmaker_default_case_sensitive";
     /**
      * Becomes true at the end of onCreate, once every view field is bound.
      */
     boolean created=false;
    public QcmOptionEditingBottomSheetDialog(@NonNull Context context) {
        super(context);
        if(context instanceof FragmentActivity)
            activity=(FragmentActivity) context;
    }

    public QcmOptionEditingBottomSheetDialog(@NonNull Context context, int theme) {
        super(context, theme);
        if(context instanceof FragmentActivity)
            activity=(FragmentActivity) context;
    }

    protected QcmOptionEditingBottomSheetDialog(@NonNull Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        if(context instanceof FragmentActivity)
            activity=(FragmentActivity) context;
    }

    /**
     * Only stores the reference; if the sheet is already created, the caller has to call refresh
     * to show the new Qcm's values.
     */
    public void setTargetQcm(Qcm targetQcm) {
        this.targetQcm = targetQcm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_qcm_propositions_more_options);
        // -1 is MATCH_PARENT, so the window fills both the width and the height.
        getWindow().setLayout(-1, -1);
        switchCaseSensitiveState = findViewById(R.id.switchCaseSensitiveState);
        switchShuffleResponseState = findViewById(R.id.switchShuffleResponseState);
        switchInputHelpState = findViewById(R.id.switchInputHelpState);

        textViewCaseSensitiveState = findViewById(R.id.textViewCaseSensitiveState);
        textViewShuffleResponseState = findViewById(R.id.textViewShuffleResponseState);
        textViewInputHelpState = findViewById(R.id.textViewInputHelpState);
        textViewLabelMaxPropositionPerExercise = findViewById(R.id.textViewLabelMaxPropositionPerExercise);
        textViewLabelMaxAnswerPerExercise = findViewById(R.id.textViewLabelMaxAnswerPerExercise);
        textViewValuePropositionPerExercise = findViewById(R.id.textViewValuePropositionPerExercise);
        textViewValueAnswerPerExercise = findViewById(R.id.textViewValueAnswerPerExercise);
        textViewNoOptions = findViewById(R.id.textViewNoOptions);

        layoutCaseSensitiveState = findViewById(R.id.layoutCaseSensitiveState);
        layoutShuffleResponseState = findViewById(R.id.layoutShuffleResponseState);
        layoutShuffleDetails = findViewById(R.id.layoutShuffleDetails);
        layoutInputHelpState = findViewById(R.id.layoutInputHelpState);
        layoutMaxPropositionPerExercise = findViewById(R.id.layoutMaxPropositionPerExercise);
        layoutMaxTrueAnswerPerExercise = findViewById(R.id.layoutMaxTrueAnswerPerExercise);
        actionViewMoreMaxPropositionPerExercise = findViewById(R.id.actionViewMoreMaxPropositionPerExercise);
        actionViewLessMaxPropositionPerExercise = findViewById(R.id.actionViewLessMaxPropositionPerExercise);
        actionViewMoreMaxAnswerPerExercise = findViewById(R.id.actionViewMoreMaxAnswerPerExercise);
        actionViewLessMaxAnswerPerExercise = findViewById(R.id.actionViewLessMaxAnswerPerExercise);
        layoutNoOptions = findViewById(R.id.layoutNoOptions);
        // Tapping a row opens its explanation, the more/less buttons change the limits by one, and
        // tapping a value opens numeric input; onClick handles all of these.
        layoutCaseSensitiveState.setOnClickListener(this);
        layoutInputHelpState.setOnClickListener(this);
        layoutShuffleResponseState.setOnClickListener(this);
        layoutMaxPropositionPerExercise.setOnClickListener(this);
        layoutMaxTrueAnswerPerExercise.setOnClickListener(this);
        actionViewMoreMaxPropositionPerExercise.setOnClickListener(this);
        actionViewLessMaxPropositionPerExercise.setOnClickListener(this);
        actionViewMoreMaxAnswerPerExercise.setOnClickListener(this);
        actionViewLessMaxAnswerPerExercise.setOnClickListener(this);
        textViewValueAnswerPerExercise.setOnClickListener(this);
        textViewValuePropositionPerExercise.setOnClickListener(this);

        switchCaseSensitiveState.setOnToggleChanged(new TriStateToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(TriStateToggleButton.ToggleStatus toggleStatus, boolean booleanToggleStatus, int toggleIntValue) {
                notifyCaseSensitiveStateChanged(toggleStatus,booleanToggleStatus,toggleIntValue);
            }
        });
        // Maps the three switch states to randomization types: mid to IF_NEEDED, off to NEVER, on
        // to ALWAYS; refresh then shows or hides the shuffle details.
        switchShuffleResponseState.setOnToggleChanged(new TriStateToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(TriStateToggleButton.ToggleStatus toggleStatus, boolean booleanToggleStatus, int toggleIntValue) {
                if (TriStateToggleButton.ToggleStatus.mid == toggleStatus) {
                    targetQcm.setPropositionRandomizationType(Qcm.PROPOSITION_RANDOMIZATION_TYPE_IF_NEEDED);
                } else if (TriStateToggleButton.ToggleStatus.off == toggleStatus)
                    targetQcm.setPropositionRandomizationType(Qcm.PROPOSITION_RANDOMIZATION_TYPE_NEVER);
                else if (TriStateToggleButton.ToggleStatus.on == toggleStatus)
                    targetQcm.setPropositionRandomizationType(Qcm.PROPOSITION_RANDOMIZATION_TYPE_ALWAYS);
                refresh();
            }
        });
        switchInputHelpState.setOnToggleChanged(new TriStateToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(TriStateToggleButton.ToggleStatus toggleStatus, boolean booleanToggleStatus, int toggleIntValue) {
                notifyInputHelpStateChanged(toggleStatus,booleanToggleStatus,toggleIntValue);
            }
        });
        // The flag must be set before refresh, which returns false otherwise; refresh runs only
        // when a Qcm is already set, because onRefresh reads it without a check.
        created=true;
        if(targetQcm !=null)refresh();
    }

    /**
     * Mid removes the smart input extra, so the "if needed" default applies; off and on store
     * false and true. Turning it on for an "open" Qcm that is already case-sensitive raises the
     * conflict dialog.
     */
    private void notifyInputHelpStateChanged(TriStateToggleButton.ToggleStatus toggleStatus, boolean booleanToggleStatus, int toggleIntValue) {
        final String type =  targetQcm.getType();

        if (TriStateToggleButton.ToggleStatus.mid == toggleStatus) {
            targetQcm.getExtras().remove("quasatro_allow_smart_input");
        } else if (TriStateToggleButton.ToggleStatus.off == toggleStatus)
            targetQcm.putExtra("quasatro_allow_smart_input",false);
        else if (TriStateToggleButton.ToggleStatus.on == toggleStatus){
            targetQcm.putExtra("quasatro_allow_smart_input",true);
            if("open".equals(type)){
                if(targetQcm.isCaseSensitive() ){
                    // The dialog does not block: refresh at the end of this method runs at once,
                    // and the callback below fixes the switches and the Qcm only when the user
                    // answers.
                    DialogFactory.showMessage(activity,  R.drawable.ic_action_white_warning_15, getContext().getString(R.string.title_incompatible_config),getContext().getString(R.string.message_conflict_input_aid_case_sensitive_enable,getContext().getString(R.string.text_qcm_option_state_smart_input,"").replace("\n",""),getContext().getString(R.string.text_qcm_option_state_case_sensitive,"").replace("\n","")), new String[]{getContext().getString(R.string.action_continue),getContext().getString(R.string.action_undo)},new Dialog.EventClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int which) {
                            // BUTTON_POSITIVE: "continue" keeps the input aid and drops case sensitivity
                            if(which == DialogInterface.BUTTON_POSITIVE ){
                                // Besides moving the switch, the extra and every proposition are
                                // set back to case-insensitive here directly, which keeps the Qcm
                                // consistent.
                                switchCaseSensitiveState.setToggleOff(true);
                                targetQcm.putExtra(QCM_EXTRA_DEFAULT_CASE_SENSITIVE,false);
                                setQcmAsCaseSensitive(false);
                            }else {
                                // Undo puts the input aid back to its unset state by removing the
                                // extra, the same as choosing mid.
                                switchInputHelpState.setToggleMid(true);
                                targetQcm.getExtras().remove("quasatro_allow_smart_input");

                            }
                        }
                    });
                }
            }
        }
        refresh();
    }

    /**
     * Only the "on" state counts as case-sensitive; mid and off both give false. The value goes
     * both into the extra and onto every current proposition.
     */
    private void notifyCaseSensitiveStateChanged(TriStateToggleButton.ToggleStatus toggleStatus, boolean booleanToggleStatus, int toggleIntValue) {
            boolean isCaseSensitive = TriStateToggleButton.ToggleStatus.on == toggleStatus;
            targetQcm.putExtra(QCM_EXTRA_DEFAULT_CASE_SENSITIVE, isCaseSensitive);
            setQcmAsCaseSensitive(isCaseSensitive);

            // Conflict check for "open" Qcms: if smart input is explicitly on, ask which option to
            // keep; otherwise the input-help switch is just moved to mid.
            if("open".equals(targetQcm.getType()) && isCaseSensitive){
                if(targetQcm.getExtras().getBoolean("quasatro_allow_smart_input")){
                    DialogFactory.showMessage(activity,  R.drawable.ic_action_white_warning_15,getContext().getString(R.string.title_incompatible_config), getContext().getString(R.string.message_conflict_input_aid_case_sensitive_enable,getContext().getString(R.string.text_qcm_option_state_case_sensitive,"").replace("\n",""),getContext().getString(R.string.text_qcm_option_state_smart_input,"").replace("\n","")), new String[]{getContext().getString(R.string.action_continue),getContext().getString(R.string.action_undo)},new Dialog.EventClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int which) {
                            // BUTTON_POSITIVE: "continue" keeps case sensitivity and drops the input aid
                            if(which == DialogInterface.BUTTON_POSITIVE ){
                                // Continue keeps case sensitivity and clears the input aid; undo
                                // reverses the case-sensitivity change on the switch, the extra
                                // and the propositions.
                                switchInputHelpState.setToggleMid(true);
                                targetQcm.getExtras().remove("quasatro_allow_smart_input");
                            }else {
                                switchCaseSensitiveState.setToggleOff(true);
                                targetQcm.putExtra(QCM_EXTRA_DEFAULT_CASE_SENSITIVE,false);
                                setQcmAsCaseSensitive(false);
                            }
                        }
                    });
                }else
                switchInputHelpState.setToggleMid(true);


            }
        refresh();
    }
    /**
     * Sets the flag on each proposition present now; a proposition added later is not changed by
     * this loop.
     */
    private void setQcmAsCaseSensitive(boolean isCaseSensitive){
        for(Qcm.Proposition  proposition:  targetQcm.getPropositions()){
               proposition.setCaseSensitive(isCaseSensitive);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }



    /**
     * Returns false and does nothing before onCreate has bound the views, true once the Qcm's
     * state has been drawn.
     */
    @Override
    public boolean refresh() {
            if(!created)return false;
            onRefresh(targetQcm);
            return true;

    }

    private void onRefresh(Qcm targetQcm) {
        String smartInputState;
        final com.quasatro.core.utils.Bundle extras=targetQcm.getExtras();
        // A Qcm without this extra is shown as not case-sensitive.
        boolean caseSensitive= extras.getBoolean(QCM_EXTRA_DEFAULT_CASE_SENSITIVE,false);
        // The randomization label starts as "if needed" so it still has a value when the switch is
        // already mid and no branch below assigns it.
        String randomizationState=getContext().getString(R.string.text_if_needed),caseSensitiveState;
        String qcmPropositionRandomizationType =targetQcm.getPropositionRandomizationType();
        if(caseSensitive){
            switchCaseSensitiveState.setToggleOn();
            caseSensitiveState =getContext().getString(R.string.txt_yes);
        }else {
            caseSensitiveState =getContext().getString(R.string.txt_no);
            switchCaseSensitiveState.setToggleOff();
        }
        // Only ALWAYS shows the shuffle details (the two per-exercise limits); every other type
        // hides them.
        if( Objects.equals(qcmPropositionRandomizationType, Qcm.PROPOSITION_RANDOMIZATION_TYPE_ALWAYS)){
                switchShuffleResponseState.setToggleOn();
                layoutShuffleDetails.setVisibility(View.VISIBLE);
                randomizationState =getContext().getString(R.string.text_always);
        }else {
                layoutShuffleDetails.setVisibility(View.GONE);
                if(Objects.equals(qcmPropositionRandomizationType, Qcm.PROPOSITION_RANDOMIZATION_TYPE_NEVER)){
                    switchShuffleResponseState.setToggleOff();
                    randomizationState =getContext().getString(R.string.text_never);
                }else if (switchShuffleResponseState.getToggleStatus()!= TriStateToggleButton.ToggleStatus.mid){
                    switchShuffleResponseState.setToggleMid();
                    randomizationState =getContext().getString(R.string.text_if_needed);
                }

        }
        // The smart input extra has three states: absent gives mid and "if needed", true gives on
        // and "always", false gives off and "never".
        if(!extras.containsKey("quasatro_allow_smart_input")){
                if(switchInputHelpState.getToggleStatus() != TriStateToggleButton.ToggleStatus.mid)
                    switchInputHelpState.setToggleStatus(TriStateToggleButton.ToggleStatus.mid,false);
                smartInputState=getContext().getString(R.string.text_if_needed);
        }
       else if(extras.getBoolean("quasatro_allow_smart_input")){
                switchInputHelpState.setToggleStatus(TriStateToggleButton.ToggleStatus.on);
                smartInputState=getContext().getString(R.string.text_always);
        }
       else {
                switchInputHelpState.setToggleStatus(TriStateToggleButton.ToggleStatus.off);
                smartInputState=getContext().getString(R.string.text_never);
        }
        textViewShuffleResponseState.setText(getContext().getString(R.string.text_qcm_option_state_proposition_randomization,randomizationState));
        textViewInputHelpState.setText(getContext().getString(R.string.text_qcm_option_state_smart_input,smartInputState));
        textViewCaseSensitiveState.setText(getContext().getString(R.string.text_qcm_option_state_case_sensitive,caseSensitiveState));
        // Zero or negative limits are shown as "∞", meaning no limit: 3 shows "3", 0 shows "∞".
        textViewValueAnswerPerExercise.setText( targetQcm.getMaxTruePropositionPerExercise() >0?( ""+targetQcm.getMaxTruePropositionPerExercise()):"∞");
        textViewValuePropositionPerExercise.setText(targetQcm.getMaxPropositionPerExercise() > 0?( "" + targetQcm.getMaxPropositionPerExercise()):"∞");
        textViewLabelMaxAnswerPerExercise.setText(getContext().getString(R.string.text_qcm_option_randomization_max_answer));
        textViewLabelMaxPropositionPerExercise.setText(getContext().getString(R.string.text_qcm_option_randomization_max_proposition));
           // Row visibility depends on the type; with a null type the rows keep whatever
           // visibility they already had.
           final String qcmType= targetQcm.getType();
           if(qcmType !=null){
               // The handler for this Qcm, falling back to the default handler, decides whether
               // proposition randomization applies.
               final QcmTypeHandler typeHandler= Quasatro.retrieveTypeHandler(targetQcm, QcmTypeHandler.DEFAULT);
               // The ordering and column-matching types offer none of these options, so every
               // option row is hidden and a message naming the type's hint is shown.
               if("put_in_order".equals(qcmType)|| "match_each_column".equals(qcmType) || "match_all_column".equals(qcmType)) {
                   layoutShuffleResponseState.setVisibility(View.GONE);
                   layoutShuffleDetails.setVisibility(View.GONE);
                   layoutInputHelpState.setVisibility(View.GONE);
                   layoutCaseSensitiveState.setVisibility(View.GONE);
                   layoutNoOptions.setVisibility(View.VISIBLE);
                   textViewNoOptions.setText(getContext().getString(R.string.message_error_no_options_for_qcm_type) + " :\n" + QcmTypeResources.getQcmTypeHint(getContext(),targetQcm));

               }else{
                   // When the type does not allow randomization, the shuffle row, its details and
                   // both per-exercise limit rows are hidden.
                   if(!typeHandler.isTypeAllowPropositionRandomization()){
                       layoutShuffleResponseState.setVisibility(View.GONE);
                       layoutShuffleDetails.setVisibility(View.GONE);
                       layoutMaxPropositionPerExercise.setVisibility(View.GONE);
                       layoutMaxTrueAnswerPerExercise.setVisibility(View.GONE);
                   }
                   // The fill-in-blank types hide only the input-help row.
                   if("fill_in_each_blank".equals(qcmType) || "fill_in_all_blank".equals(qcmType) ){
                       layoutInputHelpState.setVisibility(View.GONE);
                   }

                   layoutNoOptions.setVisibility(View.GONE);
               }
           }


    }


    @Override
    public void onClick(View v) {
            String defaultMessage="";
            int defaultIcon= R.drawable.ic_action_white_info;
            String infinity="∞";
            // Info rows open an explanation dialog with an icon, a title and an HTML message.
            // Newlines in the message become <br/>, and each newline in the title becomes " ("
            // with ")" added at the end, so "Max propositions\n5" is shown as "Max propositions
            // (5)".
            if(v == layoutCaseSensitiveState || v == layoutInputHelpState || v == layoutShuffleResponseState || v == layoutMaxPropositionPerExercise || v == layoutMaxTrueAnswerPerExercise ){
                String message="";
                if( v== layoutCaseSensitiveState ) {
                    defaultIcon=R.drawable.ic_vector_icon_white_case_sensitive;
                    defaultMessage=textViewCaseSensitiveState.getText().toString();
                    message=getContext().getString(R.string.message_explanation_qcm_option_case_sensitive);
                }
                else if (v == layoutInputHelpState){
                    defaultIcon =R.drawable.ic_vector_icon_white_keyboard;
                    defaultMessage=textViewInputHelpState.getText().toString();
                    message=getContext().getString(R.string.message_explanation_qcm_option_input_help);
                }
                else if (v == layoutShuffleResponseState){
                    defaultIcon =R.drawable.ic_vector_icon_white_shuffle;
                    defaultMessage=textViewShuffleResponseState.getText().toString();
                    message=getContext().getString(R.string.message_explanation_qcm_option_randomization);
                } else if (v == layoutMaxPropositionPerExercise){
                        defaultIcon =R.drawable.ic_vector_action_white_vertical_align_top;
                        // The title pairs the label with the current limit, or "∞" when the limit
                        // is 0 or less.
                        defaultMessage=activity.getString(R.string.title_max_proposition_per_exercise)+"\n"+( targetQcm.getMaxPropositionPerExercise()>0? targetQcm.getMaxPropositionPerExercise() : infinity);
                        message=getContext().getString(R.string.message_explanation_qcm_option_randomization_max_propoition);
                } else if (v == layoutMaxTrueAnswerPerExercise){
                    defaultIcon =R.drawable.ic_vector_action_white_vertical_align_top;
                    defaultMessage=activity.getString(R.string.title_max_answer_per_exercise)+"\n"+( targetQcm.getMaxTruePropositionPerExercise()>0? targetQcm.getMaxTruePropositionPerExercise() : infinity);
                    message=getContext().getString(R.string.message_explanation_qcm_option_randomization_max_answer);
                }
                message=message.replace("\n","<br/>");
                DialogFactory.showMessage(activity, defaultIcon, defaultMessage.replace("\n"," (")+")", message).setMessageTextToHtmlType(new LinkMovementMethod.OnTextViewClickMovementListener() {
                    @Override
                    public void onLinkClicked(String link, LinkMovementMethod.LinkType linkType, String targetString) {


                        // A link tapped inside the explanation text is opened as a URI.
                        disPlayDetailFromUri(targetString);
                    }

                    public void onLongClick(String s) {

                    }
                });
            }else if(v==actionViewLessMaxAnswerPerExercise || v==actionViewMoreMaxAnswerPerExercise){
                // Decrease stops at 0, which means no limit; increase adds 1, so from 0 it goes to
                // 1.
                if(v==actionViewLessMaxAnswerPerExercise ){
                    if(targetQcm.getMaxTruePropositionPerExercise()>0)
                    targetQcm.setMaxTruePropositionPerExercise(targetQcm.getMaxTruePropositionPerExercise()-1);
                }else if(v==actionViewMoreMaxAnswerPerExercise){
                    targetQcm.setMaxTruePropositionPerExercise(targetQcm.getMaxTruePropositionPerExercise()+1);
                }
                textViewValueAnswerPerExercise.setText( targetQcm.getMaxTruePropositionPerExercise() >0?( ""+targetQcm.getMaxTruePropositionPerExercise()):"∞");
            }else if(v==actionViewLessMaxPropositionPerExercise || v==actionViewMoreMaxPropositionPerExercise){
                if(v==actionViewLessMaxPropositionPerExercise){
                    // Decrease goes straight from 2 or less to 0, skipping 1: 3 becomes 2, then 2
                    // becomes 0. Increase from 0 or less adds 2, so 0 becomes 2 and 2 becomes 3.
                    targetQcm.setMaxPropositionPerExercise(targetQcm.getMaxPropositionPerExercise() > 2?targetQcm.getMaxPropositionPerExercise()-1:0);
                }else if(v==actionViewMoreMaxPropositionPerExercise){
                    targetQcm.setMaxPropositionPerExercise(targetQcm.getMaxPropositionPerExercise()+1+(targetQcm.getMaxPropositionPerExercise()<=0?1:0));
                }
                // Values of 1 or less are shown as "∞" for this limit.
                textViewValuePropositionPerExercise.setText(targetQcm.getMaxPropositionPerExercise() > 1?( "" + targetQcm.getMaxPropositionPerExercise()):"∞");
            }else if(v==textViewValuePropositionPerExercise || v==textViewValueAnswerPerExercise){
                    // The current text is offered as the default only when it is all digits, so
                    // "∞" starts the input empty.
                    String defaultText=((TextView) v).getText().toString();
                    if(!TextUtils.isDigitsOnly(defaultText))
                        defaultText="";
                    InputDialog inputDialog=InputDialog.show(activity,activity.getString(R.string.text_define_a_value)+"!",null ,defaultText ,activity.getString(R.string.text_the_value)+"...", new CompletionListener<String>() {
                        @Override
                        public void onComplete(String output) {
                            // An empty answer shows "∞" and a toast saying the value is
                            // undetermined; any other answer is shown as typed.
                            if(TextUtils.isEmpty(output)){
                                    ((TextView) v).setText("∞" );
                                    Toast.makeText(activity,activity.getString(R.string.text_undetermined_value)+" !",Toast.LENGTH_LONG).show();
                            }else {
                                ((TextView) v).setText(output);
                            }
                            TextView tv=(TextView)v;
                            tv.setText(!TextUtils.isEmpty(output)? output:infinity);
                            // The parsed value is written to the Qcm field that matches the tapped
                            // value view, the proposition limit or the true-answer limit.
                            int value= ToolKits.Word.parseInt(output);

                            if(v==textViewValuePropositionPerExercise){
                                targetQcm.setMaxPropositionPerExercise(value);
                            }else{
                                targetQcm.setMaxTruePropositionPerExercise(value);
                            }

                        }
                    });
                    // Limits the input to numbers, so the parsed text holds digits only.
                    inputDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

    }
    /**
     * Opens the URI with an ACTION_VIEW intent. Any exception, for example when no installed app
     * can handle the URI, is caught, its stack trace is printed and a short error toast is shown.
     */
    private void disPlayDetailFromUri(String uri) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri));
                activity.startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(activity,R.string.message_something_gone_wrong,Toast.LENGTH_SHORT).show();
            }
    }
}
