/*
 * Chooses one ad backend per activity and forwards every ad call to it. getInstance keeps one
 * factory, and when it receives a different activity it checks the device again and stores the
 * Google-based or the Huawei helper in a static field. getInstance must therefore run before any
 * other method.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import androidx.core.content.pm.PackageInfoCompat;

public class AdFactory implements AdHelper {

    private static AdHelper myAdhelper;
    private static AdFactory instance = null;
    private static Activity currentActivity = null;

    public static AdFactory getInstance(Activity ac) {
        if (instance == null) {
            instance = new AdFactory();
        }
        // The activity is compared by reference, so any new Activity object swaps the helper, even
        // if it is the same screen.
        if (currentActivity == null || currentActivity != ac) {
            currentActivity = ac;
            myAdhelper = isPlayStoreInstalled(currentActivity) ? AdmobHelper.getInstance() : AdHuawHelper.getInstance();
        }
        return instance;
    }

    public String getAdhelperType() {
        return myAdhelper.getClass().getName().indexOf("Admob") > -1 ? "Admob" : "Huaw";
    }

    @Override
    public void showFullScreenAds(Activity ac) {
        if (BackgroundAudioService.isCarUiMode(ac)) {
            return;
        }

        if (MyGoogleBilling.getInstance().allowRestrictedArea()) {
            return;
        } else  if (!allowExtraAds(ac)) {
            return;
        } else if (!fullScreenAdReady()) {
            myAdhelper.showFullScreenAds(ac);
        } else {
            UserStatisticHelper.getInstance(ac).increasePageViewNum();

            // Only every 15th counted view goes through. Views 1 to 14 return early, and view 15
            // (15 % 15 == 0) shows the ad.
            if (UserStatisticHelper.getInstance(ac).getPageViewNum() % 15 != 0) {
                return;
            }
            MyLog.addMessage("showFullScreenAds");
            myAdhelper.showFullScreenAds(ac);
        }
    }

    @Override
    public void showStickyBtmAds(Activity ac) {
        myAdhelper.showStickyBtmAds(ac);
    }

    @Override
    public Boolean allowExtraAds(Activity ac) {
        return myAdhelper.allowExtraAds(ac);
    }

    @Override
    public void showMainRadioAds(Activity ac) {
        myAdhelper.showMainRadioAds(ac);
    }

    @Override
    public Boolean fullScreenAdReady() {
        return myAdhelper.fullScreenAdReady();
    }

    public static boolean isPlayStoreInstalled(Context ctx) {
        try {
            // Only HUAWEI devices are probed, and any other manufacturer counts as having the
            // store. On HUAWEI, getPackageInfo throws when the services package is absent, and the
            // catch turns that into false.
            if (Build.MANUFACTURER.equals("HUAWEI")) {
                // check play service
                PackageInfo packrageInfo = ctx.getPackageManager().getPackageInfo("com.google.android.gms" , 0);
                PackageInfoCompat.getLongVersionCode(packrageInfo);
                return true;
            } else {
                return true;
            }

        } catch (Exception e) {
            return false;
        }
    }

}
