/*
 * Resolves "${...}" placeholders in text to runtime values. interpretCharSequence finds each
 * placeholder, strips the braces and passes the key to decode. decode picks a sub-decoder by the
 * key's prefix (os., app., prefs. or user.) and turns its result into a string. The sub-decoders
 * read device settings, fixed app values and user state from QcmMaker's trial and licence
 * managers, Analytics and FeedbackManager.
 */
package com.solrozo.qcm.engines;

import android.os.Build;
import android.text.TextUtils;

import app.engine.FeedbackManager;
import com.solrozo.qcm.utils.Analytics;

import istat.android.base.interfaces.Decoder;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class VariableDecoder implements Decoder<String, String> {


    @Override
    public String decode(String s) {

        if (QcmMaker.getInstance() == null)
            return null;
        if (TextUtils.isEmpty(s))
            return null;

        // Each branch strips its prefix and appends "", so a known prefix with an unknown key
        // yields the text "null" rather than null. Only a missing QcmMaker instance, an empty key
        // or an unknown prefix return null. Example: "app.version_name" becomes "version_name",
        // which gives "1.1.7".
        if (s.startsWith("os."))
            return decodeOsVariable(s.replaceFirst("os\\.", "")) + "";
        else if (s.startsWith("app."))
            return decodeAppVariable(s.replaceFirst("app\\.", "")) + "";
        else if (s.startsWith("prefs."))
            return decodePreferenceVariable(s.replaceFirst("prefs\\.", "")) + "";
        else if (s.startsWith("user."))
            return decodeUserVariable(s.replaceFirst("user\\.", "")) + "";
        else
            return null;
    }

    private Object decodeUserVariable(String s) {

        // Analytics and FeedbackManager are fetched before the switch, so they are obtained even
        // for keys that use neither, such as trial_id.
        Analytics analytics = Analytics.getInstance(QcmMaker.getInstance2());
        FeedbackManager feedbackManager = QcmMaker.getFeedbackManager();
        switch (s) {
            case "trial_id":
                return QcmMaker.getInstance().getTrialManager().getInstanceId();
            case "trial_expired":
                return QcmMaker.getInstance().getTrialManager().isTrialExpired();
            case "has_licence":
                return QcmMaker.getInstance().getLicenceManager().hasActivationLicence();
            case "licence_type":
                return QcmMaker.getInstance().getLicenceManager().getActivationLicenceType();
            case "licence_sku":
                return QcmMaker.getInstance().getLicenceManager().getActivationLicenceSku();
            case "play_session_count":
                return analytics.getTotalPlaySessionCount();
            case "last_communication_at":
                return analytics.getLastCommunicationTime();

            case "max_question_per_creation":
                return analytics.getMaxQuestionPerCreationCount();
            case "build_count":
                return analytics.getTotalQPBuildCount();
            case "creation_count":
                return analytics.getTotalQPCreatedCount();
            case "qp_play_count":
                return analytics.getTotalQPlayedCount();
            case "qna_edited_count":
                return analytics.getTotalQuestionInEditionCount();

            case "is_player":
                return feedbackManager.isItPlayer();
            case "is_liker":
                return feedbackManager.isAppLiker();
            case "is_ratter":
                return feedbackManager.isGoogleVoter();
            case "is_creator":
                return feedbackManager.isItCreator();
            case "is_fb_liker":
                return feedbackManager.isFacebookLiker();
            case "is_fbg_member":
                return feedbackManager.isFacebookGroupMember();


            case "last_feedback":
                return feedbackManager.getLastFeedbackType();
            case "use_level":
                return feedbackManager.getUseLevel();
            case "has_both_dist":
                return QcmMaker.hasSiblingDistribution();

            default:
                return null;

        }
    }

    /**
     * Answers the same two keys as decodeOsVariable with the same values.
     */
    private Object decodePreferenceVariable(String s) {

        switch (s) {
            case "api":
                return Build.VERSION.SDK_INT;
            case "language":
                return Locale.getDefault().getLanguage();
            default:
                return null;
        }

    }

    private Object decodeAppVariable(String s) {

        switch (s) {
            case "version_code":
                return 23;
            case "version_name":
                return "1.1.7";
            case "language":
                return QcmMaker.getInstance().getCurrentLocale().getLanguage();

            default:
                return null;
        }
    }


    private Object decodeOsVariable(String s) {
        switch (s) {
            case "api":
                return Build.VERSION.SDK_INT;
            case "language":
                return Locale.getDefault().getLanguage();
            default:
                return null;
        }
    }

    /**
     * The matcher scans the original text while replacements build a new string. String.replace
     * swaps every occurrence of a token, so a later find of the same placeholder changes nothing.
     * Example: "API ${os.api}" on API level 30 gives key "os.api" and the result "API 30".
     */
    public String interpretCharSequence(CharSequence sequence) {

        String source = null;
        if (sequence != null)
            source = sequence.toString();

        if (istat.android.base.tools.TextUtils.isEmpty(source))
            return source;

        // Matches "${", then any run of word characters and dots, then "}", so "${user.is_player}"
        // matches but "${a-b}" does not.
        Pattern pattern = Pattern.compile("\\$\\{[\\w\\.]*\\}");

        Matcher matcher = pattern.matcher(source);

        String tmp;
        while (matcher.find()) {
            tmp = matcher.group();
            try {
                // When decode returns null, String.replace throws a NullPointerException. The
                // catch logs it, and the placeholder, such as "${}" or "${foo.bar}", stays in the
                // text.
                source = source.replace(tmp, decode(tmp.replaceAll("^(\\$\\{)|(\\}$)", "")));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return source;
    }
}
