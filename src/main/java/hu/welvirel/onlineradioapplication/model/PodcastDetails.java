/*
 * One episode: its source url and its title, the title shown in the list.
 */
package hu.welvirel.onlineradioapplication.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PodcastDetails {

    private String a_source_url, a_title;

    public PodcastDetails() {
    }
}
