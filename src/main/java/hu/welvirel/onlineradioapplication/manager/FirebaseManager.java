package hu.welvirel.onlineradioapplication.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import hu.welvirel.onlineradioapplication.service.AdFactory;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Analytics events of the app. A plain value goes out as a bundle with the single key "value".
 */
@EBean(scope = EBean.Scope.Singleton)
public class FirebaseManager {

    @RootContext
    Context context;

    public void logEvent(String name, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("value", value);
        logEvent(name, bundle);
    }

    public void logEvent(String name, Bundle bundle) {
        FirebaseAnalytics.getInstance(context).logEvent(name, bundle);
    }

    public void logPageView(Activity activity, String pageName) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", pageName);
        if (activity != null) bundle.putString("screen_class", activity.getClass().getSimpleName());
        logEvent("screen_view", bundle);
        // Every page view counts towards the full-screen ad (every 15th, non-subscribers only)
        if (activity != null) AdFactory.getInstance(activity).showFullScreenAds(activity);
    }
}
