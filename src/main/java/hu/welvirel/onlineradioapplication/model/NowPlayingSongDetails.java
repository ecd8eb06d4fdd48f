/*
 * Wraps the song details carried under the now_playing key.
 */
package hu.welvirel.onlineradioapplication.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * The socket's now_playing message
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class NowPlayingSongDetails {

    private SongDetails now_playing;

    public NowPlayingSongDetails() {
    }
}
