/*
 * Plays radio streams and podcast episodes as a media browser service. A media session callback
 * turns transport commands (play, pause, skip, search, media-ID requests) into loads of a stream
 * or episode URL on an ExoMediaPlayer, and the player's state events feed back into the session
 * playback state and notification. loadSource picks the station and server from radioManager and
 * chooses the stream URL or the current episode's source URL. playSource then either hands that
 * URL to CCastService when casting is active or prepares the local player, and a Runnable run
 * after playback starts opens the song-data socket or starts the podcast position ticker. Audio
 * focus, becoming-noisy and kill broadcasts, screen events and podcast seeks from PlayerManager
 * pause, resume or adjust playback, while onGetRoot and onLoadChildren expose the station list to
 * the car client under a root ID ending in "AAUTO".
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

import hu.welvirel.onlineradioapplication.activity.MainActivity;
import hu.welvirel.onlineradioapplication.activity.VolumeActivity;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.NotificationPopupManager;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.model.ListState;
import hu.welvirel.onlineradioapplication.model.NotificationPopup;
import hu.welvirel.onlineradioapplication.model.PodcastDetails;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.model.SongDetails;
import hu.welvirel.onlineradioapplication.model.StreamServer;
import hu.welvirel.onlineradioapplication.util.Callback2;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@EService
public class BackgroundAudioService extends MediaBrowserServiceCompat implements
        MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener,
        PlayerManager.ScreenEventListener,
        PlayerManager.PodcastSeekListener {

    /**
     * Step in milliseconds for rewind and fast-forward, and the margin kept before the end in
     * onPodcastSeek. For example, rewinding at 95000 ms seeks to 65000 ms, and fast-forwarding
     * from there seeks to 125000 ms.
     */
    public static final int SEEK_INTERVAL = 30000;

    /**
     * Session command name matched case-insensitively in onCommand; it closes the socket, releases
     * the player, leaves the foreground and stops the service.
     */
    public static final String COMMAND_DISCONNECT = "disconnect";
    /**
     * Custom action strings compared in onCustomAction: the favorite action passes the current
     * station to likeActionStation, and the server action makes browsing clients reload the
     * "AAUTO" root.
     */
    private static final String CUSTOM_ACTION_FAVORITE = "custom.action.favorite";
    private static final String CUSTOM_ACTION_SERVER = "custom.action.server";

    /* A szolgáltatás által használt média lejátszó */
    ExoMediaPlayer mediaPlayer;
    /**
     * Station that loadSource last loaded. It is compared by object identity to decide whether the
     * socket must be reopened, and by rid to decide whether lastSongDetail may be reused for the
     * session metadata.
     */
    private RadioStation actualRadio;
    /**
     * Stored song details are reused by loadSource when the same station reloads, and republished
     * by adbBtnPressReceiver.
     */
    public void setLastSongDetail(SongDetails lastSongDetail) {
        this.lastSongDetail = lastSongDetail;
    }
    private SongDetails lastSongDetail = null;

    /**
     * Set to LIKE while the car client browses the favourites folder and to null when it browses
     * the root with a favourites folder present; when there are no liked stations, onLoadChildren
     * leaves it unchanged. skipToPrevNext passes it to getPrevNextStation on the car path so that
     * next and previous move within the list being shown.
     */
    private ListState androidAutoListState = null;
    /**
     * Session queue of recent songs. onPlayFromMediaId replaces it with a new empty list for each
     * real station ID, and the song-history callback fills it and sends it to the session. The
     * getter returns this field itself.
     */
    private List<MediaSessionCompat.QueueItem> playlist = new ArrayList<>();
    public List<MediaSessionCompat.QueueItem> getPlaylist() {
        return playlist;
    }

    public void setPlaylist(List<MediaSessionCompat.QueueItem> playlist) {
        this.playlist = playlist;
    }

    /**
     * Stream server hash that the song-data socket was last opened with. The runnable built in
     * loadSource compares the new hash against it and reopens the socket when they differ;
     * onScreenStateChanged reuses it when reconnecting.
     */
    private String actRsuHash = "";

    @Bean
    PlayerManager playerManager;
    @Bean
    RadioManager radioManager;
    @Bean
    NetworkManager networkManager;
    /**
     * Not injected; initMediaPlayer assigns it before its own applyVolume call, so applyVolume and
     * the focus handler depend on initMediaPlayer having run once, which onCreate does.
     */
    SharedPreferences preferenceSettings;
    @Bean
    NotificationPopupManager notificationPopupManager;
    @Bean
    FirebaseManager firebaseManager;

    private Boolean ccastStatus = false;
    /**
     * Last ExoPlayer state reported to the player listener. A report equal to it returns early, so
     * each state is handled once per change. The starting value of -1 matches no Player state, so
     * the first report is always handled.
     */
    private int lastPlaybackState = -1;
    private Boolean isSeeking = false;

    /**
     * First playable station item onLoadChildren built; it is set once and only logged by the
     * server custom action.
     */
    private MediaBrowserCompat.MediaItem myMediaItem = null;

    private SocketIOService socketIOService;
    private Socket socket;

    /* Implementing Audio Focus in the Service */
    private Boolean autoPause = false;

    /* Playback control with remote control and its UI */
    private MyMediaSessionService mediaSessionService;
    /**
     * Set from outside through setLastMSessionState. onCustomAction republishes it after an
     * action, and doSomethingOnNetworkChange acts only while it equals STATE_PLAYING.
     */
    private int lastMSessionState;

    public void setLastMSessionState(int lastMSessionState) {
        this.lastMSessionState = lastMSessionState;
    }

    public MyMediaSessionService getMediaSessionService() {
        return mediaSessionService;
    }

    /**
     * Starts a once-per-second chain: the runnable pushes the player's current position to the
     * podcast list when a MainActivity is shown and then calls this method again to schedule the
     * next tick. The chain runs until stopPodcastTime removes the pending runnable.
     */
    public void refreshPodcastTime() {

            // Cancelling the pending tick first keeps a single chain alive; without it, every
            // call, including the self-call from the runnable, would leave an extra chain ticking.
            if(this.myPodcastHandler != null) this.myPodcastHandler.removeCallbacks(myPodcastRunnable);

            myPodcastRunnable = new Runnable() { public  void run() {
                // Without an activity (playing in the background or the car) there is no list to update.
                if (playerManager.getActivity() instanceof MainActivity) ((MainActivity) playerManager.getActivity())
                        .getPlayerFragment()
                        .getPodcastListFragment()
                        .updatePodcastCurrentTime(mediaPlayer.getCurrentPosition());
                refreshPodcastTime();
            } };

            // Handler() binds to the Looper of the calling thread, so this must be called on a
            // thread that has one; the self-call from run keeps later ticks on that same thread.
            myPodcastHandler = new Handler();
            myPodcastHandler.postDelayed(myPodcastRunnable, 1000);
    }

    /**
     * Handler and runnable are shared by refreshPodcastTime and stopPodcastTime; both start as
     * null, so stopping before any start does nothing.
     */
    public Handler myPodcastHandler = null; public Runnable myPodcastRunnable = null;


    /**
     * Only the pending tick has to be removed, because a tick schedules its successor only when it
     * runs.
     */
    public void stopPodcastTime() {
            if(this.myPodcastHandler != null) this.myPodcastHandler.removeCallbacks(myPodcastRunnable);
    }


    /**
     * Callback handed to the media session in onCreate. The service also calls it directly from
     * the focus handler, the noisy receiver and the player listener, so every path pauses and
     * plays through the same steps.
     */
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {

        // Stream server resolved by loadSource; loadSource reads its URL and sets its state for
        // podcasts.
        private StreamServer server;

        @Override
        public void onSkipToQueueItem(long id) {
            Log.e("KKK", "OnSkipToQueueItem:" + id);
        }


        // Playback starts only after audio focus is granted and casting is inactive. Otherwise a
        // localized toast is shown and session state, player and notification stay untouched. On
        // success it activates the session, reports PLAYING, starts the player, updates the
        // podcast list or the ticker, logs analytics, starts the play ping chain and binds volume
        // changes to the player.
        @Override
        public void onPlay() {
            super.onPlay();

            // Clearing the flag here means a later focus gain resumes playback only if a focus
            // loss paused it after this call.
            autoPause = false;

            // The focus request runs first because of the short-circuit, so focus is requested
            // even when the cast check then refuses playback.
            if (!successfullyRetrievedAudioFocus() || CCastService.getInstance().ccastServiceIsActive()) {
                Toast.makeText(getApplicationContext(), networkManager.getLocalized("app-button-disabled"), Toast.LENGTH_LONG).show();
                return;
            }

            try {

                firebaseManager.logEvent("BackgroundAudioService_startForeground", "onCreate");

                mediaSessionService.mMediaSessionCompat.setActive(true);
                mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING, playerManager, radioManager);

                RadioStation radioStation = radioManager.getActualStation();

                // The player state that start() returns decides what follows. STATE_IDLE (e.g. the
                // player was released by a stop) reloads the current source through
                // "placeholderID", and any other state with a station shows the playing
                // notification.
                int playbackState = mediaPlayer.start();
                if(radioStation != null && playbackState != Player.STATE_IDLE) {
                    mediaSessionService.showPlayingNotification(getApplicationContext());
                } else {
                    firebaseManager.logEvent("BackgroundAudioService_onPlaySkipp", "1");
                }

                if(radioStation != null && playbackState == Player.STATE_IDLE) {
                    loadSource("placeholderID", null);
                }

                // Station type 1 is the podcast type, logged as "podcast" in play_source. Status 0
                // marks the current episode as playing in the list, while non-podcast stations get
                // the position ticker stopped.
                if(radioStation != null && radioStation.getStationType() == 1) {
                    if (playerManager.getActivity() instanceof MainActivity) ((MainActivity) playerManager.getActivity()).getPlayerFragment().getPodcastListFragment().setPausePlayPodcastStatus(radioStation.getActPodcastIndex(), 0);
                } else {
                    stopPodcastTime();
                }

                Bundle bundlePlayerClick = new Bundle();
                bundlePlayerClick.putString("button", "onPlay");
                firebaseManager.logEvent("media_player", bundlePlayerClick);

                // A timeout of zero runs the first analytics ping immediately; later pings follow
                // every five minutes while playing.
                pingPlayAnalytics(0);

                // The listener is registered again on every play. It reads the mediaPlayer field
                // when it fires, so it reaches the current instance even after initMediaPlayer has
                // replaced the player.
                playerManager.setVolumeEventListener(volume -> {
                    if(BackgroundAudioService.this.mediaPlayer != null) {
                       BackgroundAudioService.this.mediaPlayer.setVolume(volume);
                    }

                });

            } catch (IllegalStateException iex) {
                networkManager.sendLogToAdmin(iex, "ACTR: " + radioManager.getActualStation());
                Log.e("K", "MediaPlayer Play FAIL");
                mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, playerManager, radioManager);
            }
        }

        public Handler myHandler = null;
        public Runnable myRunnable = null;

        // Cancels any pending ping and posts a new one after timeout milliseconds. The ping logs
        // radio_on_play for the current station and reschedules itself with 300000 ms only while
        // the player reports playing. For example, play at t=0 logs once, then again at 5 and 10
        // minutes, and a pause before 15 minutes ends the chain.
        public void pingPlayAnalytics(int timeout) {
            if(myHandler != null)
                myHandler.removeCallbacks(myRunnable);

            final boolean isFirstRun = timeout == 0;

            myRunnable = getPingPlayRunnable(isFirstRun);

            // A new Handler on the calling thread's Looper is created per call; only the last one
            // is kept in myHandler for cancelling.
            myHandler = new Handler();
            myHandler.postDelayed(myRunnable, timeout);
        }

        protected Runnable getPingPlayRunnable(boolean isFirstRun) {
            return new Runnable() {
                public  void run() {
                    if(mediaPlayer.isPlaying()) {
                        if (radioManager.getActualStation() != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("station_id", radioManager.getActualStation().getRid());
                            firebaseManager.logEvent("radio_on_play", bundle);
                        }
                        pingPlayAnalytics(300_000);
                    }
                }
            };
        }

        // Stop and pause share onPauseProcess; stop additionally calls mediaPlayer.stop() and
        // reports STATE_STOPPED instead of STATE_PAUSED.
        @Override
        public void onStop() {
            super.onStop();
            onPauseProcess(true);
        }

        @Override
        public void onPause() {
            super.onPause();
            onPauseProcess(false);
        }

        // Acts only when the player reports playing; otherwise the session state, notification,
        // podcast list and analytics stay as they are. Afterwards, the paused or stopped state is
        // published, the paused notification is shown, the episode is marked paused for podcasts
        // and the ticker is stopped.
        public void onPauseProcess(Boolean stop) {
            try {

                if (mediaPlayer.isPlaying()) {
                    int state = PlaybackStateCompat.STATE_PAUSED;
                    if(stop) {
                        mediaPlayer.stop();
                        state = PlaybackStateCompat.STATE_STOPPED;
                    } else {
                        mediaPlayer.pause();
                    }

                    mediaSessionService.setMediaPlaybackState(state, playerManager, radioManager);
                    mediaSessionService.showPausedNotification(getApplicationContext());

                    RadioStation radioStation = radioManager.getActualStation();

                    // Status 1 marks the episode as paused in the list, the counterpart of the 0
                    // set by onPlay.
                    if(radioStation != null && radioStation.getStationType() == 1 && playerManager.getActivity() instanceof MainActivity) {
                        ((MainActivity) playerManager.getActivity()).getPlayerFragment().getPodcastListFragment().setPausePlayPodcastStatus(radioStation.getActPodcastIndex(), 1);
                    }

                    stopPodcastTime();

                    Bundle bundleState = new Bundle();
                    bundleState.putString("button", "onPause");
                    firebaseManager.logEvent("media_player", bundleState);
                }

            } catch (IllegalStateException iex) {
                mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, playerManager, radioManager);
                Log.e("K", "MediaPlayer Pause FAIL");
            } catch(Exception ex) {
                networkManager.sendLogToAdmin(ex);
            }
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            try {
                skipToPrevNext(1);
            } catch(Exception ex) {
                networkManager.sendLogToAdmin(ex);
            }

        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            try {
                skipToPrevNext(-1);
            } catch(Exception ex) {
                networkManager.sendLogToAdmin(ex);
            }

        }

        // what is +1 for next and -1 for previous. Without a shown activity, or in car UI mode,
        // the next station comes from androidAutoListState and is played through
        // onPlayFromMediaId. With a MainActivity, a podcast moves to the neighbouring episode and
        // replays the same station, and a radio picks the neighbour from the list fragment's state
        // and reconnects through playerManager. Exceptions, including from the MainActivity cast,
        // are caught and reported by onSkipToNext and onSkipToPrevious.
        protected void skipToPrevNext(int what) {
            RadioStation nextPrevRadioStation = null;

            MainActivity mainActivity = ((MainActivity) playerManager.getActivity());

            if (mainActivity == null || isCarUiMode(getApplicationContext())) {

                nextPrevRadioStation = radioManager.getPrevNextStation(what, androidAutoListState);
                Log.e("K", "NEXT MEDIA: " + nextPrevRadioStation.getR_name());
                onPlayFromMediaId(nextPrevRadioStation.getRid(), null);

            } else {
                RadioStation actualStation = radioManager.getActualStation();

                // The neighbouring episode index from getNextPrevPodcast plus one is handed to the
                // list fragment, and the station's own rid is replayed so loadSource reloads it.
                if(actualStation != null && actualStation.getStationType() == 1) {
                    ((MainActivity) playerManager.getActivity()).getPlayerFragment().getPodcastListFragment().loadPodcast(actualStation.getNextPrevPodcast(what) + 1);
                    onPlayFromMediaId(actualStation.getRid(), null);
                } else {
                    nextPrevRadioStation = radioManager.getPrevNextStation(what, mainActivity.getListFragment().getListState());
                    radioManager.setActualStation(nextPrevRadioStation);
                    mainActivity.getListFragment().loadRadio(nextPrevRadioStation, true);
                    // On this path the station is started by playerManager.connect() rather than
                    // by onPlayFromMediaId.
                    playerManager.connect();
                }
            }

            DialogBoxService.getInstance().closeTimedDialogBox();

            // The same "onSkipToNext" button value is logged for both directions.
            Bundle bundleAAuto = new Bundle();
            bundleAAuto.putString("button", "onSkipToNext");
            firebaseManager.logEvent("media_player", bundleAAuto);
        }

        // Seeks SEEK_INTERVAL back from the current position; at 45000 ms the seek goes to 15000
        // ms.
        @Override
        public void onRewind() {
            super.onRewind();
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - SEEK_INTERVAL);
        }

        @Override
        public void onFastForward() {
            super.onFastForward();
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + SEEK_INTERVAL);
        }

        // An empty or null query plays the next station from getPrevNextStation(+1); any other
        // query goes to searchRadioStation. A match shows a toast and plays its rid. No match
        // shows a "no result" toast and calls onStop, which stops only a playing player.
        @Override
        public void onPlayFromSearch(final String query, Bundle extras) {
            RadioStation radioStation = null;

            if (TextUtils.isEmpty(query)) {
                // The user provided generic string e.g. 'Play radio'
                // Build appropriate playlist queue
                radioStation = radioManager.getPrevNextStation(+1);
            } else {
                radioStation = radioManager.searchRadioStation(query);
            }

            if(radioStation != null) {
                Toast.makeText(getApplicationContext(), networkManager.getLocalized("app-aauto-searched-radio") + ": " + query, Toast.LENGTH_LONG).show();
                onPlayFromMediaId(radioStation.getRid(), null);
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        networkManager.getLocalized("app-no-result") + " " + networkManager.getLocalized("app-aauto-searched-radio") + ": " + query,
                        Toast.LENGTH_LONG).show();
                onStop();
            }
        }

        // After either action, or after an unknown one, lastMSessionState is published again so
        // the session state is refreshed with the current station.
        @Override
        public void onCustomAction(String action, Bundle extras) {
            Log.e("K", "onCustomAction " + action);

            if (CUSTOM_ACTION_FAVORITE.equals(action)) {
                radioManager.likeActionStation(radioManager.getActualStation());
            } else if (CUSTOM_ACTION_SERVER.equals(action)) {
                Log.e("k", "ONCUSTOMA - > " + myMediaItem);
                notifyChildrenChanged(getPackageName() + "AAUTO");
            }

            mediaSessionService.setMediaPlaybackState(lastMSessionState, playerManager, radioManager);
        }

        // "placeholderID" and "clearPodcast" skip station selection and queue rebuilding and
        // reload the current station through loadSource. Any other ID becomes the current station,
        // gets a default server if none is chosen, and has its queue rebuilt from song history
        // when its st_id is positive.
        @Override
        public void onPlayFromMediaId(final String mediaId, Bundle extras) {

            if(!mediaId.equals("placeholderID") && !mediaId.equals("clearPodcast")) {
                radioManager.setActualStation(radioManager.getStationByID(mediaId));
                mediaSessionService.mMediaSessionCompat.setQueueTitle(networkManager.getLocalized("app-playlists"));

                RadioStation radioStation = radioManager.getActualStation();

                StreamServer server = radioManager.getActualServer();

                if (server == null && radioStation != null) {
                    radioManager.setDefaultServer(radioStation);
                    server = radioManager.getActualServer();
                }

                // The queue is replaced before the asynchronous fetch, so the session receives it
                // either from the callback or, for non-positive st_id, empty right away.
                playlist = new ArrayList<MediaSessionCompat.QueueItem>();

                // st_id is parsed as an integer; a value of 0 or less skips the song-history
                // request.
                if(Integer.parseInt(radioStation.getSt_id()) > 0) {
                    networkManager.songs(radioStation, server, null, "", new hu.welvirel.onlineradioapplication.util.Callback<List<SongDetails>>() {
                        @Override
                        public void handle(List<SongDetails> songDetailsList) {

                            // Each song becomes a queue entry titled "time - artist - track" that
                            // carries the station's media ID. Queue IDs count from 1: the first
                            // song gets size 0 + 1 = 1, and the second gets 2.
                            for (SongDetails sd : songDetailsList) {
                                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                        .setMediaId(mediaId)
                                        .setTitle(sd.getTime() + " - " + sd.getRs_artist() + " - " + sd.getRs_track())
                                        .setIconUri(Uri.parse(sd.getImageUrl()))
                                        .build();

                                MediaSessionCompat.QueueItem item =
                                        new MediaSessionCompat.QueueItem(description, playlist.size() + 1);

                                playlist.add(item);
                            }

                            mediaSessionService.mMediaSessionCompat.setQueue(playlist);

                        }
                    });
                } else {
                    mediaSessionService.mMediaSessionCompat.setQueue(playlist);
                }
            }

            loadSource(mediaId, extras);
        }

        /**
         * Loads the current media source.
         *
         * @param extras Optional extras.
         */
        void loadSource(final String mediaId, Bundle extras) {

            String rsu_url;

            try {

                // Computed before actualRadio is updated, and by identity, so a different
                // RadioStation object counts as a change even when its rid is the same. The value
                // is captured for the socket decision in the runnable below.
                final Boolean radioStationChange = (actualRadio != radioManager.getActualStation());

                SongDetails songContent = null;

                // Same rid keeps actualRadio and reuses lastSongDetail for the metadata; a
                // different rid switches actualRadio and records the station as the default radio.
                if(actualRadio != null && actualRadio.getRid().equals(radioManager.getActualStation().getRid())) {
                    if(lastSongDetail != null) {
                        songContent = lastSongDetail;
                    }
                } else {
                    actualRadio = radioManager.getActualStation();
                    if(actualRadio != null) {
                        radioManager.setDefaultRadio(radioManager.getActualStation().getRid());
                    }
                }

                // Without a current station nothing is loaded and the player is left as it is.
                if(actualRadio != null) {
                    if(radioManager.getActualServer() == null) {
                        radioManager.setDefaultServer(actualRadio);
                        server = radioManager.getActualServer();
                    } else {
                        server = radioManager.getActualServer();
                        // The index of the chosen server in the station's server list is passed to
                        // playerManager; indexOf gives -1 when the server is not in that list.
                        playerManager.setCurrentIndex(
                                radioManager.getActualStation().getServers().indexOf(
                                        radioManager.getActualServer()
                                )
                        );
                    }
                } else {
                    return;
                }

                // Metadata is published before the source loads, so the session shows the station
                // while connecting; songContent is null unless the same station is reloading.
                mediaSessionService.initMediaSessionMetadata(songContent, radioManager, playerManager, getApplicationContext());

                rsu_url = server.getRsu_url();

                // Runs once a stream is playing. The hash is the server's rsu_hash only when the
                // server is not the station's first or the rid contains "_"; otherwise it is "".
                // For example, the first server of rid "abc" gives "", and its second server gives
                // that server's hash. The socket is reopened when the station changed, the hash
                // changed or the ID is "clearPodcast".
                Runnable afterMediaPlayerPlay = new Runnable(){
                    public void run() {

                        StreamServer server = radioManager.getActualServer();

                        String rsu_hash = "";

                        if(server != null && (radioManager.getActualStation().getServers().indexOf(server) > 0 || actualRadio.getRid().indexOf("_") > -1)) {
                            rsu_hash = server.getRsu_hash();
                        }

                        if(radioStationChange || !actRsuHash.equals(rsu_hash) || mediaId.equals("clearPodcast")) {

                                actRsuHash = rsu_hash;

                                socketIOService.initMediaDataSocketService(actualRadio, actRsuHash, mediaSessionService, radioManager, playerManager, getApplicationContext());
                        }

                        // Streams have no episode position, so the ticker is stopped here.
                        stopPodcastTime();
                    }
                };

                PodcastDetails pd = actualRadio.getActPodcast();

                // Podcast stations with a current episode play the episode's source URL instead of
                // the server URL. The server state is set to STATE_NONE at position 0 and speed 1.
                // The after-play step shows the episode title with the station's 250x250 artwork,
                // closes the song-data socket and starts the position ticker.
                if(actualRadio.getStationType() == 1 && pd != null) {

                    PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
                    stateBuilder.setState(PlaybackStateCompat.STATE_NONE, 0,1);

                    server.setState(stateBuilder.build());

                    rsu_url = pd.getA_source_url();

                    afterMediaPlayerPlay = new Runnable(){
                        public void run() {

                            SongDetails songDetail = new SongDetails();
                            songDetail.setArtist(pd.getA_title());
                            songDetail.setTrack("");
                            songDetail.setItunes_pic(radioManager.getActualStation().getSettings().getPlay_250_250());

                            mediaSessionService.initMediaSessionMetadata(songDetail, radioManager, playerManager, getApplicationContext());

                            socketIOService.disconnectSocket();
                            refreshPodcastTime();
                        }
                    };

                } // PODCAST CHECK END

                playSource(rsu_url, afterMediaPlayerPlay, mediaId);

            } catch (Exception e) {
                Log.e("K", "loadSource FAIL", e);
                destroyMediaPlayer();
            }
        }

        // Each call stops a playing player and builds a fresh one through initMediaPlayer, so
        // every source is loaded into a new player instance. The session shows CONNECTING until
        // the listener reports a new state.
        public void playSource(String rsu_url, final Runnable callbackAfterPlay, String mediaId) {
            try {

                if(mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                initMediaPlayer();

                mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_CONNECTING, playerManager, radioManager);

                RadioStation radioStation = radioManager.getActualStation();

                if(radioStation.getStationType() == 0) {
                    rsu_url = rsu_url + "#" + new Date().getTime();
                }

                String artWorkUrl;

                // When casting, the URL goes to CCastService with the 512 artwork, or 250x250 if
                // that is missing. The title is prefixed "Podcast - " for type 1, and the subtitle
                // is the episode title or a type-2 schedule title that isn't the text "null". The
                // after-play step runs at once because no local state events will follow, and the
                // local player gets no source.
                if(CCastService.getInstance().ccastServiceIsActive()) {

                    artWorkUrl = radioStation.getSettings().getPlay_512() != null ? radioStation.getSettings().getPlay_512() : radioStation.getSettings().getPlay_250_250();
                    String title = (radioStation.getStationType() == 1 ? "Podcast - " : "") + radioStation.getR_name();
                    String subtitle = "";
                    if(radioStation.getStationType() == 1) {
                        subtitle = radioStation.getActPodcast().getA_title();
                    } else if (radioStation.getActSchedule() != null && !"null".equals(radioStation.getActSchedule().getTitle()) && radioStation.getActSchedule().getType().equals(2)){
                        subtitle = radioStation.getActSchedule().getTitle();
                    }

                    CCastService.getInstance().loadStream(rsu_url, title, subtitle, artWorkUrl);

                    if (callbackAfterPlay != null) {
                        callbackAfterPlay.run();
                    }
                    return;
                }


                mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(rsu_url), new Player.EventListener() {
                    @Override
                    public void onLoadingChanged(boolean isLoading) {

                    }

                    // READY hands over to onPlay, which requests focus and starts the player, and
                    // then runs the after-play step. BUFFERING is mirrored to the session, IDLE is
                    // shown as PAUSED, and ENDED stops playback only for podcasts; a live stream
                    // ending is not acted on here.
                    @Override
                    public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {

                        if (lastPlaybackState == playbackState) {
                            return;
                        }

                        lastPlaybackState = playbackState;

                        if(playbackState == Player.STATE_READY) {

                            mediaSessionCallback.onPlay();

                            if (callbackAfterPlay != null) {
                                callbackAfterPlay.run();
                            }

                        } else if(playbackState == Player.STATE_BUFFERING) {
                            mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING, playerManager, radioManager);
                        } else if(playbackState == Player.STATE_IDLE) {
                            mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED, playerManager, radioManager);
                        } else if(playbackState == Player.STATE_ENDED) {
                            // a finished podcast stops the playback
                            if(radioStation != null && radioStation.getStationType() == 1) {
                                onPauseProcess(true);
                            }
                        }
                    }

                    // Connection failures with a known server are logged as certificate errors or
                    // as general connect errors, with the message of the cause's cause. In car UI
                    // mode the next server is selected and the same station is reloaded through
                    // loadSource, whose "0" ID is not one of its special IDs. Elsewhere the
                    // session reports STATE_ERROR.
                    @Override
                    public void onPlayerError(ExoPlaybackException e) {
                        Log.e("K","ExoPlaybackException!!! " + e.getMessage());

                        StreamServer server = radioManager.getActualServer();
                        if(e.getMessage().indexOf("Unable to connect") > -1 && server != null) {

                            // ssl certificate error
                            String msg = e.getCause().getCause().getMessage();
                            if(msg != null && (msg.indexOf("Could not validate certificate") > - 1 || msg.indexOf("Chain validation failed") > - 1)) {
                                firebaseManager.logEvent("connect_err_cert", server.getRsu_url() + " \r\n\r\n" + e.getCause().getCause().getMessage());

                            } else {
                                firebaseManager.logEvent("connect_err", server.getRsu_url() + " \r\n\r\n" + e.getCause().getCause().getMessage());
                            }
                        }

                        if(isCarUiMode(getApplicationContext())) {
                            radioManager.setNextServerAndReturn();
                            loadSource("0", null);
                        } else {
                            MyLog.addMessage("Hello STATE_ERROR 2");
                            mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, playerManager, radioManager);
                        }
                    }
                });
                // Preparation is asynchronous; the state changes above arrive through the listener
                // once it progresses.
                mediaPlayer.prepareAsync();

                // firebase play_source event
                Bundle bundlePlaySource = new Bundle();

                bundlePlaySource.putString("type", radioStation.getStationType() == 1 ? "podcast" : "stream");
                bundlePlaySource.putString("rid", radioStation.getRid());

                firebaseManager.logEvent("play_source", bundlePlaySource);

            } catch (Exception ioex) {
                Log.e("k", "STATE_ EEEE" + ioex.toString());
                initMediaPlayer();
            }

        }

        // The disconnect command closes the song-data socket and releases the player.
        // stopForeground(true) runs only on API 24 and later, and then stopSelf ends the service,
        // which leads to onDestroy.
        @Override
        public void onCommand(final String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);

            if (COMMAND_DISCONNECT.equalsIgnoreCase(command)) {
                socketIOService.disconnectSocket();
                mediaPlayer.release();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    stopForeground(true);
                }

                stopSelf();

            }
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
        }
    };

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Setup runs in this order: song-data socket service, media session bound to
     * mediaSessionCallback, player, and then the playing notification only when a station is
     * already selected. Receivers are registered next, followed by the daily usage counter and
     * PlayerManager listeners. The media session must exist before initMediaPlayer and the
     * notification, which use it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        RadioStation radioStation = radioManager.getActualStation();

        MyLog.addMessage("BG AUDIO ONCREATE! " + (radioStation == null ? "NULL" : "NOT NULL"));

        firebaseManager.logEvent("BackgroundAudioService_onCreate", "onCreate");

        socketIOService = new SocketIOService(this);

        // Mediaplayer initialization by session service
        mediaSessionService = new MyMediaSessionService(this);
        mediaSessionService.initMediaSession(getApplicationContext(), playerManager.getActivity(),  mediaSessionCallback, radioManager);

        initMediaPlayer();

        if(radioStation != null) {
            mediaSessionService.showPlayingNotification(getApplicationContext());
        } else {
            firebaseManager.logEvent("BackgroundAudioService_onPlaySkipp", "2");
        }

        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // removeReceivers swallows, so this clears any previous registration before
        // re-registering.
        removeReceivers();

        // In car UI mode the becoming-noisy and "nowplaying.adbtn.press" receivers are not
        // registered; the connectivity and "DESTROY_APP" receivers are registered in every mode.
        if(!isCarUiMode(getApplicationContext())) {

            registerReceiver(mNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

            registerReceiver(adbBtnPressReceiver, new IntentFilter("nowplaying.adbtn.press"));

        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        this.registerReceiver(networkStateReceiver , filter);

        IntentFilter filterKill = new IntentFilter();
        filterKill.addAction("DESTROY_APP");

        this.registerReceiver(buttonReceiver , filterKill);

        try {
            if(playerManager.getActivity() != null && playerManager.getActivity() instanceof MainActivity) {
                UserStatisticHelper.getInstance(playerManager.getActivity()).increaseDailyUsage();
            }
        } catch(Exception ex) {
            networkManager.sendLogToAdmin(ex);
        }

        playerManager.setScreenEventListener(this);
        playerManager.setPodcastSeekListener(this);
    }

    /**
     * Media button intents are passed to the session, which dispatches them to
     * mediaSessionCallback; MediaButtonReceiver.handleIntent returns null for a null intent or any
     * other action. START_STICKY asks the system to recreate the service after it is killed, then
     * with a null intent, which the logging handles.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.addMessage("BG onStartCommand! " + ( intent != null ? intent.getExtras() : null) + " - " + flags + " - " + startId);

        Bundle extras = (intent != null ? intent.getExtras() : null);

        firebaseManager.logEvent("BackgroundAudioService_onStartCommand", "onStartCommand " + extras);

        MediaButtonReceiver.handleIntent(mediaSessionService.mMediaSessionCompat, intent);

        return START_STICKY;
    }

    /**
     * On the "DESTROY_APP" broadcast, playback is disconnected through PlayerManager and the
     * current station is cleared, so a later onCreate shows no playing notification and loadSource
     * returns early.
     */
    private NotificationBroadcastReceiver buttonReceiver = new NotificationBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playerManager.disconnect();
            radioManager.setActualStation(null);
        }
    };



    /**
     * Teardown: audio focus is abandoned, receivers are unregistered, the podcast ticker and
     * socket are stopped, the notification is cancelled, the session is released and the player is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Remove audio focus
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        audioManager.abandonAudioFocus(this);

        // Unregister BroadcastReceivers
        removeReceivers();

        stopPodcastTime();

        socketIOService.disconnectSocket();

        NotificationManagerCompat.from(this).cancel(MyMediaSessionService.MSESSION_NOTI_ID);

        // Release MediaSession.
        mediaSessionService.mMediaSessionCompat.release();

        // Release resources.
        destroyMediaPlayer();
        Log.e("K", "BG AUDIO GOOD BY!");
    }


    /**
     * GAIN resumes playback only when a focus loss paused it, then restores full or saved volume.
     * LOSS pauses a playing player and marks it for resuming. TRANSIENT marks it only if playing
     * but calls onPause either way, which does nothing when not playing. CAN_DUCK lowers the
     * volume to 30%. An IllegalStateException replaces the player with a new one.
     */
    @Override
    public void onAudioFocusChange(int focusChangeType) {
        //Handle various types of focus change

        try {
            Log.e("K", "onAudioFocusChange: " + focusChangeType);

            switch (focusChangeType) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    //resume playback
                    if (mediaPlayer != null) {
                        if (!mediaPlayer.isPlaying() && autoPause) {
                            mediaSessionCallback.onPlay();
                        }
                        applyVolume(VolumeMode.MODE_MAX);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    //Lose focus for an unbounded amount of time: pause playback
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaSessionCallback.onPause();
                        autoPause = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    //Lose focus for a short time, but we have to stop playback. We don't release the media player because playback is likely to resume
                    if (mediaPlayer != null) {
                        if(mediaPlayer.isPlaying()) {
                            autoPause = true;
                        }
                        mediaSessionCallback.onPause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    //Lose focus for a short time, but it's ok to keep playing at an attenuated level
                    if (mediaPlayer != null) {
                        applyVolume(VolumeMode.MODE_30_PERCENT);
                    }
                    break;
            }
        } catch(IllegalStateException ise) {
            ise.printStackTrace();
            mediaPlayer.release();
            initMediaPlayer();
        }
    }

    /**
     * Preferences are read on each call, with the saved volume defaulting to 100. MODE_MAX uses
     * 1.0, or the saved volume divided by 100 when loading the last volume is enabled, e.g. 65
     * gives 0.65. MODE_30_PERCENT keeps the current volume when the saved volume is enabled and at
     * most 40; otherwise it sets 0.3. For example, a saved 35 leaves the volume unchanged, and a
     * saved 80 ducks to 0.3.
     */
    private void applyVolume(VolumeMode mode) {
        float volume;

        boolean isLastVolumeEnabled = preferenceSettings.getBoolean(VolumeActivity.VOLUME_LOAD_LAST_VOLUME_KEY, false);
        int lastVolume = preferenceSettings.getInt(VolumeActivity.LAST_VOLUME_KEY, 100);

        switch (mode) {
            case MODE_MAX:
                volume = 1.0F;
                if(isLastVolumeEnabled )
                    volume = (float)lastVolume / 100;
                mediaPlayer.setVolume(volume);
                break;
            case MODE_30_PERCENT:
                if(isLastVolumeEnabled && lastVolume <= 40)
                    break;

                volume = 0.3F;
                mediaPlayer.setVolume(volume);
                break;
        }
    }

    /*
     * GENERAL
     */

    @Override
    public void onCompletion(MediaPlayer player) {
        // Releases the service's own player; the android MediaPlayer argument is not used.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * The two levels applyVolume can set: full or saved volume, and ducked.
     */
    enum VolumeMode {
        MODE_MAX,
        MODE_30_PERCENT
    }

    /**
     * Called from onCreate, from playSource before every load, and from error paths. It destroys
     * the previous player, reloads the "settings" preferences, creates a new player, applies full
     * or saved volume, and marks the audio as music.
     */
    private void initMediaPlayer() {

        destroyMediaPlayer();

        // MODE_PRIVATE opens the "settings" preferences privately to this app.
        preferenceSettings = getSharedPreferences("settings", MODE_PRIVATE);

        // Mediaplayer initialization
        this.mediaPlayer = new ExoMediaPlayer(getApplicationContext());
        applyVolume(VolumeMode.MODE_MAX);
        mediaPlayer.setAudioAttributes(
                new com.google.android.exoplayer2.audio.AudioAttributes.Builder()
                        .setContentType(C.CONTENT_TYPE_MUSIC)
                        .build()
        );
    }

    /**
     * Release and then reset are both called on the same instance, and the field keeps referring
     * to it until initMediaPlayer replaces it.
     */
    private void destroyMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer.reset();
        }
    }

    /**
     * On API 26 and later a focus request for full gain with music attributes and this listener is
     * sent; older versions use the stream-based call on STREAM_MUSIC. Only
     * AUDIOFOCUS_REQUEST_GRANTED returns true, so any other result makes onPlay refuse to start.
     */
    private boolean successfullyRetrievedAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest audioFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setOnAudioFocusChangeListener(this)
                            .setAudioAttributes(
                                    new android.media.AudioAttributes.Builder()
                                            .setContentType(
                                                    android.media.AudioAttributes.CONTENT_TYPE_MUSIC
                                            )
                                            .build()
                            )
                            .build();

            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    == audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            int result = audioManager.requestAudioFocus(
                    this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
            );

            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
        }
    }

    /**
     * The app's own package gets a root equal to the package name, and the car client package gets
     * the package name plus "AAUTO", which is logged as an android_auto event. Any other client
     * gets null, which MediaBrowserServiceCompat treats as a refused connection.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        BrowserRoot browserRoot = null;

        if (TextUtils.equals(clientPackageName, getPackageName())) {

            browserRoot = new BrowserRoot(getPackageName(), null);

            // Returns a root ID that clients can use with onLoadChildren() to retrieve
            // the content hierarchy.
        } else if(TextUtils.equals(clientPackageName, "com.google.android.projection.gearhead")) {
            browserRoot = new BrowserRoot(getPackageName() + "AAUTO", null);

            Bundle extras = new Bundle();
            extras.putString("button", "yes");
            firebaseManager.logEvent("android_auto", extras);
        }

        return browserRoot;
    }

    /**
     * Only parent IDs containing "AAUTO" get content, so the app's own root and unknown IDs
     * receive null. Both the car root and "favoriteAAUTO" pass this check.
     */
    @Override
    public void onLoadChildren(final String parent, final Result<List<MediaBrowserCompat.MediaItem>> result) {

        if(parent.indexOf("AAUTO") < 0) {
            result.sendResult(null);
            return;
        }

        // Detached before the station fetch, which may send the result at once or later.
        result.detach();

        // The callback stores the fetched stations and popups, then builds the items. When liked
        // stations exist, the root gets a browsable "favoriteAAUTO" folder first, and that folder
        // lists the ordered liked stations. Every station becomes a playable item whose media ID
        // is its rid, which onPlayFromMediaId later receives. Without liked stations, any parent
        // gets the full list.
        networkManager.getRadioStations(new Callback2<List<RadioStation>, List<NotificationPopup>>() {

            @Override
            public void handle(List<RadioStation> radioStations, List<NotificationPopup> notificationPopups) {
                List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

                radioManager.setRadioStationList(radioStations);
                List<RadioStation> radioList = radioManager.getRadioStationList();
                notificationPopupManager.setNotificationPopups(notificationPopups);

                if(radioManager.getLikedStations().size() > 0) {

                    String favoriteAllLabel = networkManager.getLocalized("app-your-fav-radios");

                    MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                            .setMediaId("favoriteAAUTO")
                            .setTitle(favoriteAllLabel)
                            .build();

                    MediaBrowserCompat.MediaItem item =
                            new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);

                    if (parent.indexOf("favoriteAAUTO") > -1) {
                        androidAutoListState = ListState.LIKE;
                        radioManager.filterLikedStations();
                        radioList = radioManager.getOrderedLikedRadioStationList();
                    } else {
                        androidAutoListState = null;
                        mediaItems.add(item);
                    }
                }

                for (RadioStation radioStation : radioList) {
                    Uri icon = null;
                    String imagePath;
                    // The icon is set only when the station has a 250x250 image path; otherwise
                    // the item has no icon.
                    if ((imagePath = radioStation.getSettings().getPlay_250_250()) != null)
                        icon = Uri.parse(imagePath);

                    MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder()
                            .setMediaId(radioStation.getRid())
                            .setTitle(radioStation.getR_name())
                            .setSubtitle(radioStation.getActProgram().getTitle())
                            .setDescription("The Description").setIconUri(icon);

                    MediaDescriptionCompat description = descriptionBuilder.build();

                    MediaBrowserCompat.MediaItem item =
                            new MediaBrowserCompat.MediaItem(
                                    description,
                                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);

                    mediaItems.add(item);
                    // Only the first station item ever listed is kept; later loads do not replace
                    // it.
                    if (myMediaItem == null) {
                        myMediaItem = item;
                    }

                }


                result.sendResult(mediaItems);
                firebaseManager.logEvent("aauto_load_playlist", "loaded");
            }
        });
    }

    /**
     * True when the current UI mode type is car. Skip, player error, receiver and screen-event
     * handling use it to pick their car behaviour.
     */
    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * Acts only while lastMSessionState is STATE_PLAYING: a missing network info, or one that is
     * not available, moves the session to STATE_ERROR. Any other case leaves the state alone.
     */
    private void doSomethingOnNetworkChange(NetworkInfo newNetworkInfo) {

        MyLog.addMessage("doSomethingOnNetworkChange!!!!");

        if(lastMSessionState == PlaybackStateCompat.STATE_PLAYING) {
            if(newNetworkInfo == null) {
                mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, playerManager, radioManager);
            } else if ((newNetworkInfo != null && !newNetworkInfo.isAvailable())) {
                mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, playerManager, radioManager);
            }
        }
    }

    /**
     * Receivers are unregistered in two guarded pairs: an exception on the first of a pair skips
     * the second of that pair but not the other pair.
     */
    private void removeReceivers() {
        try {
            unregisterReceiver(mNoisyReceiver);
            unregisterReceiver(adbBtnPressReceiver);

        } catch(Exception exp) {}

        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(buttonReceiver);
        } catch(Exception exp) {}
    }

    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    };

    // Refreshes the session metadata with the last known song details
    private BroadcastReceiver adbBtnPressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mediaSessionService.initMediaSessionMetadata(lastSongDetail, radioManager, playerManager, getApplicationContext());
        }
    };

    // Becoming noisy
    private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                // Disconnect audio
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaSessionCallback.onPause();
                }

            } catch (IllegalStateException iex) {
                iex.printStackTrace();
                destroyMediaPlayer();
                mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, playerManager, radioManager);
                mediaSessionCallback.onPlayFromMediaId("placeholderID", null);
            }
        }
    };


    /**
     * State 1 reopens the song-data socket with the current hash for live stations of type 0;
     * podcasts are not reconnected. Any other state closes the socket except in car UI mode, where
     * the car display keeps using song data.
     */
    @Override
    public void onScreenStateChanged(int state) {

        if(state == 1) {
            RadioStation radioStation = radioManager.getActualStation();
            if(radioStation != null && radioStation.getStationType() == 0) {

                try {
                    socketIOService.initMediaDataSocketService(
                            radioStation, actRsuHash, mediaSessionService, radioManager, playerManager, getApplicationContext());

                } catch(Exception e) {
                    MyLog.addMessage("initMediaDataSocketService", e );
                    networkManager.sendLogToAdmin(e);
                }
            }
        } else {
            if(!isCarUiMode(getApplicationContext())) {
                socketIOService.disconnectSocket();
            }
        }
    }

    /**
     * Seconds are converted to milliseconds as an int product, so they must stay below 2147484 to
     * fit. A target at or past the content duration is moved SEEK_INTERVAL before the end: with a
     * duration of 600000 ms, a seek to 700 s gives 700000 ms, which is clamped to 570000 ms.
     */
    @Override
    public void onPodcastSeek(int seconds) {

        long position = seconds * 1000;

        if(this.mediaPlayer.getContentDuration() <= position) {
            position = this.mediaPlayer.getContentDuration() - SEEK_INTERVAL;
        }

        this.mediaPlayer.seekTo(position);
    }
}
