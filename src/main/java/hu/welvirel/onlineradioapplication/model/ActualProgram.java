package hu.welvirel.onlineradioapplication.model;

import lombok.Data;

/**
 * The programme a station is airing now, from the now-playing map (type and title per rid).
 */
@Data
public class ActualProgram {

    private Integer type;
    private String title;

    public ActualProgram(Integer type, String title) {
        this.type = type;
        this.title = title;
    }
}
