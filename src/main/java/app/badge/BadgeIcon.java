package app.badge;

import badges.BadgeShape;

/**
 * A round badge shape of the given scale in the given corner.
 */
public class BadgeIcon extends BadgeShape {
    public BadgeIcon(float scale, int gravity) {
        super(scale, 1f, gravity);
    }

    public static BadgeIcon of(float scale, int gravity) {
        return new BadgeIcon(scale, gravity);
    }

    public static BadgeIcon create(float scale, int gravity) {
        return new BadgeIcon(scale, gravity);
    }
}
