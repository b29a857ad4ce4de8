package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.solrozo.qcm.R;

import app.events2.ImageLoader;
import app.events2.LinkHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's dialogs: a DialogFragment that shows an AlertDialog built on a layout with an
 * icon, a title, a message, an input, a checkbox with its note, and up to three buttons.
 * Subclasses hook in through onDialogReady (views inflated), onDialogShown (dialog on screen) and
 * onButtonClicked (a button was pressed).
 */
public class MessageDialog extends BaseDialog implements DialogInterface.OnClickListener {

    public interface ButtonClickListener {
        void onClick(MessageDialog dialog, int which);
    }

    public interface ButtonListener extends ButtonClickListener {
    }

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface DialogConfigurer {
        void configure(Dialog dialog);
    }

    public interface ViewListener {
        void onViewReady(MessageDialog dialog, View view);
    }

    public interface PermissionListener {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public interface AttachListener {
        void onAttached(MessageDialog source);
    }

    /**
     * Sees each key typed in the input; returning false drops the key.
     */
    public interface KeyFilter {
        boolean accept(int keyCode);
    }

    /**
     * What a button press does to the dialog once the listeners have run.
     */
    public enum ClickAction {
        DISMISS, CANCEL, NONE
    }

    static final String ICON_LAYOUT_TAG = "dialog_icon_layout";
    protected int iconResource;
    protected String iconText;
    protected String title, message, noteText;
    protected String positiveText, negativeText, neutralText;
    protected String inputText, inputHint;
    protected int layoutResId = R.layout.layout_dialog;
    protected boolean inputVisible = false, checkboxVisible = false, checked = false,
            checkboxClickToggle = false, contentVisible = true, canceledOnTouchOutside = true,
            forceStackButtons = false, showKeyboard = true, focusInput = true, keepScreenOn = false,
            messageHtml = false;
    protected ClickAction action = ClickAction.DISMISS;
    protected LinkHandler.LinkClickListener linkListener;
    protected ImageLoader imageLoader;
    protected ImageLoader.ImageLoadListener imageLoadListener;
    protected boolean secondaryImage = false;
    protected MovementMethod movementMethod;
    protected boolean lockOrientation = false, dismissOnResume = false, iconVisible = true,
            scrollable = false, layoutHelper = false, highlighted = false, extraViewVisible = false;
    protected int justificationMode = -1;
    protected int iconSize = -1, imagePadding = -1, messageMargin = -1, inputType = -1, inputMaxLines = -1;
    protected float lineSpacingExtra = -1, lineSpacingMultiplier = 1;
    protected float messageTextSize = -1;
    protected int messageTextUnit = TypedValue.COMPLEX_UNIT_PX;
    protected int resultCode = Integer.MIN_VALUE;
    int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    boolean orientationLocked = false, resumedOnce = false;
    final java.util.Map<Integer, Boolean> buttonVisibility = new java.util.HashMap<>();
    final List<PermissionListener> permissionListeners = new ArrayList<>();
    final List<AttachListener> attachListeners = new ArrayList<>();
    final List<KeyFilter> keyFilters = new ArrayList<>();
    View dialogView;
    CheckBox closedCheckBox;
    FragmentActivity lastActivity;
    String lastTag;
    final List<ButtonClickListener> clickListeners = new ArrayList<>();
    final List<DialogInterface.OnCancelListener> cancelListeners = new ArrayList<>();
    final List<DialogInterface.OnDismissListener> dismissListeners = new ArrayList<>();
    final List<DialogInterface.OnShowListener> showListeners = new ArrayList<>();
    final List<ActivityResultListener> activityResultListeners = new ArrayList<>();
    final List<DialogConfigurer> dialogConfigurers = new ArrayList<>();
    final List<ViewListener> viewListeners = new ArrayList<>();

    public MessageDialog setIconResource(int iconResource) {
        this.iconResource = iconResource;
        this.iconText = null;
        applyIcon();
        return this;
    }

    public MessageDialog setIconText(String iconText) {
        this.iconText = iconText;
        this.iconResource = 0;
        applyIcon();
        return this;
    }

    /**
     * A number, or a text that reads as one, is a drawable id; any other text is shown as a text icon.
     */
    public MessageDialog setIcon(Object icon) {
        if (icon == null)
            return this;
        String text = String.valueOf(icon);
        if (TextUtils.isDigitsOnly(text) && !text.isEmpty())
            return setIconResource(Integer.parseInt(text));
        return setIconText(text);
    }

