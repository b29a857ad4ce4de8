/*
 * Runs the survey authenticator on an identity form and records each callback in order. It checks
 * the success data when the repository names an auth URL, and a failure when it does not. Both
 * outcomes are expected to end with a finish event.
 */
package app.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.quasatro.core.utils.Bundle;
import com.quasatro.survey.core.engines.Error;
import com.quasatro.survey.core.entities.Form;
import com.quasatro.survey.core.entities.Repository;
import com.quasatro.survey.core.interfaces.Authenticator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SurveyAuthenticatorTest {

    /**
     * Callbacks may come from another thread, so events is a synchronized list. The helper polls
     * up to 100 times, idling the main looper and sleeping 20 ms each time, about two seconds in
     * all, and returns whatever was recorded by then.
     */
    static List<Object> authenticate(Repository repository, Form form) throws InterruptedException {
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        new SurveyAuthenticator(RuntimeEnvironment.getApplication()).authenticate(repository, form, new Authenticator.Callback() {
            public void onSuccess(Bundle data) {
                events.add(data);
            }

            public void onError(Error error) {
                events.add(error);
            }

            public void onFailed(Throwable error) {
                events.add(error);
            }

            public void onFinish(int state) {
                events.add("finish");
            }
        });
        for (int i = 0; i < 100 && !events.contains("finish"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return events;
    }

    /**
     * Builds a form named identity with a single field, name, set to the given value.
     */
    static Form identity(String name) {
        Form form = new Form("identity", new ArrayList<>(Collections.singletonList(new Form.Field("name", "Name", true))));
        form.getField("name").setValue(name);
        return form;
    }

    @Test
    public void identityIsWrittenUnderTheAuthUrlAndReadBack() throws Exception {
        // The auth URL is stored as an identity entry and holds a {name} placeholder that matches
        // the form's field.
        Repository repository = new Repository(null, "firebase://database/surveys/s1", null)
                .putIdentity("authUrl", "firebase://database/forms/{name}");

        List<Object> events = authenticate(repository, identity("Ada"));

        assertEquals(2, events.size());
        Bundle data = (Bundle) events.get(0);
        // The success data holds the identity values, with the name Ada, and attempt info with the
        // device time of the last attempt.
        assertEquals("Ada", ((Map) data.get("identity")).get("name"));
        assertTrue(((Map) data.get("attemptInfo")).containsKey("lastAttemptDeviceTime"));
        assertEquals("finish", events.get(1));
    }

    @Test
    public void missingAuthUrlFailsAndFinishes() throws Exception {
        // Without an auth URL, the failure arrives as a Throwable before finish.
        List<Object> events = authenticate(new Repository(null, "firebase://database/surveys/s1", null), identity("Ada"));

        assertEquals(2, events.size());
        assertTrue(events.get(0) instanceof Throwable);
        assertEquals("finish", events.get(1));
    }
}
