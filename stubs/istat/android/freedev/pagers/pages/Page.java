package istat.android.freedev.pagers.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Stands in for the freedev pagers' Page: a Fragment shown as one pager page, with a title, an icon
 * and a content layout set before its view is made.
 */
public class Page extends Fragment {
    protected String title;
    protected int icon;
    private int contentLayout;
    private View contentView;

    public void setContentView(int layoutRes) {
        this.contentLayout = layoutRes;
    }

    public void setContentView(View view) {
        this.contentView = view;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (contentView != null) return contentView;
        if (contentLayout != 0) return inflater.inflate(contentLayout, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public <T extends View> T findViewById(int id) {
        View root = getView();
        return root != null ? root.findViewById(id) : null;
    }

    /** A short toast, when the page is attached. */
    public void toast(String message) {
        if (getContext() != null) Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
