package app.events;

import android.text.TextUtils;

import java.util.Arrays;

import app.events2.Arguments;
import app.events2.EventBus;

/**
 * Delivers a "message": its first argument names the event to publish, the other arguments go
 * with it. The message counts as handled when a listener of that event handled it.
 */
public class MessageEventHandler implements EventBus.EventListener {

    @Override
    public boolean onEvent(String name, Arguments args) {
        if (args == null || args.isEmpty() || !args.isVarInstanceOf(0, String.class))
            return false;
        String event = args.getStringVariable(0);
        if (TextUtils.isEmpty(event) || event.equals(name))
            return false;
        Object[] variables = args.toArray();
        return !EventBus.getInstance().publish(event, Arrays.copyOfRange(variables, 1, variables.length));
    }
}
