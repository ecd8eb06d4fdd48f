// Stand-in for ExoPlayer 2.x (outside library not served at this API): a player doing a player's work short of sound output.
package com.google.android.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the media source over HTTP on a background thread, discarding the bytes no faster than
 * playback needs them (10 s ahead), and reports states to its listeners on the main looper.
 * The position advances with wall time while playing and ready.
 */
public class SimpleExoPlayer implements Player {

    private static final long BUFFER_AHEAD_MS = 10000;

    private interface Event {
        void send(EventListener listener);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();

    private MediaSource mediaSource;
    private Loader loader;
    private boolean loading;
    private AudioAttributes audioAttributes;
    /**
     * Stored and returned only; nothing is played, whereas ExoPlayer scales its audio output by
     * the volume.
     */
    private float volume = 1f;

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long advancingSinceNanos = -1;
    private volatile long durationMs = C.TIME_UNSET;

    /**
     * The context is ignored.
     */
    protected SimpleExoPlayer(Context context) {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Only stores the attributes and ignores handleAudioFocus; ExoPlayer requests and manages
     * audio focus when it is true.
     */
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
        this.audioAttributes = audioAttributes;
    }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        durationMs = C.TIME_UNSET;
        setPosition(0);
        startLoading();
    }

    /** Loads the last media source again from the position when the player is idle. */
    public void retry() {
        if (mediaSource != null && getPlaybackState() == STATE_IDLE) {
            startLoading();
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady == getPlayWhenReady()) {
            return;
        }
        setPlayback(getPlaybackState(), playWhenReady);
        sendStateChanged();
    }

    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public synchronized int getPlaybackState() {
        return playbackState;
    }

    /**
     * Derived from wall time while playing and ready, capped at a known duration; ExoPlayer takes
     * the position from its rendering clock.
     */
    public synchronized long getCurrentPosition() {
        long position = positionMs;
        if (advancingSinceNanos >= 0) {
            position += (System.nanoTime() - advancingSinceNanos) / 1000000;
        }
        long duration = durationMs;
        return duration != C.TIME_UNSET && position > duration ? duration : position;
    }

    public long getContentDuration() {
        return durationMs;
    }

    /** A file (known duration) is loaded again from the new position; a live stream only moves its position. */
    public void seekTo(long positionMs) {
        long duration = durationMs;
        setPosition(Math.max(0, duration == C.TIME_UNSET ? positionMs : Math.min(positionMs, duration)));
        if (mediaSource != null && duration != C.TIME_UNSET && getPlaybackState() != STATE_IDLE) {
            startLoading();
        }
        send(l -> l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK));
        send(EventListener::onSeekProcessed);
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    /** Closes the connection; reset also forgets the media source and position. */
    public void stop(boolean reset) {
        cancelLoading();
        setLoading(false);
        if (reset) {
            mediaSource = null;
            durationMs = C.TIME_UNSET;
            setPosition(0);
        }
        changeState(STATE_IDLE);
    }

    /** Events not yet delivered are dropped with the listeners. */
    public void release() {
        stop(false);
        mediaSource = null;
        listeners.clear();
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void startLoading() {
        cancelLoading();
        loader = new Loader(mediaSource, getCurrentPosition());
        changeState(STATE_BUFFERING);
        setLoading(true);
        loader.start();
    }

    private void cancelLoading() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }

    private void changeState(int state) {
        if (state == getPlaybackState()) {
            return;
        }
        setPlayback(state, getPlayWhenReady());
        sendStateChanged();
    }

    private void setLoading(boolean loading) {
        if (this.loading == loading) {
            return;
        }
        this.loading = loading;
        send(l -> l.onLoadingChanged(loading));
    }

    private synchronized void setPlayback(int state, boolean playWhenReady) {
        positionMs = getCurrentPosition();
        this.playbackState = state;
        this.playWhenReady = playWhenReady;
        advancingSinceNanos = playWhenReady && state == STATE_READY ? System.nanoTime() : -1;
    }

