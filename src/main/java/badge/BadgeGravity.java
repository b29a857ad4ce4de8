package badge;

import badges.BadgeShape;

/**
 * A round badge shape of the given scale in the given corner.
 */
public class BadgeGravity extends BadgeShape {
    public BadgeGravity(float scale, int gravity) {
        super(scale, 1f, gravity);
    }

    public static BadgeGravity of(float scale, int gravity) {
        return new BadgeGravity(scale, gravity);
    }

    public static BadgeGravity create(float scale, int gravity) {
        return new BadgeGravity(scale, gravity);
    }
}
