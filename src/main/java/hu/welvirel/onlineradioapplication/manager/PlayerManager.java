package hu.welvirel.onlineradioapplication.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.model.SongDetails;
import hu.welvirel.onlineradioapplication.service.BackgroundAudioService;
import hu.welvirel.onlineradioapplication.service.BackgroundAudioService_;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives BackgroundAudioService_ through a media browser connection and its media controller, and
 * keeps the player state the screens read: the last playback state, song details, recording flag.
 */
@EBean(scope = EBean.Scope.Singleton)
public class PlayerManager {

    public interface StateUpdate {
        void actualStateUpdated(PlaybackStateCompat state);
    }

    public interface ScreenEventListener {
        void onScreenStateChanged(int state);
    }

    public interface PodcastSeekListener {
        void onPodcastSeek(int seconds);
    }

    public interface VolumeEventListener {
        void onVolumeChanged(float volume);
    }

    /**
     * The rating popup is offered on every 5th start of this app version until the user rates.
     */
    private static final int RATE_POPUP_STARTS = 5;

    @RootContext
    Context context;

    @Bean
    RadioManager radioManager;

    @Bean
    NetworkManager networkManager;

    private Activity activity;
    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;
    private PlaybackStateCompat currentState;
    private SongDetails songDetails;
    private boolean recording = false;
    private int currentIndex = 0;
    private AlertDialog popup;
    /**
     * Rid of the station last sent to the service. Playing the same rid again goes by
     * "placeholderID", so the service keeps the chosen server instead of the station's default.
     */
    private String playingRid;

    private List<StateUpdate> delegates = new ArrayList<>();
    private ScreenEventListener screenEventListener;
    private PodcastSeekListener podcastSeekListener;
    private VolumeEventListener volumeEventListener;

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            currentState = state;
            for (StateUpdate delegate : delegates) {
                delegate.actualStateUpdated(state);
            }
        }
    };

    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            mediaController = new MediaControllerCompat(context, mediaBrowser.getSessionToken());
            setControllerOnActivity();
            mediaController.registerCallback(controllerCallback);
            currentState = mediaController.getPlaybackState();
            playActualStation();
        }

        @Override
        public void onConnectionSuspended() {
            mediaController = null;
            mediaBrowser = null;
            playingRid = null;
        }

        @Override
        public void onConnectionFailed() {
            mediaBrowser = null;
        }
    };

    /**
     * Binds the service on the first call; once connected it plays the actual station. A call
     * while the connection is pending waits for it.
     */
    public void connect() {
        if (mediaController != null) {
            playActualStation();
        } else if (mediaBrowser == null) {
            mediaBrowser = new MediaBrowserCompat(context, new ComponentName(context, BackgroundAudioService_.class), connectionCallback, null);
            mediaBrowser.connect();
        }
    }

    private void playActualStation() {
        RadioStation station = radioManager.getActualStation();
        if (station == null) return;
        mediaController.getTransportControls().playFromMediaId(station.getRid().equals(playingRid) ? "placeholderID" : station.getRid(), null);
        playingRid = station.getRid();
    }

    private void setControllerOnActivity() {
        if (activity != null && mediaController != null) {
            MediaControllerCompat.setMediaController(activity, mediaController);
        }
    }

    /**
     * Sends the service its disconnect command and unbinds.
     */
    public void disconnect() {
        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback);
            mediaController.sendCommand(BackgroundAudioService.COMMAND_DISCONNECT, null, null);
            mediaController = null;
        }
        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
            mediaBrowser = null;
        }
        currentState = null;
        playingRid = null;
    }

    public void play() {
        if (mediaController == null) {
            connect();
            return;
        }
        mediaController.getTransportControls().play();
    }

    public void close() {
        mediaController.getTransportControls().pause();
    }

    public void next() {
        mediaController.getTransportControls().skipToNext();
    }

    public void prev() {
        mediaController.getTransportControls().skipToPrevious();
    }

    public MediaControllerCompat getMediaController() {
        return mediaController;
    }

    public PlaybackStateCompat getCurrentState() {
        return currentState;
    }

    public void addDelegate(StateUpdate delegate) {
        delegates.add(delegate);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        setControllerOnActivity();
    }

    public Activity getActivity() {
        return activity;
    }

    public SongDetails getSongDetails() {
        return songDetails;
    }

    public void setSongDetails(SongDetails songDetails) {
        this.songDetails = songDetails;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /**
     * Index of the actual server in the actual station's server list.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void setScreenEventListener(ScreenEventListener screenEventListener) {
        this.screenEventListener = screenEventListener;
    }

    public void setPodcastSeekListener(PodcastSeekListener podcastSeekListener) {
        this.podcastSeekListener = podcastSeekListener;
    }

    public void setVolumeEventListener(VolumeEventListener volumeEventListener) {
        this.volumeEventListener = volumeEventListener;
    }

    /**
     * 1 means screen on, anything else off. Nothing happens before the service has registered.
     */
    public void setScreenEventTo(int state) {
        if (screenEventListener != null) screenEventListener.onScreenStateChanged(state);
    }

    /**
     * @param volume 0..1
     */
    public void setVolume(float volume) {
        if (volumeEventListener != null) volumeEventListener.onVolumeChanged(volume);
    }

    public void seekPodcast(int seconds) {
        if (podcastSeekListener != null) podcastSeekListener.onPodcastSeek(seconds);
    }

    /**
     * Shows the rating popup on the activity when the start count calls for it and the app is not
     * rated yet. Rating opens the store page and marks the app rated; "later" only closes it.
     */
    public void presentRatingPopup() {
        final Activity ac = activity;
        long starts = radioManager.getStartsCurrentApp();
        if (ac == null || ac.isFinishing() || radioManager.isRated() || starts == 0 || starts % RATE_POPUP_STARTS != 0) {
            return;
        }
        popup = new AlertDialog.Builder(ac)
                .setTitle(networkManager.getLocalized("app-rate-title"))
                .setMessage(networkManager.getLocalized("app-rate-message"))
                .setPositiveButton(networkManager.getLocalized("app-rate-btn"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        radioManager.setRated(true);
                        ac.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ac.getPackageName())));
                    }
                })
                .setNegativeButton(networkManager.getLocalized("app-later"), null)
                .create();
        popup.show();
    }

    public AlertDialog getPopup() {
        return popup;
    }

    /**
     * True while the rating popup is on screen, so a configuration change shows it again.
     */
    public boolean isNeedsToPresentPopup() {
        return popup != null && popup.isShowing();
    }
}
