/*
 * Subclasses badge.Badge and its nested BadgeStyle, and each constructor passes its arguments
 * unchanged to the parent constructor.
 */
package app.badge;

import badge.Badge;

public class BadgeDrawer extends Badge {
    public static class BadgeStyle extends Badge.BadgeStyle {
        public BadgeStyle(badges.BadgeShape shape, int badgeColor, int textColor) {
            super(shape, badgeColor, textColor);
        }
    }

    public BadgeDrawer(badges.TextBadge.Factory style) {
        super(style);
    }
}
