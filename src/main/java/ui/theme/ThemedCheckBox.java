package ui.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.v_2;

import colors.ThemeColors;

import com.google.android.material.internal.r_2;

import overlay.ThemeOverlay;
import resutils.ResourceUtils;
import widgetres.Attrs;
import widgetres.Styleables;
import widgetres.Styles;

public class ThemedCheckBox extends v_2 {
    private static final int DEF_STYLE_RES = Styles.themedCheckBoxDefault;
    /**
     * The order matters: the first matching row wins, and the colors array in
     * getMaterialThemeColorsTintList is filled by these same indexes.
     */
    private static final int[][] ENABLED_STATES = new int[][]{
            {android.R.attr.state_enabled, android.R.attr.state_checked},
            {android.R.attr.state_enabled, -android.R.attr.state_checked},
            {-android.R.attr.state_enabled, android.R.attr.state_checked},
            {-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };

    private ColorStateList materialTintList;
    private boolean useMaterialTheme;
    public ThemedCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, Attrs.themedCheckBoxStyle);
    }

    public ThemedCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped before super, so getContext() below returns the overlaid context
        // used to read the attributes.
        super(ThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);
        Context context2 = getContext();

        TypedArray attributes = r_2.i(context2, attrs, Styleables.themedCheckBox, defStyleAttr, DEF_STYLE_RES);

        // An explicit button tint is applied only when the attribute is present.
        if (attributes.hasValue(Styleables.themedCheckBoxButtonTint)) {
            androidx.core.widget.c_2.d(this, ResourceUtils.getColorStateList(context2, attributes, Styleables.themedCheckBoxButtonTint));
        }
        useMaterialTheme = attributes.getBoolean(Styleables.themedCheckBoxUseMaterialThemeColors, false);
        // Recycled once both reads are done; no attribute is read after this.
        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once and cached, so theme colors are resolved only on the first call.
        if (materialTintList == null) {
            int materialColorOnSurface = ThemeColors.resolve(this, Attrs.colorOnSurface);
            int materialColorSurface = ThemeColors.resolve(this, Attrs.colorSurface);
            int materialColorPrimary = ThemeColors.resolve(this, Attrs.colorPrimary);
            int[] checkboxColorsArray = new int[ENABLED_STATES.length];
            // Enabled and checked uses factor 1.0. Enabled and unchecked uses 0.54. Both disabled
            // rows use 0.38.
            checkboxColorsArray[0] = ThemeColors.layer(materialColorPrimary, materialColorOnSurface, 1.0f);
            checkboxColorsArray[1] = ThemeColors.layer(materialColorPrimary, materialColorSurface, 0.54f);
            checkboxColorsArray[2] = ThemeColors.layer(materialColorPrimary, materialColorSurface, 0.38f);
            checkboxColorsArray[3] = ThemeColors.layer(materialColorPrimary, materialColorSurface, 0.38f);
            materialTintList = new ColorStateList(ENABLED_STATES, checkboxColorsArray);
        }
        return materialTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The material tint is applied on attach only when the flag is set and c_2.b returns null.
        if (useMaterialTheme && androidx.core.widget.c_2.b(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Passing false hands null to c_2.d but keeps the cached list for later reuse.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialTheme = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            androidx.core.widget.c_2.d(this, getMaterialThemeColorsTintList());
        } else {
            androidx.core.widget.c_2.d(this, null);
        }
    }
}
