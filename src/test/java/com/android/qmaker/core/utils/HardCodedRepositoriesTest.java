/*
 * Checks the hard-coded marks policy repository. It looks up the default definition by its stored
 * name and checks the policy and formatted description it returns. It also checks one other lookup
 * by id, that an unknown id gives null, and that findAll returns six definitions.
 */
package com.android.qmaker.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.android.quasatro.core.interfaces.MarksPolicyDefinition;
import com.quasatro.core.interfaces.MarksPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HardCodedRepositoriesTest {

    @Test
    public void defaultMarksPolicyIsFoundByItsStoredName() {
        Context context = RuntimeEnvironment.getApplication();
        HardCodedMarksPolicyDefinitionRepository repository = new HardCodedMarksPolicyDefinitionRepository(context);

        // The key comes from DEFAULT of a second MarksPolicyDefinition type, written fully
        // qualified so it does not clash with the imported one.
        MarksPolicyDefinition definition = repository.findById(com.quasatro.core.interfaces.MarksPolicyDefinition.DEFAULT.getDescription());

        assertEquals(MarksPolicy.ONE_PER_SUCCESS, definition.getPolicy(null));
        // The expected description is the resource text formatted with "1" as its argument.
        assertEquals(context.getString(com.android.qmaker.core.R.string.rating_policy_marks_per_success_description, "1"), definition.getDescription());
        assertEquals(MarksPolicy.ALL_OR_MINUS, repository.findById("all_or_minus").getPolicy(null));
        // An unknown id gives null rather than throwing.
        assertNull(repository.findById("unknown"));
        assertEquals(6, repository.findAll().size());
    }
}
