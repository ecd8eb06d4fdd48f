/*
 * Shows ads through the Huawei Mobile Services library. Each show method stores the activity and
 * the analytics manager, points an interstitial or banner at an ad ID from resources, starts a
 * load and attaches a listener from adListenerFactory. When an ad loads, the listener runs a
 * callback for that method, which decides from the user's daily usage whether the ad becomes
 * visible. The private visibility methods read the stored activity, so a show method must have run
 * first.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.view.View;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.InterstitialAd;
import com.huawei.hms.ads.banner.BannerView;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.activity.MainActivity;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager_;

public class AdHuawHelper implements AdHelper {

    private static AdHuawHelper instance;
    private Activity ac;
    private FirebaseManager firebaseManager;

    private AdHuawHelper() {
    }

    public static AdHuawHelper getInstance() {
        if (instance == null) {
            instance = new AdHuawHelper();
        }
        return instance;
    }

    private String testAdsID = "testw6vs28auh3";

    /**
     * Builds the shared listener. onAdLoaded runs the caller's action, and each click is logged as
     * two analytics events. The firebaseManager field is read when the click happens, so a show
     * method must already have set it.
     */
    protected AdListener adListenerFactory(Runnable callback) {
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                callback.run();
                MyLog.addMessage("onAdLoaded");
            }

            @Override
            public void onAdFailed(int errorCode) {
            }

            @Override
            public void onAdClicked() {
                firebaseManager.logEvent("mobileads_clicked", "clicked");
                firebaseManager.logEvent("mobileads", "clicked");
                MyLog.addMessage("onAdClicked");
            }
        };
    }

    @Override
    public void showFullScreenAds(Activity ac) {
        this.ac = ac;
        this.firebaseManager = FirebaseManager_.getInstance_(ac);
        String adID = this.ac.getString(R.string.iadIDHW);
        // Each call creates and loads a new interstitial. It is shown only from the load callback,
        // and only once isLoaded confirms it is ready.
        final InterstitialAd interstitialAd = new InterstitialAd(this.ac);
        interstitialAd.setAdId(adID);
        AdParam adParam = new AdParam.Builder().build();
        interstitialAd.loadAd(adParam);
        interstitialAd.setAdListener(adListenerFactory(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        }));

    }

    @Override
    public void showStickyBtmAds(Activity ac) {
        this.ac = ac;
        this.firebaseManager = FirebaseManager_.getInstance_(ac);
        String adID = ac.getString(R.string.adIDHW);
        BannerView bannerView = ac.findViewById(R.id.bottomStickyAdsHW);
        bannerView.setAdId(adID);
        AdParam adParam = new AdParam.Builder().build();
        bannerView.loadAd(adParam);
        bannerView.setAdListener(adListenerFactory(new Runnable() {
            @Override
            public void run() {
                showBottomBnr();
            }
        }));
    }

    @Override
    public void showMainRadioAds(Activity ac) {
        this.ac = ac;
        this.firebaseManager = FirebaseManager_.getInstance_(ac);
        String adID = ac.getString(R.string.adIDHW);
        BannerView bannerView = ac.findViewById(R.id.albumAdsViewHW);
        bannerView.setAdId(adID);
        AdParam adParam = new AdParam.Builder().build();
        bannerView.loadAd(adParam);
        bannerView.setAdListener(adListenerFactory(new Runnable() {
            @Override
            public void run() {
                setCoverStatus();
            }
        }));
    }

    @Override
    public Boolean fullScreenAdReady() {
        // Always returns true. AdFactory therefore never takes its not-ready shortcut for this
        // helper and applies its every-15th-view counter instead.
        return true;
    }

    private void setCoverStatus() {
        // With a daily usage above 1, the banner replaces the album cover. Otherwise the
        // now-playing fragment's cover button handler is invoked, which requires the activity to
        // be a MainActivity.
        if (UserStatisticHelper.getInstance(ac).getDailyUsage() > 1) {
            BannerView bnr = ac.findViewById(R.id.albumAdsViewHW);
            View albumArtView = ac.findViewById(R.id.album_cover_container);
            bnr.setVisibility(View.VISIBLE);
            albumArtView.setVisibility(View.GONE);
        } else {
            ((MainActivity) ac).getNowPlayingFragment().boritoButtonPressed();
        }
    }

    private void showBottomBnr() {
        MyLog.addMessage("showBottomBnr");
        // The sticky banner is made visible only when daily usage is above 1. Otherwise its
        // visibility stays as the layout set it.
        if (UserStatisticHelper.getInstance(ac).getDailyUsage() > 1) {
            BannerView bnr = ac.findViewById(R.id.bottomStickyAdsHW);
            bnr.setVisibility(View.VISIBLE);
            MyLog.addMessage("KstickyBnr"+bnr);
        }
    }

}
