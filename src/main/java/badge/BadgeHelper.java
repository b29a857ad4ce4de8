package badge;

/**
 * The badge attach methods of badges.BadgeController under the name some screens use.
 */
public class BadgeHelper extends badges.BadgeController {
    protected BadgeHelper() {
    }
}
