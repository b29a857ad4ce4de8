/*
 * Builds an answer-entry widget for an exercise: an edit text with a delete button beside it and,
 * below, a five-column grid of character buttons that acts as an on-screen keyboard. setExercise
 * scans the proposition labels to choose the buttons and the input type. All-numeric answers get
 * digits and signs. Other answers get their own characters, padded with random filler from the
 * alphabet, digits, operators or accented letters. Button taps and the delete button edit the text
 * at the cursor, while the exercise calls are passed on to the edit text. The button list survives
 * state saving through SavedState, and the widget adds a bottom margin to itself whenever the grid
 * runs past the screen bottom.
 */
package com.android.qmaker.core.uis.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.ExerciseHandler;
import com.android.quasatro.core.interfaces.ExerciseStateChangeListener;
import com.android.qmaker.core.uis.adapters.SelectableAdapter;
import com.android.qmaker.core.uis.utils.RecyclerClickListener;
import com.android.qmaker.core.uis.utils.SpaceItemDecoration;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import istat.android.base.tools.ToolKits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ExercisePropositionSmartEdiText extends LinearLayout implements ExerciseHandler, View.OnLayoutChangeListener {
    /**
     * Number of grid columns, and also the unit the button count is rounded up to.
     */
    static final int COUNT_PANEL_COLUMN = 5;
    /**
     * Bottom margin in pixels applied by onLayoutChange when the grid does not fit on screen.
     */
    public static final int DEFAULT_PADDING_BOTTOM = 120;

    final static String[] ALPHA_ACCENT = new String[]{"É", "È", "À", "Î", "Ĩ", "Ô", "Õ"};
    final static String[] NUMERIC = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    final static String ALPHABET[] = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    ExercisePropositionEditText editText;
    RecyclerView recyclerView;
    View deleteButton;
    ButtonAdapter mAdapter;
    /**
     * Checked by the delete button's click handler.
     */
    boolean inputEnable = true;
    boolean vibratorEnable = true;
    /**
     * Set by correct(); once true, onLayoutChange stops changing the margin.
     */
    boolean correctionMode = false;
    boolean embeddedKeyboardEnable = true;
    private boolean displayGoodAnswerOnCorrection = true;
    /**
     * Keyboard-building flags; they are read only in setExercise, so a change takes effect on the
     * next exercise.
     */
    boolean embeddedKeyboardAllowRepeatedCharacters = false;
    boolean embeddedKeyboardAllowAccentNoisyCharacters = true;
    int panelBottomPadding = DEFAULT_PADDING_BOTTOM;
    /**
     * Stays negative until setInputType is called; while negative, setExercise may pick an input
     * type, so only the first exercise does.
     */
    int inputType = -1;

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean display) {
        this.displayGoodAnswerOnCorrection = display;
        // The edit text is created in init(), so this is never reached with a null editText.
        editText.setDisplayGoodAnswerOnCorrection(display);
    }

    public boolean isDisplayGoodAnswerOnCorrection() {
        return displayGoodAnswerOnCorrection;
    }

    public void setEmbeddedKeyboardEnable(boolean enable) {
        // Defaults: no repeated button characters, accented filler letters allowed.
        setEmbeddedKeyboardEnable(enable, false, true);
    }

    public void setEmbeddedKeyboardEnable(boolean enable, boolean allowRepeatedCharacters, boolean allowAccentNoisyCharacters) {
        this.embeddedKeyboardAllowAccentNoisyCharacters = allowAccentNoisyCharacters;
        this.embeddedKeyboardAllowRepeatedCharacters = allowRepeatedCharacters;
        this.embeddedKeyboardEnable = enable;
        // The edit text is adjusted only when enabling; disabling only hides the panel.
        if (enable) applyEditTextState();
        applyKeyboardVisibility();
    }

    /**
     * Both views exist after init(); the null checks only matter if this runs before init() has
     * built them.
     */
    private void applyKeyboardVisibility() {
        if (deleteButton != null)
            deleteButton.setVisibility(embeddedKeyboardEnable ? View.VISIBLE : View.GONE);

        if (recyclerView != null)
            recyclerView.setVisibility(embeddedKeyboardEnable ? View.VISIBLE : View.GONE);
    }

    public void setVibratorEnable(boolean enable) {
        this.vibratorEnable = enable;
    }

    public void toggleVibration() {
        vibratorEnable = !vibratorEnable;
    }

    public ExercisePropositionSmartEdiText(Context context) {
        super(context);
        init();
    }

    public ExercisePropositionSmartEdiText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExercisePropositionSmartEdiText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The platform constructor with defStyleRes exists only from API 21, hence the lint
     * suppression.
     */
    @SuppressLint("NewApi")
    public ExercisePropositionSmartEdiText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Shared by every constructor; builds the edit text row, then the button grid, then the
     * listeners.
     */
    private void init() {
        mAdapter = new ButtonAdapter();
        editText = onCreateExercisePropositionEditText();
        // Copies the default display flag, since the field starts true but the edit text may not.
        editText.setDisplayGoodAnswerOnCorrection(isDisplayGoodAnswerOnCorrection());
        editText.setSmartInputEnable(true);
        setOrientation(VERTICAL);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(HORIZONTAL);

        ImageButton b = new ImageButton(getContext());
        b.setImageResource(R.drawable.ic_action_arrow_left_delete);

        linearLayout.setHorizontalGravity(Gravity.START);
        // Zero width with weights 0.8 and 0.2 splits the row 80/20 between the text and the delete
        // button.
        LayoutParams param = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        LayoutParams buttonParam = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        param.weight = 0.8f;
        buttonParam.weight = 0.2f;

        linearLayout.addView(editText, param);
        linearLayout.addView(b, buttonParam);

        deleteButton = b;
        addView(linearLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        recyclerView = new RecyclerView(getContext());
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), COUNT_PANEL_COLUMN);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(1, 1, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);

        addView(recyclerView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        recyclerView.setAdapter(mAdapter);
        // Button taps are handled by a touch listener on the grid rather than by click listeners
        // on each item view.
        recyclerView.addOnItemTouchListener(createOnItemClickListener());

        // Every re-layout of the grid re-runs the on-screen check in onLayoutChange.
        recyclerView.addOnLayoutChangeListener(this);

        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the one character before the selection start; with the cursor at 0,
                // start becomes -1 and nothing is removed.
                if (!inputEnable) return;
                if (!TextUtils.isEmpty(getEditText().getText())) {
                    int start = getEditText().getSelectionStart() - 1;
                    if (start >= 0) {
                        int end = getEditText().getSelectionStart();
                        getEditText().getText().delete(start, end);
                    }
                }

                vibrate();
            }
        });
        b.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Clearing is guarded by the edit text's enable field, not by inputEnable.
                if (getEditText().enable)
                    getEditText().setText("");
                vibrate();
                return false;
            }
        });

        setSaveEnabled(true);
        // Applies the default embedded keyboard flag (true) to the new views.
        applyKeyboardVisibility();
    }

    /**
     * Override point for subclasses to supply their own edit text; it is called before any layout
     * is built.
     */
    protected ExercisePropositionEditText onCreateExercisePropositionEditText() {
        return new ExercisePropositionEditText(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // recalculate on configuration orientation change
        onLayoutChange(recyclerView, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The view's coordinates are ignored; the grid's screen position is measured directly. The
        // cast needs this view's layout params to be FrameLayout.LayoutParams, or it throws.
        if (!isTotalVisible(recyclerView) && !correctionMode) {
            ((FrameLayout.LayoutParams) getLayoutParams()).setMargins(0, 0, 0, panelBottomPadding);
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public View getDeleteButton() {
        return deleteButton;
    }

    public void setPanelBottomPadding(int panelBottomPadding) {
        this.panelBottomPadding = panelBottomPadding;
    }

    // check whether the bottom edge of the view lies within the screen height
    private static boolean isTotalVisible(View view) {
        // Compares in screen pixels: a grid at y=1500 with height 400 on a 1800px screen ends at
        // 1900 and counts as not fully visible.
        int heightPixels = view.getContext().getResources().getDisplayMetrics().heightPixels;
        Point screenLocation = getLocationOnScreen(view);
        return (screenLocation.y + view.getHeight()) <= heightPixels;
    }

    public static Point getLocationOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0], location[1]);

    }

    /**
     * True when some part of the view lies inside the root view's hit rectangle.
     */
    private boolean isVisible(View view) {
        Rect scrollBounds = new Rect();
        view.getRootView().getHitRect(scrollBounds);
        return view.getLocalVisibleRect(scrollBounds);
    }

    public ExercisePropositionEditText getEditText() {
        return editText;
    }

    @Override
    public void setInputEnable(boolean enable) {
        inputEnable = enable;
        if (editText != null)
            editText.setInputEnable(enable);
    }

    @Override
    public CorrectionResult correct() {
        // Hides the keyboard for good; nothing in this widget makes the panel visible again after
        // correction.
        correctionMode = true;
        recyclerView.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        return editText.correct();
    }

    @Override
    public void refresh() {
        editText.refresh();
        mAdapter.notifyDataSetChanged();
        // recalculate on refreshing
        onLayoutChange(recyclerView, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Override
    public void reset() {
        editText.reset();
    }

    @Override
    public void setExercise(Exercise exercise) {
        editText.setExercise(exercise);
        // Builds the panel when the embedded keyboard is enabled, or when the adapter has no items
        // yet.
        if (exercise != null && (embeddedKeyboardEnable && mAdapter != null || mAdapter.isEmpty())) {
            applyEditTextState();
            // to avoid an empty button panel, or some characters missing to write the answer
            // we add numbers and/or alphabets for that

            List<String> items = new ArrayList<>();
            // Flags are combined over all non-numeric labels: the "is" flags stay true only if
            // every such label passes, the "has" flags turn true if any label matches.
            Qcm.Proposition proposition;
            boolean isNumeric = true;
            boolean isPositiveAllowed = false;
            boolean isWordNumeric = true;
            boolean isAlphaNumeric = true;
            boolean hasMathExpressionOperation = false;
            boolean hasNumber = false;
            boolean isXPC = true;

            for (Iterator<Qcm.Proposition> iterator = exercise.getPropositions().iterator(); iterator.hasNext(); ) {
                proposition = iterator.next();
                String word = proposition.getLabel();
                if (istat.android.base.tools.TextUtils.isEmpty(word)) continue;

                // A label containing the letter e is never treated as numeric, so exponent forms
                // such as "1e5" go to the character path.
                if (!ToolKits.WordFormat.isNumber(word) || word.toLowerCase().contains("e")) {
                    isNumeric &= false;
                    isAlphaNumeric &= word.matches("(\\p{L}|\\p{Digit})+");  // means - no - no punctuation or symbol
                    isXPC &= word.matches("\\p{ASCII}+");  // means - no - no accent
                    hasNumber |= word.matches(".*\\d+.*");
                    hasMathExpressionOperation |= word.matches(".*[+\\-*/].*");
                    // Example: "3+4", if not taken as a number, fails the alphanumeric test
                    // because of '+', stays ASCII, sets hasNumber and hasMathExpressionOperation,
                    // and strips to "34", so isWordNumeric stays true.
                    if(isXPC || isAlphaNumeric)
                        isWordNumeric &= ToolKits.WordFormat.isNumber(word.replaceAll("\\p{P}|\\p{S}", "")); // means - yes - a number once punctuation and symbols are removed
                } else {
                    if (word.startsWith("+")) isPositiveAllowed = true;
                    // Numeric labels contribute no characters; if every non-empty label is
                    // numeric, items stays empty until the numeric branch fills it.
                    continue;
                }

                // Characters are upper-cased and, unless repeats are allowed, deduplicated; spaces
                // and punctuation in the label become buttons too.
                for (char c : proposition.getLabel().toCharArray()) {
                    String string = c + "";
                    string = string.toUpperCase();
                    if (embeddedKeyboardAllowRepeatedCharacters || !items.contains(string)) {
                        items.add(string);
                    }
                }
            }

            // Starts from the edit text's current type, so it is unchanged when no branch below
            // overrides it.
            int newInputType = getInputType();

            if (isNumeric) {
                // Digits fill positions 0 to 9, and the next five items fill 10 to 14.
                items.addAll(Arrays.asList(NUMERIC));
                if (embeddedKeyboardEnable || !isPositiveAllowed) {
                    newInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                }
                items.addAll(Arrays.asList(" ", "+", ".", "-", " "));
                // Positions 10 and 14 are the two padding spaces; hiding them leaves "+", "." and
                // "-" in the middle of a 3-by-5 grid. Notification is skipped because setItems
                // follows.
                mAdapter.setVisible(10, false, false);
                mAdapter.setVisible(14, false, false);

                // The watcher is attached only once, so the positive-sign rule captured here comes
                // from the first numeric exercise.
                if (mPositiveSignTextWatcher == null) {
                    final boolean allowPositiveSign = isPositiveAllowed;
                    editText.addTextChangedListener(mPositiveSignTextWatcher = new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                            // Removes one leading '+' through setText, which fires this callback
                            // again; "++5" therefore becomes "+5" and then "5".
                            if (!allowPositiveSign && charSequence.toString().startsWith("+")) {
                                String text = charSequence.toString().replaceFirst("\\+", "");
                                editText.setText(text);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                        }
                    });
                }
            } else {
                // Pads the panel to a full grid: 12 distinct characters give 15 slots, so 3 filler
                // buttons are added.
                int panelCount = getButtonPanelCount(items.size());
                int left = panelCount - items.size();
                if (left > 0) {
                    List<String> fill = new ArrayList<>();
                    // Operators are added only for labels that read as numbers once symbols are
                    // stripped, and only if some label had an operator.
                    if (isWordNumeric) {
                        if (hasMathExpressionOperation)
                            fill.addAll(Arrays.asList("+", "-", "*", "/"));
                    } else if (isAlphaNumeric || isXPC) {
                        fill.addAll(Arrays.asList(ALPHABET));
                    }
                    if (hasNumber) {
                        fill.addAll(Arrays.asList(NUMERIC));
                    }
                    // Accented letters are added only when all non-numeric labels are letters or
                    // digits and at least one is not ASCII.
                    if (embeddedKeyboardAllowAccentNoisyCharacters && isAlphaNumeric && !isXPC) {
                        fill.addAll(Arrays.asList(ALPHA_ACCENT));
                    }

                    if (!fill.isEmpty()) {
                        // The random draw below already picks freely; this shuffle only changes
                        // the list order.
                        Collections.shuffle(fill);
                        Random random = new Random();
                        String newString;
                        for (int i = 0; i < left; i++) {
                            if (embeddedKeyboardAllowRepeatedCharacters) {
                                newString = fill.get(random.nextInt(fill.size())).toUpperCase();
                            } else {
                                // Redraws until the filler character is not already a button.
                                do {
                                    newString = fill.get(random.nextInt(fill.size())).toUpperCase();
                                }
                                while (items.contains(newString));
                            }
                            items.add(newString);
                        }
                    }
                }

                if (mAdapter == null) mAdapter = new ButtonAdapter();
                // Clears the hiding applied by a previous numeric exercise to positions 10 and 14.
                mAdapter.setVisible(10, true, false);
                mAdapter.setVisible(14, true, false);
                if (embeddedKeyboardAllowRepeatedCharacters) {
                    Collections.shuffle(items);
                } else {
                    // Without repeats the buttons are sorted alphabetically, so the answer's
                    // letter order is not shown by the panel.
                    Collections.sort(items);
                }
            }

            if (inputType < 0)
                setInputType(newInputType);
            mAdapter.setItems(items);
        }

        if (exercise != null && this.getId() == View.NO_ID) {
            // A view id is needed for the platform to save and restore this view's state; the
            // signature's hash supplies one when the layout gave none.
            this.setId(exercise.getSignature().hashCode());
        }
    }

    /**
     * Keeps the system soft keyboard from showing when the embedded panel is in use, so both do
     * not compete for input.
     */
    private void applyEditTextState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.editText.setShowSoftInputOnFocus(!this.embeddedKeyboardEnable);
        } else {
            this.editText.setFocusable(!this.embeddedKeyboardEnable);
            this.editText.setFocusableInTouchMode(true);
            this.editText.setClickable(true);
            this.editText.setLongClickable(true);
            // Re-sets the current text as spannable alongside the focus and selection changes on
            // older devices.
            this.editText.setText(this.editText.getText(), TextView.BufferType.SPANNABLE);
            getEditText().setTextIsSelectable(!this.embeddedKeyboardEnable);
            getEditText().setCursorVisible(true);
        }
    }

    private TextWatcher mPositiveSignTextWatcher;

    /**
     * Also records the type in the field, which stops setExercise from choosing a type later.
     */
    public void setInputType(int type) {
        this.inputType = type;
        this.editText.setInputType(type);
    }

    /**
     * Reads the type from the edit text, not the field, so it reflects any type set directly on
     * the edit text.
     */
    public int getInputType() {
        return this.editText.getInputType();
    }

    private RecyclerView.OnItemTouchListener createOnItemClickListener() {
        return new RecyclerClickListener(recyclerView) {
            @Override
            protected void onClick(View view, int position) {
                // Unlike the delete button, taps are gated by the edit text's enable field rather
                // than inputEnable.
                if (!getEditText().enable) return;
                int cursorPosition = getEditText().getSelectionStart();
                if (position >= 0) {
                    if (cursorPosition >= 0) {
                        // Buttons show upper case, but text is inserted in lower case at the
                        // cursor.
                        getEditText().getText().insert(cursorPosition, mAdapter.getItem(position).toLowerCase());
                    } else {
                        // With no selection (start below 0) only the first character of the item
                        // is appended.
                        getEditText().append(mAdapter.getItem(position).toLowerCase(), 0, 1);
                    }
                }

                vibrate();
            }

            @Override
            protected void onLongClick(View view, int position) {

            }
        };
    }

    private void vibrate() {
        if (vibratorEnable) {
            ToolKits.Hardware.vibrate(getContext(), 30);
        }
    }

    private int getButtonPanelCount(int itemCount) {
        return recursiveButtonNumberCompute(itemCount, 2);
    }

    /**
     * Returns the smallest multiple of 5, at least 10, strictly above itemCount: 9 gives 10, 10
     * gives 15, 14 gives 15.
     */
    private static int recursiveButtonNumberCompute(int itemCount, int count) {
        int len = count * COUNT_PANEL_COLUMN;
        if (itemCount < len) return len;
        return recursiveButtonNumberCompute(itemCount, count + 1);
    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateChangeListener listener) {
        editText.setExerciseStateChangeListener(listener);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Only the button characters are saved; the hidden-slot flags are not, and neither is the
        // text, which the edit text handles.
        return new SavedState(superState, mAdapter.getItems());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // init() always creates the adapter, so this only matters if restore runs before it.
        if (mAdapter == null)
            mAdapter = new ButtonAdapter();

        mAdapter.setItems(savedState.character);
    }

    static class SavedState extends BaseSavedState {

        /**
         * Button characters in panel order; the list is written to and read from the parcel as a
         * string list.
         */
        List<String> character;

        public SavedState(Parcelable superState, List<String> characters) {
            super(superState);
            this.character = characters;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeStringList(this.character);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Read order must match writeToParcel: the superclass state first, then the string list.
         */
        private SavedState(Parcel in) {
            super(in);
            this.character = in.createStringArrayList();
        }
    }

    static class AlphabetViewHolder extends RecyclerView.ViewHolder {

        TextView button;

        public AlphabetViewHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.button);
        }
    }

    class ButtonAdapter extends SelectableAdapter<String, AlphabetViewHolder> {

        /**
         * Records hidden positions; get() returns false for unknown positions, so every button is
         * visible by default.
         */
        private SparseBooleanArray invisibleItems = new SparseBooleanArray();

        public ButtonAdapter() {
        }

        public ButtonAdapter(List<String> items) {
            super();
            getItems().addAll(items);
        }

        public void setVisible(int position, boolean visible) {
            setVisible(position, visible, true);
        }

        public void setVisible(int position, boolean visible, boolean notify) {
            invisibleItems.put(position, !visible);
            if (notify)
                notifyItemChanged(position);
        }

        public boolean isVisible(int position) {
            return !invisibleItems.get(position);
        }

        @Override
        public AlphabetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_simple_button, parent, false);
            return new AlphabetViewHolder(v);
        }

        @Override
        public void onBindViewHolder(AlphabetViewHolder viewHolder, int index) {
            viewHolder.button.setText(getItem(index));
            // INVISIBLE rather than GONE keeps the hidden button's grid cell, so the other buttons
            // do not shift.
            viewHolder.button.setVisibility(isVisible(index) ? VISIBLE : INVISIBLE);
        }
    }
}
