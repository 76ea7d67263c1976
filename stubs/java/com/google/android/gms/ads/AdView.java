// Stand-in for Google Mobile Ads (not served by Maven): a banner that shows a blank ad.
// loadAd reports the ad loaded later on the main looper, as the real service does;
// a tap on it reports a click and then the ad opening, as a real banner does.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener == null) return;
                adListener.onAdClicked();
                adListener.onAdOpened();
            }
        });
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }
}
