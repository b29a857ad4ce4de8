/*
 * A free-text answer field bound to one exercise. setExercise stores the exercise, collects the
 * lowercased correct labels and shows the first stored answer. Each text change is evaluated
 * against every correct answer, recorded on the exercise and reported to the state listener.
 * correct() sets the listener aside, evaluates the input again, recolors the text by success or
 * failure, can show the expected answers as the field error, and returns a Correction. reset()
 * brings the listener back and clears the text. When the view is attached, the first default
 * answer's label can choose the input type, and a date-shaped label makes a click open a date
 * picker.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.qmaker.core.uis.dialogs.PickerDialog;
import exercise.ExerciseBoard;
import exercise.ExerciseStateListener;
import exercise.ExerciseView;
import res.AttrIds;
import res.CheckupStrings;
import res.ColorIds;
import app.util2.NumericUtils;
import app.util2.StringUtils;
import app.util2.StringUtils2;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Qcm.Proposition;
import com.quasatro.core.entities.Qcm.QcmEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Single free-text answer field. lowerCaseAnswers holds the lowercased correct labels, null for
 * empty ones, in correct-answer order, that setExercise collects for onTextChanged.
 */
public class AnswerEditText extends androidx.appcompat.widget.AppCompatEditText implements ExerciseView, ExerciseBoard {
    /**
     * When null, correct() returns null and onTextChanged returns without touching anything.
     */
    protected Exercise exercise;
    /**
     * Holds the last Correction returned by correct(); reset() clears it.
     */
    Correction lastResult;
    ExerciseStateListener stateListener;
    /**
     * Holds the listener while correct() has set stateListener to null; reset() puts it back only
     * if no listener was set in the meantime.
     */
    private ExerciseStateListener suspendedListener;
    /**
     * The input type that setInputEnable(true) restores. It is captured in the constructor and
     * again each time input is disabled while the type is not TYPE_NULL.
     */
    private int enabledInputType;
    /**
     * When true, onAttachedToWindow picks the input type from the first default answer's label.
     */
    boolean dateDetection = true;
    /**
     * When false, onTextChanged returns early, so the exercise answer is not updated and no
     * listener is notified.
     */
    boolean inputEnabled = true;
    boolean embeddedKeyboard = true;
    private boolean displayGoodAnswer = true;
    /**
     * Colors are read from resources in loadColors() and can be replaced through the setters
     * below.
     */
    private int failureColor;
    private int fullSuccessColor;
    private int partialSuccessColor;
    /**
     * Shown in place of the input when correct() runs on an empty field.
     */
    private String noAnswerMessage;
    /**
     * When true, input is trimmed before it is evaluated, in both correct() and onTextChanged.
     */
    private boolean trimInput = false;
    List lowerCaseAnswers = new ArrayList();

    public AnswerEditText(Context context) {
        this(context, null);
    }

