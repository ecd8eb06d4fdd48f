/*
 * Builds and publishes what the system media controls show for the current station.
 * initMediaSession creates the session and has to run first, because every other method reads
 * mMediaSessionCompat and buildNotification also reads radioManager. setMediaPlaybackState
 * publishes the state, initMediaSessionMetadata publishes the title and art, and the two show
 * methods put up the notification under one id. buildNotification reads back the metadata last set
 * on the session, and playingNotification records which variant is on screen so that a metadata
 * change redraws that same variant.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager_;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.model.SongDetails;
import hu.welvirel.onlineradioapplication.model.StreamServer;

/**
 * The media session of BackgroundAudioService: its playback state with the favourite and server
 * custom actions, its metadata, and the playing and paused notifications.
 */
public class MyMediaSessionService {

    /**
     * The playing notification (through startForeground) and the paused one (through notify) share
     * this id, so each one replaces the other instead of stacking.
     */
    public static int MSESSION_NOTI_ID = 101;
    /**
     * The channel created in buildNotification and the notification builder both use this id, so
     * they have to stay equal.
     */
    private static final String CHANNEL_ID = "at.welvirel.onlineradioapplication_player";

    /**
     * The transport actions the session advertises to controllers; setMediaPlaybackState passes
     * this mask unchanged with every state.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
            | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
            | PlaybackStateCompat.ACTION_SEEK_TO
            | PlaybackStateCompat.ACTION_REWIND
            | PlaybackStateCompat.ACTION_FAST_FORWARD;

    /**
     * Owner of the session: it receives the session token and the last state, runs in the
     * foreground while playing, and supplies the player for a podcast's duration.
     */
    private final BackgroundAudioService service;
    /**
     * Set only by initMediaSession; buildNotification falls back to its station name when the
     * session has no metadata yet.
     */
    private RadioManager radioManager;

    /**
     * Null until initMediaSession runs; every other method goes through it.
     */
    MediaSessionCompat mMediaSessionCompat;

    /**
     * Null while no notification is shown, else whether the shown one is the playing one.
     */
    private Boolean playingNotification = null;

    public MyMediaSessionService(BackgroundAudioService service) {
        this.service = service;
    }

    public void initMediaSession(Context context, Activity activity, MediaSessionCompat.Callback callback, RadioManager radioManager) {
        this.radioManager = radioManager;

        // Media-button intents are aimed at MediaButtonReceiver, which passes hardware and
        // notification button presses on to the session's callback.
        ComponentName mediaButtonReceiver = new ComponentName(context, MediaButtonReceiver.class);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(mediaButtonReceiver);

        mMediaSessionCompat = new MediaSessionCompat(context, "OnlineRadioSession", mediaButtonReceiver,
                PendingIntent.getBroadcast(context, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE));
        // Asks for media-button and transport-control commands, which then reach the callback
        // given here.
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSessionCompat.setCallback(callback);
        // Tapping the session in a system media UI opens the same activity that a tap on the
        // notification opens.
        mMediaSessionCompat.setSessionActivity(contentIntent(context));

        // Hands the token to the service; the notification's MediaStyle links to this same session
        // through the token.
        service.setSessionToken(mMediaSessionCompat.getSessionToken());
    }

    /**
     * Publishes the state with every transport action and the two custom actions; the favourite
     * icon follows whether the actual station is liked. A live station's actual server keeps the
     * state too, for the server list.
     */
    public void setMediaPlaybackState(int state, PlayerManager playerManager, RadioManager radioManager) {
        NetworkManager networkManager = NetworkManager_.getInstance_(service.getApplicationContext());

        // Position is unknown and speed is 1.0, so controllers show no progress; each custom
        // action carries an id, a localized label and an icon.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                .addCustomAction("custom.action.favorite", networkManager.getLocalized("app-your-fav-radios"),
                        radioManager.isLikedStation() ? R.drawable.sziv_full : R.drawable.sziv)
                .addCustomAction("custom.action.server", networkManager.getLocalized("app-servers_title"), R.drawable.ic_cog_solid)
                .build();

        RadioStation station = radioManager.getActualStation();
        StreamServer server = radioManager.getActualServer();
        if (station != null && server != null && station.getStationType() == 0) {
            server.setState(playbackState);
        }