    private synchronized void setPosition(long positionMs) {
        this.positionMs = positionMs;
        if (advancingSinceNanos >= 0) {
            advancingSinceNanos = System.nanoTime();
        }
    }

    private void sendStateChanged() {
        final boolean playWhenReady;
        final int state;
        synchronized (this) {
            playWhenReady = this.playWhenReady;
            state = this.playbackState;
        }
        send(l -> l.onPlayerStateChanged(playWhenReady, state));
    }

    /** Delivers on the main looper, in order, to the listeners registered now. */
    private void send(final Event event) {
        final List<EventListener> to = new ArrayList<>(listeners);
        mainHandler.post(() -> {
            for (EventListener listener : to) {
                event.send(listener);
            }
        });
    }

    /**
     * Nothing here decodes or outputs audio; the loader only tracks how far the source has loaded,
     * to pace it and detect the end, unlike ExoPlayer's renderers.
     */
    private final class Loader extends Thread implements MediaSource.Loading {

        private final MediaSource source;
        private final long startPositionMs;
        private volatile boolean canceled;
        private volatile DataSource current;
        private volatile long loadedToMs;

        Loader(MediaSource source, long startPositionMs) {
            super("SimpleExoPlayer-loader");
            setDaemon(true);
            this.source = source;
            this.startPositionMs = startPositionMs;
            this.loadedToMs = startPositionMs;
        }

        void cancel() {
            canceled = true;
            interrupt();
            final DataSource dataSource = current;
            if (dataSource != null) {
                // Closed off the calling thread: a blocked read may hold the stream's lock.
                new Thread(() -> {
                    try {
                        dataSource.close();
                    } catch (IOException ignored) {
                    }
                }).start();
            }
        }

        @Override
        public void run() {
            try {
                source.load(this);
                if (canceled) {
                    return;
                }
                postIfCurrent(() -> setLoading(false));
                // The end is reached when playback has caught up with what was loaded.
                while (!canceled && getCurrentPosition() < endMs()) {
                    Thread.sleep(100);
                }
                // Ended is declared once the wall-time position reaches what was loaded, not when
                // output finishes as in ExoPlayer.
                postIfCurrent(() -> changeState(STATE_ENDED));
            } catch (InterruptedException e) {
                // canceled
            } catch (Exception e) {
                if (canceled) {
                    return;
                }
                // Every non-IO failure is reported as a source error; ExoPlayer reports unexpected
                // runtime failures with a separate unexpected type.
                IOException cause = e instanceof IOException && e.getCause() != null
                        ? (IOException) e : new IOException("Unable to load: " + e, e);
                final ExoPlaybackException error = ExoPlaybackException.createForSource(cause);
                postIfCurrent(() -> {
                    loader = null;
                    setLoading(false);
                    changeState(STATE_IDLE);
                    send(l -> l.onPlayerError(error));
                });
            }
        }

        private long endMs() {
            long duration = durationMs;
            return duration != C.TIME_UNSET ? Math.min(loadedToMs, duration) : loadedToMs;
        }

        private void postIfCurrent(final Runnable runnable) {
            mainHandler.post(() -> {
                if (loader == this) {
                    runnable.run();
                }
            });
        }

        @Override
        public long getStartPositionMs() {
            return startPositionMs;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public long open(DataSource dataSource, Uri uri, long position) throws IOException {
            current = dataSource;
            if (canceled) {
                throw new IOException("Canceled");
            }
            return dataSource.open(uri, position);
        }

        @Override
        public void onReady(final long durationMs) {
            postIfCurrent(() -> {
                if (durationMs != C.TIME_UNSET) {
                    SimpleExoPlayer.this.durationMs = durationMs;
                }
                changeState(STATE_READY);
            });
        }

        @Override
        public boolean awaitRoom(long loadedToMs) {
            this.loadedToMs = loadedToMs;
            try {
                while (!canceled && loadedToMs > getCurrentPosition() + BUFFER_AHEAD_MS) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                return false;
            }
            return !canceled;
        }

        @Override
        public boolean waitFor(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                return false;
            }
            return !canceled;
        }
    }
}
