package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.junit.runners.model.InitializationError;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of the start, as Android does it: the application comes from the manifest (Robolectric creates it,
 * after the manifest's content providers, see DeviceRunner),
 * the launcher activity (or the one that the manifest resolves for START_ACTION / START_DATA / START_TYPE /
 * START_EXTRAS=k=v,k2=v2) is launched, each activity that it starts is followed (START_HOPS, default 4; each screen is
 * given START_WAIT seconds, default 30, to move on), and the
 * texts of each screen's visible views, and the toasts it showed, are printed. While the manifest's application class
 * is not in the build, a plain Application stands in and the start says so.
 */
@RunWith(Start.Host.class)
public class Start {
    static final String APPLICATION = "com.solrozo.qcm.engines.QcmMaker";

    public static class Host extends DeviceRunner {
        public Host(Class<?> test) throws InitializationError {
            super(inBuild() ? test : Standin.class);
        }

        @Override
        protected boolean installsContentProviders() {
            return inBuild();
        }

        static Boolean inBuild;

        static synchronized boolean inBuild() {
            if (inBuild == null) {
                try {
                    Class.forName(APPLICATION, false, Start.class.getClassLoader());
                    inBuild = true;
                } catch (ClassNotFoundException e) {
                    System.out.println("application " + APPLICATION + " is not in the build (README: files still out)");
                    inBuild = false;
                }
            }
            return inBuild;
        }
    }

    @Config(application = Standin.App.class)
    public static class Standin extends Start {
        public static class App extends Application {
        }
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent intent = firstIntent(app);
        int hops = Integer.parseInt(env("START_HOPS", "4"));
        for (int i = 0; intent != null && i < hops; i++) {
            Activity activity = launch(app, intent);
            if (activity == null) return;
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) intent = shadowOf(app).getNextStartedActivity();
        }
    }

    static Intent firstIntent(Application app) {
        String action = System.getenv("START_ACTION"), data = System.getenv("START_DATA"), type = System.getenv("START_TYPE");
        Intent intent = new Intent(action != null ? action : Intent.ACTION_MAIN);
        if (action == null && data == null && type == null) intent.addCategory(Intent.CATEGORY_LAUNCHER);
        else intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (data != null || type != null) intent.setDataAndType(data != null ? Uri.parse(data) : null, type);
        for (String kv : env("START_EXTRAS", "").split(",")) {
            int eq = kv.indexOf('=');
            if (eq > 0) intent.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
        }
        intent.setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            System.out.println("no activity of the manifest resolves " + intent);
            return null;
        }
        return intent.setComponent(new ComponentName(app, info.activityInfo.name));
    }

    static Activity launch(Application app, Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : String.valueOf(intent);
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("screen " + name + " is not in the build (README: files still out)");
            return null;
        }
        int toasts = ShadowToast.shownToastCount();
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // The application works on its own threads too: the main looper is run in steps until the screen moves on or
        // START_WAIT seconds (default 30) have passed.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(env("START_WAIT", "30"));
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        } while (System.currentTimeMillis() < end && !activity.isFinishing()
                && shadowOf(activity).peekNextStartedActivity() == null && shadowOf(app).peekNextStartedActivity() == null);
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("screen " + name + (activity.isFinishing() ? " (finished)" : "") + ": " + texts);
        if (ShadowToast.shownToastCount() > toasts)
            System.out.println("toasts shown: " + (ShadowToast.shownToastCount() - toasts) + ", the latest: " + ShadowToast.getTextOfLatestToast());
        return activity;
    }

    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    static String env(String name, String fallback) {
        String v = System.getenv(name);
        return v != null ? v : fallback;
    }
}
