/*
 * A checkbox that can tint its button from the theme's surface, on-surface and primary colors. The
 * constructor wraps the context with the theme overlay, applies any explicit button tint from the
 * styled attributes, and stores the theme-color flag. On attach, that flag applies the theme tint
 * through setUseMaterialThemeColors, which builds the color list once and caches it in
 * materialTintList.
 */
package ui.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.color.MaterialColors;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.theme.overlay.MaterialThemeOverlay;
import com.google.android.material.resources.MaterialResources;
import widgetres.Attrs;
import widgetres.Styleables;
import widgetres.Styles;

public class ThemedCheckBox extends AppCompatCheckBox {
    private static final int DEF_STYLE_RES = Styles.themedCheckBoxDefault;
    /**
     * ColorStateList uses the first row that matches the current state. The row order here must
     * match the color indexes filled in getMaterialThemeColorsTintList.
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
        // Uses the library checkbox style attribute as the default style attribute.
        this(context, attrs, Attrs.themedCheckBoxStyle);
    }

    public ThemedCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped before super runs, so the view's context and the getContext()
        // call below both carry the overlay theme.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);
        Context themedContext = getContext();

        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs, Styleables.themedCheckBox, defStyleAttr, DEF_STYLE_RES);

        if (attributes.hasValue(Styleables.themedCheckBoxButtonTint)) {
            // An explicit tint takes priority, because onAttachedToWindow skips the theme colors
            // whenever a tint is already set.
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(themedContext, attributes, Styleables.themedCheckBoxButtonTint));
        }
        useMaterialTheme = attributes.getBoolean(Styleables.themedCheckBoxUseMaterialThemeColors, false);
        // Recycled after the last read, so the array must not be used past this point.
        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Colors are resolved only on the first call, so later theme changes do not refresh the
        // cached list.
        if (materialTintList == null) {
            int materialColorOnSurface = MaterialColors.getColor(this, Attrs.colorOnSurface);
            int materialColorSurface = MaterialColors.getColor(this, Attrs.colorSurface);
            int materialColorPrimary = MaterialColors.getColor(this, Attrs.colorPrimary);
            int[] checkboxColorsArray = new int[ENABLED_STATES.length];
            // Each entry blends a color over surface at the given alpha: full primary when enabled
            // and checked, 54% on-surface when enabled and unchecked, and 38% for both disabled
            // states.
            checkboxColorsArray[0] = MaterialColors.layer(materialColorSurface, materialColorPrimary, 1.0f);
            checkboxColorsArray[1] = MaterialColors.layer(materialColorSurface, materialColorOnSurface, 0.54f);
            checkboxColorsArray[2] = MaterialColors.layer(materialColorSurface, materialColorOnSurface, 0.38f);
            checkboxColorsArray[3] = MaterialColors.layer(materialColorSurface, materialColorOnSurface, 0.38f);
            materialTintList = new ColorStateList(ENABLED_STATES, checkboxColorsArray);
        }
        return materialTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The material tint is applied on attach only when the flag is set and no button tint is set.
        if (useMaterialTheme && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Passing false clears the button tint but keeps the cached list for later reuse.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        // A later attach reapplies the theme tint only while this flag stays true.
        this.useMaterialTheme = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }
}
