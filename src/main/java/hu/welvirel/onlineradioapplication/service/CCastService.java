/*
 * Connects a media route button to an ExoPlayer CastPlayer and sends live radio streams to a Cast
 * receiver. initCastButton must run first, because it stores the activity, the managers and the
 * button, creates the CastPlayer and registers the session and click listeners. loadStream uses
 * castPlayer directly, while disconnect and ccastServiceIsActive treat a missing player as no
 * session. When a session starts or ends, PlayerManager's connect is called and the change is
 * logged to analytics.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.images.WebImage;

import hu.welvirel.onlineradioapplication.manager.FirebaseManager;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager_;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager_;
import hu.welvirel.onlineradioapplication.manager.PlayerManager_;

public class CCastService {

    private static final CCastService instance = new CCastService();
    private CastContext castContext;
    FirebaseManager firebaseManager;
    private NetworkManager networkManager;

    private Activity mainActivity = null;
    private MediaRouteButton castButton = null;
    private CastPlayer castPlayer = null;

    public static CCastService getInstance() {
        return instance;
    }

    private CCastService() {
    }

    public void initCastButton(final Activity ac, MediaRouteButton castButton) {
        // Without a button, this call sets nothing up.
        if (castButton == null) return;

        mainActivity = ac;
        this.castButton = castButton;
        this.networkManager = NetworkManager_.getInstance_(ac);
        this.firebaseManager = FirebaseManager_.getInstance_(mainActivity);
        CastButtonFactory.setUpMediaRouteButton(ac, this.castButton);
        // The button stays visible even when no Cast device is found, so the click handler below
        // can explain this with a toast.
        this.castButton.setAlwaysVisible(true);

        castContext = CastContext.getSharedInstance(mainActivity);
        castPlayer = new CastPlayer(castContext);
        // Both session start and session end call connect on the player manager. Only the logged
        // event differs.
        castPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {
            @Override
            public void onCastSessionAvailable() {
                PlayerManager_.getInstance_(mainActivity).connect();
                firebaseManager.logEvent("ccast", "connect");
            }

            @Override
            public void onCastSessionUnavailable() {
                Log.e("K", "Disconnect");
                firebaseManager.logEvent("ccast", "disconnect");
                PlayerManager_.getInstance_(mainActivity).connect();
            }
        });

        this.castButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a toast with the localized chromecast-title text when no session exists.
                // The click is logged in either case.
                if (castPlayer == null || !castPlayer.isCastSessionAvailable()) {
                    Toast.makeText(ac, networkManager.getLocalized("chromecast-title"), Toast.LENGTH_LONG).show();
                }
                firebaseManager.logEvent("ccast", "click");
            }
        });
    }

    public void loadStream(String outputUrl, String title, String desc, String artImage) {
            // Loads this single item starting at position 0. castPlayer must already exist, which
            // requires an earlier initCastButton call.
            castPlayer.loadItem(buildMediaItem(
                    outputUrl,
                    title,
                    desc,
                    artImage
            ), 0);
    }

    public void disconnect() {
        // Releases the player only while a session is active. Otherwise the player is left as it
        // is.
        if (castPlayer != null && castPlayer.isCastSessionAvailable()) {
            castPlayer.release();
        }

    }

    //helpers
    protected MediaQueueItem buildMediaItem(String url, String title, String subtitle, String icon) {

        // The subtitle is stored as the album artist, and the icon URL becomes the artwork image.
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        metadata.putString(MediaMetadata.KEY_TITLE, title);
        metadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, subtitle);
        metadata.addImage(new WebImage(Uri.parse(icon)));

        // Describes the URL as a live stream of MPEG audio.
        MediaInfo mediaInfo = new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType(MimeTypes.AUDIO_MPEG)
                .setMetadata(metadata)
                .build();
        return new MediaQueueItem.Builder(mediaInfo).build();
    }

    public Boolean ccastServiceIsActive() {
        // Returns false until initCastButton has created the player.
        if (castPlayer == null) return false;
        return castPlayer.isCastSessionAvailable();
    }
}
