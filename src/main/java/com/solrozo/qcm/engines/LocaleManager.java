package com.solrozo.qcm.engines;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies a language to the application resources or to one activity.
 */
public class LocaleManager {
    static LocaleManager instance;
    final Context context;

    LocaleManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized LocaleManager getInstance(Context context) {
        if (instance == null)
            instance = new LocaleManager(context);
        return instance;
    }

    /**
     * The resources of the context as they read in the given locale; the context keeps its own.
     */
    public static Resources getLocalizedResources(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getResources();
    }

    /**
     * Applies the language to the application resources; asDefault also makes it the default
     * locale of the process.
     */
    public Configuration setLanguage(String language, boolean asDefault) {
        Locale locale = new Locale(language);
        if (asDefault)
            Locale.setDefault(locale);
        return update(context.getResources(), locale);
    }

    public Configuration apply(Activity activity, String language) {
        return update(activity.getResources(), new Locale(language));
    }

    private static Configuration update(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return configuration;
    }
}
