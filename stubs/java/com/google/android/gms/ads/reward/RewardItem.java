// Stand-in for Google Mobile Ads (not served by Maven): the reward a rewarded video grants.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
