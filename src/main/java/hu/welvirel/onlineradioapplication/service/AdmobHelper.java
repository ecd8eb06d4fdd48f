/*
 * Shows ads through Google Mobile Ads as a single instance. Between calls it keeps the last
 * activity, the analytics manager and the interstitial. The interstitial is created lazily: the
 * first showFullScreenAds call only initialises the SDK and starts a load, and later calls show
 * the ad if it has loaded, with a reload queued after each close. The two banner methods build
 * AdView objects in code, add them to layouts found in the activity, and attach listeners that log
 * loads, opens and clicks. The album-area banner replaces the album cover only when daily usage is
 * high enough.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.activity.MainActivity;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager_;

public class AdmobHelper implements AdHelper {

    private static AdmobHelper instance;
    private Activity ac;
    private LinearLayout adLayout;
    private AdView adView;
    private LinearLayout albumArtView;
    private AdView bottomStickyAds;
    private FirebaseManager firebaseManager;
    private InterstitialAd mInterstitialAd;

    private boolean adDidload = false;
    /**
     * Starts as true. onAdLoaded combines it with daily usage to choose between the ad and the
     * album cover.
     */
    private boolean isAdSelected = true;

    private AdmobHelper() {
    }

    public static AdmobHelper getInstance() {
        if (instance == null) {
            instance = new AdmobHelper();
        }
        return instance;
    }

    /**
     * Sets the activity, the analytics manager and mInterstitialAd, which the show path and
     * fullScreenAdReady read. Until this has run, no full-screen ad can be shown.
     */
    protected void initFullscreenAds(Activity ac) {
        this.ac = ac;
        this.firebaseManager = FirebaseManager_.getInstance_(this.ac);
        MobileAds.initialize(this.ac, this.ac.getString(R.string.adAppID));
        mInterstitialAd = new InterstitialAd(this.ac);
        mInterstitialAd.setAdUnitId(this.ac.getString(R.string.iadID));
        final AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                firebaseManager.logEvent("fullscrn", "loaded");
            }

            @Override
            public void onAdClosed() {
                // Starts loading a new request after each close, so the next showFullScreenAds
                // call has an ad on the way.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                firebaseManager.logEvent("mobileads_clicked", "clicked");
                firebaseManager.logEvent("mobileads", "full_clicked");
                MyLog.addMessage("onAdClickedfull_clicked");
            }
        });
    }

    @Override
    public void showFullScreenAds(Activity ac) {
        // On the first call nothing is shown. The call only creates the interstitial and starts
        // its load, so the earliest full-screen ad appears on a later call.
        if (!fullScreenAdReady()) {
            initFullscreenAds(ac);
            return;
        }

        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            firebaseManager.logEvent("fullscrn", "show");
        } else {
            // An ad that is still loading is not waited for. The attempt is logged as not_loaded
            // and skipped.
            firebaseManager.logEvent("fullscrn", "not_loaded");
        }
    }

    @Override
    public Boolean fullScreenAdReady() {
        // Ready here means only that the interstitial object exists, not that an ad has loaded.
        // isLoaded is checked separately in showFullScreenAds.
        return mInterstitialAd != null;
    }

    @Override
    public void showStickyBtmAds(Activity ac) {
        // The banner is built in code with BANNER size and a unit ID from resources. It is added
        // to the bottomStickyAds layout before it is loaded.
        RelativeLayout layout = ac.findViewById(R.id.bottomStickyAds);
        AdView bottomStickyAds = new AdView(ac);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bottomStickyAds.setLayoutParams(lp);
        bottomStickyAds.setAdSize(AdSize.BANNER);
        bottomStickyAds.setAdUnitId(ac.getString(R.string.stickyBtmAdID));
        final AdRequest adRequest = new AdRequest.Builder().build();

        // These callbacks use the firebaseManager field, which this method does not set. It has to
        // come from an earlier initFullscreenAds or showMainRadioAds call.
        bottomStickyAds.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                MyLog.addMessage("onAdOpened");
                firebaseManager.logEvent("mobileads_clicked", "clicked");
                firebaseManager.logEvent("mobileads", "opened");
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                MyLog.addMessage("onAdClicked");
                firebaseManager.logEvent("mobileads_clicked", "clicked");
                firebaseManager.logEvent("mobileads", "clicked");
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                MyLog.addMessage("onAdLeftApplication");
                firebaseManager.logEvent("mobileads_clicked", "clicked");
                firebaseManager.logEvent("mobileads", "leftapp");
            }
        });

        layout.addView(bottomStickyAds);
        bottomStickyAds.loadAd(adRequest);
    }

    @Override
    public void showMainRadioAds(final Activity ac) {

        // Set lazily so the callbacks below have a manager even when no full-screen ad has been
        // requested yet.
        if (firebaseManager == null) {
            firebaseManager = FirebaseManager_.getInstance_(ac);
        }

        // Colour the buttons based on the daily usage
        final ImageButton adButton = ac.findViewById(R.id.adButton);
        final ImageButton boritoButton = ac.findViewById(R.id.boritoButton);

        // The button colours follow daily usage. Below 2, the cover button is white and the ad
        // button is dimmed; otherwise the colours are reversed.
        if (UserStatisticHelper.getInstance(ac).getDailyUsage() < 2) {
            adButton.setColorFilter(ContextCompat.getColor(ac, R.color.unselectedColor));
            boritoButton.setColorFilter(ContextCompat.getColor(ac, R.color.white));
        } else {
            adButton.setColorFilter(ContextCompat.getColor(ac, R.color.white));
            boritoButton.setColorFilter(ContextCompat.getColor(ac, R.color.unselectedColor));
        }

        // Each call builds a new MEDIUM_RECTANGLE view that fills its parent and stores it in
        // adView.
        adView = new AdView(ac);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        adView.setLayoutParams(lp);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);

        adView.setAdUnitId(ac.getString(R.string.adID));

        adLayout = ac.findViewById(R.id.albumAdsViewAD);
        albumArtView = ac.findViewById(R.id.album_cover_container);
        // Both branches leave adLayout holding only the new view. Any banner from an earlier call
        // is removed first.
        if (adLayout.getChildCount() == 0) {
            adLayout.addView(adView);
        } else {
            adLayout.removeAllViews();
            adLayout.addView(adView);
        }

        // On load, the code falls back to the album cover through the fragment's cover button
        // handler when isAdSelected is false or usage is 1 or less. For example, with usage 3 and
        // the flag true, adLayout is shown and the cover is hidden. The cast requires a
        // MainActivity.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

                // Code to be executed when an ad finishes loading.
                adDidload = true;

                // Show the ad instead of the album art when it is selected and the daily usage allows it
                if (!isAdSelected || UserStatisticHelper.getInstance(ac).getDailyUsage() <= 1) {
                    ((MainActivity) ac).getNowPlayingFragment().boritoButtonPressed();
                } else {
                    adLayout.setVisibility(View.VISIBLE);
                    albumArtView.setVisibility(View.GONE);
                }
                if (firebaseManager != null) {
                    firebaseManager.logEvent("mobileads", "loaded");
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                // Code to be executed when an ad request fails.
                MyLog.addMessage("onAdFailedToLoad");
                if (firebaseManager != null) {
                    firebaseManager.logEvent("mobileads", "fail");
                }
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                MyLog.addMessage("onAdOpened");
                firebaseManager.logEvent("mobileads_clicked", "clicked");
                firebaseManager.logEvent("mobileads", "opened");
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                MyLog.addMessage("onAdClicked");
                firebaseManager.logEvent("mobileads_clicked", "clicked");
                firebaseManager.logEvent("mobileads", "clicked");
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                MyLog.addMessage("onAdLeftApplication");
                firebaseManager.logEvent("mobileads_clicked", "clicked");
                firebaseManager.logEvent("mobileads", "leftapp");
            }
        });

        // The load starts only after the view is attached and its listener is set, so onAdLoaded
        // can switch adLayout and albumArtView at once.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
