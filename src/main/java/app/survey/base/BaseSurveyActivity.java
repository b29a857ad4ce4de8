/*
 * Ties a result dialog to the activity lifecycle: it is built once in onCreate, attached to push
 * publications in onResume and detached in onPause. Publication outcomes therefore show only while
 * the screen is resumed.
 */
package app.survey.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.survey.dialog.SurveyResultDialog;

/**
 * A screen that shows the publication of survey results while it is in front.
 */
public class BaseSurveyActivity extends AppCompatActivity {
    BaseSurveyResultDialog resultDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultDialog = createResultDialog();
    }

    /**
     * Called from onCreate right after super.onCreate, so a subclass override runs before the rest
     * of that subclass's onCreate body has set anything up.
     */
    protected BaseSurveyResultDialog createResultDialog() {
        return new SurveyResultDialog();
    }

    public BaseSurveyResultDialog getResultDialog() {
        return resultDialog;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resultDialog.attach(this);
    }

    @Override
    protected void onPause() {
        // Detaching before super.onPause removes the listener and closes any progress dialog while
        // the activity is still in a valid state.
        resultDialog.detach();
        super.onPause();
    }
}
