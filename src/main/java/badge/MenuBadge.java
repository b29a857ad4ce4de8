package badge;

/**
 * The badge drawable that the attach methods make; every badge type of the code is one of its
 * super-classes, as every badge style is one of BadgeController.Badge's.
 */
public class MenuBadge extends BadgeDrawable {
    public static class BadgeStyle extends BadgeDrawable.Builder {
        public BadgeStyle(badges.BadgeShape shape, int badgeColor, int textColor) {
            super(shape, badgeColor, textColor);
        }
    }

    public MenuBadge(badges.TextBadge.Factory style) {
        super(style);
    }
}
