/*
 * Maps a qcm type string to title, description, hint and icon resource ids, and maps validation
 * issues to issue label ids; the Context variants turn these ids into strings. A null qcm is
 * treated as "auto". Unknown types fall back to the auto title, description and hint, but to
 * ic_type_other for the icon. The type-keyed switches need a non-null type string, because
 * switching on a null String throws NullPointerException.
 */
package app.qcm.ui;

import app.util.QcmValidator;

import android.content.Context;

import res.CommonStringRes;
import res.StringIds;

import com.quasatro.core.entities.Qcm;

public abstract class QcmTypeResources {

    public static String getTypeTitle(Context context, String qcmType) {
        return context.getString(getTypeTitleResId(qcmType));
    }

    /**
     * A null qcm gives the "auto" title; a qcm whose type is null throws in the switch.
     */
    public static String getQcmTypeTitle(Context context, Qcm qcm) {
        return getTypeTitle(context, qcm != null ? qcm.getType() : "auto");
    }

    public static String getTypeDescription(Context context, String qcmType) {
        return context.getString(getTypeDescriptionResId(qcmType));
    }

    /**
     * Both "auto" and any unknown type give description_auto.
     */
    public static int getTypeDescriptionResId(String qcmType) {
        switch (qcmType) {
            case "open":
                return StringIds.description_open;
            case "put_in_order":
                return StringIds.description_put_in_order;
            case "enumerate_each":
                return StringIds.description_enumerate_each;
            case "fill_in_each_blank":
                return StringIds.description_fill_in_each_blank;
            case "auto":
                return StringIds.description_auto;
            case "match_each_column":
                return StringIds.description_match_each_column;
            default:
                return StringIds.description_auto;
        }
    }

    public static String getResultLabel(Context context, QcmValidator.ValidationIssue result) {
        return context.getString(getResultLabelResId(result));
    }

    public static int getQcmTypeIcon(Qcm qcm) {
        return getTypeIcon(qcm != null ? qcm.getType() : "auto");
    }

    /**
     * Unlike the other lookups, an unknown type gets a distinct fallback, ic_type_other.
     */
    public static int getTypeIcon(String qcmType) {
        switch (qcmType) {
            case "open":
                return CommonStringRes.ic_type_open;
            case "put_in_order":
                return CommonStringRes.ic_type_put_in_order;
            case "enumerate_each":
                return CommonStringRes.ic_type_enumerate_each;
            case "fill_in_each_blank":
                return CommonStringRes.ic_type_fill_in_each_blank;
            case "auto":
                return CommonStringRes.ic_type_auto;
            case "match_each_column":
                return CommonStringRes.ic_type_match_each_column;
            default:
                return CommonStringRes.ic_type_other;
        }
    }


    public static String getQcmTypeHint(Context context, Qcm qcm) {
        return context.getString(getTypeHintResId(qcm != null ? qcm.getType() : "auto"));
    }

    public static String getTypeHint(Context context, String qcmType) {
        return context.getString(getTypeHintResId(qcmType));
    }

    public static int getTypeHintResId(String qcmType) {
        switch (qcmType) {
            case "open":
                return StringIds.hint_open;
            case "put_in_order":
                return StringIds.hint_put_in_order;
            case "enumerate_each":
                return StringIds.hint_enumerate_each;
            case "fill_in_each_blank":
                return StringIds.hint_fill_in_each_blank;
            case "auto":
                return StringIds.hint_auto;
            case "match_each_column":
                return StringIds.hint_match_each_column;
            default:
                return StringIds.hint_auto;
        }
    }

    public static int getTypeTitleResId(String qcmType) {
        switch (qcmType) {
            case "open":
                return StringIds.title_open;
            case "put_in_order":
                return StringIds.title_put_in_order;
            case "enumerate_each":
                return StringIds.title_enumerate_each;
            case "fill_in_each_blank":
                return StringIds.title_fill_in_each_blank;
            case "auto":
                return StringIds.title_auto;
            case "match_each_column":
                return StringIds.title_match_each_column;
            default:
                return StringIds.title_auto;
        }
    }

    /**
     * Issues that are not QcmIssue instances, or that carry no qcm, give issue_invalid_qcm.
     */
    public static int getResultLabelResId(QcmValidator.ValidationIssue result) {

        Qcm qcm = result instanceof QcmValidator.QcmIssue ? ((QcmValidator.QcmIssue) result).getQcm() : null;
        if (qcm == null)
            return StringIds.issue_invalid_qcm;

        // For error code 889, choice types (null, "auto", "select_all", "select_each") get the
        // choice-count label, and every other type gets the typed-count label.
        if (result.getErrorCode() == 889) {
            return qcm.getType() == null || "auto".equals(qcm.getType()) || "select_all".equals(qcm.getType()) || "select_each".equals(qcm.getType()) ? StringIds.issue_proposition_count_choice : StringIds.issue_proposition_count_typed;
        }

        // A null type is switched on as "", which falls to the default.
        switch (qcm.getType() != null ? qcm.getType() : "") {
            case "open":
                return StringIds.issue_open;
            case "put_in_order":
                return StringIds.issue_put_in_order;
            case "enumerate_each":
                return StringIds.issue_enumerate_each;
            case "fill_in_each_blank":
                return StringIds.issue_fill_in_each_blank;
            case "auto":
                return StringIds.issue_invalid_qcm;
            case "match_each_column":
                // The label depends on whether the proposition count is even; for example, 6 gives
                // issue_match_each_column and 5 gives issue_match_each_column_odd.
                return qcm.getPropositionCount() % 2 == 0 ? StringIds.issue_match_each_column : StringIds.issue_match_each_column_odd;
            default:
                return StringIds.issue_invalid_qcm;
        }
    }
}
