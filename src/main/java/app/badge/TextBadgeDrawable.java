/*
 * Subclasses badges.TextBadge, with its Factory exposed as Style; each constructor passes its
 * arguments unchanged to the parent constructor.
 */
package app.badge;

import badges.TextBadge;

public class TextBadgeDrawable extends TextBadge {
    public static class Style extends TextBadge.Factory {
        public Style(badges.BadgeShape shape, int badgeColor, int textColor) {
            super(shape, badgeColor, textColor);
        }
    }

    public TextBadgeDrawable(TextBadge.Factory style) {
        super(style);
    }
}
