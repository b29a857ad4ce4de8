package badges;

import badges.BadgeShape;

/**
 * A round badge shape of the given scale in the given corner.
 */
public class BadgePlacement extends BadgeShape {
    public BadgePlacement(float scale, int gravity) {
        super(scale, 1f, gravity);
    }

    public static BadgePlacement of(float scale, int gravity) {
        return new BadgePlacement(scale, gravity);
    }

    public static BadgePlacement create(float scale, int gravity) {
        return new BadgePlacement(scale, gravity);
    }
}
