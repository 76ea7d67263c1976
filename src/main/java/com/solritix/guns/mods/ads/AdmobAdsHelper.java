/*
 * Creates, loads and shows one shared interstitial ad and one shared rewarded video ad through
 * static fields, so every caller works with the same ad objects and retry counters. The show
 * methods create an ad on first use and otherwise either show it or start a load. Load failures
 * are retried up to three times. Each open, click and reward is counted in the "Metrica" shared
 * preferences and reported to AppMetrica and Firebase Analytics. The public static listener fields
 * tell callers when an ad loads, when interstitial retries run out, when a reward is earned and
 * when a rewarded ad closes.
 */
package com.solritix.guns.mods.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.solritix.guns.mods.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

public class AdmobAdsHelper {
    /**
     * Null until createInterstitial runs; showInterstitial creates it on first use.
     */
    private static InterstitialAd interstitialAd;
    private static RewardedVideoAd rewardedVideoAd;
    /**
     * May be null: every use is checked first, so with no listener, loads and give-ups happen
     * silently.
     */
    public static InterListener interListener;
    /**
     * Replaced by each createRewardedVideo call; the rewarded callbacks call it directly.
     */
    public static RewardedListener rewardedListener;
    /**
     * Counts retries since the last successful interstitial load; it goes back to 0 on a load or
     * when retries are abandoned.
     */
    private static int countLoad;
    private static int countLoadRewarded;
    /**
     * Set true by a rewarded load and false when that ad closes, so callers can poll whether a
     * rewarded ad is ready.
     */
    public static boolean rewardIsLoad;



