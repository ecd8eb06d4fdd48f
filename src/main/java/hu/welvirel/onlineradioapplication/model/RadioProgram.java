package hu.welvirel.onlineradioapplication.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * One entry of a station's programme guide
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class RadioProgram {

    private String title, start, end;

    public RadioProgram() {
    }
}
