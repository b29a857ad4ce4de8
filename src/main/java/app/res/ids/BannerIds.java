/*
 * Static layout id constant for the ad banner view.
 */
package app.res.ids;

public abstract class BannerIds {
    public static int bannerId = R.id.adBanner;
}
