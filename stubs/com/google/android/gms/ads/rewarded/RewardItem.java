package com.google.android.gms.ads.rewarded;

/**
 * Stands in for the Mobile Ads RewardItem: the type and amount of a reward.
 */
public interface RewardItem {
    RewardItem DEFAULT_REWARD = new RewardItem() {
        @Override
        public String getType() {
            return "";
        }

        @Override
        public int getAmount() {
            return 0;
        }
    };

    String getType();

    int getAmount();
}