    public MessageDialog setTitle3(String title) {
        this.title = title;
        applyTexts();
        return this;
    }

    public MessageDialog setTitle(String title) {
        return setTitle3(title);
    }

    public MessageDialog setTitle(int titleRes) {
        return setTitle3(getString(titleRes));
    }

    public MessageDialog setMessage(String message) {
        this.message = message;
        applyTexts();
        return this;
    }

    public MessageDialog setMessageHtml(boolean html) {
        this.messageHtml = html;
        applyTexts();
        return this;
    }

    public MessageDialog setNoteText(String noteText) {
        this.noteText = noteText;
        applyTexts();
        return this;
    }

    public MessageDialog setPositiveText(String text) {
        this.positiveText = text;
        applyButtonText(DialogInterface.BUTTON_POSITIVE, text);
        return this;
    }

    public MessageDialog setNegativeText(String text) {
        this.negativeText = text;
        applyButtonText(DialogInterface.BUTTON_NEGATIVE, text);
        return this;
    }

    public MessageDialog setNeutralText(String text) {
        this.neutralText = text;
        applyButtonText(DialogInterface.BUTTON_NEUTRAL, text);
        return this;
    }

    public MessageDialog setInputVisible(boolean visible) {
        this.inputVisible = visible;
        applyInput();
        return this;
    }

    public MessageDialog setInputHint(String hint) {
        this.inputHint = hint;
        applyInput();
        return this;
    }

    public MessageDialog setInputText(String text) {
        this.inputText = text;
        if (getInputView() != null && text != null)
            getInputView().setText(text);
        return this;
    }

    public MessageDialog setCheckboxVisible(boolean visible) {
        this.checkboxVisible = visible;
        applyCheckbox();
        return this;
    }

    public MessageDialog setChecked(boolean checked) {
        this.checked = checked;
        if (getCheckBox() != null)
            getCheckBox().setChecked(checked);
        return this;
    }

    /**
     * With this on, a tap on the note toggles the checkbox.
     */
    public MessageDialog setCheckboxClickToggle(boolean toggle) {
        this.checkboxClickToggle = toggle;
        applyCheckbox();
        return this;
    }

    public MessageDialog setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
        return this;
    }

    /**
     * False hides the icon (or image) and input of the layout; the title and message that the caller sets stay.
     */
    public MessageDialog setContentVisible(boolean visible) {
        this.contentVisible = visible;
        return this;
    }

    public MessageDialog setLinkListener(LinkHandler.LinkClickListener listener) {
        this.linkListener = listener;
        applyTexts();
        return this;
    }

    @Override
    public MessageDialog setCanceledOnTouchOutside2(boolean cancel) {
        this.canceledOnTouchOutside = cancel;
        if (getDialog() != null)
            getDialog().setCanceledOnTouchOutside(cancel);
        return this;
    }

    public MessageDialog disableCancelable() {
        setCancelable(false);
        return setCanceledOnTouchOutside2(false);
    }

    public MessageDialog setForceStackButtons(boolean force) {
        this.forceStackButtons = force;
        return this;
    }

    public MessageDialog setShowKeyboard(boolean show) {
        this.showKeyboard = show;
        return this;
    }

    public MessageDialog setFocusInput(boolean focus) {
        this.focusInput = focus;
        return this;
    }

    public MessageDialog setKeepScreenOn3(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
        applyKeepScreenOn();
        return this;
    }

    public MessageDialog setAction(ClickAction action) {
        this.action = action != null ? action : ClickAction.NONE;
        return this;
    }

    @Override
    public MessageDialog addClickListener(ButtonClickListener listener) {
        if (listener != null)
            clickListeners.add(listener);
        return this;
    }

    public MessageDialog removeClickListener(ButtonClickListener listener) {
        clickListeners.remove(listener);
        return this;
    }

    @Override
    public MessageDialog addCancelListener(DialogInterface.OnCancelListener listener) {
        if (listener != null)
            cancelListeners.add(listener);
        return this;
    }

    @Override
    public MessageDialog addDismissListener(DialogInterface.OnDismissListener listener) {
        if (listener != null)
            dismissListeners.add(listener);
        return this;
    }

    /**
     * Runs when the dialog shows; if it is already showing, runs now.
     */
    @Override
    public MessageDialog addShowListener(DialogInterface.OnShowListener listener) {
        if (listener == null)
            return this;
        showListeners.add(listener);
        if (isShowing())
            listener.onShow(getDialog());
        return this;
    }

