// Stub server standing in for the radio's server (HTTP API, audio streams, socket.io metadata), for the tests and the start command.
package hu.welvirel.onlineradioapplication.stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-process HTTP server on a free loopback port (JDK HttpServer) plus a socket.io (Engine.IO 3)
 * metadata server, answering from the JSON files in /stubserver/ on the class path.
 */
public class StubServer {

    /**
     * Socket clients must connect with the URL parameter ver equal to this, and get-radios
     * publishes it with the socket port so the app knows what to send.
     */
    public static final String SOCKET_VER = "1";
    /** One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz: 417 bytes, 38.28 frames per second. */
    public static final int FRAME_BYTES = 417;
    /** Every /podcast/<id>.mp3 is this long: 1150 frames, about 30 s. */
    public static final int PODCAST_BYTES = 1150 * FRAME_BYTES;
    /**
     * Also the playlist's target duration; the HLS media sequence advances once per this many
     * seconds since the server started.
     */
    public static final int SEGMENT_SECONDS = 4;
    /**
     * RATE is the streaming pace in bytes per second, matching 128 kbit/s; BURST is how many bytes
     * may run ahead of that pace, 2 s worth; TS_PACKETS sets the size of every HLS segment.
     */
    static final int RATE = 16000, BURST = 32000, TS_PACKETS = 100;
    /**
     * Fixed image bytes returned for every /img/...png request, whatever the name.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    /**
     * Matches segment paths such as "/live/x/seg12.ts", the form the playlist writes; segment()
     * ignores the captured groups.
     */
    static final Pattern SEGMENT = Pattern.compile("(.*)/seg(\\d+)\\.ts");

    /**
     * Comments are allowed, so the JSON files under /stubserver/ may carry them.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(JsonParser.Feature.ALLOW_COMMENTS, true);
    /**
     * Read once per instance; a missing or unparsable file makes the constructor throw through
     * load.
     */
    private final JsonNode stations = load("stations"), popups = load("popups"), dictionary = load("dictionary"),
            songs = load("songs"), lyrics = load("lyrics"), podcasts = load("podcasts"),
            programs = load("programs"), webcams = load("webcams");
    /**
     * Station rid to the index of its current song in todaySongs; only stations with songs for
     * today get an entry, written by the song timer and read by request and socket threads.
     */
    private final Map<String, Integer> current = new ConcurrentHashMap<>();
    private final List<Map<String, String>> emails = new CopyOnWriteArrayList<>();
    /**
     * Per exact path without query string, counted for every request, including those later
     * answered 404 or 400.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final List<String> joins = new CopyOnWriteArrayList<>();
    /**
     * Zero point for the HLS media sequence.
     */
    private final long startMillis = System.currentTimeMillis();
    /**
     * Every streamed and podcast frame is a copy of this array.
     */
    private final byte[] frame = new byte[FRAME_BYTES];

    private HttpServer http;
    private ExecutorService pool;
    private SocketIOServer socket;
    private int socketPort;
    /**
     * One daemon thread runs the song ticks, so two ticks never overlap.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(StubServer::daemon);
    private ScheduledFuture<?> tick;
    /**
     * Volatile so that stream loops on pool threads see stop() and end.
     */
    private volatile boolean stopped;

    private StubServer() {
        // Only the first four bytes are set; the other 413 stay zero.
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x44;
        // Each station starts at its last song of today, so the first tick wraps it to index 0;
        // stations with no songs today get no entry and are skipped by ticks, history truncation
        // and now-playing.
        songs.fieldNames().forEachRemaining(rid -> {
            int n = todaySongs(rid).size();
            if (n > 0) {
                current.put(rid, n - 1);
            }
        });
    }

    /**
     * Both ports are picked free.
     */
    public static StubServer start() {
        return start(0, 0);
    }

