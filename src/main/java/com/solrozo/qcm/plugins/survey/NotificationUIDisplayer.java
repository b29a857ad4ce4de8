/*
 * Reuses the library's notification displayer unchanged, exposed from this package.
 */
package com.solrozo.qcm.plugins.survey;

public class NotificationUIDisplayer extends com.android.quasatro.survey.core.utils.displayers.NotificationUIDisplayer {

}
