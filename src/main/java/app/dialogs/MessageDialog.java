/*
 * Static helpers that build and show simple message dialogs. build and fill set the icon, title,
 * message and up to three button labels, create shows the result under the tag QDialog, and the
 * show variants supply a single OK button. The callback stored on the dialog receives the pressed
 * button after the base class has handled the click.
 */
package app.dialogs;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.interfaces.Callback;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.util2.NumericUtils;
import app.util2.StringUtils2;

public class MessageDialog  extends app.dialog.MessageDialog {


    public static MessageDialog build(Object icon, String title,String message,String[]  actions,Callback callback)
    {
        return fill(new MessageDialog(), icon, title, message, actions, callback);
    }

    /**
     * Generic so that subclasses can be filled by the same code and keep their own type.
     */
    static <T extends MessageDialog> T fill(T messageDialog, Object icon, String title,String message,String[]  actions,Callback callback)
    {
        messageDialog.callback = callback;
        // The icon is classified by its string form. Null gives the default icon, an integer
        // string such as one from an Integer resource id is used as a resource, and anything else,
        // such as a URI, becomes icon text.
        if(icon == null)
            messageDialog.setIconResource(LayoutIds.ic_dialog_default);
        else if(NumericUtils.isInteger(icon.toString()))
            messageDialog.setIconResource(StringUtils2.toInt(icon));
        else
            messageDialog.setIconText(StringUtils2.toStringOrEmpty(icon));

        messageDialog.setInputVisible(false);
        messageDialog.setTitle3(title);
        messageDialog.setMessage(message);
        // Labels map by position to the positive, negative and neutral buttons. A null or empty
        // array sets none, and any entries after the third are ignored.
        if(actions !=  null)
        {
            if (actions.length > 0)
                messageDialog.setPositiveText(actions[0]);
            if (actions.length > 1)
                messageDialog.setNegativeText(actions[1]);
            if (actions.length > 2)
                messageDialog.setNeutralText(actions[2]);
        }
        return messageDialog;
    }


    public static MessageDialog show(FragmentActivity activity, int icon, String title,String message)
    {
        String[] actions = new String[]{activity.getString(ResourceIds.action_ok)};
        return create(activity, icon, title, message, actions, null);
    }

    public static MessageDialog showWithCallback(FragmentActivity activity, int icon, String title, String message, Callback callback)
    {
        String[] actions = new String[]{activity.getString(ResourceIds.action_ok)};
        return create(activity, icon, title, message, actions, callback);
    }

    public static MessageDialog create(FragmentActivity activity, Object icon, String title,String message,String[]  actions,Callback callback)
    {


        MessageDialog messageDialog = build(icon, title,message, actions, callback);

        messageDialog.showSafely(activity, "QDialog");
        return messageDialog;
    }

    public static MessageDialog showSimple(FragmentActivity activity, String title, String message)
    {
        return create(activity, null, title, message, new String[]{activity.getString(ResourceIds.action_ok)},null);
    }
    public static MessageDialog showWithChoices(FragmentActivity activity, String title, String message,String[] actions, Callback callback)
    {
      return create(activity, null, title, message, actions , callback);
    }

    Callback callback;



    public MessageDialog setCallback(Callback callback)
    {
        this.callback = callback;
        return this;
    }
    @Override
    protected void onButtonClicked(DialogInterface dialog, int which)
    {
        super.onButtonClicked(dialog, which);
        // The callback is optional and receives the raw which value given to onButtonClicked.
        if(callback !=null)
            callback.onComplete(which);
    }
}
