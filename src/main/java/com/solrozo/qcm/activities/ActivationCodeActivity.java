/*
 * Collects a six-character activation code and reacts to it without comparing it against any
 * value. Empty input or input of the wrong length gets a warning dialog. Any input of the right
 * length shows a progress dialog for two seconds, then an "invalid activation code" message, and
 * each such submission logs an analytics event. The main-thread handler carries the delayed result
 * and is cleared when the activity is destroyed. Links in the presentation text either trigger
 * validation or open in another app.
 */
package com.solrozo.qcm.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solrozo.qcm.R;
import com.solrozo.qcm.dialogs.DialogFactory;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.Analytics;

import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;
import istat.android.base.utils.LinkMovementMethod;
import istat.android.base.utils.SoftKeyboardStateWatcher;

public class ActivationCodeActivity extends AppCompatActivity implements
        LinkMovementMethod.OnTextViewClickMovementListener,
        View.OnClickListener,
        TextView.OnEditorActionListener, SoftKeyboardStateWatcher.OnKeyboardStateChangedListener {

    /**
     * Exact length that input must have to reach the progress step; it is also formatted into both
     * warning messages as a string.
     */
    static final int LENGTH_ACTIVATION_CODE = 6;

    TextView textViewTitle;
    TextView textViewPresentation;
    EditText editTextInput;
    Button buttonValidate;
    com.istat.freedev.processor.Process activationProcess;
    ProgressDialog progressDialog;
    /**
     * Bound to the main looper so the delayed result can touch views; onDestroy clears its pending
     * callbacks.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    SoftKeyboardStateWatcher softKeyboardStateWatcher;

    /**
     * Counts length-valid submissions for the life of this activity instance and is never reset,
     * so it keeps choosing which analytics event is logged.
     */
    int debuggingFakeCodeCount = 0;
    Analytics analytics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_code);
        analytics = Analytics.getInstance(this);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewPresentation = (TextView) findViewById(R.id.textViewPresentation);
        editTextInput=(EditText)findViewById(R.id.editTextInput);
        buttonValidate= (Button) findViewById(R.id.buttonValidate);
        buttonValidate.setOnClickListener(this);
        textViewPresentation.setMovementMethod(new LinkMovementMethod(this,this));
        textViewPresentation.setText(Html.fromHtml(getString(R.string.text_enter_activation_code_invitation)));
        editTextInput.setOnEditorActionListener(this);
        // Watching starts in onStart and stops in onPause, so keyboard changes are only reported
        // while the screen is in the foreground.
        softKeyboardStateWatcher = new SoftKeyboardStateWatcher(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        softKeyboardStateWatcher.startWatching(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        softKeyboardStateWatcher.stopWatching();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending two-second result so it never shows a dialog for an activity that has
        // been destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        proceedCodeSubmission();
    }


    /**
     * Shared by the button click and the editor action. For example, "12345" has 5 characters, not
     * 6, so it gets the incomplete-code warning. "123456" has 6, so it goes on to the progress
     * dialog.
     */
    private void proceedCodeSubmission(){
        String input=editTextInput.getText().toString();
        // The keyboard is closed and focus removed before either dialog appears.
        ToolKits.Hardware.closeKeyboard(this);
        editTextInput.clearFocus();
        if(TextUtils.isEmpty(input)){
            DialogFactory.showMessage(this, R.drawable.ic_action_white_warning,
                    getString(R.string.title_empty_activation_code),
                    getString(R.string.message_empty_activation_code,String.valueOf(LENGTH_ACTIVATION_CODE))
            ) ;
        }else if(input.length()!=LENGTH_ACTIVATION_CODE){
            DialogFactory.showMessage(this, R.drawable.ic_action_white_warning,
                    getString(R.string.title_incomplete_activation_code),
                    getString(R.string.message_incomplete_activation_code,String.valueOf(LENGTH_ACTIVATION_CODE))
            ) ;

        }else{
            // The dialog is created once and reused. Pressing back while it shows cancels
            // activationProcess if it is running, then shows a "canceled" toast.
            if(progressDialog==null){
                progressDialog=new ProgressDialog(this){
                    @Override
                    public void onBackPressed() {
                        if(activationProcess!=null && activationProcess.isRunning()){
                            activationProcess.cancel();
                        }
                        Toast.makeText(getContext(), R.string.message_canceled, Toast.LENGTH_SHORT).show();
                        super.onBackPressed();
                    }
                };
            }else{
                // A dialog still showing from an earlier submission is dismissed before being
                // shown again.
                if(progressDialog.isShowing())progressDialog.dismiss();
            }
            // The first and second submissions log "try_fake_code". The third and every later one
            // log "fake_code_piracy".
            debuggingFakeCodeCount++;
            if(debuggingFakeCodeCount>=3){
                analytics.logSystemEvent("fake_code_piracy");
            }else{
                analytics.logSystemEvent("try_fake_code");
            }
            progressDialog.setMessage(getString(R.string.txt_please_wait));
            progressDialog.show();
            // After 2000 ms, unless the activity is finishing, the progress dialog is dismissed
            // and the invalid-code message is shown. The input is not read again here.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isFinishing()){
                        progressDialog.dismiss();

                        DialogFactory.showMessage(ActivationCodeActivity.this, R.drawable.ic_action_white_un_happy,
                                getString(R.string.title_invalid_activation_code),
                                getString(R.string.message_invalid_activation_code)
                               ) ;
                    }
                }
            },2000);



        }

    }

    @Override
    public void onLinkClicked(String linkText, LinkMovementMethod.LinkType linkType,String scheme) {
        // A link whose scheme is "#validate" acts like the button. Any other value is parsed as a
        // URI and handed to whichever app handles ACTION_VIEW.
        if("#validate".equals(scheme)){
            buttonValidate.performClick();
        }else{
            Intent webAction=new Intent(Intent.ACTION_VIEW);
            webAction.setData(Uri.parse(scheme));
            startActivity(webAction);
        }
    }

    @Override
    public void onLongClick(String linkText) {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's home arrow behaves like the back key; the superclass still receives the
        // item afterwards.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }
    /**
     * Works from any Context. A caller outside an activity may need to add FLAG_ACTIVITY_NEW_TASK
     * to the intent.
     */
    public static final void start(Context context){
        context.startActivity(new Intent(context,ActivationCodeActivity.class));
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Every editor action submits, including the Enter key. Returning false leaves the default
        // handling in place as well.
        proceedCodeSubmission();
        return false;
    }

    public static final void start(Activity activity){
        activity.startActivity(new Intent(activity,ActivationCodeActivity.class));
    }

    @Override
    public void onKeyboardStateChanged(int state) {
         // state 0: keyboard closed
         if(state==0){
             // Focus is cleared 500 ms after the keyboard closes.
             QcmMaker.postDelayed(new Runnable() {
                 @Override
                 public void run() {
                     editTextInput.clearFocus();
                 }
             },500);
         }
    }
}
