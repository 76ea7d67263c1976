// Replacement for com.github.smarteist:autoimageslider (not served by Maven): one page of a SliderLayout,
// the picture at its URL (loaded by Picasso) with its scale type.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class SliderView extends ImageView {

    public SliderView(Context context) {
        super(context);
    }

    public void setImageUrl(String url) {
        Picasso.with(getContext()).load(url).into(this);
    }

    public void setImageScaleType(ScaleType scaleType) {
        setScaleType(scaleType);
    }
}
