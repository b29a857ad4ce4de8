package badge;

import badges.BadgeShape;

/**
 * A round badge shape of the given scale in the given corner.
 */
public class BadgePosition extends BadgeShape {
    public BadgePosition(float scale, int gravity) {
        super(scale, 1f, gravity);
    }

    public static BadgePosition of(float scale, int gravity) {
        return new BadgePosition(scale, gravity);
    }

    public static BadgePosition create(float scale, int gravity) {
        return new BadgePosition(scale, gravity);
    }
}
