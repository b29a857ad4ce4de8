/*
 * Builds and launches Android intents that share text, compose an email, send an SMS or open
 * social-network share pages for this app's store listing, and shares a QPackage on a worker
 * thread. Every method is static; the only shared state is two string constants that the
 * social-share methods join with the caller's package name. Most launchers catch exceptions and
 * report failure through a boolean or a toast. The QPackage overload does its work off the calling
 * thread and posts its callbacks back to the thread that called it.
 */
package com.solrozo.qcm.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.android.quasatro.core.interfaces.Callback;
import com.android.qmaker.core.utils.BuildTools;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.managers.QPackageFeatureManager;
import com.quasatro.core.io.QPackage;

public class ShareHelper {

    /**
     * Store-listing prefix; the caller's package name is appended to it to form this app's listing
     * address, which the social methods embed as a query value.
     */
    static String APP_URL = "https://play.google.com/store/apps/details?id=";
    static String TEXT_TITLE = "Télécharge l'App Mobile Pharmacy CI, c'est simple et utile";


    public static void sendEmail(Activity context) {
        // An empty recipient yields a bare "mailto:" target. The message is an empty string rather
        // than null, so "&body=" is still appended.
        sendEmail(context, "", "Application Pharmacie CI", "");
    }

    /**
     * Partage un texte à partir de ressources
     *
     * @param context           Le contexte
     */
    public static void share(Context context, int chooseTitleResId, int titleResId, int subjectResId, int textResId) {
        // A resource id of 0 or less counts as absent and becomes null, which the overload below
        // then skips when adding extras.
        String title = chooseTitleResId > 0? context.getString(chooseTitleResId) : null;
        String intentTitle = titleResId > 0? context.getString(titleResId) : null;
        String subject = subjectResId > 0? context.getString(subjectResId) : null;
        String text = textResId > 0? context.getString(textResId) : null;

        ShareHelper.share(context, title, intentTitle, subject, text);
    }

    /**
     * Partage un texte
     *
     * @param context       Contexte qui initie le partage
     * @param chooserTitle  Le titre de la boite de dialogue
     * @param title         Le titre du partage
     * @param subject       La description du partage
     * @param text          Le texte à partager
     */
    public static void share(Context context, String chooserTitle, String title, String subject,  String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Each extra is added only when non-null, so the receiving app sees no key rather than a
        // null value.
        if (title != null)
            shareIntent.putExtra(Intent.EXTRA_TITLE, title);
        if (subject != null)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null)
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            // A null chooser title becomes an empty string. ActivityNotFoundException is caught
            // before the general Exception so that it gets its own message.
            context.startActivity(Intent.createChooser(shareIntent, chooserTitle == null ? "" : chooserTitle));

        } catch (ActivityNotFoundException notFoundException) {
            Toast.makeText(context, R.string.message_error_no_app_found_to_handle_operation, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, R.string.message_something_gone_wrong, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Send email to
     */
    public static void sendEmail(Activity activity, String to, String subject, String message) {

        StringBuilder uri_string_b = new StringBuilder("mailto:");
        // The recipient is percent-encoded so that characters such as spaces or '&' stay inside
        // the address part of the URI.
        uri_string_b.append(Uri.encode(to));

        // The body is added only when a subject exists because it is joined with "&", which
        // follows "?subject=". For example, to "x", subject "Hi" and message "a b" give
        // "mailto:x?subject=Hi&body=a%20b".
        if (subject != null) {
            uri_string_b.append("?subject=" + Uri.encode(subject));
            if (message != null)
                uri_string_b.append("&body=" + Uri.encode(message));
        }

        String uri_string = uri_string_b.toString();

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri_string));

        activity.startActivity(emailIntent);
    }


    public static boolean sendSms(Context context, String phoneNumber, String message) {
        try {
            // The same PendingIntent, which broadcasts the "smsSend" action with request code 0,
            // is passed as both the sent and the delivery callback. Any exception, including a
            // SecurityException when permission is missing, makes the method return false.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("smsSend"), PendingIntent.FLAG_UPDATE_CURRENT);
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(phoneNumber, null, message, pendingIntent, pendingIntent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean shareFacebook(Activity activity) {
        try {
            // Opens the share page for the store listing in whatever app handles ACTION_VIEW. The
            // method returns false if launching throws.
            String url = "https://www.facebook.com/share.php?u=" + APP_URL + activity.getPackageName();
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(facebookIntent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean shareTwitter(Activity activity) {
        try {
            String url = "https://twitter.com/intent/tweet?text=" + TEXT_TITLE + "&url=" + APP_URL + activity.getPackageName();
            Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(twitterIntent);
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    public static boolean shareGooglePlus(Activity activity) {
        try {
            String url = "https://plus.google.com/share?url=" + APP_URL + activity.getPackageName();
            Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(twitterIntent);
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    public static boolean shareGPlus(Activity activity) {
        try {
            String url = "https://plusone.google.com/_/+1confirm?title=" + TEXT_TITLE + "&url=" + APP_URL + activity.getPackageName();
            Intent googlePlusIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(googlePlusIntent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the sharer's own result, or false if it throws.
     */
    public static boolean shareApplicationPackage() {
        try {
            return QcmMaker.sharer().shareApplication();
        } catch (Exception e) {
            return false;
        }
    }

    public static Thread share(final QPackage qPackage, final Callback<QPackage> promise) {
        // The no-argument Handler binds to the caller's Looper, so this must be called on a thread
        // that has one, or it throws before the worker starts. Callbacks posted through it run on
        // that thread, not on the worker.
        final Handler handler = new Handler();
        Thread thread = new Thread() {
            @Override
            public void run() {
                Runnable runnable;
                try {
                    // Features are set up before the share itself. An exception from either step
                    // leads to the error path, and then onSuccess is never called.
                    QPackageFeatureManager.setUpUsedFeatures(QcmMaker.sharer().getApplicationContext(), qPackage);
                    QcmMaker.sharer().share(qPackage);
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            promise.onSuccess(qPackage);
                            promise.onComplete(true);
                        }
                    };
                } catch (final Exception e) {
                    try {
                        // After a failure the package is checked. If the check passes, the
                        // original exception is reported; if it throws CheckupException, that
                        // exception is reported instead.
                        BuildTools.checkup(qPackage);
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                promise.onError(e);
                                promise.onComplete(false);
                            }
                        };
                    } catch (final BuildTools.CheckupException ee) {
                        ee.printStackTrace();
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                promise.onError(ee);
                                promise.onComplete(false);
                            }
                        };
                    }
                }
                // Exactly one runnable is posted, so either onSuccess or onError runs, followed by
                // a single onComplete with the matching flag.
                handler.post(runnable);

            }

        };
        thread.start();
        // The thread is already started when it is returned, so callers can join or interrupt it
        // but not configure it first.
        return thread;
    }
}
