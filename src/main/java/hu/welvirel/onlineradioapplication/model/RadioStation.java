package hu.welvirel.onlineradioapplication.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A station from the radios list, plus the state the app keeps for it while running. Stations are
 * equal when their rid is, so a station stays findable in the lists when its state changes.
 */
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RadioStation {

    /**
     * Field names mirror the server's JSON keys.
     */
    @EqualsAndHashCode.Include
    private String rid;
    private String r_name, r_urlname, r_yvideo, st_id, r_slogen, r_notice;
    private int r_listen;
    private int archiveOn;
    private List<StreamServer> servers;
    private StationSettings settings;

    /**
     * Runtime only. stationType 0 is the live stream, 1 a podcast; actPodcastIndex -1 means no
     * podcast is selected.
     */
    @JsonIgnore
    private int stationType = 0;
    @JsonIgnore
    private int actPodcastIndex = -1;
    @JsonIgnore
    private ActualProgram actProgram = new ActualProgram(0, "");
    @JsonIgnore
    private ActualProgram actSchedule;
    @JsonIgnore
    private List<PodcastDetails> podcasts;

    public RadioStation() {
    }

    /**
     * The podcast at actPodcastIndex, or null when none is selected.
     */
    @JsonIgnore
    public PodcastDetails getActPodcast() {
        if (podcasts == null || actPodcastIndex < 0 || actPodcastIndex >= podcasts.size()) {
            return null;
        }
        return podcasts.get(actPodcastIndex);
    }

    /**
     * The 0-based index in podcasts of the next (what = 1) or previous (what = -1) podcast,
     * wrapping at both ends.
     */
    public int getNextPrevPodcast(int what) {
        int index = actPodcastIndex + what;
        if (index < 0) {
            index = podcasts.size() - 1;
        } else if (index >= podcasts.size()) {
            index = 0;
        }
        return index;
    }
}
