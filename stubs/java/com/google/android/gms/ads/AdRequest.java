// Stand-in for Google Mobile Ads (not served by Maven): an ad request; the stand-in serves blank ads for any request.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
