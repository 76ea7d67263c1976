// Replacement for com.github.smarteist:autoimageslider (not served by Maven), with only the members the app calls:
// shows its SliderViews one page at a time and turns to the next every setScrollTimeInSec seconds.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SliderLayout extends FrameLayout {
    private int page;
    private long scrollTimeMillis;
    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            if (getChildCount() > 0) showPage((page + 1) % getChildCount());
            postDelayed(this, scrollTimeMillis);
        }
    };

    public enum Animations {
        SCALE
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The replacement draws no page indicator, so there is nothing to animate.
    public void setIndicatorAnimation(Animations animation) {
    }

    public void setScrollTimeInSec(int seconds) {
        scrollTimeMillis = seconds * 1000L;
        removeCallbacks(turnPage);
        postDelayed(turnPage, scrollTimeMillis);
    }

    public void addSliderView(SliderView sliderView) {
        addView(sliderView);
        showPage(page);
    }

    private void showPage(int page) {
        this.page = page;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == page ? VISIBLE : GONE);
        }
    }
}
