/*
 * Turns an EditText into the answer field for a free-text exercise. Each text change is checked
 * against the exercise's correct answers and stored back as the exercise answer, and then the
 * state listener is told. setExercise must come first: it fills the lowercased label list that the
 * change handler searches, and it puts any stored answer back into the field. When the view is
 * attached, the label of the first default answer picks a number, multi-line or date input mode.
 * correct() checks the typed text and redraws it in the success or failure colour. It then shows
 * the expected answers as an error and returns a CorrectionResult.
 */
package com.android.qmaker.core.uis.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.ExerciseHandler;
import com.android.quasatro.core.interfaces.ExerciseStateChangeListener;
import com.android.qmaker.core.uis.dialogs.PickerDialog;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import istat.android.base.tools.ToolKits;

import java.util.ArrayList;
import java.util.List;

public class ExercisePropositionEditText extends AppCompatEditText implements ExerciseHandler {
    /**
     * Label length above which the field is given at least two lines when attached. For example, a
     * 31-character default label calls setMinLines(2), while a 30-character one does not.
     */
    static final int MAX_TEXT_LENGTH_FOR_MULTILINE = 30;
    protected Exercise mExercise;
    /**
     * Controls whether onAttachedToWindow changes the input type from the default answer's label;
     * setSmartInputEnable sets it.
     */
    boolean smartInputEnable = true;
    /**
     * While false, onTextChanged ignores edits. setInputEnable sets it, and correct() also clears
     * it briefly so its coloured text is not saved as the answer.
     */
    boolean enable = true;
    boolean embeddedKeyboardEnable = true;
    ExerciseStateChangeListener mExerciseListener;
    /**
     * Set by correct() and cleared by reset(); nothing else in this class reads it.
     */
    CorrectionResult correctionResult;
    private int answerFailureColorCode;
    private int answerFullSuccessColorCode;
    private int answerPartialSuccessColorCode;
    private boolean displayGoodAnswerOnCorrection = true;
    private String noAnswerErrorMessage;
    /**
     * Lowercased labels of the correct answers, kept in the same order as getCorrectAnswers() and
     * with "" for empty labels. This keeps an index found here in line with
     * getCorrectAnswer(index).
     */
    List<String> correctAnswerLabels = new ArrayList<>();
    /**
     * The input type in use before setInputEnable(false) switched to TYPE_NULL, so that enabling
     * input again can restore it.
     */
    private int enabledInputType = InputType.TYPE_CLASS_TEXT;

    public ExercisePropositionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Edits are ignored while input is disabled or before an exercise is set. One such case is
        // the coloured text that correct() writes.
        if (!enable || mExercise == null)
            return;

