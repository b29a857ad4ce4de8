package formats;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.utils.ToolKits;
import com.quasatro.survey.core.entities.PushOrder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the answers of a push order: the questionnaire it answers and each sheet of its copy
 * sheet.
 */
public class AnswerFormat implements PushFormat {
    public static final String NAME = "answers";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String format(PushOrder order) {
        CopySheet copySheet = order.getCopySheet();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", order.getId());
        out.put("questionnaire_id", copySheet.getQuestionnaireId());
        out.put("questionnaire_signature", copySheet.getQuestionnaireSignature());
        out.put("sheets", copySheet.getSheets());
        return ToolKits.toJson(out);
    }
}
