package app.zalmerel;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fragments.ProductPageBase;
import app.resid.MenuIds;
import app.resid.StringIds;

/**
 * Info page with title, subtitle, icon and an optional background colour. Values set before the
 * view exists are applied in onViewCreated.
 */
public class InfoFragment extends ProductPageBase {
    int iconResId = MenuIds.fragment_info;
    int imageResId;
    String title;
    String pageTitle;
    Integer backgroundColor;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(title);
        setPageTitle(pageTitle);
        ((ImageView) findView(StringIds.info_icon)).setImageResource(getIconRes());

        // The background is only changed when a colour was given.
        if (backgroundColor != null && getView() != null) {
            getView().setBackgroundColor(backgroundColor);
        }
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    public void setPageTitle(String text) {
        this.pageTitle = text;
        // Before the view exists, only the field is stored, and onViewCreated applies pageTitle
        // later.
        if (getView() != null)
            ((TextView) findView(StringIds.info_subtitle)).setText(text);
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    /**
     * The image shown in the info icon view.
     */
    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public int getIconRes() {
        return imageResId;
    }

    public void setTitle(String title) {
        this.title = title;
        // Before the view exists, only the field is stored, and onViewCreated shows it.
        if (getView() != null) {
            ((TextView) findView(StringIds.info_title)).setText(title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // iconResId is the value passed to setMenuId here, so setIconResId must be called
        // before onCreate to take effect at this point.
        setMenuId(iconResId);

    }


}
