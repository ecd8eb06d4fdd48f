/*
 * Plays one audio stream through an ExoPlayer SimpleExoPlayer. The constructor builds the HTTP
 * data source factory, the extractor factories and the player. setDataSource then builds a
 * progressive or HLS media source from the URI, takes a Wi-Fi lock and registers listeners.
 * prepareAsync loads that source without starting it, and start begins playback. pause stops the
 * player but keeps its media so that start can prepare it again. release frees both the player and
 * the Wi-Fi lock.
 */
package hu.welvirel.onlineradioapplication.service;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.extractor.ts.AdtsExtractor;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class ExoMediaPlayer {

    protected SimpleExoPlayer player;
    WifiManager.WifiLock lock;

    private boolean isHls;
    private Uri streamUri;

    private DefaultHttpDataSourceFactory dataSourceFactory;

    protected BaseMediaSource mediaSource;

    private ExtractorsFactory extractorsFactory;
    private HlsExtractorFactory hlsExtractorsFactory;
    private CacheDataSourceFactory cacheDataSourceFactory;

    /**
     * Stays -1 until pause records the playback position; start treats a positive value as a
     * stopped player that must be prepared again.
     */
    private long position = -1;
    /**
     * Set only by pause, stop and the internal listener in setDataSource: true on STATE_READY,
     * false on a player error.
     */
    private boolean isPlaying;
    private Context context;

    public int start() {
        // After pause the player is idle, so retry prepares the kept media source again before
        // play is requested; a fresh player only needs playWhenReady.
        if (position > 0) {
            player.retry();
            player.setPlayWhenReady(true);            
        } else {
            player.setPlayWhenReady(true);
        }

        // Returned right after the request, so this is usually not STATE_READY yet; readiness
        // arrives later through the listeners.
        return player.getPlaybackState();
    }

    public void pause() {
        // Saved before stopping, because after stop the player no longer holds the position that
        // start checks.
        position = player.getCurrentPosition();
        // false keeps the media source so retry can reuse it, unlike stop(), which resets and then
        // releases the player and leaves it unusable.
        player.stop(false);

        this.isPlaying = false;
    }

    public void stop() {
        player.stop(true);
        player.release();

        this.isPlaying = false;
    }

    public void setDataSource(Context context, Uri uri, final Player.EventListener exoMediaPlayListener) {

        // A null URI leaves the earlier source, lock and listeners unchanged.
        if (uri == null) {
            return;
        }

        this.context = context;
        this.streamUri = uri;

        this.isHls = this.streamUri.toString().indexOf( ".m3u8" ) > -1;

        if (!this.isHls) {
            this.mediaSource = new ExtractorMediaSource.Factory(this.dataSourceFactory)
                    .setExtractorsFactory(this.extractorsFactory)
                    .createMediaSource(streamUri);
        } else {
            // Both branches share the same HTTP factory and differ only in the source type and the
            // extractors used to parse the data.
            this.mediaSource = new HlsMediaSource.Factory(this.dataSourceFactory)
                    .setExtractorFactory(this.hlsExtractorsFactory)
                            .createMediaSource(streamUri);
        }

        // The high-performance Wi-Fi lock keeps the radio active while streaming; only release()
        // gives it up.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wm != null) {
            lock = wm.createWifiLock(WifiManager. WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock" );
            lock.acquire();
        }

        // The caller's listener is added first, then an internal one that tracks isPlaying and
        // restarts playback after STATE_ENDED, so a stream that ends is treated as an interruption
        // rather than a finish.
        this.player.addListener(exoMediaPlayListener);
        this.player.addListener(new Player.EventListener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    isPlaying = true;
                } else if (playbackState == Player.STATE_ENDED) {
                    //Retry
                    player.retry();
                    player.setPlayWhenReady(true);
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Errors only clear the flag; the player is not retried here.
                isPlaying = false;
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });
    }

    public void setAudioAttributes(AudioAttributes audioAttributes) {
        // false means the player does not manage audio focus itself.
        this.player.setAudioAttributes(audioAttributes, false);
    }

    public void reset() {
        // Frees the player but not the Wi-Fi lock, which release() handles.
        this.player.release();
    }

    public void prepareAsync() {
        // Requires setDataSource to have built mediaSource first; playback waits until start sets
        // playWhenReady to true.
        this.player.prepare(this.mediaSource);
        this.player.setPlayWhenReady(false);
    }

    public ExoMediaPlayer(Context context) {
        String userAgent = Util.getUserAgent(context, "at.welvirel.onlineradioapplication");
        // The final true allows redirects that switch between http and https, which stream URLs
        // often use.
        this.dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);

        // Constant-bitrate seeking for MP3 and ADTS lets the player estimate positions in streams
        // that carry no seek table.
        this.extractorsFactory = new DefaultExtractorsFactory();
        ((DefaultExtractorsFactory) this.extractorsFactory)
                .setMp3ExtractorFlags(Mp3Extractor.FLAG_ENABLE_CONSTANT_BITRATE_SEEKING);
        ((DefaultExtractorsFactory) this.extractorsFactory)
                .setConstantBitrateSeekingEnabled(true);

        ((DefaultExtractorsFactory) this.extractorsFactory).setAdtsExtractorFlags(AdtsExtractor.FLAG_ENABLE_CONSTANT_BITRATE_SEEKING);

        this.hlsExtractorsFactory = new DefaultHlsExtractorFactory();

        this.player = ExoPlayerFactory.newSimpleInstance(context);
    }

    public long getCurrentPosition() {
        return this.player.getCurrentPosition();
    }

    public void seekTo(long position) {
        this.player.seekTo(position);
    }

    public boolean isPlaying() {
        return this.isPlaying;
    }

    public long getContentDuration() {
        return this.player.getContentDuration();
    }

    /**
     * The lock field is cleared so that a second call does not release it twice.
     */
    public void release() {
        this.player.release();
        if (this.lock != null) {
            this.lock.release();
            this.lock = null;
        }
    }

    public void setVolume(float audioVolume) {
        this.player.setVolume(audioVolume);
    }

    /**
     * Installs a fresh default SSL context for https connections. No trust managers are given, so
     * the platform's certificate checks apply, and its host name check is left in place.
     */
    protected void installDefaultSSLContext() {
        SSLContext sc;
        try {
            sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

        } catch (KeyManagementException e1) {
            e1.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds data sources that read through a disk cache in the app cache directory. Data comes
     * from the outer dataSourceFactory, an LRU evictor caps the total size at maxCacheSize, and
     * written chunks are split into files of at most maxFileSize bytes.
     */
    class CacheDataSourceFactory implements DataSource.Factory {
        private final Context context;
        private final long maxCacheSize;
        private final long maxFileSize;

        private SimpleCache simpleCache;

        CacheDataSourceFactory(Context context, long maxCacheSize, long maxFileSize) {
            this.context = context;
            this.maxCacheSize = maxCacheSize;
            this.maxFileSize = maxFileSize;
        }

        @Override
        public DataSource createDataSource() {
            LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(maxCacheSize);
            // A new SimpleCache replaces the field on each call, so release acts only on the most
            // recently created one.
            simpleCache = new SimpleCache(new File(context.getCacheDir(), "KAKAPISI.mp3"), evictor);

            return new CacheDataSource(simpleCache, dataSourceFactory.createDataSource(),
                    new FileDataSource(), new CacheDataSink(simpleCache, maxFileSize),
                    CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,null);
        }

        public void release() {
            try {
                // Any exception is ignored, including the one thrown when no cache has been
                // created yet.
                this.simpleCache.release();
            } catch(Exception e) {

            }
        }
    }
}
