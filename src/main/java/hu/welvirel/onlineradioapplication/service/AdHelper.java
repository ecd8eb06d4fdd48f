package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;

/**
 * An ad network: the full-screen ad, the bottom banner and the banner on the now-playing screen.
 */
public interface AdHelper {

    void showFullScreenAds(Activity activity);

    void showStickyBtmAds(Activity activity);

    void showMainRadioAds(Activity activity);

    Boolean fullScreenAdReady();

    // Extra ads (full-screen ads, the no-ads button) only for non-subscribers
    default Boolean allowExtraAds(Activity activity) {
        return !MyGoogleBilling.getInstance().allowRestrictedArea();
    }
}
