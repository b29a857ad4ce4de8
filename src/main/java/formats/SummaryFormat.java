/*
 * Serializes a push order's copy sheet into a flat JSON object of result fields. The sheets
 * themselves are replaced by sheet_count, so this output is much smaller than the answers format.
 */
package formats;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.utils.ToolKits;
import com.quasatro.survey.core.entities.PushOrder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the outcome of a push order without its answers: score, time spent, state and dates.
 */
public class SummaryFormat implements PushFormat {
    public static final String NAME = "summary";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String format(PushOrder order) {
        CopySheet copySheet = order.getCopySheet();
        // A LinkedHashMap keeps the keys in the order they are put, so the JSON writer receives
        // the fields in this order.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", order.getId());
        out.put("questionnaire_id", copySheet.getQuestionnaireId());
        out.put("score", copySheet.getScore());
        out.put("elapsed_time", copySheet.getElapsedTime());
        out.put("state", copySheet.getState());
        out.put("created_at", copySheet.getCreatedAtMillisec());
        out.put("sheet_count", copySheet.getSheetCount());
        return ToolKits.toJson(out);
    }
}
