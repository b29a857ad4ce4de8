package badges;

/**
 * The badge attach methods of badges.BadgeController under the name some screens use.
 */
public class MenuItemBadges extends badges.BadgeController {
    protected MenuItemBadges() {
    }
}
