/*
 * Static checks that classify an Entitlement by reading its type, its extras and the integer
 * "flags" entry of its bundle. Bit 1 of flags marks a grant, bit 2 a premium-points reward and bit
 * 0x400 a network condition. isNetworkError builds on hasNetworkFlag, and isGranted lets an
 * explicit granted extra override the flags.
 */
package app.monetization.util;

import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.quasatro.core.utils.Bundle;

import java.util.Objects;

import app.util2.StringUtils;

public abstract class MonetizationRules {

    /**
     * True only for an unexpired entitlement with bit 0x400 set whose "reason" extra is empty or
     * equals "offline"; any other reason gives false.
     */
    public static boolean isNetworkError(Entitlement entitlement) {
        if (entitlement.isExpired() || !hasNetworkFlag(entitlement))
            return false;

        String reason = entitlement.getExtraAs("reason", String.class);

        return StringUtils.isEmpty(reason) || Objects.equals(reason, "offline");
    }

    public static boolean isPremiumPointsReward(Entitlement entitlement) {
        if (entitlement == null)
            return false;
        int flags = entitlement.getBundle().getInt("flags", 0);
        // Flags of 3 or 2 return true here; flags of 1 or 0 fall through to the type and source
        // check below.
        if (flags != 0 && (flags & 2) == 2)
            return true;

        return Objects.equals(entitlement.type, "rewarded")
                && Objects.equals(entitlement.getExtra("source"), "premium-points");
    }

    public static boolean isGranted(Entitlement entitlement) {
        if (entitlement == null)
            return false;

        if (Objects.equals(entitlement.type, "trial") && !Monetizer.isAdsBlockedByTrial())
            return false;

        Bundle bundle = entitlement.getBundle();
        // An explicit granted extra wins over flags, so granted=false with flags 1 still returns
        // false.
        if (bundle.containsKey(Monetizer.EXTRA_GRANTED))
            return bundle.getBoolean(Monetizer.EXTRA_GRANTED, false);

        if (bundle.containsKey("flags")) {
            int flags = bundle.getInt("flags", 0);

            // Flags of 5 contain bit 1 and give true, while 4 gives false; an entitlement with
            // neither the granted extra nor flags counts as granted.
            if (flags == 0)
                return false;

            return (flags & 1) == 1;
        }
        return true;
    }

    public static boolean hasNetworkFlag(Entitlement entitlement) {
        return entitlement != null && (entitlement.getBundle().getInt("flags")
                & 0x400) == 0x400;
    }

}
