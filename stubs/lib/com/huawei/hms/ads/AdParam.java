// Stand-in for Huawei HMS Ads (an ad service can't be had here): an ad request.
package com.huawei.hms.ads;

public final class AdParam {

    private AdParam() {
    }

    public static final class Builder {

        public AdParam build() {
            return new AdParam();
        }
    }
}
