package app.survey.dialog;

import app.survey.base.BaseSurveyActivity;

/**
 * Concrete subclass with no members; all behaviour comes from BaseSurveyActivity.
 */
public class SurveyActivity extends BaseSurveyActivity {
}
