/*
 * Generic message dialog. Every convenience show overload funnels into the Object-icon version,
 * which supplies an info icon when none is given; the overloads without buttons pass a single OK
 * button. The clicked button's code goes to the optional listener unchanged.
 */
package com.solrozo.qcm.dialogs;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.solrozo.qcm.R;

import istat.android.base.tools.ToolKits;

public class MessageDialog extends Dialog {

    CompletionListener<Integer> listener;

    public static  MessageDialog show(FragmentActivity context, String title, String message){
        return show(context,null,title,message,new String[]{context.getString(R.string.action_ok)},null);
    }
    public static  MessageDialog show(FragmentActivity context, String title, String message, CompletionListener<Integer> listener){
        return show(context,null,title,message,new String[]{context.getString(R.string.action_ok)},listener);
    }
    public static  MessageDialog show(FragmentActivity context, String icon, String title, String message){
        return show(context,icon,title,message,new String[]{context.getString(R.string.action_ok)},null);
    }
    public static  MessageDialog show(FragmentActivity context, String icon, String title, String message, CompletionListener<Integer> listener){
        return show(context,icon,title,message,new String[]{context.getString(R.string.action_ok)},listener);
    }
    public static  MessageDialog show(FragmentActivity context, String title, String message, String[] buttons, CompletionListener<Integer> listener){
        return show(context,null,title,message,buttons, listener);
    }
    public static  MessageDialog show(FragmentActivity context, int icon, String title, String message){
        String[]buttons=new String[]{context.getString(R.string.action_ok)};
        return show(context,icon,title,message,buttons, null);
    }
    public static  MessageDialog show(FragmentActivity context, int icon, String title, String message, CompletionListener<Integer> listener){
        String[]buttons=new String[]{context.getString(R.string.action_ok)};
        return show(context,icon,title,message,buttons, listener);
    }
    /**
     * icon may be a drawable id or a string, and its toString decides which: an Integer or a
     * numeric string goes through parseInt, and anything else is used as a string.
     */
    public static MessageDialog show(FragmentActivity context, Object icon, String title, String message, String[] buttons, CompletionListener<Integer> listener){
        MessageDialog messageDialog=new MessageDialog();
        messageDialog.listener=listener;
        if(icon==null)
            messageDialog.setIcon(R.drawable.ic_action_white_info);
        else if(ToolKits.WordFormat.isInteger(icon.toString()))messageDialog.setIcon(ToolKits.Word.parseInt(icon));
        else
            messageDialog.setIcon(ToolKits.Word.parseString(icon));
        messageDialog.setInputEnable(false);
        messageDialog.setTitle(title);
        messageDialog.setMessage(message);
        // Up to three titles are applied in positive, negative, neutral order; extra entries are
        // ignored and a null array sets none.
        if(buttons!=null) {
            if (buttons.length>0)
                messageDialog.setPositiveButtonTitle(buttons[0]);
            if (buttons.length>1)
                messageDialog.setNegativeButtonTitle(buttons[1]);
            if (buttons.length>2)
                messageDialog.setNeutralButtonTitle(buttons[2]);
        }
        messageDialog.show(context, "QDialog");
        return messageDialog;
    }

    @Override
    protected void onEventButtonClicked(DialogInterface dialog, int which) {
        super.onEventButtonClicked(dialog, which);
        // which is passed on exactly as DialogInterface delivers it, so the standard buttons are
        // negative (positive is -1), unlike InterpreterUnsafeDialog, which reports absolute
        // values.
        if(listener!=null)
            listener.onComplete(which);
    }

}
