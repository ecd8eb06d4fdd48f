package hu.welvirel.onlineradioapplication.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * A start popup. A null filter (version, visit counts) means any value.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationPopup {

    private String np_token, np_app_version, np_app_ver_visit, np_app_visit;
    private String np_title, np_description;

    public NotificationPopup() {
    }
}
