/*
 * Searches a questionnaire's qcms for a case-insensitive substring and turns the hits into search
 * suggestion rows. loadResults checks each qcm's question label, then its propositions, then its
 * comments. It keeps the qcm once, at its first hit, and stores in matchKinds which entity
 * matched, keyed by the qcm's position in the results. loadRowValues reads that kind back for the
 * same position to build three values: a title with the qcm number and the matched part, the
 * matched label with the query in bold, and the question's image. getAdapter binds these values to
 * the suggestion layout.
 */
package app.qcm.ui;

import suggest.ColumnSuggestionAdapter;
import suggest.SuggestionAdapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.core.QuasatroApp;
import app.events2.ImageLoader;
import app.util2.StringUtils;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QcmFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ui.decor.SearchViewHelper;

public abstract class QcmSearchAdapter extends SearchViewHelper.AbstractSuggestionProvider implements SearchViewHelper.SearchConfig {
    Questionnaire questionnaire;
    ImageLoader imageLoader;
    Context context;
    /**
     * Holds the last query given to loadRowValues, and is empty until then.
     */
    String query = "";
    // result position -> where the match was found: 0 question, 1 comment, n >= 2 proposition n - 2,
    // n < 0 comment -n - 1
    HashMap<Integer, Integer> matchKinds = new HashMap<>();

    public QcmSearchAdapter(Context context, Questionnaire questionnaire, ImageLoader imageLoader) {
        this.questionnaire = questionnaire;
        this.context = context;
        this.imageLoader = imageLoader;
    }

    /**
     * Takes the questionnaire from the file and builds an image loader from that same file.
     */
    public QcmSearchAdapter(Context context, QcmFile qcmFile) {
        this(context, qcmFile.getQuestionnaire(), QuasatroApp.createFileImageLoader(qcmFile));
    }

    /**
     * Wraps the first occurrence of word at or after index in bold and a span, keeping the text's
     * own casing. Both sides are lowercased, so the match ignores case, and text without a match
     * comes back unchanged.
     */
    private String highlight(String text, String word, int index) {
        // The offset is found in the lowercased text but cut from the original text. For text
        // "Paris", word "ar" and index 0, start is 1 and end is 3, giving "P", then the marked
        // "ar", then "is".
        int start = text.toLowerCase().indexOf(word.toLowerCase(), index);
        int end;

        if (start < 0) {
            return text;
        }

        end = start + word.length();

        String prefix = text.substring(0, start);
        String suffix = text.substring(end);

        return prefix + "<span style='background-color: #11FFFF00'><b>" + text.substring(start, end) + "</b></span>" + suffix;
    }

