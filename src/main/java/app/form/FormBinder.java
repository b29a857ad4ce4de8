/*
 * Walks an Android view tree and offers each tagged view to an ordered list of ViewBinder
 * strategies that fill the RequestSource held in form. bind appends the caller's binders and those
 * from createBinders, then passes a ViewGroup to the subclass's bindChildren or a single view to
 * bindView. In checkView the first binder returning true claims the view; if none does and strict
 * is set, UnsupportedViewException is thrown.
 */
package app.form;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;


import java.util.ArrayList;
import java.util.List;

abstract class FormBinder {
    boolean skipDisabled = false;
    boolean bound = false;
    boolean nested = false;

    /**
     * Handed to every binder; nothing in this class assigns it, so a subclass must set it before
     * binding.
     */
    protected RequestSource form;
    private final List binders = new ArrayList();

    private List excludedTags = new ArrayList();
    protected boolean strict = true;

    private void checkView(final View view) {
        if (binders != null && binders.size() > 0) {
            for (ViewBinder b : (List<ViewBinder>) binders) {
                // Tags are compared as text, so a non-String tag is matched by its toString form;
                // an excluded tag returns before any binder is tried.
                String tag=""+view.getTag();
                if(excludedTags.contains(tag)){
                    return;
                }
                if (b.bindView(form, ""+view.getTag(), view)) {
                    return;
                }

            }
        }
        if (strict) {
            throw new ValidationError.UnsupportedViewException("unsupported view for form autoBind::" + view.getClass());
        }
    }

    protected abstract List createBinders();

    private void addBinders(List list) {
        if(list!=null && list.size()>0)binders.addAll(list);
        // Runs on every bind call, so binder sets accumulate; earlier binders keep priority
        // because checkView stops at the first match.
        binders.addAll(createBinders());

    }


    protected final void bindView(View bind_view_) {
        // Disabled views (when skipDisabled is set) and views with no tag or an empty tag are
        // skipped without error, even in strict mode.
        if (skipDisabled && !bind_view_.isEnabled())
            return;
        if (bind_view_ == null)
            return;
        if (bind_view_.getTag() == null)
            return;
        if (Tags.isEmpty(bind_view_.getTag()))
            return;
        checkView(bind_view_);
    }

    protected final void bind(View view, List binders) {
        addBinders(binders);
        if (view != null) {
            if (view instanceof ViewGroup) {
                bindChildren((ViewGroup) view);
            } else {
                bindView(view);
            }
        }

    }

    abstract protected void bindChildren(ViewGroup view);


    protected final boolean isSkipDisabled() {
        return skipDisabled;
    }

    /**
     * Binds adapter views and tagged views directly; otherwise descends into
     * the children of a view group.
     *
     * @param view
     */
    protected final void bindTree(View view) {
        if (view == null)
            return;

        if (view instanceof ViewGroup) {
            // An AdapterView is bound as one view, and its children are never walked.
            if (view instanceof AdapterView) {
                bindView(view);
                return;
            }

            if (view.getTag() == null || Tags.isEmpty(view.getTag())) {
                bindChildren((ViewGroup) view);
            } else {
                // Failures from a tagged group, including UnsupportedViewException, are printed
                // and swallowed here, while the same failure from a plain view propagates to the
                // caller.
                try {
                    bindView(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            bindView(view);
        }
    }


    static abstract class ViewBinder {
        Class viewClass;
        Class valueClass;
        List tags;

        public ViewBinder(Class viewClass, Class valueClass) {
            this.viewClass = viewClass;
            this.valueClass = valueClass;
        }

        final Class getViewClass() {
            return viewClass;
        }

        final Class getValueClass() {
            return valueClass;
        }

        protected boolean matches(View view, Object val) {
            Class valClass = getValueClass();
            Class vClass = getViewClass();
            boolean vLass=false,val_=false;
            // The value must relate to viewClass, and the view to valueClass, by assignability in
            // either direction; a null value always passes its half.
            val_=(val == null || val.getClass().isAssignableFrom(vClass) || vClass.isAssignableFrom(val.getClass()) || vClass.equals(val.getClass()));
            vLass=(view.getClass().isAssignableFrom(valClass) || valClass.isAssignableFrom(view.getClass()) || valClass.equals(view.getClass()));
            if (val_ && vLass) {
                // With a tag list, a view whose tag is empty still matches, and any other tag must
                // be in the list.
                if(tags!=null && !tags.isEmpty()){
                    if(Tags.isEmpty(view.getTag())) return true;
                    return tags.contains(view.getTag());
                }
                return true;
            }
            return false;
        }

        protected abstract boolean bindView(RequestSource request, String name, View view);



    }
}