    public AnswerEditText(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, AttrIds.answerEditTextStyle);
    }

    public AnswerEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadColors();
        // Reads the type after the super constructor has applied attributes and style, so
        // re-enabling input restores that configured type.
        enabledInputType = getInputType();

    }

    /**
     * For evaluation types other than null, "equals" or "label_equals", the extra
     * "quasatro_successful_answer_example" is shown. The label is used when it is absent or when the
     * type is a plain equality.
     */
    private String getExpectedText(Proposition p) {
        String goodAnswer = "";
        if(p.getEvalType()!=null && ! "equals".equals(p.getEvalType()) && !"label_equals".equals(p.getEvalType())){
            goodAnswer = p.getExtras().getString("quasatro_successful_answer_example");
        }
        else goodAnswer =null;
        return goodAnswer!=null ? goodAnswer : p.getLabel();
    }

    private void loadColors(){
        Resources res = getContext().getResources();
        failureColor = res.getColor(ColorIds.answerFailure);
        fullSuccessColor = res.getColor(ColorIds.answerFullSuccess);
        partialSuccessColor = res.getColor(ColorIds.answerPartialSuccess);
        noAnswerMessage = res.getString(CheckupStrings.noAnswer);
    }

    private void showDatePicker(){
        if(getContext() instanceof AppCompatActivity) {
            AppCompatActivity context = (AppCompatActivity) getContext();
            new PickerDialog().showDatePickerDialog(context.getSupportFragmentManager(),new PickerDialog.PickerCallBack(){

                @Override
                public void onPick(View view, int year, int monthOfYear, int dayOfMonth) {
                        // Zero-pads month and day, so year Y, month 3, day 7 becomes "Y/03/07".
                        // This matches the pattern that onAttachedToWindow checks.
                        String dateInput = year+"/"+ StringUtils2.formatTwoDigits(monthOfYear) +"/"+StringUtils2.formatTwoDigits(dayOfMonth);
                        // setText triggers onTextChanged, so a picked date is evaluated and
                        // recorded like typed input.
                        setText(dateInput);
                }
            });
        }
    }
    @Override
    public void refreshLayout() {
        // Refreshing only asks for focus.
        requestFocus();
    }

    @Override
    public Correction correct() {
        // The listener is set aside before anything else, so the recolored setText below and any
        // later edits are not reported until reset(). This also holds when the method returns
        // null.
        if (stateListener != null) suspendedListener = stateListener;
        stateListener = null;
        if (exercise == null)
            return null;
        else {
            String inputText = getText().toString();
            if(trimInput) inputText = inputText.trim();

            List<Proposition> correctAnswers = exercise.getCorrectAnswers();
            if (correctAnswers == null || correctAnswers.isEmpty())
                return null;
            else {
                String color = ("" + fullSuccessColor + "").replace("0x", "#");
                boolean accepted = false;
                // With more than one correct answer, the expected texts are numbered in the error
                // message.
                boolean multipleCorrectAnswers = correctAnswers.size() > 1;
                int pIndex = 1;
                Proposition answer = null;
                String goodAnswer = "";
                for (Proposition p : correctAnswers) {
                    // userAnswer is built from p with QcmEntity.copy and then given the input as
                    // its label. The evaluator chosen for p then compares the two.
                    Proposition userAnswer = QcmEntity.copy(p);
                    userAnswer.setLabel(inputText);

                    try {
                        // Any correct answer accepting the input is enough, but the loop keeps
                        // going so that goodAnswer lists every expected text. An evaluator
                        // exception is printed and counts as no match.
                        if (Quasatro.retrievePropositionEvaluator(p).equals(p, userAnswer)) accepted = true;
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                    // Example: with expected texts "A" and "B", goodAnswer becomes "1- A\n2- B".
                    // With a single correct answer it is just "A".
                    goodAnswer += (TextUtils.isEmpty(goodAnswer)?"":"\n")+(multipleCorrectAnswers? (pIndex++)+"- " : "")+getExpectedText(p);

                    // The first copy whose extras set "quasatro_most_suitable" replaces the whole
                    // list with its single expected text.
                    if (answer==null && userAnswer.getExtras().getBoolean("quasatro_most_suitable", false))
                        answer = userAnswer;

                }

                if(answer!=null) goodAnswer = getExpectedText(answer);

                if (!accepted) {
                    color = ("" + failureColor + "").replace("0x", "#");

                    // The error appears only on failure, when showing good answers is on and there
                    // is text to show. Case-sensitive exercises get an extra hint line.
                    if (isDisplayGoodAnswer() && !TextUtils.isEmpty(goodAnswer)) {
                        if (exercise.isCaseSensitive())
                            goodAnswer += "\n[" + getContext().getString(CheckupStrings.caseSensitiveHint)+"]";

                        setError(goodAnswer);
                    }
                }
               // inputEnabled is cleared while the colored HTML text replaces the input.
               // onTextChanged then returns early, so the answer already recorded on the exercise
               // is not overwritten by the colored text or the no-answer message. The previous
               // flag is restored afterwards.
               boolean enabled = inputEnabled;
               inputEnabled = false;
               setText(Html.fromHtml("<font color=\"" + color + "\">" + (TextUtils.isEmpty(inputText) ? noAnswerMessage : inputText) + "</font>", Html.FROM_HTML_MODE_COMPACT));
               inputEnabled = enabled;
                requestFocus();
               // The new Correction is also kept in lastResult until reset().
               return lastResult = new ExerciseView.Correction(exercise);
            }
        }
    }

    public boolean isDisplayGoodAnswer() {
        return displayGoodAnswer;
    }

    /**
     * Returns this for chaining. The setting is read only on the next attach to a window.
     */
    public AnswerEditText setAutoDateInput(boolean auto) {
        dateDetection = auto;
        return this;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each missing piece (exercise, default answers, first entry, its label) ends the setup
        // early, and the click listener is then not installed.
        if (exercise == null) return;
        List<Proposition> answers = exercise.getDefaultAnswers();
        if (answers == null || answers.isEmpty()) return;
        Proposition proposition = (Proposition) exercise.getDefaultAnswers().get(0);
        if (proposition == null) return;
        String text = proposition.getLabel();
        if (text == null) return;
        if (dateDetection) {
            int type = getInputType();
            // Numeric labels without an "e" (so not exponent forms) get the fixed input type 8194.
            if (NumericUtils.isDouble(text) && !text.toLowerCase().contains("e"))
                type = 8194;
            // Labels longer than 30 characters, or containing the two characters backslash and n,
            // get at least two lines.
            if(text.length()>30 || text.contains("\\n"))
                setMinLines(2);
            // A label shaped like digits/digits/digits with four leading digits takes focus and
            // input type 20. This is set after the numeric check, so it wins.
            if (text.matches("\\d{4}/\\d{1,2}/\\d{1,2}")) {
                requestFocus();
                type = 20;
            }
            setInputType(type);
        }

        // The listener is installed even when dateDetection is off. It opens the picker only while
        // the input type is 20, and showDatePicker acts only inside an AppCompatActivity.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getInputType() == 20)
                    showDatePicker();
            }
        });
    }

    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!inputEnabled || exercise == null) {
            return;
        }
        else if (TextUtils.isEmpty(text)) {
            exercise.setAnswer(text);
            exercise.setTruth(0,false);
        } else {
            boolean successful = false;
            Proposition userAnswer = null;
            String adjusted = text.toString();
            if(trimInput) adjusted = adjusted.trim();

            // The loop stops at the first correct answer whose evaluator accepts the text.
            // userAnswer is then that copy. If none accepts, the plain string is stored instead.
            for (Proposition p : exercise.getCorrectAnswers()) {
                userAnswer = QcmEntity.copy(p);
                userAnswer.setLabel(adjusted.toString());

                try {
                    if (Quasatro.retrievePropositionEvaluator(p).equals(p, userAnswer)) {
                        successful = true;
                        break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (successful && userAnswer != null) exercise.setAnswer(userAnswer);
            else exercise.setAnswer(adjusted);

            // This is a case-insensitive lookup by position among the correct labels. Example:
            // correct labels "Paris" and "Rome", input "ROME": the index is 1, so the answer
            // becomes a copy of correct answer 1 labelled "ROME", even if its evaluator rejected
            // the case. Empty correct labels are stored as null and never match.
            int answerIndex = lowerCaseAnswers.indexOf(adjusted.toString().toLowerCase());
            if(answerIndex>=0){
                userAnswer = Qcm.QcmEntity.copy(exercise.getCorrectAnswer(answerIndex));
                userAnswer.setLabel(adjusted.toString());
                exercise.setAnswer(userAnswer);
            }
            else if (!successful)
                exercise.setAnswer(adjusted);
        }
        // The listener is null from correct() until reset(), so edits made in between are not reported.
        if (stateListener != null) stateListener.onExerciseStateChanged(exercise);
    }

    @Override
    public void reset() {
        // Restores the suspended listener before clearing. The setText("") then goes through
        // onTextChanged, which records an empty answer and notifies the listener while input is
        // enabled.
        lastResult = null;
        if (stateListener == null) stateListener = suspendedListener;
        setText("");
    }

    public void setAllowInputTextAutoTrimming(boolean trim){
        trimInput = trim;
    }

    public void setAnswerFailureColorCode(int color) {
        failureColor = color;
    }

    public void setAnswerFullSuccessColorCode(int color) {
        fullSuccessColor = color;
    }

    public void setAnswerPartialSuccessColorCode(int color) {
        partialSuccessColor = color;
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswer) {
        this.displayGoodAnswer = displayGoodAnswer;
    }

    public void setEmbeddedKeyboardEnable(boolean enable) {
        embeddedKeyboard = enable;
    }

    @Override
    public void setExercise(Exercise exercise) {
        this.exercise = exercise;

        // lowerCaseAnswers is rebuilt for each new exercise, keeping the order of
        // getCorrectAnswers() so indexes line up with getCorrectAnswer(i).
        lowerCaseAnswers.clear();
        if (exercise != null)
            for(Proposition p : exercise.getCorrectAnswers())
                lowerCaseAnswers.add(StringUtils.isEmpty(p.getLabel()) ? null : p.getLabel().toLowerCase());

        Editable oldText = getText();
        // Shows the first stored answer's label. Nothing is done when the field already shows it
        // or both are empty, which avoids a needless onTextChanged pass.
        if (exercise == null || exercise.getAnswers().isEmpty()) return;
        String newText = ((Proposition) exercise.getAnswers().get(0)).getLabel();
        if (TextUtils.isEmpty(oldText) && TextUtils.isEmpty(newText)) return;
        if (oldText != null && oldText.toString().equals(newText)) return;
        setText(newText);
    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener stateChangeListener) {
        stateListener = stateChangeListener;
    }

    @Override
    public void setInputEnable(boolean enable) {
        // Disabling remembers the current type, unless it is already TYPE_NULL, and switches to
        // TYPE_NULL. Enabling restores the remembered type only when the field is still TYPE_NULL.
        inputEnabled = enable;
        if (!enable) {
            if (getInputType() != InputType.TYPE_NULL) enabledInputType = getInputType();
            setInputType(InputType.TYPE_NULL);
        } else if (getInputType() == InputType.TYPE_NULL) setInputType(enabledInputType);
    }

    public void setNoAnswerErrorMessage(String message){
        noAnswerMessage = message;
    }
}
