/*
 * Lists the sort orders offered in the app; each order carries a key that is turned into its
 * localized display text.
 */
package hu.welvirel.onlineradioapplication.model;

import hu.welvirel.onlineradioapplication.RadioApplication;
import hu.welvirel.onlineradioapplication.manager.NetworkManager_;

/**
 * Enum for sorting in the app
 */

public enum OrderState {

    DEFAULT("app-order_default"),
    POP_ASC("app-order_pop_asc"),
    POP_DESC("app-order_pop_desc"),
    LETTER_ASC("app-order_letter_asc"),
    LETTER_DESC("app-order_letter_desc");

    private final String text;

    OrderState(String text) {
        this.text = text;

    }

    @Override
    public String toString() {
        // The label is looked up through the NetworkManager_ instance on every call instead of
        // being stored, so it needs the application context.
        return NetworkManager_.getInstance_(RadioApplication.getAppContext()).getLocalized(text);
    }
}
