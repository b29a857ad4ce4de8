/*
 * A TextBadgeDrawable in the badge package, with a Style subclass that takes a shape plus badge
 * and text colors.
 */
package badge;

import app.badge.TextBadgeDrawable;

public class Badge extends TextBadgeDrawable {
    public static class BadgeStyle extends TextBadgeDrawable.Style {
        public BadgeStyle(badges.BadgeShape shape, int badgeColor, int textColor) {
            super(shape, badgeColor, textColor);
        }
    }

    public Badge(badges.TextBadge.Factory style) {
        super(style);
    }
}
