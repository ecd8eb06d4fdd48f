package hu.welvirel.onlineradioapplication.model;

import lombok.Data;

/**
 * The server chosen for a station, saved with Gson, so the field names are the stored keys.
 */
@Data
public class RadioStreamPair {

    private String rsId;
    private String rsUId;

    public RadioStreamPair(String radioRid, String serverRsuId) {
        this.rsId = radioRid;
        this.rsUId = serverRsuId;
    }
}
