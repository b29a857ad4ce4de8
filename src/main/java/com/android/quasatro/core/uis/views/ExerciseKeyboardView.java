/*
 * Builds an answer panel: a text field with a remaining-character badge and a delete button in one
 * row, above a five-column RecyclerView grid of character keys. setExercise derives the key set
 * from the exercise's proposition labels. When no label is a non-numeric text, the keys are digits
 * and sign keys and the field gets a numeric input type. Otherwise the keys are the labels' own
 * characters, padded with random filler keys up to a multiple of five. Tapping a key inserts its
 * lowercase label at the cursor. After each layout pass the grid is checked against the screen
 * bottom to add a margin, and the key list is kept across instance-state saves.
 */
package com.android.quasatro.core.uis.views;

import exercise.ExerciseBoard;
import exercise.ExerciseStateListener;
import exercise.ExerciseView;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SelectionAdapter;
import app.util2.DeviceUtils;
import app.util2.NumericUtils;
import app.util2.StringUtils;
import app.util2.StringUtils2;
import res.ColorIds;
import res.DialogType;
import res.LayoutIds;
import res.ViewIds;
import ui.decor.GridSpacingItemDecoration;
import ui.decor.RecyclerItemClickListener;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ExerciseKeyboardView extends LinearLayout implements ExerciseView, View.OnLayoutChangeListener, ExerciseBoard {
    static final String[] digitLabels = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    static final String[] letterLabels = {
            "A", "B", "C", "D", "E",
            "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O",
            "P", "Q", "R", "S", "T",
            "U", "V", "W", "X", "Y",
            "Z"};

    /**
     * Accented filler keys, offered only when accents are enabled and the labels are letters and
     * digits that are not all ASCII.
     */
    static final String[] accentLetters = {"É", "È", "À", "Î", "Ĩ", "Ô", "Õ"};

    KeyAdapter adapter;
    RecyclerView recyclerView;
    View deleteButton;
    AnswerEditText editText;
    TextView missingCountView;
    boolean inputEnabled = true;
    boolean vibratorEnabled = true;
    boolean panelHidden = false;
    boolean keyboardEnabled = true;
    private boolean displayGoodAnswer = true;
    boolean shuffleEnabled = false;
    boolean accentsEnabled = true;
    boolean missingCountEnabled = false;
    /**
     * Passed to DeviceUtils.vibrate2 on each key or delete tap; zero or less suppresses vibration.
     */
    int feedbackVibrationDuration = 25;
    /**
     * Bottom margin put on this view when the key grid runs past the bottom of the screen.
     */
    int panelBottomPadding = 120;
    /**
     * -1 means no explicit type was set; once setInputType records a value, setExercise stops
     * changing the field's type.
     */
    int inputTypeOverride = -1;
    /**
     * Captured on the first setExercise call and used as the input type for non-numeric exercises.
     */
    int baseInputType = -1;
    private TextWatcher textWatcher;

    /**
     * Carries the adapter's key labels through instance state; hidden-key flags are not part of
     * it.
     */
    static class SavedPanelState extends BaseSavedState {


        List savedItems;

        public SavedPanelState(Parcelable parcelable, List items) {
            super(parcelable);
            savedItems = items;
        }

        public static final Creator<SavedPanelState> CREATOR = new Creator<SavedPanelState>() {
            @Override
            public SavedPanelState createFromParcel(final Parcel parcel) {
                return new SavedPanelState(parcel);
            }

            @Override
            public SavedPanelState[] newArray(final int size) {
                return new SavedPanelState[size];
            }
        };

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeStringList(savedItems);
        }

        /**
         * Reads the super state and then the label list, in the same order writeToParcel wrote
         * them.
         */
        private SavedPanelState(final Parcel parcel) {
            super(parcel);
            savedItems = parcel.createStringArrayList();
        }
    }

    static class KeyViewHolder extends RecyclerView.ViewHolder {
        TextView labelView;

        public KeyViewHolder(View v) {
            super(v);
            labelView = v.findViewById(ViewIds.keyLabel);
        }
    }


    /**
     * Key positions are flagged as hidden in a SparseBooleanArray; positions never flagged read as
     * false, so they stay enabled.
     */
    static class KeyAdapter extends SelectionAdapter {
        private final SparseBooleanArray hiddenKeys = new SparseBooleanArray();

        public KeyAdapter() {
        }

        public boolean isKeyEnabled(int key) {
            return !hiddenKeys.get(key);
        }

        public void bindKey(KeyViewHolder holder, int i) {
            String s = (String) getItemAs(i, String.class);
            holder.labelView.setText(s);
            // INVISIBLE rather than GONE keeps the grid cell, so the other keys do not shift into
            // its place.
            holder.labelView.setVisibility(isKeyEnabled(i) ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public KeyViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View vh = inflater.inflate(LayoutIds.keyItem, parent, false);
            return new KeyViewHolder(vh);
        }

        /**
         * Despite the name, passing enable=false marks the key hidden, and true shows it again.
         * With refresh false the change only appears on the next bind.
         */
        public void setKeyHidden(int key, boolean enable, boolean refresh) {
            hiddenKeys.put(key, !enable);
            if (refresh)
                notifyItemChanged(key);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindKey((KeyViewHolder) holder, position);
        }

    }


    public ExerciseKeyboardView(Context context) {
        super(context);
        initViews();
    }

    public AnswerEditText getEditText() {
        return editText;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setPanelBottomPadding(int bottomPadding) {
        this.panelBottomPadding = bottomPadding;
    }

    public void setMissingAnswerCharacterCountIndicatorEnable(boolean enable) {
        missingCountEnabled = enable;
        updateCounterVisibility(enable);
    }

    private void updateCounterVisibility(boolean enable) {
        if (missingCountView == null)
            return;

        // The right padding is rebuilt from the left padding, not added to the current right
        // padding, so toggling does not accumulate. With a left padding of 16, the right padding
        // becomes 76 when enabled and 16 when disabled.
        editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(),
                editText.getPaddingLeft() + (enable ? 60 : 0), editText.getPaddingBottom());
        missingCountView.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    private void applySoftInputPolicy() {
        // The system soft keyboard is allowed only when the embedded key grid is off.
        getEditText().setShowSoftInputOnFocus(!keyboardEnabled);
    }

    private void updateViewsVisibility() {
        if (deleteButton != null)
            deleteButton.setVisibility(keyboardEnabled ? View.VISIBLE : View.GONE);

        if (recyclerView != null)
            recyclerView.setVisibility(keyboardEnabled ? View.VISIBLE : View.GONE);
    }

    private RecyclerView.OnItemTouchListener createKeyListener() {
        return new RecyclerItemClickListener(recyclerView) {
            @Override
            protected void onItemClick(View v, int i) {
                // Checks the field's own input flag, which setInputEnable keeps in step with this
                // view's flag.
                if (!getEditText().inputEnabled)
                    return;

                int startPos = getEditText().getSelectionStart();
                if (i >= 0 && adapter.isKeyEnabled(i)) {
                    // A negative selection start means the field has no cursor, so only the first
                    // character of the label is appended.
                    if (startPos >= 0) {
                        getEditText().getText().insert(startPos, ((String) adapter.getItem(i)).toLowerCase());
                    } else {
                        getEditText().append(((String) adapter.getItem(i)).toLowerCase(), 0, 1);
                    }

                }
                // Any tap on the grid vibrates while input is enabled, including taps on hidden
                // keys.
                vibrateFeedback();
            }

            @Override
            protected void onItemLongClick(View v, int i) {

            }
        };
    }

    /**
     * Returns the smallest multiple of five, from ten up, that is strictly greater than size. Size
     * 7 gives 10, size 10 gives 15 and size 13 gives 15, so at least one filler slot is always
     * left.
     */
    private int minGridSize(int size) {
        return minGridSizeFrom(size, 2);
    }

    private static int minGridSizeFrom(int size, int offset) {
        int x = 5 * offset;
        if (size < x)
            return x;
        else
            return minGridSizeFrom(size, offset + 1);
    }

    /**
     * Top-left corner of the view in screen coordinates.
     */
    public static Point screenPosition(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return new Point(location[0], location[1]);

    }

    /**
     * The badge is created before setMissingAnswerCharacterCountIndicatorEnable runs at its end,
     * so the padding and visibility apply to a real view. The grid is added last, under the input
     * row.
     */
    private void initViews() {
        adapter = new KeyAdapter();
        editText = createEditText();
        editText.setDisplayGoodAnswerOnCorrection(isDisplayGoodAnswer());
        editText.setEmbeddedKeyboardEnable(true);
        // Extra bottom padding under the answer text.
        editText.setPadding(editText.getPaddingLeft(),
                editText.getPaddingTop(), editText.getPaddingRight(), editText.getPaddingBottom() + 18);
        setOrientation(LinearLayout.VERTICAL);

        // character count indicator
        missingCountView = new TextView(getContext());
        missingCountView.setGravity(Gravity.CENTER);
        missingCountView.setAlpha(0.8F);
        missingCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setMissingAnswerCharacterCountIndicatorEnable(missingCountEnabled);
        missingCountView.setTextColor(this.getResources().getColor(ColorIds.indicatorText));
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setShape(new OvalShape());
        shapeDrawable.setColorFilter(0xEFEEEEEE, PorterDuff.Mode.ADD);
        shapeDrawable.setPadding(12, 10, 12, 10);
        shapeDrawable.setIntrinsicWidth(50);
        missingCountView.setBackground(shapeDrawable);

        FrameLayout frameLayout = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        params.rightMargin = 10;
        params.bottomMargin = 6;
        frameLayout.addView(editText);
        frameLayout.addView(missingCountView, params);
        final LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(HORIZONTAL);
        ImageButton deleteButton = new ImageButton(getContext());
        deleteButton.setImageResource(DialogType.deleteIcon);
        linearLayout.setHorizontalGravity(Gravity.START);

        // Zero widths with weights 0.8 and 0.2 split the row width four to one between the field
        // and the delete button.
        LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams deleteButtonParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.weight = 0.8f;
        deleteButtonParams.weight = 0.2f;

        linearLayout.addView(frameLayout, frameLayoutParams);
        linearLayout.addView(deleteButton, deleteButtonParams);

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!inputEnabled)
                    return;

                if (!TextUtils.isEmpty(getEditText().getText())) {
                    // Deletes the character before the cursor. At the start of the text, or with
                    // no cursor (selection -1), p is negative and nothing is removed.
                    int p = getEditText().getSelectionStart() - 1;
                    if (p >= 0)
                        getEditText().getText().delete(p, getEditText().getSelectionStart());
                }

                vibrateFeedback();
            }
        });
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clears the whole answer. Returning false leaves the long press unconsumed.
                if (getEditText().inputEnabled)
                    getEditText().setText("");

                vibrateFeedback();
                return false;
            }
        });
        this.deleteButton = deleteButton;

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        addView(linearLayout, -1, -2);
        // init recycler vieW
        recyclerView = new RecyclerView(getContext());
        // Five columns match the multiples of five produced by minGridSize, so padded key sets
        // fill complete rows.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 5);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 1, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);
        addView(recyclerView, -1, -2);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(createKeyListener());
        recyclerView.addOnLayoutChangeListener(this);
        // Android saves state only for views with an id; setExercise assigns one when none is set.
        setSaveEnabled(true);

        updateViewsVisibility();

    }

    protected AnswerEditText createEditText() {
        return new AnswerEditText(getContext());
    }

    public View getDeleteButton() {
        return deleteButton;
    }

    /**
     * The shuffle and accent flags only take effect on the next setExercise call. Visibility and
     * soft-input policy change at once.
     */
    public void applyKeyboardMode(boolean keyboard, boolean shuffled, boolean showAccents) {
        accentsEnabled = showAccents;
        shuffleEnabled = shuffled;
        this.keyboardEnabled = keyboard;

        applySoftInputPolicy();

        updateViewsVisibility();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // force layout change listener
        onLayoutChange(recyclerView, 0, 0, 0, 0, 0, 0, 0, 0);

    }

    /**
     * Compares the view's bottom edge with the display height. A top at y=1500 with height 600
     * ends at 2100, which does not fit on a 1920-pixel display.
     */
    private static boolean fitsOnScreen(View v) {
        DisplayMetrics metrics = v.getContext().getResources().getDisplayMetrics();
        int displayHeight = metrics.heightPixels;
        return screenPosition(v).y + v.getHeight() <= displayHeight;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Casts to FrameLayout.LayoutParams, so this view must be placed inside a FrameLayout.
        if (!fitsOnScreen(recyclerView) && !panelHidden) // key panel runs past the bottom of the screen
            ((FrameLayout.LayoutParams) getLayoutParams()).setMargins(0, 0, 0,
                    panelBottomPadding);
    }

    @Override
    public void clearInput() {
        editText.clearInput();
        adapter.clearSelection();
        // Reruns the overflow check after the answer and key selection are cleared.
        onLayoutChange(recyclerView, 0, 0, 0, 0, 0, 0, 0, 0); // simulate layout change
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable parcelable) {
        if (!(parcelable instanceof SavedPanelState)) {
            super.onRestoreInstanceState(parcelable);
            return;
        }

        final SavedPanelState ss = (SavedPanelState) parcelable;
        super.onRestoreInstanceState(ss.getSuperState());
        // Makes sure an adapter exists before the saved labels replace its items.
        if (adapter == null)
            adapter = new KeyAdapter();
        adapter.setItems(ss.savedItems);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return new SavedPanelState(super.onSaveInstanceState(), adapter.getItems());

    }

    /**
     * A duration of zero or less disables vibration. A positive duration re-enables it only when
     * enabled is true. So after setFeedbackVibrationDuration(0), a later
     * setFeedbackVibrationDuration(25) keeps vibration off.
     */
    public void setFeedbackVibration(int duration, boolean enabled) {
        feedbackVibrationDuration = duration;
        if (duration <= 0)
            setVibratorEnable(false);
        else if (enabled)
            setVibratorEnable(true);
    }

    public void setFeedbackVibrationDuration(int feedbackVibrationDuration) {
        setFeedbackVibration(feedbackVibrationDuration, false);
    }

    @Override
    public void reset() {
        editText.reset();
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean disply) {
        this.displayGoodAnswer = disply;
        editText.setDisplayGoodAnswerOnCorrection(disply);
    }

    public boolean isDisplayGoodAnswer() {
        return displayGoodAnswer;
    }

    public int getInputType() {
        return editText.getInputType();
    }

    /**
     * Enable or disable the input according to the given value.
     *
     * @param enable whether the input should be enabled or not
     */
    @Override
    public void setInputEnable(boolean enable) {
        inputEnabled = enable;
        if (editText != null)
            editText.setInputEnable(enable);
    }

    private void vibrateFeedback() {
        if (!vibratorEnabled || feedbackVibrationDuration <= 0)
            return;

        DeviceUtils.vibrate2(getContext(), feedbackVibrationDuration);
    }

    @Override
    public ExerciseView.Correction correct() {
        // Hides the grid, the delete button and the badge before grading. Only applyKeyboardMode
        // and setEmbeddedKeyboardEnable show the grid and button again, through
        // updateViewsVisibility.
        panelHidden = false;
        recyclerView.setVisibility(GONE);
        deleteButton.setVisibility(View.GONE);
        updateCounterVisibility(false);
        return editText.correct();
    }

    public void setInputType(int inputType) {
        // Recording the override stops setExercise from replacing this type later.
        inputTypeOverride = inputType;
        editText.setInputType(inputType);
    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener listener) {
        getEditText().setExerciseStateChangeListener(listener);
    }

    public void setEmbeddedKeyboardEnable(boolean enable) {
        // Also turns shuffling off and accents on.
        applyKeyboardMode(enable, false, true);
    }

    @Override
    public void setTextSize(final float size) {
        if (editText != null)
            editText.setTextSize(size);
    }


    @Override
    public void setExercise(Exercise exercise) {
        getEditText().setExercise(exercise);

        // && binds before ||, so keys are rebuilt when the embedded keyboard is on, or when the
        // adapter holds no keys yet.
        if (exercise != null && (keyboardEnabled && adapter != null || adapter.isEmpty())) {
            applySoftInputPolicy();
            List<String> characters = new ArrayList<>();
            boolean hasDigits = false, allDigits = true, onlyAlnum = true,
                    hasOperators = false, onlyAscii = true, isEmpty = true, hasNegSign = false,
                    asianLangs = false;

            for (Qcm.Proposition proposition : exercise.getPropositions()) {
                String label = proposition.getLabel();
                if (StringUtils.isEmpty(label))
                    continue;
                // Numeric labels without an exponent add no keys. A leading '+' only sets
                // hasNegSign, which decides whether a typed '+' is stripped and whether the
                // numeric input type is used.
                if (NumericUtils.isDouble(label) && !label.toLowerCase().contains("e")) {
                    if (label.startsWith("+"))
                        hasNegSign = true;
                } else {
                    // True when the whole label falls within one of the listed Unicode ranges. Any
                    // such label prevents letter and accent filler.
                    asianLangs |= label.matches("[\u4e00-\u9fa0]+|[\u3041-\u3094]+|[\u30a1-\u30f4\u30fc]+|[\u3005\u3006\u3024\u30f6]+|[\u0900-\u097f]+");
                    onlyAlnum &= label.matches("(\\p{L}|\\d)+");
                    onlyAscii &= label.matches("\\p{ASCII}+");
                    hasDigits |= label.matches(".*\\d+.*");
                    hasOperators |= label.matches(".*[+\\-*/].*");
                    // Punctuation and symbols are stripped before the numeric test, so "12+5"
                    // becomes "125" and allDigits stays true. The check is skipped once the labels
                    // are neither all ASCII nor all letters and digits.
                    if (onlyAscii || onlyAlnum)
                        allDigits = NumericUtils.isDouble(label.replaceAll("\\p{P}|\\p{S}", "")) & allDigits;
                    for (char c : proposition.getLabel().toCharArray()) {
                        String key = c + "";
                        key = key.toUpperCase();
                        // Keys are uppercase. Without shuffling, "Abba" gives A and B; with
                        // shuffling, duplicates stay, giving A, B, B, A.
                        if (shuffleEnabled || !characters.contains(key))
                            characters.add(key);
                    }
                    // Still true after the loop means every label was empty or numeric, and the
                    // numeric key layout is used.
                    isEmpty = false;
                }
            }

            // The type the field had before the first exercise is the base, so a numeric type
            // chosen for one exercise does not carry over to the next.
            if (baseInputType < 0)
                baseInputType = getInputType();
            int inputMode = baseInputType;
            // The watcher is replaced on each call, so the flags and the exercise it captures come
            // from the current exercise.
            if (textWatcher != null) {
                editText.removeTextChangedListener(textWatcher);
                textWatcher = null;
            }
            if (textWatcher == null) {
                // The badge hint starts at the full length of the first correct answer.
                if (missingCountEnabled && exercise.getPropositionCount() == 1) {
                    int length = exercise.getCorrectAnswer(0).getLabel().length();
                    missingCountView.setHint(StringUtils2.formatNumber(length));
                }
                // Copied into finals so the watcher sees the flags of this exercise.
                final boolean isDigi = isEmpty, finalHasNegSign = hasNegSign;
                editText.addTextChangedListener(textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        // In numeric mode, with no label starting with '+', a leading '+' is
                        // removed. setText fires the watcher again, so "++5" becomes "+5" and then
                        // "5".
                        if (isDigi && !finalHasNegSign && charSequence.toString().startsWith("+")) {
                            String text = charSequence.toString().replaceFirst("\\+", "");
                            editText.setText(text);
                        }
                        if (missingCountEnabled && exercise.getPropositionCount() == 1) {
                            // With a 5-character answer, typing 3 shows hint "2", typing 5 shows
                            // "?" and typing 7 sets the text to "-2".
                            int miss = exercise.getCorrectAnswer(0).getLabel().length() - charSequence.length();
                            missingCountView.setHint(miss == 0 ? "?" : StringUtils2.formatNumber(miss));
                            missingCountView.setText(miss < 0 ? miss + "" : "");
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            }


            if (isEmpty) {
                // Digits fill positions 0 to 9. The five extra keys fill 10 to 14, making three
                // full rows, and the blank keys at 10 and 14 are hidden. This key set is neither
                // sorted nor shuffled.
                characters.addAll(Arrays.asList(digitLabels));
                // The numeric type is skipped only when the embedded keyboard is off and some
                // label starts with '+'.
                if (keyboardEnabled || !hasNegSign)
                    inputMode = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | InputType.TYPE_NUMBER_FLAG_SIGNED;

                characters.addAll(Arrays.asList(" ", "+", ".", "-", " "));
                adapter.setKeyHidden(10, false, false);
                adapter.setKeyHidden(14, false, false);
            } else {
                // Letter grids use every position, so the blank-key positions are shown again.
                adapter.setKeyHidden(10, true, false);
                adapter.setKeyHidden(14, true, false);
                // Seven distinct characters give a grid of 10, so three filler keys are drawn.
                int size = minGridSize(characters.size());
                int missing = size - characters.size();
                if (missing > 0) {
                    List<String> additional = new ArrayList<>();
                    // Numeric-looking text gets operator filler only if a label has an operator.
                    // Other text gets letters when it is ASCII or letters and digits, outside the
                    // listed Unicode ranges.
                    if (allDigits) {
                        if (hasOperators)
                            additional.addAll(Arrays.asList("+", "-", "*", "/"));
                    } else if ((onlyAlnum || onlyAscii) && !asianLangs)
                        additional.addAll(Arrays.asList(letterLabels));

                    if (hasDigits)
                        additional.addAll(Arrays.asList(digitLabels));

                    if (accentsEnabled && onlyAlnum && !onlyAscii && !asianLangs)
                        additional.addAll(Arrays.asList(accentLetters));

                    // With no filler candidates, the grid keeps fewer keys than its computed size.
                    if (!additional.isEmpty()) {
                        Collections.shuffle(additional);
                        Random random = new Random();
                        for (int i = 0; i < missing; i++) {
                            String label;
                            // Shuffle mode allows duplicate filler. Otherwise up to 100 draws look
                            // for a label not yet present, and after that a duplicate is accepted,
                            // as when all four operators are already keys.
                            if (shuffleEnabled) {
                                label = additional.get(random.nextInt(additional.size())).toUpperCase();
                            } else {
                                int limit = 0;
                                do {
                                    label = additional.get(random.nextInt(additional.size())).toUpperCase();
                                    limit++;
                                } while (characters.contains(label) && limit < 100);
                            }

                            characters.add(label);
                        }
                    }
                }
                if (adapter == null)
                    adapter = new KeyAdapter();
                // Sorting uses String order, so digits come before A to Z and accented letters
                // after Z.
                if (shuffleEnabled)
                    Collections.shuffle(characters);
                else
                    Collections.sort(characters);
            }

            // The field is set directly, as setInputType would record inputTypeOverride and keep
            // this type for later exercises.
            if (inputTypeOverride < 0)
                editText.setInputType(inputMode);
            adapter.setItems(characters);
        }

        if (getId() == NO_ID && exercise != null) {
            // The signature's hash supplies an id so the panel's state can be saved and restored.
            setId(exercise.getSignature().hashCode());
        }
    }

    public void setVibratorEnable(boolean enable) {
        this.vibratorEnabled = enable;
    }
}
