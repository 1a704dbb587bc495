// Stand-in for Google Mobile Ads: the reward handed to onRewarded.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
