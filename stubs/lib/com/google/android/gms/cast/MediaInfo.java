// Stand-in for the Google Cast framework (a cast device can't be had here): media description.
package com.google.android.gms.cast;

/**
 * Unlike the Cast SDK, setStreamType and setContentType drop their values, so a built MediaInfo
 * keeps neither.
 */
public final class MediaInfo {

    public static final int STREAM_TYPE_LIVE = 2;

    private final String contentId;
    private MediaMetadata metadata;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public static class Builder {

        private final MediaInfo mediaInfo;

        public Builder(String contentId) {
            mediaInfo = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            return this;
        }

        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mediaInfo.metadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return mediaInfo;
        }
    }
}