        // The state goes to the session first, and only then is the raw state int recorded on the
        // service.
        mMediaSessionCompat.setPlaybackState(playbackState);
        service.setLastMSessionState(state);
    }

    /**
     * The service is first started as a foreground service and at once given its foreground
     * notification, since a service started this way has to call startForeground soon after.
     */
    public void showPlayingNotification(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, service.getClass()));
        service.startForeground(MSESSION_NOTI_ID, buildNotification(context, true));
        playingNotification = true;
    }

    /**
     * stopForeground(false) leaves the foreground but keeps the notification, and notify with the
     * same id then swaps in the paused variant.
     */
    public void showPausedNotification(Context context) {
        service.stopForeground(false);
        NotificationManagerCompat.from(context).notify(MSESSION_NOTI_ID, buildNotification(context, false));
        playingNotification = false;
    }

    /**
     * Title "artist - track" of the song (or the station name without one), the station as album,
     * the song's picture (or the station's) as art. A shown notification is refreshed with it.
     */
    public void initMediaSessionMetadata(SongDetails song, RadioManager radioManager, PlayerManager playerManager, Context context) {
        // Without a station the name is "" and there is no art URL.
        RadioStation station = radioManager.getActualStation();
        String stationName = station != null ? station.getR_name() : "";
        String title = stationName;
        String artist = stationName;
        String artUrl = station != null ? station.getSettings().getPlay_250_250() : null;

        if (song != null) {
            // The artist and track fields are preferred, and the rs_ fields are used when those
            // are null.
            String songArtist = song.getArtist() != null ? song.getArtist() : song.getRs_artist();
            String songTrack = song.getTrack() != null ? song.getTrack() : song.getRs_track();
            // Example: artist "A" with track "T" gives the title "A - T", and artist "A" with
            // track "" gives "A". With an empty artist, title and artist both stay the station
            // name, even when a track is present.
            if (songArtist != null && !songArtist.equals("")) {
                artist = songArtist;
                title = songArtist + (songTrack != null && !songTrack.equals("") ? " - " + songTrack : "");
            }
            // An empty image URL keeps the station's 250x250 picture as art.
            if (!song.getImageUrl().equals("")) {
                artUrl = song.getImageUrl();
            }
        }

        // The same title goes into both title keys and the same art URL into all three art keys;
        // the station name serves as subtitle and album.
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, stationName)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, stationName)
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, artUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, artUrl);
        // A podcast's length, for the podcast list's seek bar.
        if (station != null && station.getStationType() == 1) {
            metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, service.mediaPlayer.getContentDuration());
        }
        // The metadata is set before the notify below, because buildNotification reads the title
        // and subtitle back from the session.
        mMediaSessionCompat.setMetadata(metadata.build());

        // Nothing is posted while no notification is shown. Otherwise the stored flag picks the
        // variant, so a song change never flips the play/pause button.
        if (playingNotification != null) {
            NotificationManagerCompat.from(context).notify(MSESSION_NOTI_ID, buildNotification(context, playingNotification));
        }
    }

    /**
     * The text comes from the session's current metadata rather than from arguments, so it matches
     * whatever initMediaSessionMetadata last set.
     */
    private android.app.Notification buildNotification(Context context, boolean playing) {
        NetworkManager networkManager = NetworkManager_.getInstance_(context);

        // Notification channels exist only from Android O on. Creating a channel whose id already
        // exists leaves it in place, so calling this on every build is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, networkManager.getLocalized("app-noti-channel"), NotificationManager.IMPORTANCE_LOW));
        }

        // Without metadata the title is the station name and the text is empty; with no station as
        // well, both stay empty.
        CharSequence title = "";
        CharSequence text = "";
        MediaMetadataCompat metadata = mMediaSessionCompat.getController().getMetadata();
        if (metadata != null) {
            MediaDescriptionCompat description = metadata.getDescription();
            title = description.getTitle();
            text = description.getSubtitle();
        } else if (radioManager.getActualStation() != null) {
            title = radioManager.getActualStation().getR_name();
        }

        // The close action ends in the DESTROY_APP broadcast that MainActivity and the service
        // receive.
        PendingIntent closeIntent = PendingIntent.getBroadcast(context, 0,
                new Intent("DESTROY_APP").setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);

        // Actions are indexed 0 previous, 1 play or pause, 2 next, 3 close. The compact view shows
        // 0 to 2, so close appears only in the expanded view and as the cancel button.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.play)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent(context))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_media_previous, networkManager.getLocalized("app-noti-prev"),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
                .addAction(playing ? R.drawable.pause : R.drawable.play,
                        networkManager.getLocalized(playing ? "app-noti-pause" : "app-noti-play"),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, playing ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY))
                .addAction(android.R.drawable.ic_media_next, networkManager.getLocalized("app-noti-next"),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, networkManager.getLocalized("app-noti-close"), closeIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mMediaSessionCompat.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(closeIntent))
                .build();
    }

    /**
     * The session activity and the notification tap share this intent, so both open MainActivity_.
     */
    private PendingIntent contentIntent(Context context) {
        return PendingIntent.getActivity(context, 0, new Intent(context, MainActivity_.class), PendingIntent.FLAG_IMMUTABLE);
    }
}
