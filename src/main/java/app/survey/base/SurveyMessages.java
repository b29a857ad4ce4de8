package app.survey.base;

import com.quasatro.core.utils.PayLoad;

/**
 * Ids of the texts a survey result display asks for. The PayLoad holds the Survey.Result, the push
 * responses so far and the orders still pending.
 */
public final class SurveyMessages {
    public static final int PUBLISHING = 0;
    public static final int PUBLISHING_PROGRESS = 3;
    public static final int TITLE_PUBLISHED = 20;
    public static final int MESSAGE_PUBLISHED = 21;
    public static final int ACTION_OK = 22;
    public static final int ACTION_NEW_ATTEMPT = 23;
    public static final int ACTION_QUIT = 24;
    public static final int ACTION_SHOW_CORRECTION = 25;
    public static final int ACTION_HIDE_CORRECTION = 26;

    private SurveyMessages() {
    }

    public interface Provider {
        /**
         * The text for that id, or null to leave it (and its button) out.
         */
        String getMessage(int id, PayLoad payLoad);
    }
}
