/*
 * Abstract AdCallback subclass adding no members, used as the callback type for rewarded ad loads.
 */
package app.ads2;

import ads.AdCallback;

public abstract class RewardedAdCallback extends AdCallback {
}
