/*
 * Holds one server response, made of the socket configuration, the radio station list and the
 * notification popup list, each filled through its setter during deserialization.
 */
package hu.welvirel.onlineradioapplication.model;

import java.util.List;

import lombok.Data;

/**
 * Responses from the server
 */

@Data
public class RadioStationResponse {

    private AppConfig appconfig;
    private List<RadioStation> radios;
    private List<NotificationPopup> notipopups;

    // Constructor
    public RadioStationResponse() {
    }

    public void setAppconfig(AppConfig appconfig) {
        this.appconfig = appconfig;
    }

    public void setNotipopups(List<NotificationPopup> notipopups) {
        this.notipopups = notipopups;
    }

    public void setRadios(List<RadioStation> radios) {
        this.radios = radios;
    }

}
