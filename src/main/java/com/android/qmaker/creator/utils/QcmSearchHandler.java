/*
 * Searches the question, proposal and comment labels of a questionnaire's QCMs for a
 * case-insensitive substring and turns each hit into a three-column row (title, highlighted
 * description, picture) for a cursor-backed suggestion list. onSearch fills the result list and,
 * in foundAnSectionMap, records which section matched at each result position.
 * onCreateCursorContent later reads that map by the same position to pick the title suffix and the
 * label to show. getCursorColumns, the Object array built per row and the view ids in
 * getCursorAdapter all share one column order.
 */
package com.android.qmaker.creator.utils;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.android.qmaker.core.engines.AndroidQuasatro;
import com.android.qmaker.core.uis.utils.SearchHelper;
import com.android.qmaker.creator.R;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QcmFile;

import istat.android.base.tools.TextUtils;
import istat.android.base.utils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class QcmSearchHandler extends SearchHelper.AbstractSearchHandler<Qcm> implements SearchHelper.CursorDescriptor {

    Questionnaire questionnaire;
    Context context;
    ImageLoader imageLoader;
    String query = "";

    public QcmSearchHandler(Context context, Questionnaire questionnaire, ImageLoader imageLoader) {
        this.questionnaire = questionnaire;
        this.context = context;
        this.imageLoader = imageLoader;
    }

    /**
     * Takes the questionnaire from the file and builds an image loader tied to that file, then
     * delegates to the main constructor.
     */
    public QcmSearchHandler(Context context, QcmFile qcmFile) {
        this(context, qcmFile.getQuestionnaire(), AndroidQuasatro.newResImageLoader(qcmFile));
    }


    // result position -> section where the query was found (question, comment or proposal index + 2)
    HashMap<Integer, Integer> foundAnSectionMap = new HashMap<>();

    static final int SECTION_QUESTION = 0;
    static final int SECTION_COMMENT = 1;
    static final int SECTION_PROPOSAL_1 = 2;

    @Override
    protected List<Qcm> onSearch(String query) {
        // Each QCM is added at most once. Checks run question first, then proposals, then
        // comments, and the first matching section wins, so a QCM matching both its question and a
        // proposal is reported as a question hit.
        List<Qcm> qcms = new ArrayList<>();
        // The query is lowercased once here while each label is lowercased per check, which makes
        // the match case-insensitive.
        query = query.toLowerCase();
        for (Qcm qcm : questionnaire.getQcms()) {

            if (qcm.getQuestion() != null
                    && qcm.getQuestion().getLabel() != null
                    && qcm.getQuestion().getLabel().toLowerCase().contains(query)) {
                qcms.add(qcm);
                foundAnSectionMap.put(qcms.size() - 1, SECTION_QUESTION);
                continue;
            }


            // spn counts every proposal visited, null ones included, so the stored value stays
            // aligned with getProposition indexes. A match at proposal index 1 stores 1 + 2 = 3.
            int spn = 0;
            boolean found = false;
            for (Qcm.Proposition proposition : qcm.getPropositions()) {
                if (proposition != null && proposition.getLabel() != null && proposition.getLabel().toLowerCase().contains(query)) {
                    qcms.add(qcm);
                    found = true;
                    foundAnSectionMap.put(qcms.size() - 1, spn + SECTION_PROPOSAL_1);
                    break;
                }
                spn++;
            }

            if (found) continue;

            int sctn = 0;
            if (qcm.hasComment())
                for (Qcm.Comment comment : qcm.getComments()) {
                    if (comment != null && comment.getLabel() != null && comment.getLabel().toLowerCase().contains(query)) {
                        qcms.add(qcm);
                        found = true;
                        // A hit on any comment stores SECTION_COMMENT (1).
                        foundAnSectionMap.put(qcms.size() - 1, SECTION_COMMENT);
                        break;
                    }
                    sctn++;
                }

        }
        return qcms;
    }


    @Override
    protected Object[] onCreateCursorContent(int position, List<Qcm> zalmeRel, String query) {
        this.query = query;

        // With no results, a single placeholder row is returned. Its empty title and picture make
        // the adapter hide those views.
        if (zalmeRel == null || zalmeRel.isEmpty()) {
            return new Object[]{"", context.getString(R.string.message_error_search_no_result_found) + "...", ""};
        }

        // The page number is 1-based, so position 0 gives "… 1 / " before the section label is
        // appended.
        String title = context.getString(R.string.text_page) + " " + (position + 1) + " / ";
        String description = zalmeRel.get(position).getQuestion() != null ? zalmeRel.get(position).getQuestion().getLabel() : "";
        try {
            // Unboxing throws if no section was stored for this position. The catch then keeps the
            // question label as the description and leaves the title without a section label.
            int section = foundAnSectionMap.get(position);
            if (section == SECTION_QUESTION) {
                title += " " + context.getString(R.string.txt_question);
            } else if (section == SECTION_COMMENT) {
                title += " " + context.getString(R.string.txt_comment);
                description = zalmeRel.get(position).getComment(0).getLabel();
            } else if (section >= SECTION_PROPOSAL_1) {
                // Reverses the +2 offset: a stored 3 becomes proposal index 1, which is shown as
                // "(2)" and read with getProposition(1).
                section = section - 2;
                title += " " + context.getString(R.string.txt_proposal) + "(" + (section + 1) + ")";
                description = zalmeRel.get(position).getProposition(section).getLabel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String picture = zalmeRel.get(position).getQuestion() != null ? zalmeRel.get(position).getQuestion().getImageUri() : "";


        return new Object[]{
                title,
                computeTaggedString(description, query, 0),
                picture
        };
    }

    /**
     * Wraps only the first case-insensitive occurrence at or after start in an HTML highlight span
     * with bold text, keeping the original casing. For example, "Hello World" with "wor" gives
     * before "Hello ", match "Wor" and after "ld". Input without a match is returned unchanged.
     */
    private String computeTaggedString(String input, String textToHighlight, int start) {
        int startIndex = input.toLowerCase().indexOf(textToHighlight.toLowerCase(), start);
        if (startIndex < 0) return input;
        else {
            String formattedString = "";
            String before = input.substring(0, startIndex);
            String after = input.substring(startIndex + textToHighlight.length(), input.length());
            String match = input.substring(startIndex, startIndex + textToHighlight.length());

            formattedString = before + "<span style='background-color: #11FFFF00'><b>"
                    + (match)
                    + "</b></span>" + after;
            return formattedString;
        }


    }

    @Override
    public CursorAdapter getCursorAdapter() {
        // View ids follow the getCursorColumns order, so title, description and picture map to
        // these views in turn.
        int[] keys = {R.id.textViewTitle, R.id.textViewDescription, R.id.imageViewPicture};
        // No cursor is supplied at creation. The flag value 2 is
        // CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER.
        return new SimpleCursorAdapter(context, R.layout.layout_simple_right_icon_item, null,
                getCursorColumns(), keys, 2) {
            @Override
            public void setViewText(TextView v, String text) {

                // Empty text hides the view. Otherwise the text is rendered as HTML so that the
                // highlight span from computeTaggedString is displayed.
                v.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
                v.setText(Html.fromHtml(text));
            }

            @Override
            public void setViewImage(ImageView v, String value) {
                // The picture view is shown only when the URI is non-empty and an image loader
                // exists; otherwise it is hidden.
                if (TextUtils.isEmpty(value)) v.setVisibility(View.GONE);
                else {
                    if (imageLoader != null) {
                        v.setVisibility(View.VISIBLE);
                        imageLoader.displayImage(value, v);
                    } else v.setVisibility(View.GONE);
                }
            }

        };
    }

    /**
     * Returns false, so this query event is not consumed here.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Returns false, so text changes are not consumed here either.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public String[] getCursorColumns() {
        return new String[]{
                "title",
                "description",
                "picture"
        };
    }

    @Override
    public SearchHelper.CursorFiller getCursorFiller() {
        return this;
    }

}
