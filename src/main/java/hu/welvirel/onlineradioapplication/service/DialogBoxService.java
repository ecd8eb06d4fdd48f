/*
 * Builds every app dialog from the dialog_box layout: a title, an HTML message, an optional body
 * layout, an OK button and an optional cancel button. Public calls go through show, which stores
 * the arguments and builds the dialog on the UI thread. It closes any earlier dialog first, so at
 * most one is tracked. The stored arguments let refreshDialogPos rebuild the same dialog on a new
 * activity. okPressed reports either the OK button id or the checked radio choice from the body.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Map;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager_;
import hu.welvirel.onlineradioapplication.util.Callback;

/**
 * Shows one dialog at a time, with the texts as given (callers localize them). showDialog's OK
 * closes the dialog (and closeTimedDialogBox may close it); showNoAutoCloseDialog stays open after
 * OK when it has a callback, until closeDialogBox.
 */
public class DialogBoxService {

    /**
     * One shared instance, so the dialog field and the stored arguments are the same for every
     * caller.
     */
    private static DialogBoxService instance;

    /**
     * Null when no dialog is open. A dialog dismissed by back or outside tap stays here while it
     * is not showing.
     */
    private AlertDialog dialog;
    /**
     * okPressed looks up the body's radio group in this view.
     */
    private View dialogView;
    /**
     * Set for each dialog: true from showDialog, false from showNoAutoCloseDialog.
     */
    private boolean autoClose;

    // Arguments of the current dialog, kept so refreshDialogPos can build it again
    private String title, message, button, cancelText;
    private int layoutRes;
    private Callback<Integer> onOk, onCancel;
    private Map<String, String> prices;

    private DialogBoxService() {
    }

    public static DialogBoxService getInstance() {
        if (instance == null) {
            instance = new DialogBoxService();
        }
        return instance;
    }

    public void showDialog(Activity activity, String title, String message, String button, int layoutRes, Callback<Integer> onOk) {
        showDialog(activity, title, message, button, layoutRes, onOk, null, null);
    }

    public void showDialog(Activity activity, String title, String message, String button, int layoutRes, Callback<Integer> onOk, Callback<Integer> onCancel, String cancelText) {
        // No prices, and autoClose is true.
        show(activity, title, message, button, layoutRes, onOk, onCancel, cancelText, null, true);
    }

    public void showNoAutoCloseDialog(Activity activity, String title, String message, String button, int layoutRes, Callback<Integer> onOk, Map<String, String> prices) {
        // Never has a cancel button, because cancelText is null.
        show(activity, title, message, button, layoutRes, onOk, null, null, prices, false);
    }

    public void closeDialogBox() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field makes a second call do nothing.
            dialog = null;
        }
    }

    /**
     * Closes the current dialog only when it is an auto-closing one (showDialog).
     */
    public void closeTimedDialogBox() {
        // A no-auto-close dialog survives this call.
        if (autoClose) {
            closeDialogBox();
        }
    }

    /**
     * Builds the showing dialog again on the given activity, e.g. after a rotation.
     */
    public void refreshDialogPos(boolean forceShow, boolean recreate, Activity activity) {
        // Nothing is rebuilt when no dialog is showing, including one already dismissed by the
        // user.
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        // show closes the old dialog and builds a new one on the given activity from the stored
        // arguments.
        show(activity, title, message, button, layoutRes, onOk, onCancel, cancelText, prices, autoClose);
    }

    private void show(final Activity activity, final String title, final String message, final String button, final int layoutRes, Callback<Integer> onOk, final Callback<Integer> onCancel, final String cancelText, Map<String, String> prices, boolean autoClose) {
        // The arguments are stored on the calling thread, before the build is posted to the UI
        // thread.
        this.title = title;
        this.message = message;
        this.button = button;
        this.layoutRes = layoutRes;
        this.onOk = onOk;
        this.onCancel = onCancel;
        this.cancelText = cancelText;
        this.prices = prices;
        this.autoClose = autoClose;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any earlier dialog is dismissed, so a new one replaces it rather than stacking
                // on it.
                closeDialogBox();
                NetworkManager networkManager = NetworkManager_.getInstance_(activity);
                dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_box, null);
                ((TextView) dialogView.findViewById(R.id.dialog_title)).setText(title);
                // A null message shows as an empty text.
                String msg = message == null ? "" : message;
                // Plain line breaks are kept, since the text is read as HTML
                ((TextView) dialogView.findViewById(R.id.dialog_message)).setText(Html.fromHtml(msg.replace("\r\n", "<br>").replace("\n", "<br>")));

                // Layout 0 means no body, so there is no radio group and no price labels.
                if (layoutRes != 0) {
                    ViewGroup body = dialogView.findViewById(R.id.dialog_body);
                    activity.getLayoutInflater().inflate(layoutRes, body, true);
                    setPrices(activity, networkManager, body);
                }

                Button ok = dialogView.findViewById(R.id.dialog_ok);
                ok.setText(button);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        okPressed();
                    }
                });

                Button cancel = dialogView.findViewById(R.id.dialog_cancel);
                // With no cancel text, the cancel button keeps its visibility from the layout.
                if (cancelText != null) {
                    cancel.setText(cancelText);
                    cancel.setVisibility(View.VISIBLE);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog closes before onCancel runs, and onCancel gets the cancel
                            // button's id.
                            closeDialogBox();
                            if (onCancel != null) {
                                onCancel.handle(R.id.dialog_cancel);
                            }
                        }
                    });
                }

                // A cancelable dialog can be dismissed by back or outside tap without calling onOk
                // or onCancel.
                dialog = new AlertDialog.Builder(activity).setView(dialogView).setCancelable(true).create();
                dialog.show();
            }
        });
    }

    // Each price key is a SKU, which is also the id name of its choice in the body layout
    private void setPrices(Activity activity, NetworkManager networkManager, ViewGroup body) {
        // showDialog always passes null prices, so only showNoAutoCloseDialog can fill in prices.
        if (prices == null) {
            return;
        }
        for (Map.Entry<String, String> price : prices.entrySet()) {
            // getIdentifier returns 0 when the body has no id of that name, and that price is then
            // skipped.
            int id = activity.getResources().getIdentifier(price.getKey(), "id", activity.getPackageName());
            TextView choice = id == 0 ? null : body.findViewById(id);
            if (choice != null) {
                // Each label reads as the localized "app-" + key text, then " - ", then the price.
                // For example, a price value "1.99" gives "<localized text> - 1.99".
                choice.setText(networkManager.getLocalized("app-" + price.getKey()) + " - " + price.getValue());
            }
        }
    }

    private void okPressed() {
        Callback<Integer> cb = onOk;
        Integer result = R.id.dialog_ok;
        RadioGroup radios = dialogView.findViewById(R.id.dialog_radios);
        if (radios != null) {
            // With a radio group in the body, the result is the checked button's id, which is -1
            // when none is checked. Without one, the result is the OK button id.
            result = radios.getCheckedRadioButtonId();
        }
        // Closing before the callback keeps the callback free to open a new dialog. Closing
        // afterwards would dismiss that new dialog, because show runs at once on the UI thread.
        if (autoClose || cb == null) {
            closeDialogBox();
        }
        if (cb != null) {
            cb.handle(result);
        }
    }
}
