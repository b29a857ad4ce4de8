package badge;

/**
 * The badge attach methods of badges.BadgeController under the name some screens use.
 */
public class BadgeAttacher extends badges.BadgeController {
    protected BadgeAttacher() {
    }
}
