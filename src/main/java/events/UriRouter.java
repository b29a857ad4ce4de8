package events;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import codec.ValueDecoder;

/**
 * Routes a URI to the first handler that accepts it. A handler either does the work itself and
 * clears the intent (action, data, component), or leaves in it the activity to start. A URI of
 * authority "commands" runs the command named by its first path segment, the other segments being
 * its arguments. Placeholders ${key} are replaced through the variable resolver.
 */
public class UriRouter {
    public static final String AUTHORITY_COMMANDS = "commands";
    static final Pattern VARIABLE = Pattern.compile("\\$\\{([\\w.]*)\\}");

    final List<UriHandler> handlers = new ArrayList<>();
    final Map<String, Command.Executor> commands = new LinkedHashMap<>();
    ValueDecoder variableResolver;

    public interface UriHandler {
        boolean handle(Context context, Uri uri, Intent intent);
    }

    public static class Command {
        final String name;
        final String[] arguments;

        public Command(String name, String... arguments) {
            this.name = name;
            this.arguments = arguments != null ? arguments : new String[0];
        }

        public String getName() {
            return name;
        }

        public String[] getArguments() {
            return arguments;
        }

        public String getArgument(int index) {
            return getArgumentOrDefault(index, null);
        }

        public String getArgumentOrDefault(int index, String defaultValue) {
            return index >= 0 && index < arguments.length && arguments[index] != null ? arguments[index] : defaultValue;
        }

        public interface Executor {
            void execute(Command command);
        }
    }

    /**
     * Launches, with the URI as data, the intent that the routed intent carries under the given extra.
     */
    public static class SchemeLauncher implements UriHandler {
        final String scheme;
        final String extraName;

        public SchemeLauncher(String scheme, String extraName) {
            this.scheme = scheme;
            this.extraName = extraName;
        }

        @Override
        public boolean handle(Context context, Uri uri, Intent intent) {
            if (!scheme.equals(uri.getScheme()) || !intent.hasExtra(extraName))
                return false;
            Parcelable launcher = intent.getParcelableExtra(extraName);
            if (!(launcher instanceof Intent))
                return false;
            Intent target = new Intent((Intent) launcher);
            target.setData(uri);
            intent.setAction(target.getAction());
            intent.setData(uri);
            intent.setComponent(target.getComponent());
            intent.replaceExtras(target.getExtras());
            return true;
        }
    }

    /**
     * Starts the activity of this application named after the prefix: prefix/SimpleName?query. The
     * query parameter intent_data becomes the data of the intent, the other ones string extras.
     */
    public static class PrefixLauncher implements UriHandler {
        final String prefix;
        final Context context;

        public PrefixLauncher(String prefix, Context context) {
            this.prefix = prefix;
            this.context = context;
        }

        @Override
        public boolean handle(Context context, Uri uri, Intent intent) {
            String text = uri.toString();
            if (!text.startsWith(prefix))
                return false;
            String name = text.substring(prefix.length());
            int end = name.indexOf('?');
            if (end >= 0)
                name = name.substring(0, end);
            if (name.endsWith("/"))
                name = name.substring(0, name.length() - 1);
            String className = findActivity(name);
            if (className == null)
                return false;
            intent.setAction(null);
            intent.setData(null);
            intent.setClassName(this.context.getPackageName(), className);
            for (String key : uri.getQueryParameterNames()) {
                String value = uri.getQueryParameter(key);
                if ("intent_data".equals(key))
                    intent.setData(Uri.parse(value));
                else
                    intent.putExtra(key, value);
            }
            return true;
        }

        String findActivity(String name) {
            if (TextUtils.isEmpty(name))
                return null;
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                if (info.activities != null) {
                    for (ActivityInfo activity : info.activities) {
                        if (activity.name.equals(name) || activity.name.endsWith("." + name))
                            return activity.name;
                    }
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            return null;
        }
    }

    public static class Builder {
        final UriRouter router = new UriRouter();

        public Builder addHandler(UriHandler handler) {
            router.handlers.add(handler);
            return this;
        }

        public Builder addCommand(String name, Command.Executor executor) {
            router.commands.put(name, executor);
            return this;
        }

        public Builder setVariableResolver(ValueDecoder resolver) {
            router.variableResolver = resolver;
            return this;
        }

        public UriRouter build() {
            return router;
        }
    }

    public String resolve(String text) {
        if (text == null || variableResolver == null)
            return text;
        Matcher matcher = VARIABLE.matcher(text);
        StringBuilder builder = new StringBuilder();
        while (matcher.find()) {
            Object value = variableResolver.decode(matcher.group(1));
            matcher.appendReplacement(builder, Matcher.quoteReplacement(value != null ? value.toString() : ""));
        }
        matcher.appendTail(builder);
        return builder.toString();
    }

    /**
     * Routes the data of the activity's intent, with its extras.
     */
    public boolean handle(Activity activity) {
        return activity.getIntent() != null && tryRouteIntent(activity, activity.getIntent());
    }

    public boolean tryRouteIntent(Context context, Intent intent) {
        return intent != null && intent.getData() != null && tryRoute(context, intent.getData(), intent.getExtras());
    }

    public boolean tryRoute(Context context, Uri uri, Bundle extras) {
        if (uri == null)
            return false;
        uri = Uri.parse(resolve(uri.toString()));
        if (AUTHORITY_COMMANDS.equals(uri.getAuthority()))
            execute(uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (extras != null)
            intent.putExtras(extras);
        for (UriHandler handler : handlers) {
            if (handler.handle(context, uri, intent)) {
                if (intent.getComponent() != null || (intent.getAction() != null && intent.getData() != null && !viewsHere(context, uri, intent)))
                    start(context, intent);
                return true;
            }
        }
        return false;
    }

    boolean execute(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments == null || segments.isEmpty())
            return false;
        Command.Executor executor = commands.get(segments.get(0));
        if (executor == null)
            return false;
        String[] arguments = segments.subList(1, segments.size()).toArray(new String[0]);
        executor.execute(new Command(segments.get(0), arguments));
        return true;
    }

    /**
     * The intent is still the VIEW of the routed URI and this application takes it: started, it
     * would come back to be routed again.
     */
    static boolean viewsHere(Context context, Uri uri, Intent intent) {
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || !uri.equals(intent.getData()))
            return false;
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        return info != null && info.activityInfo != null && context.getPackageName().equals(info.activityInfo.packageName);
    }

    static void start(Context context, Intent intent) {
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Routes the URI; one that no handler takes is viewed by whatever activity the system finds.
     */
    public boolean open(Context context, String uri) {
        if (TextUtils.isEmpty(uri))
            return false;
        Uri parsed = Uri.parse(resolve(uri));
        if (tryRoute(context, parsed, null))
            return true;
        try {
            start(context, new Intent(Intent.ACTION_VIEW, parsed));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public boolean route(Context context, String uri) {
        return open(context, uri);
    }

    public boolean openLink(Context context, String uri) {
        return open(context, uri);
    }
}
