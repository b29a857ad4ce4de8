package app.form;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a form in a view tree: each view tagged with a field name takes that field's value through
 * the first binder that accepts both. Binders added by the caller come before the defaults.
 */
public class RequestBinder extends FormBinder {

    /**
     * Binds values of one class to views of one class.
     */
    public static abstract class ValueBinder extends ViewBinder {
        public ValueBinder(Class valueClass, Class viewClass) {
            super(valueClass, viewClass);
        }

        public abstract void bind(Object source, View target);

        @Override
        protected boolean bindView(RequestSource request, String name, View view) {
            if (!request.containsKey(name))
                return false;
            Object value = request.get(name);
            if (!matches(view, value))
                return false;
            bind(value, view);
            return true;
        }
    }

    /**
     * Binds a boolean value to a checkable view.
     */
    public static abstract class SwitchBinder extends ValueBinder {
        public SwitchBinder(Class viewClass) {
            super(Boolean.class, viewClass);
        }
    }

    /**
     * Binds an image value (a uri, a path) to an image view.
     */
    public static abstract class ImageBinder extends ValueBinder {
        public ImageBinder(Class valueClass, Class viewClass) {
            super(valueClass, viewClass);
        }
    }

    public static final SwitchBinder DEFAULT_SWITCH_BINDER = new SwitchBinder(CompoundButton.class) {
        @Override
        public void bind(Object source, View target) {
            ((CompoundButton) target).setChecked(Boolean.TRUE.equals(RequestSource.convert(source, Boolean.class)));
        }
    };

    public static final ValueBinder DEFAULT_TEXT_BINDER = new ValueBinder(Object.class, TextView.class) {
        @Override
        public void bind(Object source, View target) {
            ((TextView) target).setText(source != null ? String.valueOf(source) : "");
        }
    };

    private final List<ValueBinder> binders = new ArrayList<>();

    RequestBinder(RequestSource form) {
        this.form = form != null ? form : new RequestSource();
        this.strict = false;
    }

    public static RequestBinder of(RequestSource requestSource) {
        return new RequestBinder(requestSource);
    }

    public RequestBinder addBinder(ValueBinder binder) {
        if (binder != null)
            binders.add(binder);
        return this;
    }

    public RequestBinder addValueBinder(ValueBinder binder) {
        return addBinder(binder);
    }

    public RequestBinder bindTo(Activity activity) {
        return bindTo(activity.findViewById(android.R.id.content));
    }

    public RequestBinder bindTo(View view) {
        bind(view, bound ? null : binders);
        bound = true;
        return this;
    }

    @Override
    protected void bindChildren(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++)
            bindTree(view.getChildAt(i));
    }

    @Override
    protected List createBinders() {
        List list = new ArrayList();
        if (!bound) {
            list.add(DEFAULT_SWITCH_BINDER);
            list.add(DEFAULT_TEXT_BINDER);
        }
        return list;
    }
}
