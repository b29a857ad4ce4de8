package app.page;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A fragment whose view is inflated from the layout set with setLayoutResource (or setLayout)
 * before onCreateView, and whose views are looked up with findViewById.
 */
public class BaseFragment extends Fragment {
    int layoutResource = 0;

    public void setLayoutResource(int layoutResource) {
        this.layoutResource = layoutResource;
    }

    public void setLayout(int layoutResource) {
        setLayoutResource(layoutResource);
    }

    public int getLayoutResource() {
        return layoutResource;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (layoutResource == 0)
            return super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(layoutResource, container, false);
    }

    public View findViewById(int id) {
        View root = getView();
        return root != null ? root.findViewById(id) : null;
    }

    public boolean isPageVisible() {
        return isVisible();
    }

    /**
     * Puts the text on the clipboard; false when there is no context or clipboard.
     */
    public boolean copyText(String text) {
        Context context = getContext();
        if (context == null)
            return false;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null)
            return false;
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        return true;
    }
}
