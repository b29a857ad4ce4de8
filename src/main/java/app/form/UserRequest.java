package app.form;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a form from a view tree: each view tagged with a field name gives that field its value
 * (checked state, text, selected item, or an image view's content description).
 */
public class UserRequest extends FormBinder {
    public static final int OPTION_SKIP_DISABLED = 1;
    public static final int OPTION_STRICT = 2;
    public static final int DEFAULT_OPTIONS = 0;

    /**
     * A form and the report of its validation.
     */
    public static class Result {
        public final RequestSource form;
        public final ValidationReport report;

        public Result(RequestSource form, ValidationReport report) {
            this.form = form;
            this.report = report;
        }
    }

    UserRequest(RequestSource form) {
        this.form = form != null ? form : new RequestSource();
    }

    /**
     * A request whose form starts from the given values; views read later replace them.
     */
    public static UserRequest of(RequestSource requestSource) {
        return new UserRequest(requestSource);
    }

    /**
     * A request whose form holds every field of the class, with no value until a view gives one.
     */
    public static UserRequest forClass(Class clz) {
        RequestSource source = new RequestSource();
        for (Field field : RequestSource.fieldsOf(clz))
            if (!source.containsKey(field.getName()))
                source.put(field.getName(), null);
        return new UserRequest(source);
    }

    public UserRequest setOptions(int options) {
        skipDisabled = (options & OPTION_SKIP_DISABLED) == OPTION_SKIP_DISABLED;
        strict = (options & OPTION_STRICT) == OPTION_STRICT;
        return this;
    }

    public RequestSource getForm() {
        return form;
    }

    /**
     * Reads the tagged views under the given view into the form and returns it.
     */
    public RequestSource fromView(View view) {
        if (!bound) {
            bound = true;
            bind(null, readers);
        }
        bindTree(view);
        return form;
    }

    @Override
    protected void bindChildren(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++)
            bindTree(view.getChildAt(i));
    }

    @Override
    protected List createBinders() {
        return new ArrayList();
    }

    private final List<ViewBinder> readers = java.util.Arrays.asList(
            new Reader(CompoundButton.class) {
                @Override
                Object read(View view) {
                    return ((CompoundButton) view).isChecked();
                }
            },
            new Reader(TextView.class) {
                @Override
                Object read(View view) {
                    CharSequence text = ((TextView) view).getText();
                    return text != null ? text.toString() : null;
                }
            },
            new Reader(AdapterView.class) {
                @Override
                Object read(View view) {
                    return ((AdapterView) view).getSelectedItem();
                }
            },
            new Reader(ImageView.class) {
                @Override
                Object read(View view) {
                    CharSequence description = view.getContentDescription();
                    return description != null ? description.toString() : null;
                }
            });


    abstract static class Reader extends ViewBinder {
        Reader(Class viewClass) {
            super(Object.class, viewClass);
        }

        abstract Object read(View view);

        @Override
        protected boolean bindView(RequestSource request, String name, View view) {
            if (!matches(view, null))
                return false;
            request.put(name, read(view));
            return true;
        }
    }
}