    /** Port 0 picks a free port; a fixed port lets a test bring the server back where the app expects it. */
    public static StubServer start(int httpPort, int socketPort) {
        StubServer s = new StubServer();
        try {
            // Bound to loopback only, backlog 50; the cached pool gives each exchange its own
            // thread, which the endless MP3 streams need, as each holds its thread until the
            // client leaves or the server stops.
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 50);
            s.pool = Executors.newCachedThreadPool(StubServer::daemon);
            s.http.setExecutor(s.pool);
            s.http.createContext("/", s::handle);
            s.http.start();
            // freePort closes its probe socket, so the port is only known free at that moment; the
            // socket.io server binds it below.
            s.socketPort = socketPort != 0 ? socketPort : freePort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Configuration cfg = new Configuration();
        cfg.setHostname("127.0.0.1");
        cfg.setPort(s.socketPort);
        // Handshakes are refused unless the ver URL parameter equals SOCKET_VER.
        cfg.setAuthorizationListener(data -> SOCKET_VER.equals(data.getSingleUrlParam("ver")));
        SocketConfig socketConfig = new SocketConfig();
        // Address reuse lets a restarted server bind the same fixed socket port soon after stop.
        socketConfig.setReuseAddress(true);
        cfg.setSocketConfig(socketConfig);
        s.socket = new SocketIOServer(cfg);
        // Registered for two string arguments, but join reads only the first, the station rid.
        s.socket.addMultiTypeEventListener("join", (client, args, ack) -> s.join(client, args), String.class, String.class);
        s.socket.start();
        // Starts the song timer: with 20000 each station first advances 20 s after start.
        s.setSongPeriodMillis(20000);
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int socketPort() {
        return socketPort;
    }

    public void stop() {
        // Set first so streaming loops exit at their next check; pool.shutdownNow then interrupts
        // any stream asleep in its pacing wait.
        stopped = true;
        timer.shutdownNow();
        http.stop(0);
        pool.shutdownNow();
        socket.stop();
    }

    /** Every form that reached /radio-api/send-email, in arrival order. */
    public List<Map<String, String>> sentEmails() {
        // Copies, so later requests do not change a list the caller holds.
        return new ArrayList<>(emails);
    }

    /** Requests seen for an exact path, e.g. "/radio-api/get-radios" or "/stream/ebreszto.mp3". */
    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    /** The rids of every socket "join" received, in order. */
    public List<String> joins() {
        return new ArrayList<>(joins);
    }

    /**
     * Cancels the running schedule without interrupting a tick in progress and starts one whose
     * first tick comes a full period later; the period must be positive or scheduleAtFixedRate
     * throws.
     */
    public synchronized void setSongPeriodMillis(long period) {
        if (tick != null) {
            tick.cancel(false);
        }
        tick = timer.scheduleAtFixedRate(() -> current.keySet().forEach(this::nextSong), period, period, TimeUnit.MILLISECONDS);
    }

    /** Advances the station's current song (wrapping to its first song of today) and sends it to the joined clients. */
    public void nextSong(String rid) {
        // Example: with three songs today and index 2, (2 + 1) % 3 gives 0. A rid without an entry
        // is left alone, nowPlaying then returns null and nothing is sent.
        current.computeIfPresent(rid, (k, i) -> (i + 1) % todaySongs(rid).size());
        String np = nowPlaying(rid);
        if (np != null) {
            socket.getRoomOperations(rid).sendEvent("now_playing", np);
        }
    }

    /** The station's current song as the SongDetails keys, or null for a station without songs. */
    public Map<String, String> currentSong(String rid) {
        ObjectNode song = currentSongJson(rid);
        // withBase resolves "{base}" first, since this map never passes through send; songJson
        // puts only strings, so the conversion to a string map holds.
        return song == null ? null : mapper.convertValue(withBase(song), new TypeReference<Map<String, String>>() { });
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            // Counted before routing or parsing, so a request that then fails still shows in hits.
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            boolean post = method.equals("POST");
            // Only POST bodies are read as forms; a GET's query string is ignored, so every
            // form.get on a GET returns null.
            Map<String, String> form = post ? parseForm(ex.getRequestBody()) : Collections.emptyMap();
            // Recorded before the reply is built, so sentEmails includes it even if the reply
            // fails.
            if (path.equals("/radio-api/send-email") && post) {
                emails.add(form);
            }
            // Exact paths are answered here; anything else falls through to the prefix and suffix
            // checks below.
            switch (path) {
                case "/radio-api/get-radios":
                    ObjectNode res = mapper.createObjectNode();
                    res.putObject("appconfig").put("socket-ver", SOCKET_VER).put("socket-port", socketPort);
                    res.set("radios", stations);
                    res.set("notipopups", popups);
                    json(ex, res);
                    return;
                case "/radio-api/get-dictionary":
                    json(ex, dictionary);
                    return;
                case "/radio-api/send-email":
                    json(ex, mapper.createObjectNode().put("status", "ok"));
                    return;
                case "/radio-api/get-podcasts":
                    // A missing rid finds no station and gives an empty array.
                    json(ex, podcastList(station("rid", form.get("rid")), form.get("date"), form.get("to")));
                    return;
                case "/radio-api/my-lyrics":
                    // String.valueOf turns a missing rsid into "null", looked up like any other
                    // key.
                    JsonNode txt = lyrics.get(String.valueOf(form.get("rsid")));
                    if (txt == null) {
                        send(ex, 404, "application/json", "");
                    } else {
                        json(ex, mapper.createObjectNode().put("txt", txt.asText()));
                    }
                    return;
                case "/radio-api/my-shazam":
                    json(ex, shazam(station("rid", form.get("rid")), form.get("rsu_id")));
                    return;
                case "/radio-api/get-radio-list-songs":
                    json(ex, listSongs());
                    return;
                case "/get-radio-program-guide":
                    // Without a date LocalDate.parse throws and the catch below answers 400.
                    json(ex, programGuide(form.get("rid"), LocalDate.parse(form.get("date"))));
                    return;
                default:
            }
            // Either /get-song/<r_urlname>/<hash> with station and hash in the path, or /get-song
            // with rid, hash, date and rs_id in the form; the date defaults to today and the hash
            // to empty, which skips the hash check.
            if (path.equals("/get-song") || path.startsWith("/get-song/")) {
                String[] parts = path.split("/");
                JsonNode st = parts.length > 2 ? station("r_urlname", parts[2]) : station("rid", form.get("rid"));
                String hash = parts.length > 3 ? parts[3] : form.getOrDefault("hash", "");
                LocalDate date = form.containsKey("date") ? LocalDate.parse(form.get("date")) : LocalDate.now();
                json(ex, songHistory(st, hash, date, form.get("rs_id")));
            } else if (path.startsWith("/get-webcam/")) {
                JsonNode cam = webcams.get(path.substring("/get-webcam/".length()));
                if (cam == null) {
                    send(ex, 404, "application/json", "");
                } else {
                    json(ex, cam);
                }
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                sendBytes(ex, 200, "image/png", PNG);
            } else if (path.startsWith("/podcast/") && path.endsWith(".mp3")) {
                // Must stay ahead of the generic .mp3 branch, or podcast files would be served as
                // endless streams; the id is the path without its prefix and ".mp3".
                podcast(ex, path.substring("/podcast/".length(), path.length() - 4));
            } else if (path.endsWith(".m3u8")) {
                // The name keeps its leading path, so "/live/x.m3u8" lists segments under
                // "/live/x/".
                playlist(ex, path.substring(0, path.length() - 5));
            } else if (SEGMENT.matcher(path).matches()) {
                segment(ex);
            } else if (path.endsWith(".mp3")) {
                // Any other .mp3 path, known or not, is served as a live stream.
                stream(ex, path);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            // Runtime failures in parsing or lookup, such as a bad date or a non-numeric rs_id,
            // become 400 with the exception text as body; IOExceptions propagate to the HTTP
            // server.
            send(ex, 400, "text/plain", String.valueOf(e));
        }
    }

    private Map<String, String> parseForm(InputStream in) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // A pair without "=" maps its key to an empty value; a repeated key keeps its first
        // position but its last value; URLDecoder turns "+" into a space and throws on a bad
        // percent escape, answered 400.
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private void json(HttpExchange ex, JsonNode node) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", mapper.writeValueAsString(node));
    }

