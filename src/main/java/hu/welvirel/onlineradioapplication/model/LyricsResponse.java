/*
 * The lyrics reply, with its text in txt. Unknown JSON keys are ignored.
 */
package hu.welvirel.onlineradioapplication.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class LyricsResponse {

    private String txt;

    public LyricsResponse() {
    }
}
