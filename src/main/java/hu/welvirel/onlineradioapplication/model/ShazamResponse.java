/*
 * The song recognition reply. The status says whether data holds a match.
 */
package hu.welvirel.onlineradioapplication.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * status 1 means data holds a result
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShazamResponse {

    private int status;
    private ShazamData data;

    public ShazamResponse() {
    }
}
