// Stand-in for Google Mobile Ads < 20 (an ad service can't be had here): an ad request.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
