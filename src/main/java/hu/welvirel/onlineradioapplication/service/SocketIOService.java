/*
 * Keeps at most one socket.io connection for song metadata: initMediaDataSocketService replaces it
 * and disconnectSocket closes it. Events arrive on the socket's own thread and are posted to the
 * main thread. There the field socket is compared with the socket that raised the event, so work
 * queued by a replaced or closed socket is dropped.
 */
package hu.welvirel.onlineradioapplication.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager_;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.model.AppConfig;
import hu.welvirel.onlineradioapplication.model.NowPlayingSongDetails;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.model.SongDetails;
import hu.welvirel.onlineradioapplication.util.JSONParser;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

/**
 * The song-metadata socket of one station. The server's host with the app config's socket-port
 * and socket-ver; after connecting it joins the station (rid, hash) and gets each current song as
 * a "now_playing" JSON string.
 */
public class SocketIOService {

    private final BackgroundAudioService service;
    /**
     * The live socket, or null; it is written on the caller's thread and compared against in the
     * posted runnables.
     */
    private Socket socket;

    public SocketIOService(BackgroundAudioService service) {
        this.service = service;
    }

    /**
     * Closes any previous socket first. Each song is sent on as the "radio.metadata.action"
     * broadcast and becomes the service's last song and the session metadata, on the main thread.
     */
    public void initMediaDataSocketService(final RadioStation radioStation, final String rsuHash, final MyMediaSessionService mediaSessionService, final RadioManager radioManager, final PlayerManager playerManager, final Context context) {
        disconnectSocket();

        AppConfig appConfig = NetworkManager_.getInstance_(context).getAppConfigFromCache();
        Uri server = Uri.parse(NetworkManager.SERVER);

        IO.Options options = new IO.Options();
        // forceNew gives every socket its own connection instead of a cached one for the same URL,
        // so closing an old socket cannot affect the new one.
        options.forceNew = true;
        options.query = "ver=" + appConfig.getSocketVer();

        final Socket actSocket;
        try {
            actSocket = IO.socket(server.getScheme() + "://" + server.getHost() + ":" + appConfig.getSocketPort(), options);
        } catch (URISyntaxException e) {
            MyLog.addMessage("initMediaDataSocketService", e);
            return;
        }

        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // The join is sent on every connect event, so a reconnect joins the station again.
        actSocket.on(Socket.EVENT_CONNECT, args -> actSocket.emit("join", radioStation.getRid(), rsuHash));

        actSocket.on("now_playing", args -> {
            // String.valueOf turns the first argument into text, whether it arrives as a string or
            // as a JSON object.
            final String json = String.valueOf(args[0]);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A socket closed meanwhile delivers nothing more.
                    if (socket != actSocket) return;

                    // The broadcast carries the raw JSON and goes out before parsing, so receivers
                    // get it even when parsing fails below.
                    context.sendBroadcast(new Intent("radio.metadata.action")
                            .putExtra("now_playing", json)
                            .setPackage(context.getPackageName()));

                    // JSONParser gives null for anything it cannot parse, and such a message then
                    // changes nothing on the service or the session.
                    NowPlayingSongDetails nowPlaying = new JSONParser().readValue(json, NowPlayingSongDetails.class);
                    if (nowPlaying == null) return;

                    SongDetails song = nowPlaying.getNow_playing();
                    service.setLastSongDetail(song);
                    mediaSessionService.initMediaSessionMetadata(song, radioManager, playerManager, context);
                }
            });
        });

        // The field is assigned before connect, so events from this socket already pass the
        // identity check.
        socket = actSocket;
        socket.connect();
        Log.e("K", "SOCKET JOIN " + radioStation.getRid());
    }

    public void disconnectSocket() {
        if (socket != null) {
            // off() removes the listeners before disconnect, and clearing the field makes any
            // runnables already posted by this socket return early.
            socket.off();
            socket.disconnect();
            socket = null;
        }
    }
}
