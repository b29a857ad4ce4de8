/*
 * Holds an immutable record of access granted by a purchase or a trial licence: target, type, sku,
 * signature, creation and expiry times in epoch millis, an auto-renew flag, a grace flag and
 * read-only extras. Factory methods build it from an OwnedPurchase, from a LicenseInfo or from
 * JSON. The licence variant is an anonymous subclass that measures remaining time against the
 * licence's server time and reports expiry from its tamper check. Time queries derive duration,
 * remaining time, grace time and a period code, with an expiry of Long.MAX_VALUE meaning lifetime.
 * EntitlementBuilder copies an instance so changes produce a new one.
 */
package com.solrozo.qcm.monetizations.core;

import json.JsonMapper;

import com.quasatro.core.utils.Bundle;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class Entitlement {
    public static String TYPE_ACTIVATION = "activation";
    public static String TYPE_TRIAL = "trial";
    public static String TARGET_ONLINE = TYPE_ACTIVATION;
    public final String target;
    public final String sku;
    public final boolean autoRenewal;
    public final long createdAt;
    public final long expiresAt;
    public final Map<String, Object> extras;
    public final String signature;
    public final String type;
    /**
     * Set from a purchase whose expiry had already passed when it was built; it is never
     * recomputed afterwards.
     */
    public final boolean inGrace;

    public Entitlement(String target, String type, String sku, String signature, boolean autoRenewal, long createdAt, long expiresAt, boolean inGrace, HashMap<String, Object> extras) {
        this.sku = sku;
        this.type = type;
        this.signature = signature;
        this.target = target;
        this.autoRenewal = autoRenewal;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.inGrace = inGrace;
        // A null map becomes empty, and the unmodifiable view makes getExtras read-only for
        // callers.
        this.extras = Collections.unmodifiableMap(extras == null ? new HashMap<String, Object>() : extras);
    }

    /**
     * Copies every field. fromLicence's toString uses this to serialize a plain Entitlement
     * instead of its anonymous subclass.
     */
    public Entitlement(Entitlement from) {
        this.sku = from.sku;
        this.type = from.type;
        this.target = from.target;
        this.signature = from.signature;
        this.createdAt = from.createdAt;
        this.expiresAt = from.expiresAt;
        this.autoRenewal = from.autoRenewal;
        this.inGrace = from.inGrace;
        this.extras = Collections.unmodifiableMap(from.extras != null ? from.extras : new HashMap<>());
    }

    public static Entitlement fromJson(String json) {
        return (Entitlement) new JsonMapper().fromJson(json, Entitlement.class);
    }

    public static Entitlement fromPurchase(OwnedPurchase purchase, String target, long expiresAt) {
        return fromPurchaseWithType(purchase, target, expiresAt, purchase.getAccountId());
    }

    /**
     * Extras always get the orderId and payload keys, even when their values are null. inGrace is
     * true when expiresAt is already in the past, for example a purchase built with yesterday's
     * expiry.
     */
    public static Entitlement fromPurchaseWithType(OwnedPurchase purchase, String target, long expiresAt, String type) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("orderId", purchase.getOrderId());
        extras.put("payload", purchase.getDeveloperPayload());
        return new Entitlement(target, type, purchase.getSku(), purchase.getSignature(), purchase.isAutoRenewing(), purchase.getPurchaseTime(), expiresAt, isPast(expiresAt), extras);
    }

    public static Entitlement fromLicence(LicenseInfo licence) {
        if (licence == null) return null;
        // The trial length becomes the sku as an ISO 8601 period, so 14 days gives "P14D". The
        // licence's instanceId is stored as the signature.
        int periodInDays = licence.getTrialDurationDays();
        final long expiryDate = licence.getTrialEndTime();
        final long createdDate = licence.getCreatedTime();
        HashMap<String, Object> extras = new HashMap<>();
        // source and sourceFlags are added only when they are set, so readers must expect them to
        // be missing.
        if (licence.source != null) {
            extras.put("source", licence.source.name());
        }
        if (licence.sourceFlags != 0) {
            extras.put("sourceFlags", licence.sourceFlags);
        }
        return new Entitlement(TYPE_ACTIVATION, TYPE_TRIAL, "P" + periodInDays + "D", licence.instanceId, false, createdDate, expiryDate, false, extras) {
            @Override
            public long getRemaining(TimeUnit timeUnit) {
                // Measured against the licence's server time instead of the device clock, and
                // clamped to 0 once past.
                long delta = expiresAt - licence.currentServerTime();
                if (delta <= 0) {
                    return 0;
                } else {
                    return timeUnit.convert(delta, TimeUnit.MILLISECONDS);
                }
            }

            @Override
            public boolean isExpired() {
                return licence.isTampered();
            }

            @Override
            public String toString() {
                return new Entitlement(this).toString();
            }
        };
    }

    static boolean isPast(long date) {
        return System.currentTimeMillis() > date;
    }

    public EntitlementBuilder toBuilder() {
        return new EntitlementBuilder(this);
    }

    public Date getCreatedDate() {
        // A non-positive time means unset and gives null.
        return createdAt > 0 ? new Date(createdAt) : null;
    }

    public Date getExpiryDate() {
        return expiresAt > 0 ? new Date(expiresAt) : null;
    }

    public Object getExtra(String key) {
        return extras != null ? extras.get(key) : null;
    }

    public <T> T getExtraAs(String key, Class<T> type) {
        return getExtraAsOr(key, type, null);
    }

    public <T> T getExtraAsOr(String key, Class<T> type, T defaultValue) {
        return (T) getBundle().get(key, type, defaultValue);
    }

    public Bundle getBundle() {
        return extras != null ? new Bundle(extras) : new Bundle();
    }

    public long getDuration(TimeUnit timeUnit) {
        if (timeUnit == null) {
            throw new IllegalArgumentException("The given time unit can't be Null");
        }
        // Uses absolute values: created 1000 and expiring 4000 gives 3000 ms. An expiry that is
        // not after creation gives 0.
        long delta =  (Math.abs(expiresAt)) - Math.abs(createdAt);
        return delta > 0 ? timeUnit.convert(delta, TimeUnit.MILLISECONDS) : 0;
    }

    public long getDurationMillis() {
        return getDuration(TimeUnit.MILLISECONDS);
    }

    /**
     * Picks the largest bucket the duration in days reaches: 30 days gives P1M, 100 days P3M, 364
     * or more P1Y, and under 7 days NONE. The lifetime check comes first and gives limitless. The
     * result is never null.
     */
    public String getPeriodCode() {
        if (isLifetime())
            return "limitless";

        if (getDuration(TimeUnit.DAYS) >= 364)
            return "P1Y";

        if (getDuration(TimeUnit.DAYS) >= 168)
            return "P6M";

        if (getDuration(TimeUnit.DAYS) >= 84)
            return "P3M";

        if (getDuration(TimeUnit.DAYS) >= 28)
            return "P1M";

        if (getDuration(TimeUnit.DAYS) >= 7)
            return "P1W";

        return "NONE";
    }

    /**
     * The licence-based subclass overrides this to use server time.
     */
    public long getRemaining(TimeUnit timeUnit) {
        long delta = expiresAt - System.currentTimeMillis();
        if (delta <= 0) {
            return 0;
        } else {
            return timeUnit.convert(delta, TimeUnit.MILLISECONDS);
        }
    }

    public long getRemainingTime() {
        return getRemainingMillis();
    }

    /**
     * Clamps like getRemaining but always in millis and always against the device clock, even for
     * licence-based entitlements, which override only getRemaining.
     */
    public long getRemainingMillis() {
        long delta = expiresAt - System.currentTimeMillis();
        if (delta <= 0) {
            return 0;
        } else {
            return delta;
        }
    }

    public long getGraceElapsed(TimeUnit timeUnit) {
        if (timeUnit == null) {
            throw new IllegalArgumentException("The given time unit can't be Null");
        }
        // Returns -1 unless the entitlement is both expired and flagged in grace. Otherwise it
        // returns the time since expiry, so 2 hours past expiry gives 2 in HOURS.
        if (this.isExpired() && inGrace) {
            return timeUnit.convert(System.currentTimeMillis() - getExpiryDate().getTime(), TimeUnit.MILLISECONDS);
        }
        return -1;
    }

    public boolean isExpired() {
        return isPast(expiresAt);
    }

    public boolean isInGrace() {
        return inGrace;
    }

    public boolean isLifetime() {
        // Long.MAX_VALUE is the lifetime sentinel; isUnlimited, isPermanent and isTimed all derive
        // from it.
        return expiresAt == Long.MAX_VALUE;
    }

    public boolean isActive() {
        // An expired entitlement stays active while inGrace is set.
        return !isExpired() || isInGrace();
    }

    public boolean isUnlimited() {
        return isLifetime();
    }

    public boolean isPermanent() {
        return isLifetime();
    }

    public boolean isTimed() {
        return !isLifetime();
    }

    public boolean shouldBeRenew() {
        return autoRenewal && isExpired();
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public String getCode() {
        // These typed readers pass a null default, so a missing key yields null.
        return getExtraAs("code", String.class);
    }

    public Integer getUsageLimit() {
        return getExtraAs("usageLimit", Integer.class);
    }

    public String getTargetAppPackageName() {
        return getExtraAs("targetAppPackageName", String.class);
    }

    @Override
    public String toString() {
        return new JsonMapper().toJson(this);
    }

    public boolean matchesPeriod(String period) {
        // getPeriodCode never returns null, so a null period never matches.
        return Objects.equals(period, getPeriodCode());
    }

    /**
     * A mutable copy of an Entitlement; its public fields may be set directly before build.
     */
    public static class EntitlementBuilder {
        public HashMap extras = new HashMap();
        public String sku;
        public String type;
        public String target;
        public String signature;
        public long createdAt;
        public long expiresAt;
        public boolean autoRenewal;
        public boolean inGrace;
        private long graceMillis = 0;

        public EntitlementBuilder(Entitlement from) {
            this.sku = from.sku;
            this.type = from.type;
            this.target = from.target;
            this.signature = from.signature;
            this.createdAt = from.createdAt;
            this.expiresAt = from.expiresAt;
            this.autoRenewal = from.autoRenewal;
            this.inGrace = from.inGrace;
            this.extras = new HashMap(from.extras);
        }

        public Entitlement build() {
            // setGrace sets expiresAt to -1, so here expiry becomes createdAt plus graceMillis:
            // created 1000 with grace 500 gives 1500. Without a positive createdAt, expiry stays
            // -1. Assigning expiresAt after setGrace skips this step.
            if (this.expiresAt < 0 && this.createdAt > 0) {
                this.expiresAt = this.createdAt + this.graceMillis;
            }
            return new Entitlement(this.target, this.type, this.sku, this.signature, this.autoRenewal, this.createdAt, this.expiresAt, this.inGrace, this.extras);
        }

        public EntitlementBuilder putExtra(String key, Object extra) {
            this.extras.put(key, extra);
            return this;
        }

        public EntitlementBuilder setCreatedAt(long millis) {
            this.createdAt = millis;
            return this;
        }

        public EntitlementBuilder setGrace(long millis) {
            // Set createdAt before build, and call this after any direct expiresAt change, since
            // expiry is then derived from those two values.
            this.expiresAt = -1;
            this.graceMillis = millis;
            return this;
        }
    }
}
