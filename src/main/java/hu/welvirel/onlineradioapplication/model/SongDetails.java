/*
 * Holds one song's details parsed from JSON and builds its cover image URLs from them. Both
 * getImageUrl and getSmallImageUrl first call generateUrls, which rebuilds YTImageUrl and
 * iTunesImageUrl from rs_youtube_id, any existing YTImageUrl and itunes_pic. They then take the
 * iTunes URL if there is one, otherwise the YouTube URL, and otherwise the plain imageUrl. The two
 * getters differ only in the size suffix they append to the chosen URL.
 */
package hu.welvirel.onlineradioapplication.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import hu.welvirel.onlineradioapplication.util.Util;
import lombok.Data;

/**
 Object for SongDetails view
 **/
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SongDetails {

    private String itunes_pic, artist, track, rs_artist, rs_track;
    private String rs_youtube_id, time, rs_id, f_time, live, type;
    /**
     * These start as empty strings, so until a setter changes them, the image getters fall through
     * to an empty imageUrl instead of null.
     */
    private String imageUrl = "", iTunesImageUrl = "";
    private String YTImageUrl = "", YTDefaultQuality = "/mqdefault.jpg";
    private String itunesDefaultQuality = "/source/300x300bb.jpg";

    /**
     * Smaller suffixes that getSmallImageUrl uses in place of the default ones used by
     * getImageUrl.
     */
    private String YTSDQuality = "/default.jpg";
    private String itunesSDQuality = "/source/50x50bb.jpg";

    public SongDetails() {
        // Empty constructor
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setF_time(String f_time) {
        this.f_time = f_time;
    }

    public void setITunesImageUrl(String iTunesImageUrl) {
        this.iTunesImageUrl = iTunesImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setItunesDefaultQuality(String itunesDefaultQuality) {
        this.itunesDefaultQuality = itunesDefaultQuality;
    }

    public void setItunesSDQuality(String itunesSDQuality) {
        this.itunesSDQuality = itunesSDQuality;
    }

    public void setItunes_pic(String itunes_pic) {
        this.itunes_pic = itunes_pic;
    }

    public void setLive(String live) {
        this.live = live;
    }

    public void setRs_artist(String rs_artist) {
        this.rs_artist = rs_artist;
    }

    public void setRs_id(String rs_id) {
        this.rs_id = rs_id;
    }

    public void setRs_track(String rs_track) {
        this.rs_track = rs_track;
    }

    public void setRs_youtube_id(String rs_youtube_id) {
        this.rs_youtube_id = rs_youtube_id;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setYTDefaultQuality(String YTDefaultQuality) {
        this.YTDefaultQuality = YTDefaultQuality;
    }

    public void setYTImageUrl(String YTImageUrl) {
        this.YTImageUrl = YTImageUrl;
    }

    public void setYTSDQuality(String YTSDQuality) {
        this.YTSDQuality = YTSDQuality;
    }

    /**
     * This function generates the full url's for the images from the youtube id
     * and itunes id
     */
    private void generateUrls() {
        // First step to generate full urls

        if (Util.NotNullOrEmpty(rs_youtube_id)) {
            // A YouTube id always wins and overwrites any YTImageUrl, including one given through
            // setYTImageUrl. The id itself stays unchanged, so repeated calls build the same URL.
            YTImageUrl = "https://i1.ytimg.com/vi/" + rs_youtube_id;
        } else if (Util.NotNullOrEmpty(YTImageUrl) && !YTImageUrl.startsWith("https://i1.ytimg.com/vi/")) {
            // Without rs_youtube_id, YTImageUrl is taken as a bare video id and prefixed here, once.
            YTImageUrl = "https://i1.ytimg.com/vi/" + YTImageUrl;
        }

        // Second step to create itunes url
        if (Util.NotNullOrEmpty(itunes_pic) && !itunes_pic.equals("false")) {
            // A picture whose text already contains the provider host (its URL with the scheme
            // removed) is used as it stands; any other value is taken as a path under the mzstatic
            // thumbnail base.
            if (itunes_pic.contains("https://radio-provider.example".replace("https://",""))) {
                iTunesImageUrl = itunes_pic;
            } else {
                iTunesImageUrl = "https://is1-ssl.mzstatic.com/image/thumb/" + itunes_pic;
            }
        } else {
            // An empty picture or the literal "false" clears any earlier iTunes URL, including one
            // set through setITunesImageUrl, so such a value never survives this method.
            iTunesImageUrl = "";
        }

    }

    /**
     * This function returns the image url.
     * @return The image url
     */
    public String getImageUrl() {
        // Choose the used url
        generateUrls();
        // If available use the itunes pic
        if (Util.NotNullOrEmpty(iTunesImageUrl)) {

            // Provider-hosted pictures are returned without any size suffix.
            if (iTunesImageUrl.contains("https://radio-provider.example".replace("https://",""))) {
                return iTunesImageUrl;
            }

            return iTunesImageUrl + itunesDefaultQuality;
        }
        // If not the youtube
        if (Util.NotNullOrEmpty(YTImageUrl)) {
            return YTImageUrl + YTDefaultQuality;
        }
        // Return the default image
        return imageUrl;
    }

    /**
     * This function returns the small image url.
     * @return The small image url
     */
    public String getSmallImageUrl() {
        // Choose the used url
        generateUrls();
        // If available use the itunes pic
        if (Util.NotNullOrEmpty(iTunesImageUrl)) {

            if (iTunesImageUrl.contains("https://radio-provider.example".replace("https://",""))) {
                return iTunesImageUrl;
            }

            // For example, itunes_pic "a/b.jpg" gives ".../thumb/a/b.jpg/source/50x50bb.jpg".
            return iTunesImageUrl + itunesSDQuality;
        }
        // If not the youtube
        if (Util.NotNullOrEmpty(YTImageUrl)) {
            return YTImageUrl + YTSDQuality;
        }
        // Return the default image
        return imageUrl;
    }

    public String getItunes_pic() {
        return itunes_pic;
    }

    public String getArtist() {
        return artist;
    }

    public String getTrack() {
        return track;
    }

    public String getRs_artist() {
        return rs_artist;
    }

    public String getRs_track() {
        return rs_track;
    }

    public String getRs_youtube_id() {
        return rs_youtube_id;
    }

    public String getTime() {
        return time;
    }

    public String getRs_id() {
        return rs_id;
    }

    public String getF_time() {
        return f_time;
    }

    public String getLive() {
        return live;
    }

    public String getType() {
        return type;
    }

    /**
     * Unlike the image getters, this does not run generateUrls first, so it returns whatever the
     * last generateUrls call or setter left.
     */
    public String getITunesImageUrl() {
        return iTunesImageUrl;
    }

    /**
     * This also skips generateUrls, so it can still hold a bare video id until one of the image
     * getters has run.
     */
    public String getYTImageUrl() {
        return YTImageUrl;
    }

    public String getYTDefaultQuality() {
        return YTDefaultQuality;
    }

    public String getItunesDefaultQuality() {
        return itunesDefaultQuality;
    }

    public String getYTSDQuality() {
        return YTSDQuality;
    }

    public String getItunesSDQuality() {
        return itunesSDQuality;
    }
}