    @Override
    public SuggestionAdapter getAdapter() {
        // The order must match getColumns, so title, description and picture go to these three
        // views in turn.
        int[] to = new int[]{ViewIds.title, ViewIds.description, ViewIds.picture};

        ColumnSuggestionAdapter adapter = new ColumnSuggestionAdapter(context, LayoutIds.suggestionItem, null, getColumns(), to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            @Override
            public void bindImageView(ImageView imageView, String s) {
                // An empty URI, or having no image loader, hides the picture instead of binding
                // it.
                if (StringUtils.isEmpty(s))
                    imageView.setVisibility(View.GONE);
                else {
                    if (imageLoader != null) {
                        imageView.setVisibility(View.VISIBLE);
                        imageLoader.displayImage(s, imageView);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void bindTextView(TextView textView, String s) {
                textView.setVisibility(StringUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
                // The text is parsed as HTML so the span and bold tags added by highlight show as
                // styling, not as raw tags.
                textView.setText(Html.fromHtml(s));
            }
        };

        return adapter;

    }

    @Override
    public String[] getColumns() {
        return new String[]{"title", "description", "picture"};
    }

    @Override
    public SearchViewHelper.SuggestionFiller getCursorSource() {
        return this;
    }

    @Override
    public boolean isSelectable(String id) {
        // No suggestion can be selected, and none is enabled either, whatever its id.
        return false;
    }

    @Override
    public boolean isEnabled(String id) {
        return false;
    }

    @Override
    protected Object[] loadRowValues(int position, List rows, String qry) {
        this.query = qry;
        if (rows != null && !rows.isEmpty()) {
            // The qcm number is its 1-based place in the whole questionnaire, not in the result
            // list, so the third qcm shows as prefix 3 /.
            String matchInfo = context.getString(StringIds.qcmNumberPrefix) + " " + (questionnaire.getQcms().indexOf((rows.get(position))) + 1) + " / ";
            String matchedText = ((Qcm) rows.get(position)).getQuestion() != null ? ((Qcm) rows.get(position)).getQuestion().getLabel() : "";

            try {
                // A position with no stored kind unboxes null and throws NullPointerException. The
                // catch below then leaves the row showing the question label.
                int type = matchKinds.get(position);
                if (type == 0) {
                    matchInfo += " " + context.getString(StringIds.matchInQuestion);
                } else if (type == 1 || type < 0) {
                    matchInfo += " " + context.getString(StringIds.matchInComment);
                    // Kind 1 shows the first comment, a negative kind shows comment -type - 1.
                    matchedText = ((Qcm) rows.get(position)).getComment(type < 0 ? -type - 1 : 0).getLabel();
                } else if (type >= 2) {
                    // The proposition number is shown 1-based, so kind 2 is proposition 0 and
                    // reads (1).
                    matchInfo += " " + context.getString(StringIds.matchInProposition) + "(" + (type - 1) + ")";
                    matchedText = ((Qcm) rows.get(position)).getProposition(type - 2).getLabel();

                }
            } catch (Exception e) {
                e.printStackTrace();

            }

            return new Object[]{matchInfo, highlight(matchedText, qry, 0), ((Qcm) rows.get(position)).getQuestion() != null ? ((Qcm) rows.get(position)).getQuestion().getImageUri() : ""};
        }

        // A null or empty result list gives a single no-result row with no title and no picture.
        return new Object[]{"", context.getString(StringIds.noResult) + "...", ""};
    }

    @Override
    protected List loadResults(String query) {

        List<Qcm> qcms = new ArrayList<>();
        // The lowercasing here works on the parameter, which shadows the query field, so the field
        // is not changed.
        query = query.toLowerCase();
        for (Qcm qcm : questionnaire.getQcms()) {
            if (qcm.getQuestion() != null && qcm.getQuestion().getLabel() != null && qcm.getQuestion().getLabel().toLowerCase().contains(query)) {
                qcms.add(qcm);
                // The key is the qcm's index in the result list, which is the same position
                // loadRowValues later uses to look up the kind.
                matchKinds.put(qcms.size() - 1, 0);

            } else {
                int i = 0;
                boolean proposition = false;
                // This runs only when the question did not match. The first matching proposition
                // wins, and i also counts null entries, so kind i + 2 points at the real
                // proposition index.
                for (Qcm.QcmEntity e : qcm.getPropositions()) {
                    if (e != null && e.getLabel() != null && e.getLabel().toLowerCase().contains(query)) {
                        qcms.add(qcm);
                        matchKinds.put(qcms.size() - 1, i + 2);
                        proposition = true;
                        break;

                    }
                    i++;
                }


                i = 0;
                // Comments are searched only when no proposition matched, so each qcm appears at
                // most once in the results.
                if (!proposition && qcm.hasComment()) for (Qcm.QcmEntity e : qcm.getComments()) {
                    if (e != null && e.getLabel() != null && e.getLabel().toLowerCase().contains(query)) {
                        qcms.add(qcm);
                        // Kind is minus the comment index plus 1, so it never collides with propositions.
                        matchKinds.put(qcms.size() - 1, -(i + 1));
                        break;
                    }
                    i++;

                }


            }
        }


        return qcms;
    }

}