    public MessageDialog setShowListener(DialogInterface.OnShowListener listener) {
        showListeners.clear();
        return addShowListener(listener);
    }

    public MessageDialog addActivityResultListener(ActivityResultListener listener) {
        if (listener != null)
            activityResultListeners.add(listener);
        return this;
    }

    public MessageDialog addDialogConfigurer(DialogConfigurer configurer) {
        if (configurer != null)
            dialogConfigurers.add(configurer);
        return this;
    }

    public MessageDialog addViewListener(ViewListener listener) {
        if (listener != null) {
            viewListeners.add(listener);
            if (isShowing())
                listener.onViewReady(this, dialogView);
        }
        return this;
    }

    public MessageDialog completeListener(ViewListener listener) {
        return addViewListener(listener);
    }

    /**
     * Shows through the activity's fragment manager. Does nothing when the activity is gone or its
     * state is already saved.
     */
    public MessageDialog showSafely(FragmentActivity activity, String tag) {
        if (activity == null || activity.isFinishing())
            return this;
        FragmentManager manager = activity.getSupportFragmentManager();
        if (manager.isStateSaved())
            return this;
        lastActivity = activity;
        lastTag = tag;
        show(manager, tag);
        return this;
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    public View getDialogView() {
        return dialogView;
    }

    public EditText getInputView() {
        return dialogView != null ? dialogView.findViewById(R.id.editTextInput) : null;
    }

    public String getInputText() {
        EditText input = getInputView();
        if (input != null)
            return input.getText().toString();
        return inputText;
    }

    public TextView getTitleView() {
        return dialogView != null ? dialogView.findViewById(R.id.textViewTitle) : null;
    }

    public TextView getMessageView() {
        return dialogView != null ? dialogView.findViewById(R.id.textViewMessage) : null;
    }

    public TextView getNoteView() {
        return dialogView != null ? dialogView.findViewById(R.id.checkBoxTextView) : null;
    }

    /**
     * Once the dialog is closed, the box it had: callers read its state after the dialog is gone.
     */
    public CheckBox getCheckBox() {
        return dialogView != null ? dialogView.findViewById(R.id.checkBox) : closedCheckBox;
    }

    public View getCheckboxContainer() {
        return dialogView != null ? dialogView.findViewById(R.id.layoutCheckBox) : null;
    }

    public ImageView getIconView() {
        return dialogView != null ? dialogView.findViewById(R.id.imageViewIcon) : null;
    }

    public TextView getIconTextView() {
        return dialogView != null ? dialogView.findViewById(R.id.textViewIcon) : null;
    }

    public boolean isChecked() {
        CheckBox box = getCheckBox();
        return box != null ? box.isChecked() : checked;
    }

    public Button getButton(int which) {
        Dialog dialog = getDialog();
        if (dialog instanceof AlertDialog)
            return ((AlertDialog) dialog).getButton(which);
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Dialog> T getDialogAs(Class<T> type) {
        Dialog dialog = getDialog();
        return type.isInstance(dialog) ? (T) dialog : null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        dialogView = LayoutInflater.from(requireActivity()).inflate(layoutResId, null);
        builder.setView(dialogView);
        if (positiveText != null)
            builder.setPositiveButton(positiveText, this);
        if (negativeText != null)
            builder.setNegativeButton(negativeText, this);
        if (neutralText != null)
            builder.setNeutralButton(neutralText, this);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        if (layoutHelper && dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        for (DialogConfigurer configurer : new ArrayList<>(dialogConfigurers))
            configurer.configure(dialog);
        applyAll();
        if (inputVisible && focusInput && showKeyboard && dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(d -> onShown(dialog));
        return dialog;
    }

    private void onShown(AlertDialog dialog) {
        if (getActivity() == null)
            return;
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button == null)
                continue;
            button.setOnClickListener(v -> performButtonClick(which, true));
            Boolean visible = buttonVisibility.get(which);
            if (visible != null)
                button.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        EditText editText = getInputView();
        if (editText != null)
            editText.setOnKeyListener((v, keyCode, event) -> event.getAction() == KeyEvent.ACTION_DOWN && !acceptKey(keyCode));
        onDialogReady(dialogView);
        for (ViewListener listener : new ArrayList<>(viewListeners))
            listener.onViewReady(this, dialogView);
        if (forceStackButtons)
            stackButtons(dialog);
        applyKeepScreenOn();
        EditText input = getInputView();
        if (input != null && inputVisible && focusInput) {
            input.requestFocus();
            if (showKeyboard) {
                InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        onDialogShown(dialogView);
        for (DialogInterface.OnShowListener listener : new ArrayList<>(showListeners))
            listener.onShow(dialog);
    }

    private void stackButtons(AlertDialog dialog) {
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive == null || !(positive.getParent() instanceof LinearLayout))
            return;
        LinearLayout bar = (LinearLayout) positive.getParent();
        bar.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof Button) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                child.setLayoutParams(params);
            }
        }
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        performButtonClick(which, true);
    }

    /**
     * Runs the press of a button: the hook, then the click listeners, then the click action
     * (dismiss, cancel or nothing) when applyAction is true.
     */
    public void performButtonClick(int which, boolean applyAction) {
        hideKeyboard();
        resultCode = which;
        onButtonClicked(getDialog(), which);
        for (ButtonClickListener listener : new ArrayList<>(clickListeners))
            listener.onClick(this, which);
        if (!applyAction || getDialog() == null)
            return;
        if (action == ClickAction.DISMISS)
            dismissAllowingStateLoss();
        else if (action == ClickAction.CANCEL)
            getDialog().cancel();
    }

    public void notifyButtonClick(int which) {
        performButtonClick(which, false);
    }

    /**
     * Closes the dialog as if the given button had been pressed; with notify false no listener
     * hears of it.
     */
    public void dismissWithResult(int which, boolean notify) {
        if (notify)
            performButtonClick(which, false);
        else
            resultCode = which;
        dismissAllowingStateLoss();
    }

    public void dismissWithResult(int which) {
        dismissWithResult(which, true);
    }

    /**
     * The code of the last pressed button, or Integer.MIN_VALUE when none was.
     */
    public int getResultCode() {
        return resultCode;
    }

    public MessageDialog setResultCode(int resultCode) {
        this.resultCode = resultCode;
        return this;
    }

    boolean acceptKey(int keyCode) {
        for (KeyFilter filter : new ArrayList<>(keyFilters))
            if (!filter.accept(keyCode))
                return false;
        return true;
    }

    /**
     * Called for each button press before the click listeners.
     */
    protected void onButtonClicked(DialogInterface dialog, int which) {
    }

    /**
     * Called once the dialog views and buttons exist, as the dialog shows and before
     * onDialogShown. A listener set here on a button replaces the default button handling.
     */
    protected void onDialogReady(View dialogView) {
    }

    /**
     * Called when the dialog is on screen.
     */
    protected void onDialogShown(View dialogView) {
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        for (DialogInterface.OnCancelListener listener : new ArrayList<>(cancelListeners))
            listener.onCancel(dialog);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        hideKeyboard();
        super.onDismiss(dialog);
        for (DialogInterface.OnDismissListener listener : new ArrayList<>(dismissListeners))
            listener.onDismiss(dialog);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityResultListener listener : new ArrayList<>(activityResultListeners))
            listener.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (PermissionListener listener : new ArrayList<>(permissionListeners))
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumedOnce) {
            for (AttachListener listener : new ArrayList<>(attachListeners))
                listener.onAttached(this);
            if (dismissOnResume)
                dismissAllowingStateLoss();
        }
        resumedOnce = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (lockOrientation && !orientationLocked)
            lockOrientation(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (orientationLocked && getActivity() != null) {
            getActivity().setRequestedOrientation(savedOrientation);
            orientationLocked = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        closedCheckBox = getCheckBox();
        dialogView = null;
    }

    private void lockOrientation(Activity activity) {
        if (activity == null)
            return;
        savedOrientation = activity.getRequestedOrientation();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape)
            activity.setRequestedOrientation(rotation == Surface.ROTATION_270 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            activity.setRequestedOrientation(rotation == Surface.ROTATION_180 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        orientationLocked = true;
    }

    public MessageDialog addPermissionListener(PermissionListener listener) {
        if (listener != null)
            permissionListeners.add(listener);
        return this;
    }

    /**
     * Runs each time the dialog comes back to the foreground after its first showing, for example
     * on return from a settings screen.
     */
    public MessageDialog addAttachListener(AttachListener listener) {
        if (listener != null)
            attachListeners.add(listener);
        return this;
    }

    public MessageDialog addKeyFilter(KeyFilter filter) {
        if (filter != null)
            keyFilters.add(filter);
        return this;
    }

    public MessageDialog setLockOrientation(boolean lock) {
        this.lockOrientation = lock;
        if (lock && !orientationLocked && isAdded())
            lockOrientation(getActivity());
        return this;
    }

    public MessageDialog setDismissOnResume(boolean dismissOnResume) {
        this.dismissOnResume = dismissOnResume;
        return this;
    }

    /**
     * Shows the dialog again in the activity that showed it last.
     */
    public MessageDialog showDialog() {
        return lastActivity != null ? showSafely(lastActivity, lastTag) : this;
    }

    public MessageDialog showIn(FragmentActivity activity) {
        return showSafely(activity, "QDialog");
    }

    public MessageDialog showIn(FragmentActivity activity, String tag) {
        return showSafely(activity, tag);
    }

    public MessageDialog showDialog(FragmentActivity activity, String tag) {
        return showSafely(activity, tag);
    }

    /**
     * After a button press the dialog stays open; only the listeners act.
     */
    public MessageDialog clearAction() {
        return setAction(ClickAction.NONE);
    }

    public MessageDialog setAutoDismiss(boolean autoDismiss) {
        return setAction(autoDismiss ? ClickAction.DISMISS : ClickAction.NONE);
    }

    public MessageDialog setCanceledOnTouchOutside(boolean cancel) {
        return setCanceledOnTouchOutside2(cancel);
    }

    public MessageDialog setCancelOnTouchOutside(boolean cancel) {
        return setCanceledOnTouchOutside2(cancel);
    }

    /**
     * False keeps the dialog up against back presses and outside taps.
     */
    @Override
    public MessageDialog setDismissible(boolean dismissible) {
        setCancelable(dismissible);
        return setCanceledOnTouchOutside2(dismissible);
    }

    @Override
    public MessageDialog cancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    /**
     * A persistent dialog is not closed by back presses or outside taps.
     */
    public MessageDialog setPersistent(boolean persistent) {
        return setDismissible(!persistent);
    }

    public MessageDialog setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        applyHighlight();
        return this;
    }

    @Override
    public MessageDialog setCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListeners.clear();
        return addCancelListener(listener);
    }

