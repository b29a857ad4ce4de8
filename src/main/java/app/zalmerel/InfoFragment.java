package app.zalmerel;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.pages.ProductPageBase;
import app.resid.MenuIds;
import app.resid.StringIds;

/**
 * Info page with title, subtitle, icon and an optional background colour. Values set before the
 * view exists are applied in onViewCreated.
 */
public class InfoFragment extends ProductPageBase {
    int iconResId = MenuIds.fragment_info;
    String title;
    Integer backgroundColor;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(title);
        setPageTitle(pageTitle);
        ((ImageView) findView(StringIds.info_icon)).setImageResource(getIconRes());

        // The background is only changed when a colour was given.
        if (backgroundColor != null && O0() != null) {
            O0().setBackgroundColor(backgroundColor);
        }
    }


    @Override
    public void K1(Bundle savedInstanceState) {
        super.K1(savedInstanceState);
    }

    @Override
    public void setPageTitle(String text) {
        super.setPageTitle(text);
        // Before the view exists, only the base class receives the text, and onViewCreated applies
        // pageTitle later.
        if (O0() != null)
            ((TextView) findView(StringIds.info_subtitle)).setText(text);
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setTitle(String title) {
        this.title = title;
        // Before the view exists, only the field is stored, and onViewCreated shows it.
        if (O0() != null) {
            ((TextView) findView(StringIds.info_title)).setText(title);
        }
    }

    @Override
    public void k1(Bundle savedInstanceState) {
        super.k1(savedInstanceState);
        // iconResId is the value passed to setContentRes here, so setIconResId must be called
        // before k1 to take effect at this point.
        setContentRes(iconResId);

    }


}
