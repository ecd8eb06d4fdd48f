/*
 * Decides which dialog to show and shows it through DialogBoxService on the activity set by
 * setActivity. The cases are a stream error warning, a station notice, or a server-sent
 * notification popup. Text comes from networkManager.getLocalized, and popup filters compare
 * against radioManager's start counters. Each shown popup's token is stored in the visit_counters
 * preferences, so the same popup is not shown again.
 */
package hu.welvirel.onlineradioapplication.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import hu.welvirel.onlineradioapplication.model.NotificationPopup;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.model.StreamServer;
import hu.welvirel.onlineradioapplication.service.DialogBoxService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Chooses and shows at most one dialog per call. networkManager and radioManager are injected
 * beans.
 */
@EBean(scope = EBean.Scope.Singleton)
public class NotificationPopupManager {

    @RootContext
    Context context;
    Activity activity;
    List<NotificationPopup> notificationPopups = new ArrayList<>();
    @Bean
    RadioManager radioManager;
    @Bean
    NetworkManager networkManager;
    private SharedPreferences preferences;
    Set<String> viewdPopUpTokens = new HashSet<>();

    public void setContext(Context context) {
        this.context = context;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @AfterInject
    protected void init() {
        preferences = this.context.getSharedPreferences("visit_counters", Context.MODE_MULTI_PROCESS);
    }

    public void setNotificationPopups(List<NotificationPopup> notificationPopups) {
        this.notificationPopups = notificationPopups;
    }


    public Boolean showStreamErroPopup(List<StreamServer> streamServers) {
        // The first server's error count decides. For example, "4" returns false without a dialog
        // and "5" shows one. The list must be non-empty.
        int errorCount = Integer.parseInt(streamServers.get(0).getRsu_error());

        if (errorCount < 5) {
            return false;
        }

        String msg = networkManager.getLocalized("app-stdebug-primary-err");

        // The extra hint is added only when another server exists to try.
        if (streamServers.size() > 1) {
            msg += "\r\n\r\n" + networkManager.getLocalized("app-stdebug-primary-err-try-o");
        }

        DialogBoxService.getInstance().showDialog(activity, networkManager.getLocalized("app-attention"), msg, networkManager.getLocalized("app-ok"), 0, null);
        return true;
    }


    public Boolean showRadioMessage(RadioStation radioStation) {
        // Shows a dialog only when the station has a non-empty notice.
        if (!radioStation.getR_notice().equals("")) {
            DialogBoxService.getInstance().showDialog(activity, networkManager.getLocalized("app-attention"), radioStation.getR_notice(), networkManager.getLocalized("app-ok"), 0, null);
            return true;
        }

        return false;
    }


    public Boolean showPopup() {
        // The stored tokens are reloaded on each call and copied, so the set returned by
        // preferences is not changed in place.
        this.viewdPopUpTokens = new HashSet<>(preferences.getStringSet("showd_noti_popup", new HashSet<String>()));
        NotificationPopup needShow = null;

        // first popup not yet shown whose version and visit filters match
        for (NotificationPopup popup : notificationPopups) {

            if (this.viewdPopUpTokens == null || !this.viewdPopUpTokens.contains(popup.getNp_token())) {

                // A null filter means no restriction. A set value must equal "1320", the current
                // start count for this app version, or the total start count respectively, or the
                // popup is skipped.
                if (popup.getNp_app_version() != null && !popup.getNp_app_version().equals(String.valueOf(1320))) {
                    needShow = null;
                    continue;
                }

                if (popup.getNp_app_ver_visit() != null && !popup.getNp_app_ver_visit().equals(String.valueOf(radioManager.getStartsCurrentApp()))) {
                    needShow = null;
                    continue;
                }

                if (popup.getNp_app_visit() != null && !popup.getNp_app_visit().equals(String.valueOf(radioManager.getStarts()))) {
                    needShow = null;
                    continue;
                }

                needShow = popup;
                break;
            }

        }

        if (needShow == null) {
            return false;
        }

        SharedPreferences.Editor editor = preferences.edit();
        this.viewdPopUpTokens.add(needShow.getNp_token());
        // clear() wipes every key in the visit_counters file before the token set is written back.
        editor.clear();
        editor.putStringSet("showd_noti_popup", this.viewdPopUpTokens);
        editor.apply();

        DialogBoxService.getInstance().showDialog(activity, needShow.getNp_title(), needShow.getNp_description(), networkManager.getLocalized("app-ok"), 0, null);
        return true;
    }


    /**
     * Closes whatever dialog DialogBoxService has open, including dialogs not opened here.
     */
    public void closePopup() {
        DialogBoxService.getInstance().closeDialogBox();
    }


}