    @Override
    public MessageDialog setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListeners.clear();
        return addDismissListener(listener);
    }

    public MessageDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        return setDismissListener(listener);
    }

    public MessageDialog setOnShowListener(DialogInterface.OnShowListener listener) {
        return setShowListener(listener);
    }

    public MessageDialog setButtonClickListener(ButtonClickListener listener) {
        clickListeners.clear();
        return addClickListener(listener);
    }

    public MessageDialog setOnButtonClickListener(ButtonClickListener listener) {
        return setButtonClickListener(listener);
    }

    /**
     * Replaces the click listeners with one that gets the dialog's DialogInterface.
     */
    public MessageDialog setClickListener(DialogInterface.OnClickListener listener) {
        clickListeners.clear();
        if (listener == null)
            return this;
        return addClickListener((dialog, which) -> listener.onClick(dialog.getDialog(), which));
    }

    /**
     * Hands this dialog to the callback when it shows, or now if it is showing.
     */
    public MessageDialog addDialogListener(app.callback.Callback2 callback) {
        if (callback == null)
            return this;
        return addShowListener(d -> callback.onComplete(this));
    }

    public MessageDialog addClickListeners(List<? extends ButtonClickListener> listeners) {
        if (listeners != null)
            for (ButtonClickListener listener : listeners)
                addClickListener(listener);
        return this;
    }

    /**
     * Removes every click listener and returns them.
     */
    public List<ButtonClickListener> drainClickListeners() {
        List<ButtonClickListener> drained = new ArrayList<>(clickListeners);
        clickListeners.clear();
        return drained;
    }

    /**
     * Adds a listener that hears only the neutral button.
     */
    public MessageDialog setNeutralButtonListener(ButtonClickListener listener) {
        if (listener == null)
            return this;
        return addClickListener((dialog, which) -> {
            if (which == DialogInterface.BUTTON_NEUTRAL)
                listener.onClick(dialog, which);
        });
    }

    public MessageDialog setNeutralButton(String text) {
        return setNeutralText(text);
    }

    public MessageDialog setButtonTexts(String... texts) {
        if (texts != null) {
            if (texts.length > 0)
                setPositiveText(texts[0]);
            if (texts.length > 1)
                setNegativeText(texts[1]);
            if (texts.length > 2)
                setNeutralText(texts[2]);
        }
        return this;
    }

    /**
     * The texts of the buttons set, in positive, negative, neutral order.
     */
    public List<String> getButtons() {
        List<String> buttons = new ArrayList<>();
        for (String text : new String[]{positiveText, negativeText, neutralText})
            if (text != null)
                buttons.add(text);
        return buttons;
    }

    public MessageDialog setButtonVisible(int which, boolean visible) {
        buttonVisibility.put(which, visible);
        Button button = getButton(which);
        if (button != null)
            button.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public MessageDialog setPositiveVisible(boolean visible) {
        return setButtonVisible(DialogInterface.BUTTON_POSITIVE, visible);
    }

    public MessageDialog setCheckBoxVisible(boolean visible) {
        return setCheckboxVisible(visible);
    }

    public MessageDialog setCheckBoxChecked(boolean checked) {
        return setChecked(checked);
    }

    /**
     * Null while the checkbox is hidden, otherwise its state.
     */
    public Boolean getCheckedState() {
        if (!checkboxVisible)
            return null;
        return isChecked();
    }

    public TextView getCheckLabel() {
        return getNoteView();
    }

    /**
     * With an image loader, a text icon is read as the uri of a picture that the loader shows.
     */
    public MessageDialog setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        applyIcon();
        return this;
    }

    /**
     * The loader set, or one made on first use.
     */
    public ImageLoader getImageLoader() {
        if (imageLoader == null && getContext() != null)
            imageLoader = new ImageLoader(getContext());
        return imageLoader;
    }

    public MessageDialog setImageLoadListener(ImageLoader.ImageLoadListener listener) {
        this.imageLoadListener = listener;
        return this;
    }

    /**
     * Shows the icon as a large picture above the message rather than in the header.
     */
    public MessageDialog enableSecondaryImage() {
        return setSecondaryImageMode(true, true);
    }

    public MessageDialog setUseSecondaryImage(boolean use) {
        return setSecondaryImageMode(use, true);
    }

    public MessageDialog setSecondaryImageMode(boolean use, boolean refresh) {
        this.secondaryImage = use;
        if (refresh)
            applyIcon();
        return this;
    }

    public MessageDialog setIcon(Object icon, boolean refresh) {
        if (!refresh) {
            View view = dialogView;
            dialogView = null;
            setIcon(icon);
            dialogView = view;
            return this;
        }
        return setIcon(icon);
    }

    public MessageDialog setTitle(String title, boolean refresh) {
        this.title = title;
        if (refresh)
            applyTexts();
        return this;
    }

    public MessageDialog setMessage(String message, boolean refresh) {
        this.message = message;
        if (refresh)
            applyTexts();
        return this;
    }

    public MessageDialog setIconVisible(boolean visible) {
        this.iconVisible = visible;
        applyIcon();
        return this;
    }

    public MessageDialog setExtraViewVisible(boolean visible) {
        this.extraViewVisible = visible;
        applyTexts();
        return this;
    }

    public MessageDialog setMessageAsHtml(boolean html) {
        return setMessageHtml(html);
    }

    public MessageDialog setLinksEnabled(boolean enabled) {
        return setMovementMethod2(enabled ? LinkMovementMethod.getInstance() : null);
    }

    public MessageDialog setLinkMovementMethod(MovementMethod method) {
        return setMovementMethod2(method);
    }

    /**
     * The message is read as HTML whenever a movement method is set.
     */
    public MessageDialog setMovementMethod2(MovementMethod method) {
        this.movementMethod = method;
        if (method != null)
            this.messageHtml = true;
        applyTexts();
        return this;
    }

    public MessageDialog setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
        applyTexts();
        return this;
    }

    public MessageDialog setJustificationMode(int mode) {
        this.justificationMode = mode;
        applyTexts();
        return this;
    }

    public MessageDialog setJustificationMode(int mode, boolean apply) {
        this.justificationMode = mode;
        if (apply)
            applyTexts();
        return this;
    }

    public MessageDialog setMessageTextSize(float size) {
        return setMessageTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public MessageDialog setMessageTextSize(int unit, float size) {
        this.messageTextUnit = unit;
        this.messageTextSize = size;
        applyTexts();
        return this;
    }

    /**
     * Keeps the input above the keyboard by resizing the window.
     */
    public MessageDialog attachLayoutHelper(boolean attach) {
        this.layoutHelper = attach;
        if (getDialog() != null && getDialog().getWindow() != null && attach)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return this;
    }

    public MessageDialog setAutoStackButtons(boolean stack) {
        return setForceStackButtons(stack);
    }

    public MessageDialog setButtonText(int which, String text) {
        if (which == DialogInterface.BUTTON_POSITIVE)
            return setPositiveText(text);
        if (which == DialogInterface.BUTTON_NEGATIVE)
            return setNegativeText(text);
        return setNeutralText(text);
    }

    public MessageDialog setPositiveButtonText(String text) {
        return setPositiveText(text);
    }

    public MessageDialog setNeutralButtonText(String text) {
        return setNeutralText(text);
    }

    public MessageDialog setCheckBoxText(String text) {
        return setNoteText(text);
    }

    public MessageDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
        return setCancelListener(listener);
    }

    public MessageDialog setOnLinkClickListener(LinkHandler.LinkClickListener listener) {
        return setLinkListener(listener);
    }

    /**
     * Width and height of the header icon, in pixels.
     */
    public MessageDialog setIconSize(int size) {
        this.iconSize = size;
        applyIcon();
        return this;
    }

    public MessageDialog setImagePadding(int padding) {
        this.imagePadding = padding;
        applyIcon();
        return this;
    }

    public MessageDialog setLineSpacing(float add, float multiplier) {
        this.lineSpacingExtra = add;
        this.lineSpacingMultiplier = multiplier;
        applyTexts();
        return this;
    }

    /**
     * Horizontal margin of the message, in pixels.
     */
    public MessageDialog setMessageMargin(int margin) {
        this.messageMargin = margin;
        applyTexts();
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        return dialogView != null ? (T) dialogView.findViewById(id) : null;
    }

    public MessageDialog setInputType(int inputType) {
        this.inputType = inputType;
        applyInput();
        return this;
    }

    public MessageDialog setInputMaxLines(int maxLines) {
        this.inputMaxLines = maxLines;
        applyInput();
        return this;
    }

    /**
     * Hides the typed characters of the input.
     */
    public MessageDialog setPasswordInput(boolean password) {
        return setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
    }

    public boolean isFocusInput() {
        return focusInput;
    }

    public boolean isShown() {
        return isShowing();
    }

    public boolean isDisplayed() {
        return isShowing();
    }

    public View getContentView() {
        return dialogView;
    }

    public String getMessage() {
        return message;
    }

    public Spanned getMessageSpanned() {
        return message != null ? Html.fromHtml(message) : null;
    }

    public boolean cancel() {
        Dialog dialog = getDialog();
        if (dialog == null)
            return false;
        dialog.cancel();
        return true;
    }

    public MessageDialog refresh() {
        applyAll();
        return this;
    }

    public MessageDialog update() {
        return refresh();
    }

    protected void hideKeyboard() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        View focus = getInputView() != null ? getInputView() : activity.getCurrentFocus();
        if (focus == null)
            return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    private void applyAll() {
        applyIcon();
        applyTexts();
        applyInput();
        applyCheckbox();
    }

    private void applyIcon() {
        if (dialogView == null)
            return;
        boolean iconVisible = this.iconVisible && contentVisible;
        ImageView iconView = getIconView();
        TextView iconTextView = getIconTextView();
        if (iconView != null && iconResource != 0 && "layout".equals(resourceType(iconResource))) {
            iconView.setVisibility(View.GONE);
            ViewGroup header = (ViewGroup) iconView.getParent();
            View iconLayout = header.findViewWithTag(ICON_LAYOUT_TAG);
            if (iconLayout != null)
                header.removeView(iconLayout);
            if (iconVisible) {
                iconLayout = LayoutInflater.from(dialogView.getContext()).inflate(iconResource, header, false);
                iconLayout.setTag(ICON_LAYOUT_TAG);
                header.addView(iconLayout, header.indexOfChild(iconView));
            }
            iconView = null;
        }
        if (iconView != null) {
            iconView.setVisibility(iconVisible && iconResource != 0 ? View.VISIBLE : View.GONE);
            if (iconResource != 0) {
                try {
                    iconView.setImageResource(iconResource);
                } catch (RuntimeException e) {
                    iconView.setVisibility(View.GONE);
                }
            }
        }
        if (iconView != null && iconSize > 0) {
            iconView.getLayoutParams().width = iconSize;
            iconView.getLayoutParams().height = iconSize;
            iconView.requestLayout();
        }
        if (iconView != null && imagePadding >= 0)
            iconView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        ImageView secondaryView = dialogView.findViewById(R.id.imageViewSecondary);
        if (secondaryView != null) {
            secondaryView.setVisibility(View.GONE);
            if (secondaryImage && iconVisible && iconView != null && (iconResource != 0 || (iconText != null && imageLoader != null))) {
                iconView.setVisibility(View.GONE);
                iconView = secondaryView;
                iconView.setVisibility(View.VISIBLE);
                if (iconResource != 0)
                    iconView.setImageResource(iconResource);
            }
        }
        boolean loadedIcon = iconText != null && imageLoader != null && iconView != null && iconVisible;
        if (loadedIcon) {
            iconView.setVisibility(View.VISIBLE);
            imageLoader.displayImage(iconText, iconView, imageLoadListener);
        }
        if (iconTextView != null) {
            iconTextView.setVisibility(iconVisible && iconText != null && !loadedIcon ? View.VISIBLE : View.GONE);
            iconTextView.setText(loadedIcon ? null : iconText);
        }
    }

    private String resourceType(int id) {
        try {
            return dialogView.getResources().getResourceTypeName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void applyTexts() {
        if (dialogView == null)
            return;
        View header = dialogView.findViewById(R.id.layout_header);
        if (header != null)
            header.setVisibility(contentVisible || title != null ? View.VISIBLE : View.GONE);
        TextView titleView = getTitleView();
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
        }
        TextView messageView = getMessageView();
        if (messageView != null) {
            messageView.setVisibility(message != null ? View.VISIBLE : View.GONE);
            // Callers write their messages as HTML (<br/>, <b>, <font>): one that holds a tag is read as HTML.
            if (message != null && (messageHtml || linkListener != null || message.matches("(?s).*</?[a-zA-Z][^<>]*>.*"))) {
                messageView.setText(Html.fromHtml(message));
                messageView.setMovementMethod(linkListener != null ? new LinkHandler(linkListener, messageView.getContext())
                        : movementMethod != null ? movementMethod : LinkMovementMethod.getInstance());
            } else {
                messageView.setText(message);
                if (scrollable)
                    messageView.setMovementMethod(new ScrollingMovementMethod());
            }
            if (messageTextSize > 0)
                messageView.setTextSize(messageTextUnit, messageTextSize);
            if (lineSpacingExtra >= 0)
                messageView.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
            if (messageMargin >= 0 && messageView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) messageView.getLayoutParams();
                params.leftMargin = messageMargin;
                params.rightMargin = messageMargin;
                messageView.setLayoutParams(params);
            }
            if (justificationMode >= 0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                messageView.setJustificationMode(justificationMode);
        }
        TextView noteView = getNoteView();
        if (noteView != null) {
            noteView.setText(noteText);
            noteView.setVisibility(noteText != null || checkboxVisible ? View.VISIBLE : View.GONE);
        }
        View extra = dialogView.findViewById(R.id.extra_message);
        if (extra != null && extraViewVisible)
            extra.setVisibility(View.VISIBLE);
        applyCheckbox();
        applyHighlight();
    }

    private void applyHighlight() {
        TextView titleView = getTitleView();
        if (titleView != null)
            titleView.setTypeface(null, highlighted ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
    }

    private void applyInput() {
        EditText input = getInputView();
        if (input == null)
            return;
        input.setVisibility(contentVisible && inputVisible ? View.VISIBLE : View.GONE);
        if (inputHint != null)
            input.setHint(inputHint);
        if (inputType >= 0)
            input.setInputType(inputType);
        if (inputMaxLines > 0)
            input.setMaxLines(inputMaxLines);
        if (inputText != null && input.getText().length() == 0)
            input.setText(inputText);
    }

    private void applyCheckbox() {
        if (dialogView == null)
            return;
        CheckBox box = getCheckBox();
        if (box != null) {
            box.setVisibility(checkboxVisible ? View.VISIBLE : View.GONE);
            box.setChecked(box.isChecked() || checked);
        }
        View container = getCheckboxContainer();
        if (container != null)
            container.setVisibility(checkboxVisible || noteText != null ? View.VISIBLE : View.GONE);
        TextView noteView = getNoteView();
        if (noteView != null && box != null)
            noteView.setOnClickListener(checkboxClickToggle ? v -> box.toggle() : null);
    }

    private void applyButtonText(int which, String text) {
        Button button = getButton(which);
        if (button != null)
            button.setText(text);
    }

    private void applyKeepScreenOn() {
        Dialog dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null)
            return;
        if (keepScreenOn)
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