        if (!TextUtils.isEmpty(text)) {
            Qcm.Proposition sweetProposition = null;
            boolean hasItMatch = false;
            // For each correct answer, a copy is made with the typed text as its label, and that
            // answer's evaluator is asked whether the copy equals it. The first match ends the
            // loop and leaves sweetProposition as the matching copy. An evaluator that throws
            // counts as no match for that answer, and the loop moves on.
            if (mExercise != null && !mExercise.getCorrectAnswers().isEmpty()) {
                for (Qcm.Proposition proposition : mExercise.getCorrectAnswers()) {
                    sweetProposition = Qcm.Proposition.copy(proposition);
                    sweetProposition.setLabel(text.toString());
                    try {
                        if (Quasatro.retrievePropositionEvaluator(proposition).equals(proposition, sweetProposition)) {
                            hasItMatch = true;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // sweetProposition is non-null after any loop pass, so hasItMatch alone decides. With
            // no match the raw text is stored, not the last copy tried.
            if (hasItMatch && sweetProposition != null)
                mExercise.setAnswer(sweetProposition);
            else
                mExercise.setAnswer(text);


            // Case-insensitive lookup against the lowercased labels collected in setExercise. A
            // hit stores a relabelled copy of the correct answer at that position; a miss stores
            // the raw text unless an evaluator already matched.
            int indexOfCorrectAnswer = correctAnswerLabels.indexOf(text.toString().toLowerCase());
            if (indexOfCorrectAnswer >= 0) {
                sweetProposition = Qcm.Proposition.copy(mExercise.getCorrectAnswer(indexOfCorrectAnswer));
                sweetProposition.setLabel(text.toString());
                mExercise.setAnswer(sweetProposition);
            } else if (!hasItMatch)
                mExercise.setAnswer(text);

        } else {
            // Clearing the field stores the empty text and sets the truth at index 0 to false.
            mExercise.setAnswer(text);
            mExercise.setTruth(0, false);
        }

        // The listener is told after every accepted change, including one that empties the field;
        // correct() nulls it to stop this.
        if (mExerciseListener != null)
            mExerciseListener.onExerciseStateChanged(mExercise);

    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswerOnCorrection) {
        this.displayGoodAnswerOnCorrection = displayGoodAnswerOnCorrection;
    }

    public boolean isDisplayGoodAnswerOnCorrection() {
        return displayGoodAnswerOnCorrection;
    }

    public void setEmbeddedKeyboardEnable(boolean embeddedKeyboardEnable) {
        this.embeddedKeyboardEnable = embeddedKeyboardEnable;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mExercise == null)
            return;

        List<Qcm.Proposition> defaultAnswers = mExercise.getDefaultAnswers();
        if (defaultAnswers == null || defaultAnswers.isEmpty())
            return;

        // Only the label of the first default answer is used to guess the input format.
        Qcm.Proposition correctAnswer = mExercise.getDefaultAnswers().get(0);
        if (correctAnswer == null)
            return;

        String label = correctAnswer.getLabel();
        if (label == null)
            return;

        if (smartInputEnable) {
            int inputType = getInputType();
            // A label that ToolKits reads as a number gets the decimal number keypad, unless it
            // contains an 'e', so a form like "1e5" stays text while "3.14" switches.
            if (ToolKits.WordFormat.isNumber(label) && !label.toLowerCase().contains("e")) {
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            }
            // The "\\n" literal is the two characters backslash and n, not a real line break, so
            // only labels holding that escape sequence (or longer than the limit) get two lines.
            if (label.length() > MAX_TEXT_LENGTH_FOR_MULTILINE || label.contains("\\n")) {
                setMinLines(2);
            }


            // A label of four digits, a slash, one or two digits, a slash and one or two digits
            // selects the date input type. Because this check comes last, it wins over the number
            // check.
            if (label.matches("\\d{4}/\\d{1,2}/\\d{1,2}")) {
                requestFocus();
                inputType = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
            }

            // inputType starts as the current type, so a label that matches no rule leaves the
            // field unchanged.
            setInputType(inputType);
        }


        // The input type is read at click time, so the picker opens only while the date type is
        // set. After setInputEnable(false) switches to TYPE_NULL, clicks do nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getInputType() == (InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE)) {
                    showDatePicker();
                }
            }
        });

    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

    }

    public ExercisePropositionEditText(Context context) {
        this(context, null);
    }

    public ExercisePropositionEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextStyle);
    }

    /**
     * Default colours and the no-answer message come from resources; the setters below can replace
     * them afterwards.
     */
    private void initialize() {
        Resources resources = getContext().getResources();
        answerFailureColorCode = resources.getColor(R.color.answer_failure);
        answerFullSuccessColorCode = resources.getColor(R.color.answer_success);
        answerPartialSuccessColorCode = resources.getColor(R.color.answer_partial_success);
        noAnswerErrorMessage = resources.getString(R.string.message_error_no_answer);
    }

    public void setAnswerFailureColorCode(int answerFailureColorCode) {
        this.answerFailureColorCode = answerFailureColorCode;
    }

    public void setAnswerFullSuccessColorCode(int answerFullSuccessColorCode) {
        this.answerFullSuccessColorCode = answerFullSuccessColorCode;
    }

    public void setAnswerPartialSuccessColorCode(int answerPartialSuccessColorCode) {
        this.answerPartialSuccessColorCode = answerPartialSuccessColorCode;
    }

    public ExercisePropositionEditText setSmartInputEnable(boolean smartInputEnable) {
        this.smartInputEnable = smartInputEnable;
        return this;
    }

    /**
     * setText("") goes through onTextChanged, so with input enabled and an exercise set, the
     * stored answer is cleared and any listener is told.
     */
    @Override
    public void reset() {
        correctionResult = null;
        setText(""); // Reset text
    }

    @Override
    public void refresh() {
        requestFocus();
    }

    /**
     * The current type is saved only if it is not already TYPE_NULL, so calling disable twice does
     * not overwrite the saved type. Enabling restores it only while the field is still at
     * TYPE_NULL.
     */
    @Override
    public void setInputEnable(boolean enable) {
        if (!enable && getInputType() != InputType.TYPE_NULL)
            enabledInputType = getInputType();
        this.enable = enable;
        if (!enable)
            setInputType(InputType.TYPE_NULL);
        else if (getInputType() == InputType.TYPE_NULL)
            setInputType(enabledInputType);
    }

    public boolean isInputEnable() {
        return enable;
    }


    @Override
    public CorrectionResult correct() {
        // Neither this method nor reset() puts the listener back; setExerciseStateChangeListener
        // must be called again to get updates after a correction.
        mExerciseListener = null; //To avoid other state change

        if (mExercise == null)
            return null;
        String userAnswer = getText().toString();
        List<Qcm.Proposition> correctAnswers = mExercise.getCorrectAnswers();
        if (correctAnswers == null || correctAnswers.isEmpty())
            return null;

        boolean hasGoodAnswer = false;
        String correctAnswerText = "";
        String colorString = ("" + answerFullSuccessColorCode).replace("0x", "#");
        // Answers are numbered only when there is more than one. Correct labels "a" and "b" give
        // "1- a\n2- b", while a single "a" gives just "a".
        boolean multipleResponse = correctAnswers.size() > 1;
        int index = 1;
        for (Qcm.Proposition answer : correctAnswers) {
            Qcm.Proposition userAnswerProposition = Qcm.Proposition.copy(answer);
            userAnswerProposition.setLabel(userAnswer);
            try {
                if (Quasatro.retrievePropositionEvaluator(answer).equals(answer, userAnswerProposition)) {
                    // One answer accepted by its evaluator is enough. The loop still goes through
                    // every answer so the full expected-answer text gets built.
                    hasGoodAnswer |= true;//At least one
                } else {
                    hasGoodAnswer |= false;
                }
            } catch (Exception e) {
                hasGoodAnswer |= false;
                e.printStackTrace();
            }

            correctAnswerText = "" + correctAnswerText + (TextUtils.isEmpty(correctAnswerText) ? "" : "\n") + (multipleResponse ? "" + (index++) + "- " : "") + answer.getLabel();
        }

        if (!hasGoodAnswer) {
            colorString = ("" + answerFailureColorCode).replace("0x", "#");
            // The expected answers appear as the field's error only on failure and when display is
            // enabled. A case-sensitive exercise adds a bracketed note on its own line.
            if (isDisplayGoodAnswerOnCorrection() && !TextUtils.isEmpty(correctAnswerText)) {
                correctAnswerText = mExercise.isCaseSensitive() ? correctAnswerText + "\n[" + getContext().getString(R.string.text_case_sensitive) + "]" : correctAnswerText;
                setError(correctAnswerText);
            }
        }

        // An empty field is redrawn with the no-answer message instead, in the failure colour,
        // since an empty answer matched nothing.
        if (TextUtils.isEmpty(userAnswer))
            userAnswer = noAnswerErrorMessage;


        Spanned html;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // The answer is HTML-escaped before it goes into the font tag, so a character such as
            // '<' shows as typed and does not break the markup.
            html = Html.fromHtml("<font color=\"" + colorString + "\">" + TextUtils.htmlEncode(userAnswer) + "</font>", Html.FROM_HTML_MODE_COMPACT);
        } else {
            html = Html.fromHtml("<font color=\"" + colorString + "\">" + TextUtils.htmlEncode(userAnswer) + "</font>");
        }


        // Input is disabled around setText so that onTextChanged skips the coloured text (or the
        // no-answer message) and leaves the stored answer as it was; the earlier state is restored
        // afterwards.
        boolean inputEnable = enable;
        enable = false;
        setText(html);
        enable = inputEnable;
        requestFocus();
        correctionResult = new CorrectionResult(mExercise);
        return correctionResult;
    }


    @Override
    public void setExercise(Exercise exercise) {
        this.mExercise = exercise;

        correctAnswerLabels.clear();
        for (Qcm.Proposition p : mExercise.getCorrectAnswers()) {
            correctAnswerLabels.add(istat.android.base.tools.TextUtils.isEmpty(p.getLabel()) ? "" : p.getLabel().toLowerCase());
        }

        Editable currentText = getText();
        if (mExercise == null || mExercise.getAnswers().isEmpty())
            return;
        String answer = mExercise.getAnswers().get(0).getLabel();
        if (TextUtils.isEmpty(currentText) && TextUtils.isEmpty(answer))
            return;
        if (currentText != null && currentText.equals(answer))
            return;

        setText(answer);
    }


    @Override
    public void setExerciseStateChangeListener(ExerciseStateChangeListener listener) {
        this.mExerciseListener = listener;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    void toast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }


    private void showDatePicker() {
        // The picker needs the activity's fragment manager, so when the context is not an
        // AppCompatActivity a click does nothing.
        if (getContext() instanceof AppCompatActivity) {
            final AppCompatActivity activity = (AppCompatActivity) getContext();
            new PickerDialog().showDatePickerDialog(activity.getSupportFragmentManager(), new PickerDialog.PickerCallBack() {
                @Override
                public void onPick(View v, int year, int monthOfYear, int dayOfMonth) {
                    // Builds year/month/day joined by slashes, with month and day passed through
                    // ToolKits.Word.sweetNumber. setText then stores it through onTextChanged.
                    String date = year + "/" + ToolKits.Word.sweetNumber(monthOfYear) + "/" + ToolKits.Word.sweetNumber(dayOfMonth);
                    setText(date);
                }
            });
        }
    }


    /**
     * Replaces the text that correct() shows when the field is empty.
     */
    public void setNoAnswerErrorMessage(String noAnswerErrorMessage) {
        this.noAnswerErrorMessage = noAnswerErrorMessage;
    }
}
