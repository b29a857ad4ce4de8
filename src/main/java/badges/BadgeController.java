package badges;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MenuItem;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Puts a badge over a view (in its overlay) or over a menu item's icon, and gives it back to set
 * its text. A view or item that has a badge already keeps it, with the new style.
 */
public class BadgeController {

    /**
     * The badge style under the name BadgeUtils gives it.
     */
    public static class Badge extends badge.MenuBadge.BadgeStyle {
        public Badge(BadgeShape shape, int badgeColor, int textColor) {
            super(shape, badgeColor, textColor);
        }
    }

    static final Map<View, TextBadge> VIEW_BADGES = new WeakHashMap<>();

    protected BadgeController() {
    }

    public static TextBadge attach(View view, TextBadge.Factory style) {
        return attachToView(view, style);
    }

    public static TextBadge attach(MenuItem item, TextBadge.Factory style) {
        return attachToMenuItem(item, style);
    }

    public static TextBadge attachToView(View view, TextBadge.Factory style) {
        TextBadge badge;
        synchronized (VIEW_BADGES) {
            badge = VIEW_BADGES.get(view);
            if (badge == null) {
                badge = style.build();
                VIEW_BADGES.put(view, badge);
                final TextBadge added = badge;
                view.getOverlay().add(added);
                view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        added.setBounds(0, 0, v.getWidth(), v.getHeight()));
            } else {
                badge.setStyle(style);
            }
        }
        badge.setBounds(0, 0, view.getWidth(), view.getHeight());
        view.invalidate();
        return badge;
    }

    public static TextBadge attachToMenuItem(MenuItem item, TextBadge.Factory style) {
        Drawable icon = item.getIcon();
        if (icon instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) icon;
            if (layers.getNumberOfLayers() == 2 && layers.getDrawable(1) instanceof TextBadge) {
                TextBadge badge = (TextBadge) layers.getDrawable(1);
                badge.setStyle(style);
                return badge;
            }
        }
        TextBadge badge = style.build();
        item.setIcon(icon == null ? badge : new LayerDrawable(new Drawable[]{icon, badge}));
        return badge;
    }
}
