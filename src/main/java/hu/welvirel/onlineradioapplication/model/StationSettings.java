package hu.welvirel.onlineradioapplication.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * The settings object of a station: artwork urls and the programme guide flag.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class StationSettings {

    private String play_250_250, play_512;
    private Object program_guide;

    public StationSettings() {
    }
}
