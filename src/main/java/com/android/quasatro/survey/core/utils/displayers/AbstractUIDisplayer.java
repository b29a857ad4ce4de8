/*
 * Adapts the survey result dialog to a TextProvider, whose getText takes a SurveyMessages id and a
 * payload. The provider is stored as the dialog's message provider, so the base class and
 * subclasses read the same texts.
 */
package com.android.quasatro.survey.core.utils.displayers;

import android.app.Activity;

import com.quasatro.core.utils.PayLoad;

import app.survey.base.BaseSurveyResultDialog;
import app.survey.base.SurveyMessages;

/**
 * A survey result display whose texts come from a TextProvider (the SurveyMessages ids).
 */
public abstract class AbstractUIDisplayer extends BaseSurveyResultDialog {

    public interface TextProvider extends SurveyMessages.Provider {
        String getText(int action, PayLoad payLoad);

        /**
         * Lets a TextProvider act as a SurveyMessages.Provider: the base class's getMessage calls
         * end up in getText.
         */
        @Override
        default String getMessage(int id, PayLoad payLoad) {
            return getText(id, payLoad);
        }
    }

    public void useTextProvider(TextProvider provider) {
        setMessageProvider(provider);
    }

    public TextProvider getTextProvider() {
        SurveyMessages.Provider provider = getMessageProvider();
        // A provider set some other way is wrapped in a lambda that forwards getText to its
        // getMessage, so callers always get a TextProvider.
        return provider instanceof TextProvider ? (TextProvider) provider : provider::getMessage;
    }

    public Activity getCurrentActivity() {
        return getHostActivity();
    }
}