    /**
     * A ready ad is shown, an idle ad starts loading, and an ad that is already loading is left
     * alone. A load started here does not show the ad when it arrives; only interListener.onLoad
     * fires.
     */
    public static void showInterstitial(final Context context) {
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else if (!interstitialAd.isLoading()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }


        } else {
            createInterstitial(context);
        }
    }

    /**
     * Called on each failed interstitial load. Counting the first attempt, there are four tries:
     * failures move countLoad 0→1, 1→2 and 2→3, each with a new request, and a fourth failure sees
     * 3, calls onFailed and resets to 0 so a later failure run gets three retries again.
     */
    private static void reloadInterstitial() {
        if (countLoad < 3) {
            countLoad++;
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        } else {
            if (interListener != null) interListener.onFailed();
            countLoad = 0;
        }
    }


    /**
     * Each call replaces the shared instance with a new ad for the unit id from resources, starts
     * its first load and attaches the listener that drives reloads and counting.
     */
    public static void createInterstitial(final Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.id_admob_int));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Resetting here gives every later failure run its full three retries.
                countLoad = 0;
                if (interListener != null) interListener.onLoad();
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                SharedPreferences sp = context.getSharedPreferences("Metrica", Context.MODE_PRIVATE);
                SharedPreferences.Editor spEdit = sp.edit();
                // apply writes to disk in the background, but the in-memory value is updated at
                // once, so the reads below see the new count. For example, a stored 4 becomes 5
                // and is sent as InterOpen=5.
                spEdit.putInt("InterOpen", sp.getInt("InterOpen", 0) + 1);
                spEdit.apply();
                Map<String, Object> eventAttributes = new HashMap<>();
                eventAttributes.put("InterOpen", sp.getInt("InterOpen", 0));
                YandexMetrica.reportEvent("OpenAds", eventAttributes);
                // Appending the count gives a separate event for each nth open, such as
                // "InterOpen5".
                YandexMetrica.reportEvent("InterOpen" + sp.getInt("InterOpen", 0));
                Bundle params = new Bundle();
                params.putInt("count", sp.getInt("InterOpen", 0));
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                mFirebaseAnalytics.logEvent("InterOpen", params);
                mFirebaseAnalytics.logEvent("InterOpen" + sp.getInt("InterOpen", 0), params);
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                // Preloads the next ad as soon as one closes, so the next showInterstitial call
                // usually finds it ready.
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                reloadInterstitial();
            }

            @Override
            public void onAdClicked() {
                SharedPreferences sp = context.getSharedPreferences("Metrica", Context.MODE_PRIVATE);
                SharedPreferences.Editor spEdit = sp.edit();
                // Same counting as opens, kept under "InterClick" and reported as "ClickAds".
                spEdit.putInt("InterClick", sp.getInt("InterClick", 0) + 1);
                spEdit.apply();
                Map<String, Object> eventAttributes = new HashMap<>();
                eventAttributes.put("InterClick", sp.getInt("InterClick", 0));
                YandexMetrica.reportEvent("ClickAds", eventAttributes);
                YandexMetrica.reportEvent("InterClick" + sp.getInt("InterClick", 0));
                Bundle params = new Bundle();
                params.putInt("count", sp.getInt("InterClick", 0));
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                mFirebaseAnalytics.logEvent("InterClick", params);
                mFirebaseAnalytics.logEvent("InterClick" + sp.getInt("InterClick", 0), params);
                super.onAdClicked();
            }

        });

    }

    /**
     * Unlike the interstitial path, this starts a new load without checking whether one is already
     * running. When the ad arrives, only onLoad fires and the ad is not shown. A missing ad is
     * created with the listener currently stored in the field.
     */
    public static void showRewardedVideo(final Context context) {
        if (rewardedVideoAd != null) {
            if (rewardedVideoAd.isLoaded()) {
                rewardedVideoAd.show();
            } else {
                loadRewardedVideo(context);
            }
        } else {
            createRewardedVideo(context, rewardedListener);
        }
    }


    /**
     * Stores the listener before creating and loading the ad, because every rewarded callback
     * reads the field.
     */
    public static void createRewardedVideo(final Context context, RewardedListener rewardedListener_) {
        rewardedListener = rewardedListener_;
        rewardedVideoAd =
                MobileAds.getRewardedVideoAdInstance(context);
        loadRewardedVideo(context);

        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // The listener is told before the flag is set and before the retry budget is
                // reset.
                rewardedListener.onLoad();
                rewardIsLoad =true;
                countLoadRewarded = 0;
            }

            @Override
            public void onRewardedVideoAdOpened() {
                SharedPreferences sp = context.getSharedPreferences("Metrica", Context.MODE_PRIVATE);
                SharedPreferences.Editor spEdit = sp.edit();
                // Counted under "RewardedOpen" but reported under the same "OpenAds" event as
                // interstitial opens.
                spEdit.putInt("RewardedOpen", sp.getInt("RewardedOpen", 0) + 1);
                spEdit.apply();
                Map<String, Object> eventAttributes = new HashMap<>();
                eventAttributes.put("RewardedOpen", sp.getInt("RewardedOpen", 0));
                YandexMetrica.reportEvent("OpenAds", eventAttributes);
                YandexMetrica.reportEvent("RewardedOpen" + sp.getInt("RewardedOpen", 0));
                Bundle params = new Bundle();
                params.putInt("count", sp.getInt("RewardedOpen", 0));
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                mFirebaseAnalytics.logEvent("RewardedOpen", params);
                mFirebaseAnalytics.logEvent("RewardedOpen" + sp.getInt("RewardedOpen", 0), params);
            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                // The flag is cleared before onClosed, so the listener already sees no ad ready; a
                // new load then follows.
                rewardIsLoad=false;
                rewardedListener.onClosed();
                loadRewardedVideo(context);
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // The listener is told first. The count is then kept under "onRewarded" and
                // reported under "ClickAds", the event shared with interstitial clicks.
                rewardedListener.onRewarded();
                SharedPreferences sp = context.getSharedPreferences("Metrica", Context.MODE_PRIVATE);
                SharedPreferences.Editor spEdit = sp.edit();
                spEdit.putInt("onRewarded", sp.getInt("onRewarded", 0) + 1);
                spEdit.apply();
                Map<String, Object> eventAttributes = new HashMap<>();
                eventAttributes.put("onRewarded", sp.getInt("onRewarded", 0));
                YandexMetrica.reportEvent("ClickAds", eventAttributes);
                YandexMetrica.reportEvent("onRewarded" + sp.getInt("onRewarded", 0));
                Bundle params = new Bundle();
                params.putInt("count", sp.getInt("onRewarded", 0));
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                mFirebaseAnalytics.logEvent("onRewarded", params);
                mFirebaseAnalytics.logEvent("onRewarded" + sp.getInt("onRewarded", 0), params);

            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                reloadRewardedVideo(context);
            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });
    }


    /**
     * Has the same three-retry budget as the interstitial path, but when the budget runs out it
     * only resets the counter: no listener hears of it and rewardIsLoad stays as it was.
     */
    private static void reloadRewardedVideo(Context context) {
        if (countLoadRewarded < 3) {
            countLoadRewarded++;
            loadRewardedVideo(context);
        } else {
            countLoadRewarded = 0;
        }
    }

    /**
     * Needs rewardedVideoAd to be assigned already; every caller reaches it only after
     * createRewardedVideo or a non-null check.
     */
    private static void loadRewardedVideo(Context context) {
        rewardedVideoAd.loadAd(context.getResources().getString(R.string.id_admob_rew),
                new AdRequest.Builder().build());
    }


    public interface InterListener {

        void onLoad();

        void onFailed();
    }

    /**
     * onLoad fires once per successful load, onRewarded when the user earns the reward, and
     * onClosed whenever the ad closes.
     */
    public interface RewardedListener {
        void onClosed();

        void onLoad();

        void onRewarded();
    }
}
