/*
 * Shows the consent dialog through DialogBoxService, with texts from NetworkManager's localizer,
 * and records acceptance in shared preferences.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.content.Context;

import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager_;
import hu.welvirel.onlineradioapplication.util.Callback;

/**
 * Asks for the cookie consent; accepting stores "cookieConsentV1" in the "default" preferences.
 */
public class CookieConsent {

    /**
     * Created on the first getInstance call and shared after that.
     */
    private static CookieConsent instance;

    private CookieConsent() {
    }

    public static CookieConsent getInstance() {
        if (instance == null) {
            instance = new CookieConsent();
        }
        return instance;
    }

    public void getCookieInformation(final Activity activity) {
        NetworkManager networkManager = NetworkManager_.getInstance_(activity);
        // Uses the no-auto-close dialog with no extra body (layout 0) and no prices. With no
        // cancel text, only the OK button shows.
        DialogBoxService.getInstance().showNoAutoCloseDialog(activity, networkManager.getLocalized("app-cookie-title"), networkManager.getLocalized("app-cookie-text"), networkManager.getLocalized("app-cookie-accept"), 0, new Callback<Integer>() {
            @Override
            public void handle(Integer result) {
                // The flag is written before the dialog closes. Dismissing the dialog by back or
                // outside tap stores nothing.
                activity.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putBoolean("cookieConsentV1", true).apply();
                // A no-auto-close dialog with a callback stays open after OK, so it must be closed
                // here.
                DialogBoxService.getInstance().closeDialogBox();
            }
        }, null);
    }
}
