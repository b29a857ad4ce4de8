/*
 * Exercises UriRouter, built through its Builder, in a Robolectric application. It checks four
 * behaviours: handlers are tried on a URI, commands are dispatched from the path with their
 * arguments, ${...} placeholders are filled by a variable resolver before any handler sees the
 * URI, and the built-in PrefixLauncher and SchemeLauncher either start an activity or decline.
 * Started activities are observed through the application's shadow, so each test can tell whether
 * routing ended inside the app or with an outgoing view intent.
 */
package events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import codec.ValueDecoder;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UriRouterTest {

    @Test
    public void commandUriRunsTheNamedCommandWithItsArguments() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        UriRouter router = new UriRouter.Builder()
                .addHandler((context, uri, intent) -> {
                    // The handler accepts only the commands authority and clears the intent's
                    // action and data; for this URI the test then expects no started activity.
                    if (!"commands".equals(uri.getAuthority()))
                        return false;
                    intent.setAction(null);
                    intent.setData(null);
                    return true;
                })
                .addCommand("updatePref", command -> {
                    received.add(command.getArgument(0));
                    received.add(command.getArgumentOrDefault(1, "none"));
                    received.add(command.getArgumentOrDefault(2, "none"));
                })
                .build();

        assertTrue(router.open(app, "qcmmaker://commands/updatePref/store/key"));
        assertEquals(List.of("store", "key", "none"), received);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void placeholdersAreResolvedBeforeRouting() {
        Application app = RuntimeEnvironment.getApplication();
        List<Uri> routed = new ArrayList<>();
        UriRouter router = new UriRouter.Builder()
                .addHandler((context, uri, intent) -> routed.add(uri))
                .setVariableResolver(new ValueDecoder<String, String>() {
                    @Override
                    public String decode(String key) {
                        // Only app.language resolves, to fr; any other key gives null.
                        return "app.language".equals(key) ? "fr" : null;
                    }
                })
                .build();

        // The resolver turns ${app.language} into fr, so the handler receives read-me-fr.md; since
        // the intent was left alone, an ACTION_VIEW activity is started afterwards.
        assertTrue(router.open(app, "https://docs.example/read-me-${app.language}.md"));
        assertEquals("https://docs.example/read-me-fr.md", routed.get(0).toString());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
    }

    @Test
    public void prefixLauncherStartsTheNamedActivityWithItsData() {
        Application app = RuntimeEnvironment.getApplication();
        UriRouter router = new UriRouter.Builder()
                .addHandler(new UriRouter.PrefixLauncher("qcmmakerpro://activities/", app))
                .build();

        // tryRoute takes a parsed Uri and a null intent. The asserts show the class name taken
        // from the path after the prefix, intent_data becoming the intent's data, and the
        // remaining parameter, tab, carried as a string extra.
        assertTrue(router.tryRoute(app, Uri.parse("qcmmakerpro://activities/MarkdownActivity?intent_data=https://docs.example/a.md&tab=2"), null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.solrozo.qcm.activities.MarkdownActivity", started.getComponent().getClassName());
        assertEquals("https://docs.example/a.md", started.getDataString());
        assertEquals("2", started.getStringExtra("tab"));
    }

    @Test
    public void unknownActivityOrSchemeIsNotRouted() {
        Application app = RuntimeEnvironment.getApplication();
        UriRouter router = new UriRouter.Builder()
                .addHandler(new UriRouter.PrefixLauncher("qcmmakerpro://activities/", app))
                .addHandler(new UriRouter.SchemeLauncher("qcmmaker", "uri_launcher"))
                .build();

        // A class name that does not exist under the prefix is not routed, and this qcmmaker URI
        // with the reader authority is accepted by neither launcher, so tryRoute returns false for
        // both.
        assertFalse(router.tryRoute(app, Uri.parse("qcmmakerpro://activities/NoSuchActivity"), null));
        assertFalse(router.tryRoute(app, Uri.parse("qcmmaker://reader/x.qcm"), null));
    }
}
