package hu.welvirel.onlineradioapplication.model;

import android.support.v4.media.session.PlaybackStateCompat;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One stream of a station. Two servers are equal when their id and url are, whatever their
 * playback state.
 */
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamServer {

    @EqualsAndHashCode.Include
    private String rsu_id;
    @EqualsAndHashCode.Include
    private String rsu_url;
    private String rsu_hash = "";
    private String rsu_error;

    /**
     * Runtime only: the last playback state reported for this server.
     */
    @JsonIgnore
    private PlaybackStateCompat state;

    public StreamServer() {
    }

    /**
     * The last path segment of the url, its extension shown as the format: ".../radio1.mp3" gives
     * "radio1 (MP3)".
     */
    @JsonIgnore
    public String getFormattedName() {
        String path = rsu_url.split("[?#]")[0];
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            return name.substring(0, dot) + " (" + name.substring(dot + 1).toUpperCase() + ")";
        }
        return name.equals("") ? path : name;
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
