package app.badge;

/**
 * The badge attach methods of badges.BadgeController under the name some screens use.
 */
public class BadgeFactory extends badges.BadgeController {
    protected BadgeFactory() {
    }
}
