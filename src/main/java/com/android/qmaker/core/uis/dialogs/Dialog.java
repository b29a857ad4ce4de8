/*
 * A DialogFragment that builds an AlertDialog from a layout with an optional header, title, icon,
 * message, text input, check box and up to three buttons. Fluent setters store values in fields.
 * refresh copies those fields onto the views found in the window's decor view, so calls made
 * before the window exists take effect only once onActivityCreated posts initComponent, which runs
 * onInitComponent and then refresh. Button clicks pass through onClick to a listener, the
 * onEventButtonClicked hook and every registered EventClickListener, in that order. The dialog can
 * also lock the host activity's orientation, hide the header while the soft keyboard is up, and
 * dismiss itself on a configuration change unless a subclass keeps it.
 */
package com.android.qmaker.core.uis.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.R;
import com.android.qmaker.core.utils.RoundImageLoadCallback;

import istat.android.base.tools.Bitmaps;
import istat.android.base.tools.ToolKits;
import istat.android.base.utils.ImageLoader;
import istat.android.base.utils.LinkMovementMethod;
import istat.android.base.utils.SoftKeyboardStateWatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the button click callback, so the AlertDialog reports clicks to this fragment, and
 * the keyboard watcher callback, which toggles the header.
 */
public class Dialog extends DialogFragment implements DialogInterface.OnClickListener,
        SoftKeyboardStateWatcher.OnKeyboardStateChangedListener {
    public static final String TAG = "QDialog";
    /**
     * Delay in milliseconds before initComponent runs after onActivityCreated.
     */
    static final int TIME_LATENCY = 50;
    protected String title, message, checkBoxTextMessage;
    /**
     * Set in onCreateDialog and returned by getDialog. It is null before that, so every live-view
     * update in the setters is skipped until then.
     */
    AlertDialog dialog;
    /**
     * Notified last in onClick, in insertion order. addEventClickListener refuses null, but
     * duplicates are kept and each entry is called.
     */
    final List<EventClickListener> eventClickListeners = new ArrayList<>();
    /**
     * Holds a Bitmap, a Drawable, an Integer resource id or an image URL string; refresh picks the
     * display path by runtime type.
     */
    protected Object icon;
    /**
     * Null behaves like TEXT, because refresh only checks for HTML.
     */
    MessageTextType messageTextType;
    protected String inputHint, inputText;
    /**
     * Default layout. onCreateDialog rejects 0, so setting 0 through setContentView or setLayout
     * makes creation throw.
     */
    int layout = R.layout.layout_dialog;
    /**
     * -1 marks the value as unset; refresh applies each one only when it is above 0.
     */
    int inputType = -1, inputMaxLines = -1;
    /**
     * inputAutoRequestFocus starts true, so an enabled input takes focus by default. cancelable
     * and cancelableOnTouchOutSide are applied to the AlertDialog in onCreateDialog.
     */
    boolean inputEnable = false, inputAutoRequestFocus = true, inputAutoRequestKeyboard = false,
            checkBoxEnable = false, checkBoxTextActionable = false,
            cancelable = true, cancelableOnTouchOutSide = true,
            dismissOnActivityPaused = false;
    /**
     * A null title leaves the matching button out, because onCreateDialog adds only buttons with
     * non-null titles.
     */
    private String positiveButtonTitle = null, negativeButtonTitle = null, neutralButtonTitle = null;
    private DialogInterface.OnDismissListener onDismissListener;
    private DialogInterface.OnCancelListener onCancelListener;
    private DialogInterface.OnShowListener onShowListener;
    private DialogInterface.OnClickListener onClickListener;
    ImageLoader imageLoader;
    RefreshListener refreshListener;
    ImageLoader.LoadCallback imageLoadCallback;
    SoftKeyboardStateWatcher softKeyboardStateWatcher;
    /**
     * Can be turned on only below Android O through its setter, and onAttach turns it off on tall
     * screens.
     */
    boolean hideHeaderOnKeyboardShownEnable = false;
    boolean displayHeaderEnable = true;
    /**
     * Main-looper handler for the delayed header runnables; onDestroy clears all of its pending
     * posts.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable showHeaderRunnable;
    /**
     * Used for HTML messages. When mMovementMethodClickListener is set, refresh replaces this with
     * a new LinkMovementMethod on every refresh.
     */
    MovementMethod mMovementMethod;
    LinkMovementMethod.OnTextViewClickMovementListener mMovementMethodClickListener;
    /**
     * -1 until setUpOrientation stores the activity's previous requested orientation.
     * orientationSetUp tells onDestroy whether to restore it.
     */
    int activityHostOrientation = -1;
    boolean orientationSetUp = false;
    boolean lockScreenOrientationEnable;

    /**
     * Only onCreateDialog reads this, so changing it after the dialog is created has no visible
     * effect.
     */
    public Dialog setContentView(int layout) {
        this.layout = layout;
        return this;
    }

    public Dialog addEventClickListener(EventClickListener eventClickListener) {
        if (eventClickListener != null)
            eventClickListeners.add(eventClickListener);
        return this;
    }

    /**
     * Stores the flag for onCreateDialog and the show-time check, and applies it at once when the
     * dialog already exists.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (getDialog() != null)
            getDialog().setCancelable(cancelable);
    }

    public Dialog setDisplayHeaderEnable(boolean headerDisplay) {
        this.displayHeaderEnable = headerDisplay;
        return this;
    }


    public Dialog setDismissOnActivityPaused(boolean dismissOnActivityPaused) {
        this.dismissOnActivityPaused = dismissOnActivityPaused;
        return this;
    }

    /**
     * Resolves to the MovementMethod overload with a framework LinkMovementMethod, so links in the
     * HTML become clickable.
     */
    public Dialog setMessageTextToHtmlType() {
        return setMessageTextToHtmlType(new android.text.method.LinkMovementMethod());
    }

    /**
     * Clears any stored movement method, so refresh builds a library LinkMovementMethod around
     * this listener each time the message is applied.
     */
    public Dialog setMessageTextToHtmlType(LinkMovementMethod.OnTextViewClickMovementListener movementMethodClickListener) {
        this.mMovementMethod = null;
        this.mMovementMethodClickListener = movementMethodClickListener;
        return setMessageTextType(MessageTextType.HTML);

    }

    /**
     * Sets the method but keeps any click listener set earlier, and refresh prefers that listener
     * when both are present.
     */
    public Dialog setMessageTextToHtmlType(MovementMethod movementMethodClickListener) {
        setMessageTextType(MessageTextType.HTML);
        this.mMovementMethod = movementMethodClickListener;
        return this;
    }

    public Dialog setMessageTextType(MessageTextType messageTextType) {
        this.messageTextType = messageTextType;
        return this;
    }

    public Dialog setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    /**
     * //Auto cancel dialog if touches ouside the view
     *
     * @param cancelableOnTouchOutSide
     * @return
     */
    public Dialog setCancelableOnTouchOutSide(boolean cancelableOnTouchOutSide) {
        this.cancelableOnTouchOutSide = cancelableOnTouchOutSide;
        if (getDialog() != null)
            getDialog().setCanceledOnTouchOutside(cancelableOnTouchOutSide);
        return this;
    }

    /**
     * //Set checkBox clickable on the checkBoxText
     *
     * @param checkBoxTextActionable
     * @return
     */
    public Dialog setCheckBoxTextActionable(boolean checkBoxTextActionable) {
        this.checkBoxTextActionable = checkBoxTextActionable;
        return this;
    }

    public Dialog setHideHeaderOnKeyboardShownEnable(boolean enable) {
        // The flag can turn on only below Android O; on O and later it is forced false whatever is
        // passed. When the watcher already exists, watching starts or stops at once; otherwise
        // refresh starts it later.
        this.hideHeaderOnKeyboardShownEnable = enable && Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
        if (softKeyboardStateWatcher != null && getDialogDecorView() != null) {
            if (hideHeaderOnKeyboardShownEnable) softKeyboardStateWatcher.startWatching(this);
            else softKeyboardStateWatcher.stopWatching();
        }
        return this;
    }

    public Dialog setLockScreenOrientationEnable(boolean isLock) {
        this.lockScreenOrientationEnable = isLock;
        return this;
    }

    public boolean isHideHeaderOnKeyboardShownEnable() {
        return hideHeaderOnKeyboardShownEnable;
    }

    public boolean isInputAutoRequestFocus() {
        return inputAutoRequestFocus;
    }

    public boolean isInputAutoRequestKeyboard() {
        return inputAutoRequestKeyboard;
    }

    /**
     * Asking for the keyboard implies focus, so true also turns focus on, while false leaves focus
     * unchanged.
     */
    public Dialog setInputAutoRequestKeyboard(boolean inputAutoRequestKeyboard) {
        this.inputAutoRequestKeyboard = inputAutoRequestKeyboard;
        if (inputAutoRequestKeyboard)
            this.inputAutoRequestFocus = true;
        return this;
    }

    /**
     * Wraps the bitmap in a BitmapDrawable, so refresh shows it through the Drawable branch
     * without cropping.
     */
    public Dialog setIcon(Resources resource, Bitmap bitmap) {
        this.icon = new BitmapDrawable(resource, bitmap);
        refresh();
        return this;
    }

    /**
     * Accepts any object. refresh handles Bitmap and Drawable directly, treats positive all-digit
     * values as resource ids, and passes any other non-empty value to the image loader as its
     * string form.
     */
    protected Dialog setIcon(Object icon) {
        this.icon = icon;
        refresh();
        return this;
    }

    /**
     * Same effect as setContentView.
     */
    public Dialog setLayout(int layout) {
        this.layout = layout;
        return this;
    }

    public Dialog setInputMaxLines(int inputMaxLines) {
        this.inputMaxLines = inputMaxLines;
        return this;
    }

    /**
     * Passed to the loader for resource-id fallbacks, and wrapped by RoundImageLoadCallback for
     * URL icons.
     */
    public Dialog setImageLoadCallback(ImageLoader.LoadCallback callback) {
        this.imageLoadCallback = callback;
        return this;
    }

    /**
     * //Set  if EditText input should be focused after dialog shown
     *
     * @param autoRequestFocus
     * @return
     */
    public Dialog setInputAutoRequestFocus(boolean autoRequestFocus) {
        this.inputAutoRequestFocus = autoRequestFocus;
        return this;
    }

    public Dialog setIcon(Drawable icon) {
        this.icon = icon;
        refresh();
        return this;
    }

    /**
     * Set icon with web url
     *
     * @param icon
     * @return
     */
    public Dialog setIcon(String icon) {
        // Displayed only when an image loader exists; onCreate creates one unless setImageLoader
        // was called first.
        this.icon = icon;
        refresh();
        return this;
    }

    /**
     * Stored as an Integer; refresh treats it as a resource id when its text is all digits and its
     * value is positive.
     */
    public Dialog setIcon(int resourceId) {
        this.icon = resourceId;
        refresh();
        return this;
    }

    /**
     * //Set the inputDialog text visibility if enabled
     *
     * @param enable
     * @return
     */
    public Dialog setInputEnable(boolean enable) {
        this.inputEnable = enable;
        return this;
    }

    /**
     * //Set the check box visibility
     *
     * @param enable
     * @return
     */
    public Dialog setCheckBoxEnable(boolean enable) {
        this.checkBoxEnable = enable;
        // Updates the live view directly when it exists, using the same rule refresh applies from
        // checkBoxEnable.
        if (getCheckBoxLayout() != null)
            getCheckBoxLayout().setVisibility(enable ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * //set the title for secondly button
     *
     * @param title
     * @return
     */
    public Dialog setNegativeButtonTitle(String title) {
        negativeButtonTitle = title;
        // Changes only a button that already exists. A button whose title was null at
        // onCreateDialog was never added, so setting a title later does not add it.
        if (getDialog() != null && getDialog().isShowing() && getDialog().getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
            getDialog().getButton(DialogInterface.BUTTON_NEGATIVE).setText(title);
        }
        return this;
    }

    /**
     * //set the title for firstly button
     *
     * @param title
     * @return
     */
    public Dialog setPositiveButtonTitle(String title) {
        positiveButtonTitle = title;
        if (getDialog() != null && getDialog().isShowing() && getDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setText(title);
        }
        return this;
    }

    /**
     * //set the title for thirdly button
     *
     * @param title
     * @return
     */
    public Dialog setNeutralButtonTitle(String title) {
        neutralButtonTitle = title;
        if (getDialog() != null && getDialog().isShowing() && getDialog().getButton(DialogInterface.BUTTON_NEUTRAL) != null) {
            getDialog().getButton(DialogInterface.BUTTON_NEUTRAL).setText(title);
        }
        return this;
    }

    /**
     * //set the title of the inputDialog
     *
     * @param title
     * @return
     */
    public Dialog setTitle(String title) {
        this.title = title;
        refresh();
        return this;
    }

    /**
     * //set the check box text
     *
     * @param checkBoxTextMSG
     * @return
     */
    public Dialog setCheckBoxTextMessage(String checkBoxTextMSG) {
        this.checkBoxTextMessage = checkBoxTextMSG;
        refresh();
        return this;
    }

    /**
     * //set the message of the inputDialog
     *
     * @param message
     * @return
     */
    public Dialog setMessage(String message) {
        this.message = message;
        refresh();
        return this;
    }

    /**
     * //Set the hit of the EditText for inputing text
     *
     * @param hint
     * @return
     */
    public Dialog setInputHint(String hint) {

        this.inputHint = hint;
        // A non-null hint turns the input on; null leaves inputEnable as it was.
        if (hint != null)
            inputEnable = true;
        refresh();
        return this;
    }

    /**
     * Set the inputDialog text
     * Set editableText and enable the input
     *
     * @param text
     * @return
     */
    public Dialog setInputText(String text) {
        this.inputText = text;
        // A non-null text turns the input on. Every later refresh writes this text back into the
        // EditText, replacing what the user typed.
        if (text != null)
            this.inputEnable = true;
        refresh();
        return this;
    }

    /**
     * //Set the inputType for the editText
     *
     * @param inputType
     * @return
     */
    public Dialog setInputType(int inputType) {
        this.inputType = inputType;
        // Any value of 0 or more turns the input on, but refresh applies the type only when it is
        // above 0, so 0 enables the field without changing its type.
        if (inputType >= 0)
            this.inputEnable = true;
        refresh();
        return this;
    }

    /**
     * //Set the positive, negative and neutral button labels, in that order
     *
     * @param labels: if size ==2 then two(2) button will be visibleif size==3 then three button will be visible
     * @return
     */
    public Dialog setButtonLabels(String... labels) {
        // Positional: one label sets only the positive button, two add the negative one, and three
        // add the neutral one; extra labels are ignored. Call before the dialog is created for the
        // buttons to appear.
        if (labels != null && labels.length > 0)
            setPositiveButtonTitle(labels[0]);
        if (labels != null && labels.length > 1)
            setNegativeButtonTitle(labels[1]);
        if (labels != null && labels.length > 2)
            setNeutralButtonTitle(labels[2]);
        return this;
    }

    /**
     * Prefers the dialog window's decor view and falls back to the fragment's own view when there
     * is no dialog or window. All view getters and refresh look up ids from here, so they return
     * null before any view exists.
     */
    public View getDialogDecorView() {
        if (getDialog() == null)
            return super.getView();
        if (getDialog().getWindow() == null)
            return super.getView();
        View view = getDialog().getWindow().getDecorView();
        return view != null ? view : super.getView();
    }

    /**
     * //get the inputDialog edittext for testing purpose or others
     *
     * @return
     */
    public EditText getInputEditText() {
        if (getDialogDecorView() == null)
            return null;
        return getDialogDecorView().findViewById(R.id.editTextInput);
    }

    /**
     * //get the checkBox for testing purpose for others
     *
     * @return
     */
    public CheckBox getInputCheckBox() {
        if (getDialogDecorView() == null)
            return null;
        return getDialogDecorView().findViewById(R.id.checkBox);
    }

    public TextView getCheckBoxTextView() {
        if (getDialogDecorView() == null)
            return null;
        return getDialogDecorView().findViewById(R.id.checkBoxTextView);
    }

    public View getCheckBoxLayout() {
        if (getDialogDecorView() == null)
            return null;
        return getDialogDecorView().findViewById(R.id.layoutCheckBox);
    }

    /**
     * Reads the live EditText, not the stored inputText, and returns null when the view is
     * missing.
     */
    protected String getInputText() {
        return getInputEditText() != null ? getInputEditText().getText().toString() : null;
    }

    public TextView getTitleTextView() {
        if (getDialogDecorView() == null)
            return null;
        return getDialogDecorView().findViewById(R.id.textViewTitle);
    }

    public TextView getMessageTextView() {
        if (getDialogDecorView() == null)
            return null;
        return getDialogDecorView().findViewById(R.id.textViewMessage);
    }

    public ImageView getIconImageView() {
        if (getDialogDecorView() == null)
            return null;
        return getDialogDecorView().findViewById(R.id.imageViewIcon);
    }

    /**
     * Returns null unless the dialog is showing and has that button.
     */
    public Button getButton(int which) {
        if (getDialog() != null && getDialog().isShowing() && getDialog().getButton(which) != null) {
            return getDialog().getButton(which);
        }
        return null;
    }

    /**
     * Copies every stored field onto the views and skips any id the layout lacks. The order is
     * header, title, message, check-box text, input, icon, check-box layout and keyboard watcher,
     * then the RefreshListener and finally the onRefresh hook. Does nothing before a decor view
     * exists; setters call it so that changes show at once on a live dialog.
     */
    @CallSuper
    public final void refresh() {

        final View dialogView = getDialogDecorView();
        if (dialogView == null)
            return;
        final View headerLayout = getDialogDecorView().findViewById(R.id.layout_header);
        final TextView textViewTitle = dialogView.findViewById(R.id.textViewTitle);
        final TextView textViewMessage = dialogView.findViewById(R.id.textViewMessage);
        final TextView checkBoxTextView = dialogView.findViewById(R.id.checkBoxTextView);

        // Header visibility comes only from displayHeaderEnable here; keyboard handling may hide
        // the header again later.
        if (headerLayout != null)
            headerLayout.setVisibility(displayHeaderEnable ? View.VISIBLE : View.GONE);
        // A null title hides the title view instead of showing empty text. The message and the
        // check-box text follow the same rule.
        if (textViewTitle != null) {
            if (title != null) {
                textViewTitle.setText(title);
                textViewTitle.setVisibility(View.VISIBLE);
            } else
                textViewTitle.setVisibility(View.GONE);
        }

        if (textViewMessage != null) {
            if (message != null) {
                textViewMessage.setVisibility(View.VISIBLE);
                // HTML text needs a movement method on the TextView for its links to respond to
                // touches.
                if (MessageTextType.HTML.equals(messageTextType)) {
                    textViewMessage.setText(Html.fromHtml(message));
                    // The click listener wins and gets a new LinkMovementMethod on each refresh.
                    // Otherwise a stored method is reused, or a framework one is created once and
                    // kept.
                    if (mMovementMethodClickListener != null) {
                        mMovementMethod = new LinkMovementMethod(mMovementMethodClickListener, getContext());
                    } else if (mMovementMethod == null) {
                        mMovementMethod = new android.text.method.LinkMovementMethod();
                    }
                    textViewMessage.setMovementMethod(mMovementMethod);
                } else {
                    textViewMessage.setText(message);
                }
            } else {
                textViewMessage.setVisibility(View.GONE);
            }
        }
        if (checkBoxTextView != null) {
            if (checkBoxTextMessage != null) {
                checkBoxTextView.setText(checkBoxTextMessage);
                checkBoxTextView.setVisibility(View.VISIBLE);
            } else
                checkBoxTextView.setVisibility(View.GONE);
        }
        // Visibility, focusability and enabled state all follow inputEnable, so a disabled input
        // cannot take focus or text.
        if (getInputEditText() != null) {
            getInputEditText().setVisibility(inputEnable ? View.VISIBLE : View.GONE);
            getInputEditText().setFocusable(inputEnable);
            getInputEditText().setEnabled(inputEnable);
            if (inputEnable) {
                final EditText editTextInput = getInputEditText();
                if (inputHint != null)
                    editTextInput.setHint(inputHint);
                // Runs on every refresh, so any setter that refreshes resets the user's edits to
                // inputText.
                if (inputText != null)
                    editTextInput.setText(inputText);
                if (inputType > 0)
                    editTextInput.setInputType(inputType);
                if (inputMaxLines > 0) {
                    editTextInput.setMaxLines(inputMaxLines);
                }

                if (inputAutoRequestFocus) {
                    //Give the focus to the input
                    editTextInput.requestFocus();
                    //showKeyboard keyboard if enable
                    if (inputAutoRequestKeyboard) {
                        ToolKits.Hardware.showKeyboard(getActivity());
                    }
                } else {
                    // When focus is not wanted, focus is cleared and the keyboard is closed, so an
                    // enabled input does not bring up the keyboard.
                    editTextInput.clearFocus();
                    ToolKits.Hardware.closeKeyboard(editTextInput);
                }
                // Returns false so the touch still reaches the EditText's normal handling. It only
                // hides the header on finger-up while header hiding is on, and each refresh
                // installs a fresh listener.
                editTextInput.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP && isHideHeaderOnKeyboardShownEnable()) {
                            View headerLayout = getDialogDecorView().findViewById(R.id.layout_header);
                            if (headerLayout != null) {
                                headerLayout.setVisibility(View.GONE);
                            }
                        }
                        return false;
                    }
                });
            } else {
                getInputEditText().setEnabled(false);
                ToolKits.Hardware.closeKeyboard(getInputEditText());
            }
        }

        final ImageView imageViewIcon = dialogView.findViewById(R.id.imageViewIcon);
        if (imageViewIcon != null && icon != null) {
            if (icon instanceof Bitmap) {
                // Converts the icon size from pixels back to dp and subtracts 8. For example, 96
                // px at density 2 gives 96 / 2 - 8 = 40, which is passed as the crop size.
                int width = (int) (getResources().getDimensionPixelSize(R.dimen.dialog_icon_size) / getResources().getDisplayMetrics().density) - 8;
                imageViewIcon.setImageBitmap(Bitmaps.getCroppedBitmap((Bitmap) icon, width));
            } else if (icon instanceof Drawable) {
                imageViewIcon.setImageDrawable((Drawable) icon);
            } else if (TextUtils.isDigitsOnly(icon.toString()) && ToolKits.Word.parseInt(icon) > 0) {
                try {
                    imageViewIcon.setImageResource(ToolKits.Word.parseInt(icon));
                } catch (Exception ex) {
                    getImageLoader().displayImage(ToolKits.Word.parseInt(icon), imageViewIcon, imageLoadCallback);
                }
            } else if (!TextUtils.isEmpty(String.valueOf(icon)) && imageLoader != null) {
                int width = (int) (getResources().getDimensionPixelSize(R.dimen.dialog_icon_size) / getResources().getDisplayMetrics().density) - 8;
                imageLoader.displayImage(String.valueOf(icon), imageViewIcon, new RoundImageLoadCallback(width, imageLoadCallback));
            }
        }

        if (getCheckBoxLayout() != null) {
            getCheckBoxLayout().setVisibility(checkBoxEnable ? View.VISIBLE : View.GONE);
            // Tapping the text flips the check box only when checkBoxTextActionable is true at
            // refresh time and both views are present.
            if (getCheckBoxTextView() != null && getInputCheckBox() != null && checkBoxTextActionable) {
                getCheckBoxTextView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getInputCheckBox().setChecked(!getInputCheckBox().isChecked());
                    }
                });
            }
        }
        // The watcher is created once, bound to the first decor view seen, and started on each
        // refresh while header hiding is on.
        if (softKeyboardStateWatcher == null)
            softKeyboardStateWatcher = new SoftKeyboardStateWatcher(dialogView);
        if (hideHeaderOnKeyboardShownEnable) {
            softKeyboardStateWatcher.startWatching(this);
        }
        if (refreshListener != null) {
            refreshListener.onRefresh(this, dialogView);
        }

        // A failing subclass hook cancels the dialog instead of propagating, after the stack trace
        // is printed.
        try {
            onRefresh(dialogView);
        } catch (Exception ex) {
            ex.printStackTrace();
            cancel();
        }

    }

    protected ImageLoader.LoadCallback getImageLoadCallback() {
        return imageLoadCallback;
    }


    /**
     * //Set the custom image loader for the icon image loading task
     * //this allow the inputDialog to control the display of the icon image if is url
     *
     * @param imageLoader
     * @return
     */
    public Dialog setImageLoader(ImageLoader imageLoader) {

        // Calling this before onCreate stops the default loader from being built, so its progress
        // and error images are not derived from the icon.
        this.imageLoader = imageLoader;
        return this;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Closes the keyboard through the input when one exists, otherwise through the activity,
        // before the fragment's own cancel handling.
        if (getInputEditText() != null) {
            ToolKits.Hardware.closeKeyboard(getInputEditText());
        } else {
            ToolKits.Hardware.closeKeyboard(getActivity());
        }
        super.onCancel(dialog);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            // initComponent runs TIME_LATENCY ms later on a Handler for the current thread; any
            // exception during this setup dismisses the dialog.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initComponent();
                }
            }, TIME_LATENCY);
        } catch (Exception ex) {
            ex.printStackTrace();
            dismiss();
        }
    }

    /**
     * This method is responsible to initialise some component of the dialog; when the input
     * is enabled and empty the keyboard is shown automatically
     */
    private final void initComponent() {
        // The subclass hook runs before the first refresh, so field changes it makes are applied
        // by that refresh.
        onInitComponent();
        //set the component for nominal use if set dialog
        refresh();
        // An enabled but empty input opens the keyboard even when inputAutoRequestKeyboard is
        // false.
        EditText editTextInput = getInputEditText();
        //Auto showKeyboard when inputEnable text
        if (editTextInput != null && TextUtils.isEmpty(editTextInput.getText()) && inputEnable)
            ToolKits.Hardware.showKeyboard(getContext());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In the default loader, a numeric icon becomes its progress and error image, and a
        // Drawable icon is converted to a bitmap for the same use. Only an icon set before
        // onCreate has this effect.
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getActivity(), 0, 0);
            //use a resource id or drawable icon as progress and error image of the loader
            if (icon != null && TextUtils.isDigitsOnly(String.valueOf(icon))) {
                imageLoader.setProgressIcon((int) icon);
                imageLoader.setErrorIcon((int) icon);
            }
            if (icon != null && icon instanceof Drawable) {
                Bitmap bitmap = Bitmaps.drawableToBitmap((Drawable) icon);
                imageLoader.setProgressIcon(bitmap);
                imageLoader.setErrorIcon(bitmap);
            }
        }


    }

    @NonNull
    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        if (layout == 0)
            throw new IllegalArgumentException("some layout should be define using setContentView for this inputDialog.");
        // The builder inflates the layout from its id. Buttons are added only for non-null titles,
        // and each one routes its clicks to this fragment's onClick.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        if (positiveButtonTitle != null)
            builder.setPositiveButton(positiveButtonTitle, this);
        if (negativeButtonTitle != null)
            builder.setNegativeButton(negativeButtonTitle, this);
        if (neutralButtonTitle != null)
            builder.setNeutralButton(neutralButtonTitle, this);
        // The AlertDialog is kept in the field, so the getDialog override returns it.
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutSide);
        dialog.setCancelable(cancelable);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dInterface) {
                // Skips all show-time work when the fragment is detached or has no activity.
                if (Dialog.this.isDetached() || getActivity() == null)
                    return;
                // The cancel and dismiss listeners are attached at show time because
                // DialogFragment installs itself as the dialog's cancel and dismiss listener
                // earlier. A listener set here runs the fragment's own handling first.
                if (onCancelListener != null)
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            Dialog.this.onCancel(d);
                            onCancelListener.onCancel(d);
                        }
                    });
                if (onDismissListener != null)
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface d) {
                            Dialog.this.onDismiss(d);
                            onDismissListener.onDismiss(d);
                        }
                    });
                try {
                    // Re-applies a false cancelable at show time; a true value stays as it was set
                    // during creation.
                    if (!cancelable)
                        dialog.setCancelable(cancelable);
                    // The onShow hook runs before the external OnShowListener, and an exception
                    // from either one cancels the dialog.
                    Dialog.this.onShow(getDialogDecorView());
                    if (onShowListener != null)
                        onShowListener.onShow(dialog);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    cancel();
                }
            }
        });
        // Locking happens at creation, which records the host's previous orientation for onDestroy
        // to restore.
        if (lockScreenOrientationEnable) {
            setUpOrientation();
        }
        //Decide which soft input mode should be used for the dialog window
        if (isInputAutoRequestFocus() && isInputEnable() && isInputAutoRequestFocus()) {
            // An enabled, auto-focused input asks for the keyboard to be visible; otherwise the
            // keyboard is kept hidden. Both modes resize the window for the keyboard.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return dialog;

    }


    public boolean isInputEnable() {
        return this.inputEnable;
    }


    public Dialog setOnShowListener(DialogInterface.OnShowListener listener) {
        onShowListener = listener;
        return this;
    }


    /**
     * @param dialogInterface {@link DialogInterface}
     * @param which           {@code which} == {@link DialogInterface#BUTTON_POSITIVE}     the positive button of the inputDialog is clicked.
     *                        {@code which} == {@link DialogInterface#BUTTON_NEGATIVE}       the negatif button of the inputDialog is clicked.
     */
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        //Close keyboard
        closeKeyboard();
        //If onClickListener if not null
        if (onClickListener != null) {
            // The order on each click is: keyboard closed, then the single OnClickListener, then
            // the onEventButtonClicked hook, then each EventClickListener with this fragment and
            // the button constant. Because the method is final, subclasses react through the hook.
            onClickListener.onClick(dialogInterface, which);
        }
        //consume event
        onEventButtonClicked(dialogInterface, which);
        if (!eventClickListeners.isEmpty()) {
            for (EventClickListener listener : eventClickListeners)
                listener.onClick(this, which);
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        //Close keyboard
        closeKeyboard();
        // Closes the keyboard before the fragment's own dismiss handling.
        super.onDismiss(dialog);
    }

    protected void closeKeyboard() {
        View focusView = getInputEditText();
        final FragmentActivity activity = getActivity();
        // Does nothing without a live activity. It clears the activity's current focus, then
        // closes the keyboard through the dialog input, or through the previously focused view
        // when there is no input.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        //first focusable view clearFocus to close the keyboard
        View currentDialogFocus = activity.getCurrentFocus();
        if (currentDialogFocus != null) {
            currentDialogFocus.clearFocus();
        }
        //fall back on the current focus view when there is no input
        if (focusView != null) {
            focusView.clearFocus();
        } else {
            focusView = currentDialogFocus;
        }
        if (focusView != null)
            ToolKits.Hardware.closeKeyboard(focusView);

    }


    /**
     * //Cancel the dialog if it exists
     *
     * @return true if a dialog was cancelled
     */
    public boolean cancel() {
        // Cancelling goes through the dialog, so cancel listeners and onCancel run. Returns false
        // when no dialog has been created.
        android.app.Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.cancel();
            return true;
        }
        return false;
    }


    /**
     * //Returns the AlertDialog created by onCreateDialog, or null before it is created
     *
     * @return
     */
    @Override
    public AlertDialog getDialog() {
        return dialog;
    }

    public void show(FragmentActivity activity, String tag) {
        show(activity, tag, null);
    }

    public void show(FragmentActivity activity, String tag, DialogInterface.OnShowListener onShowListener) {
        // A null listener keeps any listener set earlier. Exceptions from showing are printed and
        // swallowed, so a failed show leaves no dialog and gives the caller no error.
        try {
            if (onShowListener != null)
                setOnShowListener(onShowListener);
            show(activity.getSupportFragmentManager(), tag);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void show(FragmentActivity activity) {
        // Unlike the other overloads, this one lets exceptions reach the caller.
        show(activity.getSupportFragmentManager(), Dialog.TAG);
    }


    public Dialog setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
        // On a live dialog the listener is set directly. Before creation it is only stored, and
        // the show-time wrapper runs this fragment's onCancel first.
        if (getDialog() != null)
            getDialog().setOnCancelListener(this.onCancelListener);
        return this;
    }

    public Dialog setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
        // Same pattern as setOnCancelListener: set directly on a live dialog, otherwise wrapped at
        // show time after this fragment's onDismiss.
        if (getDialog() != null)
            getDialog().setOnDismissListener(this.onDismissListener);
        return this;

    }


    @Override
    public void onKeyboardStateChanged(final int state) {
        if (getDialogDecorView() == null)
            return;
        final View headerLayout = getDialogDecorView().findViewById(R.id.layout_header);
        if (headerLayout == null)
            return;
        //delay the header visibility change
        showHeaderRunnable = new Runnable() {
            @Override
            public void run() {
                headerLayout.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
            }
        };
        handler.postDelayed(showHeaderRunnable, 300);
    }

    /**
     * //called when this inputDialog is shown
     */
    protected void onShow(View dialogView) {
    }

    /**
     * //called before the first refresh of the dialog components
     */
    protected void onInitComponent() {
    }

    /**
     * //called when a button is clicked
     *
     * @param dialogInterface {@link DialogInterface}
     * @param buttonIndex     {@code buttonIndex} == {@link DialogInterface#BUTTON_POSITIVE}     the positive button of the inputDialog is clicked.
     *                        {@code buttonIndex} == {@link DialogInterface#BUTTON_NEGATIVE}       the negatif button of the inputDialog is clicked.
     */
    protected void onEventButtonClicked(DialogInterface dialogInterface, int buttonIndex) {
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the keyboard watcher, restores any locked orientation, then drops pending header
        // runnables so none of them touch views after destruction.
        if (softKeyboardStateWatcher != null) {
            softKeyboardStateWatcher.stopWatching();
        }
        //restore orientation used during the lifecycle o this dialog
        if (orientationSetUp) {
            restoreOrientation();
        }
        handler.removeCallbacksAndMessages(null);
    }

    public Dialog setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
        return this;
    }

    protected void onRefresh(View dialogView) {
    }

    /**
     * Get the image loader
     *
     * @return
     */
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Return true to keep the dialog through a configuration change; the default false makes
     * onConfigurationChanged dismiss it.
     */
    protected boolean onDialogConfigurationChanged(Configuration newConfiguration) {
        return false;
    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (onDialogConfigurationChanged(newConfig) == false)
            this.dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();
        window.getDefaultDisplay().getSize(screenSize);

        // Height divided by width in pixels; at 1.7 or more, header hiding is switched off. For
        // example, 1920 by 1080 gives about 1.78 and turns it off, while 1280 by 800 gives 1.6 and
        // keeps it. This only clears the flag and never sets it.
        float scaledsScreen = ((float) screenSize.y / (float) screenSize.x);

        if (scaledsScreen >= 1.7f)
            this.hideHeaderOnKeyboardShownEnable = false;
    }

    /**
     * Set current orientation
     *
     * @return the orientation before applied
     */
    public int setUpOrientation() {
        return setUpOrientation(getActivity());
    }

    /**
     * Locks the activity to the orientation it is shown in now (SCREEN_ORIENTATION_LOCKED). The
     * previously requested orientation is remembered and returned. With no activity, this returns
     * the stored value, which is -1 if nothing was locked.
     */
    public int setUpOrientation(Activity activity) {
        if (activity == null)
            return activityHostOrientation;
        final int originRotation = activity.getRequestedOrientation();
        // Each call overwrites the saved value with the activity's currently requested
        // orientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        activityHostOrientation = originRotation;
        orientationSetUp = true;
        return originRotation;
    }

    @Override
    public void onPause() {
        super.onPause();
        // When enabled, the dialog is dismissed on every pause of this fragment, including a pause
        // caused by the host moving to the background.
        if (dismissOnActivityPaused)
            dismiss();
    }

    @SuppressLint("WrongConstant")
    void restoreOrientation() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        // Puts back the saved request and resets the marker to -1; without an activity the saved
        // value is kept for a later call.
        activity.setRequestedOrientation(activityHostOrientation);
        activityHostOrientation = -1;
        orientationSetUp = false;
    }

    public boolean isShowing() {
        // True only after creation and while the window is showing.
        return getDialog() != null && getDialog().isShowing();
    }

    public Dialog setPositiveButtonVisible(boolean visible) {
        // Must be called after the dialog is created, since getDialog is used here without a
        // check.
        getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public Dialog setNegativeButtonVisible(boolean visible) {
        getDialog().getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public Dialog setNeutralButtonVisible(boolean visible) {
        getDialog().getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * button takes a DialogInterface button constant and visibility takes a View visibility
     * constant such as View.GONE.
     */
    public Dialog setButtonVisibility(int button, int visibility) {
        getDialog().getButton(button).setVisibility(visibility);
        return this;
    }

    /**
     * Called from refresh after the built-in view updates and before the onRefresh hook, and
     * receives the decor view.
     */
    public interface RefreshListener {
        void onRefresh(Dialog inputDialog, View dialogView);
    }

    /**
     * Called last in onClick, after the OnClickListener and onEventButtonClicked.
     */
    public interface EventClickListener {
        /**
         * @param inputDialog
         * @param button      the clicked button index
         */
        void onClick(Dialog inputDialog, int button);
    }

    /**
     * Chooses between plain setText and Html.fromHtml with a movement method for the message.
     */
    public enum MessageTextType {
        TEXT,
        HTML
    }
}
