/*
 * Pairs display data (id, icon, title, description) with a wrapped policy definition so it can be
 * offered as a selectable option. Policy creation is delegated to the wrapped definition. Writing
 * stores only the wrapped definition's description, not this item's own fields.
 */
package app.util;

import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.interfaces.MarksPolicy;
import com.quasatro.core.interfaces.MarksPolicyDefinition;

import app.io.ValueWriter;

import java.io.IOException;

public class PolicyOptionItem implements com.android.quasatro.core.interfaces.MarksPolicyDefinition {
    String id;
    String iconUri;
    String description;
    String title;
    MarksPolicyDefinition policyDefinition;

    public PolicyOptionItem(String id, String iconUri, String title, String description, MarksPolicyDefinition policyDefinition){
        this.description = description;
        this.id = id;
        this.title = title;
        this.iconUri = iconUri;
        this.policyDefinition = policyDefinition;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIconUri() {
        return iconUri;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public MarksPolicy getPolicy(Questionnaire questionnaire) {
        // The questionnaire is passed unchanged to the wrapped definition, which builds the actual
        // policy.
        return policyDefinition.getPolicy(questionnaire);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean write(ValueWriter writer) throws IOException{
        // Serializes the wrapped definition's description rather than this item's description
        // field, writing null when it has none.
        writer.writeString(policyDefinition.getDescription() == null? null : String.valueOf(policyDefinition.getDescription()));
        // Always reports success once the string is written; a writer failure surfaces as an
        // IOException instead.
        return true;
    }
}