    private void send(HttpExchange ex, int code, String type, String body) throws IOException {
        // Every text reply has "{base}" replaced by this server's URL, so data files and generated
        // links can carry that placeholder.
        sendBytes(ex, code, type, body.replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8));
    }

    private void sendBytes(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body, as for the 404s of unknown lyrics or
        // webcams.
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    // ---- data ----

    private JsonNode load(String name) {
        // Any failure, including a missing resource, is rethrown as IllegalStateException naming
        // the file.
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name + ".json")) {
            return mapper.readTree(in);
        } catch (Exception e) {
            throw new IllegalStateException("stub server data " + name + ".json", e);
        }
    }

    /**
     * Returns the first station whose field, as text, equals value; a null value never matches.
     */
    private JsonNode station(String field, String value) {
        for (JsonNode st : stations) {
            if (st.path(field).asText().equals(value)) {
                return st;
            }
        }
        return null;
    }

    private boolean hasServer(JsonNode st, String field, String value) {
        for (JsonNode server : st.path("servers")) {
            if (server.path(field).asText().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The "day" field is an offset from today, 0 for today and -1 for yesterday; a song without it
     * counts as today's.
     */
    private List<JsonNode> songsOfDay(String rid, long day) {
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode s : songs.path(rid)) {
            if (s.path("day").asLong() == day) {
                list.add(s);
            }
        }
        return list;
    }

    private List<JsonNode> todaySongs(String rid) {
        return songsOfDay(rid, 0);
    }

    private ObjectNode songJson(JsonNode s, LocalDate date) {
        ObjectNode o = mapper.createObjectNode();
        String rsId = s.path("rs_id").asText();
        // Without an itunes_pic, the link points at this server's /img route, which answers any
        // such name with the PNG bytes.
        o.put("itunes_pic", s.path("itunes_pic").asText("{base}/img/radio-provider.example/" + rsId + ".png"));
        o.put("artist", s.path("artist").asText());
        o.put("track", s.path("track").asText());
        o.put("rs_artist", s.path("artist").asText());
        o.put("rs_track", s.path("track").asText());
        o.put("rs_youtube_id", s.path("rs_youtube_id").asText(""));
        o.put("time", s.path("time").asText());
        o.put("rs_id", rsId);
        // Appends ":00" to the stored minutes-only time after the requested date.
        o.put("f_time", date + " " + s.path("time").asText() + ":00");
        o.put("live", s.path("live").asText("0"));
        o.put("type", s.path("type").asText("1"));
        return o;
    }

    private ObjectNode currentSongJson(String rid) {
        Integer i = current.get(rid);
        // Null when the station has no entry in current; otherwise today's song at the stored
        // index, dated today.
        return i == null ? null : songJson(todaySongs(rid).get(i), LocalDate.now());
    }

    private JsonNode withBase(JsonNode node) {
        try {
            // Serializes, substitutes and reparses, for JSON that leaves through socket.io or
            // currentSong rather than send.
            return mapper.readTree(mapper.writeValueAsString(node).replace("{base}", baseUrl()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Newest first: today's songs up to the current one, or all songs of another day; with rs_id only the older ones. */
    private ArrayNode songHistory(JsonNode st, String hash, LocalDate date, String rsId) {
        ArrayNode out = mapper.createArrayNode();
        // No station, or a non-empty hash that none of the station's servers carries, gives an
        // empty array.
        if (st == null || (!hash.isEmpty() && !hasServer(st, "rsu_hash", hash))) {
            return out;
        }
        String rid = st.path("rid").asText();
        // Same offset as songsOfDay: asking for yesterday gives -1.
        long day = ChronoUnit.DAYS.between(LocalDate.now(), date);
        List<JsonNode> list = songsOfDay(rid, day);
        if (day == 0 && current.containsKey(rid)) {
            // Today shows only songs already played: with current index 1, songs 0 and 1 are kept.
            list = list.subList(0, current.get(rid) + 1);
        }
        // Walks backward so the newest comes first.
        for (int i = list.size() - 1; i >= 0; i--) {
            JsonNode s = list.get(i);
            // rs_id acts as a paging cursor: with rs_id 50 only songs whose rs_id is below 50 are
            // returned; a non-numeric value throws here if any song is left, giving 400.
            if (rsId == null || rsId.isEmpty() || s.path("rs_id").asLong() < Long.parseLong(rsId)) {
                out.add(songJson(s, date));
            }
        }
        return out;
    }

    private ArrayNode podcastList(JsonNode st, String date, String to) {
        ArrayNode out = mapper.createArrayNode();
        // Only stations with archiveOn 1 offer podcasts.
        if (st == null || st.path("archiveOn").asInt() != 1) {
            return out;
        }
        for (JsonNode p : podcasts.path(st.path("rid").asText())) {
            // A date keeps podcasts whose day offset matches it; to keeps titles containing it
            // case-insensitively, so "news" matches "Evening News"; either one left out does not
            // filter.
            boolean dateOk = date == null || ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(date)) == p.path("day").asLong();
            boolean nameOk = to == null || p.path("title").asText().toLowerCase().contains(to.toLowerCase());
            if (dateOk && nameOk) {
                out.addObject().put("a_source_url", "{base}/podcast/" + p.path("id").asText() + ".mp3")
                        .put("a_title", p.path("title").asText());
            }
        }
        return out;
    }

    private boolean podcastExists(String id) {
        for (JsonNode list : podcasts) {
            for (JsonNode p : list) {
                if (p.path("id").asText().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private ObjectNode shazam(JsonNode st, String rsuId) {
        ObjectNode out = mapper.createObjectNode();
        // Status 0 when the station is unknown, when rsu_id is missing or not one of its servers,
        // or when it has no current song.
        ObjectNode song = st == null || !hasServer(st, "rsu_id", rsuId) ? null : currentSongJson(st.path("rid").asText());
        if (song == null) {
            return out.put("status", 0);
        }
        out.put("status", 1).putObject("data")
                .put("artist", song.path("artist").asText())
                .put("title", song.path("track").asText())
                .put("itunes", song.path("itunes_pic").asText())
                .put("youtube", song.path("rs_youtube_id").asText());
        return out;
    }

    /** Type 1 with "artist - track" for a station with a current song, else type 2 with the programme running now. */
    private ObjectNode listSongs() {
        ObjectNode out = mapper.createObjectNode();
        // LocalTime text starts with "HH:mm", and such strings compare in time order.
        String now = LocalTime.now().toString().substring(0, 5);
        for (JsonNode st : stations) {
            String rid = st.path("rid").asText();
            ObjectNode song = currentSongJson(rid);
            if (song != null) {
                out.putObject(rid).put("type", 1).put("title", song.path("artist").asText() + " - " + song.path("track").asText());
                continue;
            }
            for (JsonNode p : programs.path(rid)) {
                // Start inclusive, end exclusive: at 10:00 a 09:00–10:00 programme no longer
                // matches while 10:00–11:00 does; when several match the last replaces the
                // earlier; a station with neither song nor programme gets no entry.
                if (p.path("start").asText().compareTo(now) <= 0 && now.compareTo(p.path("end").asText()) < 0) {
                    out.putObject(rid).put("type", 2).put("title", p.path("title").asText());
                }
            }
        }
        return out;
    }

    private ArrayNode programGuide(String rid, LocalDate date) {
        ArrayNode out = mapper.createArrayNode();
        // The same programmes are listed for every date, each stamped with the requested date.
        for (JsonNode p : programs.path(String.valueOf(rid))) {
            out.addObject().put("rid", rid).put("date", date.toString()).put("start", p.path("start").asText())
                    .put("end", p.path("end").asText()).put("title", p.path("title").asText());
        }
        return out;
    }

    // ---- audio ----

    /** Endless MP3 frames at about 16 KB/s after a 2 s burst, until the client goes away. */
    private void stream(HttpExchange ex, String path) {
        // Closing the exchange on any exit ends the response.
        try (ex) {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("icy-name", path.substring(path.lastIndexOf('/') + 1, path.length() - 4));
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            // Length 0 makes HttpServer send chunked, open-ended output.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            long t0 = System.currentTimeMillis();
            long sent = 0;
            while (!stopped) {
                for (int i = 0; i < 4; i++) {
                    out.write(frame);
                }
                sent += 4 * FRAME_BYTES;
                out.flush();
                // Sleeps until the clock catches up with the bytes sent beyond BURST at RATE.
                // First pass: sent 1668, (1668 − 32000) × 1000 / 16000 = −1895, so no wait; once
                // about 48000 bytes are out, the target is 1000 ms after start.
                long ahead = (sent - BURST) * 1000 / RATE - (System.currentTimeMillis() - t0);
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
        } catch (IOException e) {
            // client gone
        } catch (InterruptedException e) {
            // Restores the interrupt flag, set by pool.shutdownNow, before the thread ends.
            Thread.currentThread().interrupt();
        }
    }

    private void podcast(HttpExchange ex, String id) throws IOException {
        if (!podcastExists(id)) {
            send(ex, 404, "text/plain", "no podcast");
            return;
        }
        // Rebuilt on each request; PODCAST_BYTES is a whole number of frames, so the last copy
        // fits exactly.
        byte[] file = new byte[PODCAST_BYTES];
        for (int i = 0; i < PODCAST_BYTES; i += FRAME_BYTES) {
            System.arraycopy(frame, 0, file, i, FRAME_BYTES);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only a single "bytes=from-" or "bytes=from-to" range is honoured; suffix ranges such as
        // "bytes=-500", multiple ranges or no header get the whole file with 200.
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m == null || !m.matches()) {
            sendBytes(ex, 200, "audio/mpeg", file);
            return;
        }
        int from = Integer.parseInt(m.group(1));
        // The end is clamped to the last byte: "bytes=479000-" gives 479000–479549, 550 of 479550
        // bytes; a number too large for int throws and handle answers 400.
        int to = m.group(2).isEmpty() ? PODCAST_BYTES - 1 : Math.min(Integer.parseInt(m.group(2)), PODCAST_BYTES - 1);
        // A start past the end, such as "bytes=500000-", or a reversed range gets 416 with the
        // total length.
        if (from >= PODCAST_BYTES || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + PODCAST_BYTES);
            sendBytes(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + PODCAST_BYTES);
        byte[] part = new byte[to - from + 1];
        System.arraycopy(file, from, part, 0, part.length);
        sendBytes(ex, 206, "audio/mpeg", part);
    }

    /** Live HLS playlist: 3 segments of SEGMENT_SECONDS, the media sequence advancing with the clock. */
    private void playlist(HttpExchange ex, String name) throws IOException {
        // Nine seconds after start gives sequence 2, listing seg2 to seg4; each reload moves the
        // window with the clock.
        long seq = (System.currentTimeMillis() - startMillis) / (SEGMENT_SECONDS * 1000L);
        StringBuilder m3u = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
        for (long n = seq; n < seq + 3; n++) {
            m3u.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n{base}").append(name).append("/seg").append(n).append(".ts\n");
        }
        send(ex, 200, "application/vnd.apple.mpegurl", m3u.toString());
    }

    /** TS_PACKETS transport-stream packets of 188 bytes (sync 0x47, PID 0x100, filler payload). */
    private void segment(HttpExchange ex) throws IOException {
        byte[] ts = new byte[188 * TS_PACKETS];
        for (int p = 0; p < TS_PACKETS; p++) {
            int o = p * 188;
            ts[o] = 0x47;
            // Only the first packet sets the extra 0x40 bit here; the fourth byte's low four bits
            // count packets modulo 16, so packet 17 gives 0x11; content never depends on the
            // segment number.
            ts[o + 1] = (byte) (p == 0 ? 0x41 : 0x01);
            ts[o + 2] = 0x00;
            ts[o + 3] = (byte) (0x10 | (p & 0x0F));
            Arrays.fill(ts, o + 4, o + 188, (byte) 0xFF);
        }
        sendBytes(ex, 200, "video/mp2t", ts);
    }

    // ---- socket.io ----

    private void join(SocketIOClient client, MultiTypeArgs args) {
        // Recorded even when the rid is unknown.
        String rid = args.get(0);
        joins.add(rid);
        // Leaves every named room so the client follows one station at a time; the unnamed room is
        // kept.
        for (String room : client.getAllRooms()) {
            if (!room.isEmpty()) {
                client.leaveRoom(room);
            }
        }
        client.joinRoom(rid);
        // The newcomer gets the current song at once, and only itself, without waiting for the
        // next tick.
        String np = nowPlaying(rid);
        if (np != null) {
            client.sendEvent("now_playing", np);
        }
    }

    private String nowPlaying(String rid) {
        ObjectNode song = currentSongJson(rid);
        if (song == null) {
            return null;
        }
        ObjectNode msg = mapper.createObjectNode();
        msg.set("now_playing", song);
        return withBase(msg).toString();
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        // Daemon threads let the JVM exit even when stop is never called.
        t.setDaemon(true);
        return t;
    }

    private static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }
}
