/*
 * Gives BadgeDrawer and its BadgeStyle these names in the badge package; each constructor only
 * passes its arguments to the superclass.
 */
package badge;

import app.badge.BadgeDrawer;

public class BadgeDrawable extends BadgeDrawer {
    public static class Builder extends BadgeDrawer.BadgeStyle {
        public Builder(badges.BadgeShape shape, int badgeColor, int textColor) {
            super(shape, badgeColor, textColor);
        }
    }

    public BadgeDrawable(badges.TextBadge.Factory style) {
        super(style);
    }
}
