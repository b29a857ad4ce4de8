/*
 * Reads tagged views into a request source, validates it against a name rule, turns it into a User
 * and binds values back into views. Views are matched by their tags, so the form helper tags its
 * text field and its switch with the keys that the values use.
 */
package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.android.quasatro.core.entities.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormValidatorTest {

    private LinearLayout form(String name, boolean exposed) {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout root = new LinearLayout(context);
        EditText nameView = new EditText(context);
        nameView.setTag("name");
        nameView.setText(name);
        Switch exposedView = new Switch(context);
        exposedView.setTag("exposed");
        exposedView.setChecked(exposed);
        root.addView(nameView);
        root.addView(exposedView);
        return root;
    }

    private FormValidator nameRule() {
        FormValidator validator = new FormValidator();
        // Each repetition of the group must contain a non-whitespace character, so {4,} demands at
        // least four of them. "Ada Lovelace" has eleven and passes; "ab c" has three and fails.
        validator.addRule("name", "(.*[\\S].*){4,}", "too short");
        return validator;
    }

    @Test
    public void profileFormIsReadAndTurnedIntoUser() throws Exception {
        LinearLayout root = form("Ada Lovelace", false);
        RequestSource values = Validators.validatorForClass(User.class).setOptions(UserRequest.DEFAULT_OPTIONS).fromView(root);

        assertFalse(nameRule().validate(values, root).hasErrors());
        // toObject builds the User from the values read from the views, so the name text and the
        // unchecked switch end up in its fields.
        User user = (User) values.toObject(User.class);
        assertEquals("Ada Lovelace", user.getName());
        assertFalse(user.isExposed());
    }

    @Test
    public void shortNameFailsTheRule() {
        LinearLayout root = form("ab c", true);
        RequestSource values = Validators.validatorForClass(User.class).fromView(root);

        assertTrue(nameRule().validate(values, root).hasErrors());
    }

    @Test
    public void missingFieldFailsTheRule() {
        RequestSource values = Validators.validatorForClass(User.class).fromView(new LinearLayout(RuntimeEnvironment.getApplication()));

        // With an empty layout there is no name value, and the rule counts that as an error even
        // when validated with a null root.
        assertTrue(nameRule().validate(values, null).hasErrors());
    }

    @Test
    public void userValuesAreShownInTaggedViews() {
        User user = new User();
        RequestSource values = RequestSource.fromObject(user);
        values.put("name", "Grace");
        LinearLayout root = form("", false);

        // bindTo writes the source's values into the views whose tags match, replacing the empty
        // name. The switch takes the fresh User's own exposed value.
        Validators.ruleOf(values).bindTo(root);

        assertEquals("Grace", ((EditText) root.findViewWithTag("name")).getText().toString());
        assertEquals(user.isExposed(), ((Switch) root.findViewWithTag("exposed")).isChecked());
    }
}
