/*
 * Gives each purchase page its own lifecycle hooks on top of the fragment's. onCreateView inflates
 * the layout id stored through setMenuId or its two aliases, or returns an empty FrameLayout when
 * none was set. The view is kept from onViewCreated to onDestroyView, and outside that span
 * findViewById returns null. onResume calls onShow then onPageStarted, and onPause calls
 * onPageStopped then onHide before the base pause, so subclasses override these hooks rather than
 * the fragment callbacks.
 */
package fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the purchase screen's pages: inflates the layout a page sets in onCreate, finds its
 * views, and tells the page when it is shown (resumed) or hidden (paused).
 */
public class ProductPageBase extends Fragment {
    /**
     * 0, the default, selects the empty FrameLayout; the id has to be set before onCreateView
     * runs.
     */
    int layoutRes;
    View contentView;
    boolean viewCreated;
    CharSequence title;
    String trackingName;

    public void setMenuId(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setMenuResource(int layoutRes) {
        setMenuId(layoutRes);
    }

    public void setOptionsMenuRes(int layoutRes) {
        setMenuId(layoutRes);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (layoutRes != 0)
            return inflater.inflate(layoutRes, container, false);
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.contentView = view;
        this.viewCreated = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.viewCreated = false;
        this.contentView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        onShow();
        onPageStarted();
    }

    @Override
    public void onPause() {
        // Runs the hooks in the reverse of the order used by onResume.
        onPageStopped();
        onHide();
        super.onPause();
    }

    public View findViewById(int id) {
        return contentView != null ? contentView.findViewById(id) : null;
    }

    public View findView(int id) {
        return findViewById(id);
    }

    public String getStringRes(int id) {
        return getString(id);
    }

    public String getFormattedStringRes(int id, Object... args) {
        return getString(id, args);
    }

    public String getFormattedString(int id, Object... args) {
        return getString(id, args);
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public boolean isAlive() {
        Activity activity = getActivity();
        // Answers true only while the page is attached and the host activity is not finishing;
        // check it before touching the screen from a late callback.
        return isAdded() && activity != null && !activity.isFinishing();
    }

    public boolean isViewCreated() {
        return viewCreated;
    }

    public boolean isResumedState() {
        return isResumed();
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTrackingName(String trackingName) {
        this.trackingName = trackingName;
    }

    public String getTrackingName() {
        return trackingName;
    }

    public boolean showsToolbar() {
        return true;
    }

    public boolean shouldRetainState() {
        return true;
    }

    public String getStateKey() {
        // Joins the class name and the fragment tag with a colon; a page without a tag gets the
        // text "null" after the colon.
        return getClass().getName() + ":" + getTag();
    }

    public boolean refresh() {
        // A base page has nothing to refresh and reports false; refreshContent gives the same
        // answer unless refresh is overridden.
        return false;
    }

    public boolean refreshContent() {
        return refresh();
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onPageStarted() {
    }

    public void onPageStopped() {
    }

    public void scrollToTop() {
    }

    public void onReset() {
    }
}
