/*
 * Shows a non-cancelable editor for a knowledge level's title and optional description, limited to
 * 50 characters, backed by the editor's knowledge level repository. The overloads funnel into one
 * configuring show method: the first passes an empty title and difficulty -1, the second builds a
 * new KnowledgeLevel with a generated ID. On refresh, the description field is enabled only for
 * items with a negative timestamp or one later than the same fixed cutoff the chooser uses for its
 * edit action.
 */
package com.solrozo.qcm.dialogs;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;

import istat.android.base.tools.TextUtils;
import istat.android.base.utils.ImageLoader;

public class KnowledgeLevelEditDialog extends IconItemEditDialog<KnowledgeLevel> {

    /**
     * Used both as the enforced description limit and as the %charCount value substituted into the
     * message and hint.
     */
    static final int DEFAULT_MAX_DESCRIPTION_LENGTH = 50;

    public static KnowledgeLevelEditDialog show(FragmentActivity context, ImageLoader loader,  CompletionListener<KnowledgeLevel> listener) {
        // A difficulty of -1 is treated as unset by the chooser, whose onRefresh restores only
        // values of 0 or more.
        return show(context,loader,"", -1,listener);
    }

    public static KnowledgeLevelEditDialog show(FragmentActivity context,ImageLoader imageLoader, String name,int difficulty,  CompletionListener<KnowledgeLevel> listener) {

        KnowledgeLevel knowledgeLevel = new KnowledgeLevel();
        knowledgeLevel.setTitle(name);
        knowledgeLevel.setDifficulty(difficulty);
        knowledgeLevel.setId(QcmMaker.editor().generateID());
        return show(context,imageLoader,knowledgeLevel,listener);
    }

    public static KnowledgeLevelEditDialog show(FragmentActivity context, ImageLoader imageLoader, KnowledgeLevel knowledgeLevel,  CompletionListener<KnowledgeLevel> listener) {
        KnowledgeLevelEditDialog dialog = new KnowledgeLevelEditDialog();
        dialog.listener=listener;
        dialog.setImageLoader(imageLoader);
        dialog.setTitle(context.getString(R.string.title_dialog_knowledge_level_editor));
        dialog.setMessage(context.getString(R.string.txt_enter_knowledge_level_description).replace("%charCount",String.valueOf(DEFAULT_MAX_DESCRIPTION_LENGTH)));
        dialog.setInputDescriptionHint(context.getString(R.string.prompt_enter_optional_description).replace("%charCount",String.valueOf(DEFAULT_MAX_DESCRIPTION_LENGTH)));
        // The input is prefilled only when the title is non-empty, so the empty-name overload
        // opens with a blank field.
        if(knowledgeLevel!=null && !TextUtils.isEmpty(knowledgeLevel.getTitle()))
            dialog.setInputText(knowledgeLevel.getTitle());
        dialog.setLayout(R.layout.layout_dialog_icon_item_editor);
        dialog.setContent(knowledgeLevel);
        dialog.setDataRepository(QcmMaker.editor().getKnowledgeLevelRepository());

        dialog.setMaxDescriptionLength(DEFAULT_MAX_DESCRIPTION_LENGTH);
        dialog.setCollisionCautionMessage(context.getString(R.string.message_error_collision_knowledgeLevel_edit));
        dialog.setInputAutoRequestFocus(false);
        // Neither touching outside nor back dismisses the editor, so it closes only through its
        // buttons.
        dialog.setCancelableOnTouchOutSide(false);
        dialog.setCancelable(false);
        dialog.setIcon(R.drawable.ic_action_white_school);
        if(imageLoader!=null)
            imageLoader.setProgressIcon(R.drawable.ic_action_white_school);
        dialog.setInputEnable(true);
        dialog.show(context, "QDialog");
        // The button titles are set after show has been called on the dialog.
        dialog.setNegativeButtonTitle(context.getString(R.string.action_close));
        dialog.setPositiveButtonTitle(context.getString(R.string.action_save));

        return dialog;
    }




    @Override
    protected void onSubmitEdition(KnowledgeLevel item) {
        // Calls notifyUpdated on the item as it is submitted.
        item.notifyUpdated();
    }

    @Override
    protected void onRefresh(View root) {
        super.onRefresh(root);
        try {
            long modifiedOn = mItem.getUpdatedAtTimeStamp();
            long date = QSummary.DATE_FORMAT.parse("2018-03-19T14:10:11.904+0000").getTime();
            // Enabled when the timestamp is negative or after the cutoff. If parsing fails, the
            // error is logged and the field keeps its current enabled state.
            getDescriptionEditText().setEnabled( modifiedOn<0 || modifiedOn > date);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
