/*
 * Holds one license snapshot (server and device creation times, the last server time, a refresh
 * interval and a trial length) and derives server-aligned clock readings, expiry, remaining time
 * and trial end from those fields. Instances come from JSON through fromJson, which overwrites the
 * parsed source and flags with the caller's values, or from copying another instance. toString
 * writes the fields back as JSON.
 */
package com.solrozo.qcm.monetizations.core;

import json.JsonMapper;

import java.util.concurrent.TimeUnit;

public final class   LicenseInfo
{
    public static String TAG = "Info";
    int                        trialDurationDays;
    long createdTime;
    String       instanceId;
    LicenseSource source             = LicenseSource.UNKNOWN;
    long lastKnownServerTime;
    /**
     * Set when the instance is constructed; touch moves it forward, and the copy constructor
     * replaces it with the source's value.
     */
    long lastInTouchTimeMillis = System.currentTimeMillis();
    long refreshIntervalMillis;
    long deviceCreatedTime;
    int  sourceFlags = 0;

    /**
     * Copies every instance field, so the copy keeps the original's in-touch time rather than the
     * time of copying.
     */
    public LicenseInfo(LicenseInfo info)
    {

        this.source = info.source;
        this.instanceId = info.instanceId;

        this.createdTime = info.createdTime;
        this.deviceCreatedTime = info.deviceCreatedTime;
        this.lastKnownServerTime = info.lastKnownServerTime;
        this.refreshIntervalMillis = info.refreshIntervalMillis;
        this.lastInTouchTimeMillis = info.lastInTouchTimeMillis;
        this.trialDurationDays = info.trialDurationDays;
        this.sourceFlags = info.sourceFlags;
    }

    public LicenseInfo(LicenseInfo info, LicenseSource source)
    {
        this(info);
        this.source = source;
    }

    public static LicenseInfo fromJson(String json)
    {
        return fromJson(json, LicenseSource.UNKNOWN);
    }

    public static LicenseInfo fromJson(String json, LicenseSource source)
    {
        return fromJson(json, source, 0);
    }

    public static LicenseInfo fromJson(String json, LicenseSource source, int sourceFlags)
    {
        // A null parse result is returned as is; otherwise any source and flags read from the JSON
        // are replaced by the arguments.
        LicenseInfo info = (LicenseInfo) new JsonMapper().fromJson(json, LicenseInfo.class);
        if(info != null)
        {
            info.sourceFlags = sourceFlags;
            info.source = source;
        }
        return info;
    }

    /**
     * Shifts a device timestamp by the gap between device and server creation times: with
     * createdTime 1000, deviceCreatedTime 1500 and deviceTimeMs 2000 the result is 1500. While
     * lastKnownServerTime is 0 or less, the argument is ignored and the device clock is returned.
     */
    public long serverTimeAt(long deviceTimeMs)
    {
        if(lastKnownServerTime <= 0)
        {
            return now();
        }
        return deviceTimeMs - (getDeviceCreatedTime() - getCreatedTime());
    }

    public long currentServerTime()
    {
        return serverTimeAt(System.currentTimeMillis());
    }

    public long getDeviceCreatedTime()
    {
        return deviceCreatedTime;
    }

    public long now()
    {
        return System.currentTimeMillis();
    }

    /**
     * With lastKnownServerTime 100000 and no positive refresh interval stored, expiry is 100000 +
     * 60000 = 160000.
     */
    public long getExpirationTime()
    {
        return getLastKnownServerTime() + getRefreshInterval();
    }

    public long getRemaining(TimeUnit unit)
    {
        // Past or exact expiry clamps to 0; otherwise TimeUnit.convert truncates, so 90000 ms
        // asked for in MINUTES gives 1.
        final long remaining = getExpirationTime() - currentServerTime();
        if(remaining <= 0)
        {
            return 0;
        }

        return unit.convert(remaining, TimeUnit.MILLISECONDS);
    }

    public long getRemainingTime()
    {
        return getRemainingMillis();
    }

    public long getRemainingMillis()
    {
        return getRemaining(TimeUnit.MILLISECONDS);
    }

    public long getLastInTouchTime()
    {
        return lastInTouchTimeMillis;
    }

    public long getLastKnownServerTime()
    {
        return lastKnownServerTime;
    }

    public long getRefreshInterval()
    {
        return getRefreshInterval(60 * 1000l);
    }

    public long getRefreshInterval(final long defaultValue)
    {
        return refreshIntervalMillis > 0 ? refreshIntervalMillis : defaultValue;
    }

    public long getCreatedTime()
    {
        return createdTime;
    }

    public LicenseSource getSource()
    {
        return source;
    }

    public int getTrialDurationDays()
    {
        return getTrialDuration(3);
    }

    public int getTrialDuration(int duration)
    {
        return trialDurationDays > 0 ? trialDurationDays : duration;
    }

    public long getTrialEndTime()
    {
        // The 24L keeps the product in long arithmetic; the default of 3 days adds 259200000 ms.
        return getCreatedTime() + (getTrialDurationDays() * 24L * 60 * 60 * 1000);
    }

    public boolean isExpired()
    {
        final long currentServerTime = currentServerTime();
        // A negative reading on either side counts as expired, while reaching the exact expiration
        // instant does not.
        if(currentServerTime < 0)
        {
            return true;
        }

        final long expirationTime = getExpirationTime();
        if(expirationTime < 0)
        {
            return true;
        }

        return currentServerTime > expirationTime;
    }

    @Override
    public String toString()
    {
        String res = new JsonMapper().toJson(this);
        return res;
    }

    public boolean isTampered()
    {
        // True when either the last recorded server time or the current server-aligned time lies
        // past the trial end.
        return getLastKnownServerTime() > getTrialEndTime() || currentServerTime() > getTrialEndTime();
    }

    void touch()
    {
        lastInTouchTimeMillis = System.currentTimeMillis();
    }

    public enum LicenseSource
    {
        RECOVERED, STARTED, SYNCHRONIZED, LOCAL, UNKNOWN
    }
}
