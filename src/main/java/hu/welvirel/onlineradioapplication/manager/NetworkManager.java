/*
 * Singleton client for the radio backend. Each fetch method builds an OkHttp request, usually a
 * form POST carrying a key from Util.generateApiKey. It runs the request synchronously with
 * execute(), parses the JSON body through JSONParser and passes the result to a Callback, so
 * callers must stay off the main thread. Most failures are caught and reach the callback as an
 * empty list, an empty map or null. Two responses are stored in the app files dir: the station
 * list as .data, read back by the cache methods, and the dictionary as .dictionary, read by
 * getLocalized. init must run first, because it sets BASE_URL and REFERER and fetches the
 * dictionary.
 */
package hu.welvirel.onlineradioapplication.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import hu.welvirel.onlineradioapplication.model.AppConfig;
import hu.welvirel.onlineradioapplication.model.DictionaryData;
import hu.welvirel.onlineradioapplication.model.LyricsResponse;
import hu.welvirel.onlineradioapplication.model.NotificationPopup;
import hu.welvirel.onlineradioapplication.model.PodcastDetails;
import hu.welvirel.onlineradioapplication.model.RadioProgram;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.model.RadioStationResponse;
import hu.welvirel.onlineradioapplication.model.ShazamData;
import hu.welvirel.onlineradioapplication.model.ShazamResponse;
import hu.welvirel.onlineradioapplication.model.SongDetails;
import hu.welvirel.onlineradioapplication.model.StreamServer;
import hu.welvirel.onlineradioapplication.model.WebcamData;
import hu.welvirel.onlineradioapplication.service.MyLog;
import hu.welvirel.onlineradioapplication.util.Callback;
import hu.welvirel.onlineradioapplication.util.Callback2;
import hu.welvirel.onlineradioapplication.util.JSONParser;
import hu.welvirel.onlineradioapplication.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class NetworkManager {

    /**
     * Comes from the radio.server system property, with a default. Song, program and webcam URLs
     * are built directly on this value; the other endpoints go under BASE_URL.
     */
    public static final String SERVER = System.getProperty("radio.server", "https://streamhub.example");

    protected static NetworkManager instance;
    @RootContext
    Context context;
    /**
     * SERVER plus API_PATH. It stays null until init runs, so any method that uses it before then
     * builds a broken URL.
     */
    private String BASE_URL;
    private final String RADIO_STATIONS = "/get-radios";
    private final String RADIO_SONG = "/get-song";
    private final String RADIO_PROGRAM = "/get-radio-program-guide";
    private final String RADIO_PODCAST = "/get-podcasts";
    private final String RADIO_SONG_LIST = "/get-radio-list-songs";
    private final String DICTIONARY = "/get-dictionary";
    private final String LYRICS = "/my-lyrics";
    private final String SHAZAM = "/my-shazam";
    private final String WEBCAM = "/get-webcam";
    private final String EMAIL = "/send-email";
    private final String API_PATH = "/radio-api";

    /**
     * A single client, built in the constructor, is shared by every request.
     */
    private OkHttpClient client;

    /**
     * The key read from each dictionary entry in getLocalized.
     */
    private static final String LANG = "de";

    public static String BASE_PATH;
    public static String REFERER;

    String pattern = "yyyy-MM-dd";
    /**
     * Formats dates as yyyy-MM-dd in the device's default timezone. songs, getPodcasts and
     * getPrograms share this one instance.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

    Map<String, Map> getSongsCache = new HashMap<>();

    private SharedPreferences sharedPreferences;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Order matters here. The URLs and REFERER are set before the dictionary fetch, because the
     * fetch needs BASE_URL. The fetch runs synchronously inside injection.
     */
    @AfterInject
    protected void init() {

        Log.e("K", "K " + SERVER + ", de_AT");


        sharedPreferences = context.getSharedPreferences("radio.sheredprefs", Context.MODE_MULTI_PROCESS);

        BASE_URL = SERVER + API_PATH;
        REFERER = SERVER;
        // The scheme is removed and every dot in the rest of SERVER becomes an underscore. The
        // scheme has no dots, so the two replacements can run in either order.
        BASE_PATH = SERVER.replace(".", "_").replace("https://", "");

        // The result is ignored; the call only refreshes the saved .dictionary file.
        loadDataFromNetwork(new Callback<Boolean>() {
            @Override
            public void handle(Boolean isOk) {

            }
        });

    }

    /**
     * Lazy singleton. An instance created here gets no injection, so it has no context until
     * setContext is called, and BASE_URL stays unset unless init runs.
     */
    public static NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }

        return instance;
    }

    public NetworkManager() {
        // Zeitlimit für Verbindungsaufbau, Schreibtimeout u. Lesetimeout definieren
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }


    public void getRadioStations(final Callback2<List<RadioStation>, List<NotificationPopup>> callback) {
        getRadioStations(callback, false);
    }


    /**
     * Returns the cached list when asked to. Otherwise it posts to the server, saves and returns a
     * non-empty answer, and falls back to the cache on an empty answer or any exception.
     */
    public void getRadioStations(final Callback2<List<RadioStation>, List<NotificationPopup>> callback, Boolean getFromCache) {

        try {

            if (getFromCache) {
                getRadioStationsFromCache(callback);
                return;
            }

            // hourly timestamp in Budapest time
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd_HH");
            // Fixing the zone to Budapest keeps the hour value independent of the device's zone.
            timeFormat.setTimeZone(TimeZone.getTimeZone("Europe/Budapest"));
            Date date = new Date();

            String url = BASE_URL + RADIO_STATIONS;
            FormBody.Builder formBody = new FormBody.Builder().add("ver", "andr1320");
            formBody.add("sec-key", Util.generateApiKey());
            // A value in yyyy-MM-dd_HH form, so it changes once an hour.
            formBody.add("time", timeFormat.format(date));


            Request request = createRequestAuthHeaders(new Request.Builder())
                    .url(url)
                    .post(formBody.build())
                    .build();


            Response res = client.newCall(request).execute();
            String bodyJSON = res.body().string();

            RadioStationResponse fromJson = new JSONParser().readValue(bodyJSON, RadioStationResponse.class);

            // An empty radio list from the server is not passed on; control drops to the cache
            // read below.
            if (!fromJson.getRadios().isEmpty()) {

                List<NotificationPopup> notipopups = new ArrayList<>();

                if (!fromJson.getNotipopups().isEmpty()) {
                    notipopups = fromJson.getNotipopups();
                }

                // The raw body is written to files dir + "/.data" before the callback runs, so the
                // cache parses exactly what the network returned.
                saveFile(new ByteArrayInputStream(bodyJSON.getBytes(StandardCharsets.UTF_8)), this.context.getFilesDir().getAbsolutePath() + "/.data");
                callback.handle(fromJson.getRadios(), notipopups);
                return;
            }

            getRadioStationsFromCache(callback);


        } catch (Exception err) {
            // Network errors, parse errors and a null radio list all end up here and are served
            // from the cache.
            getRadioStationsFromCache(callback);
        }
    }

    /**
     * Popups are never replayed from the cache; the callback always receives an empty popup list.
     * If the file is missing, readFile returns "", and a null parse result gives an empty station
     * list.
     */
    public void getRadioStationsFromCache(Callback2<List<RadioStation>, List<NotificationPopup>> callback) {
        String radios = readFile(".data");
        RadioStationResponse fromJson = new JSONParser().readValue(radios, RadioStationResponse.class);

        List<NotificationPopup> notipopups = new ArrayList<>();

        if (fromJson != null) {
            callback.handle(fromJson.getRadios(), notipopups);
        } else {
            callback.handle(Collections.<RadioStation>emptyList(), notipopups);
        }

    }


    /**
     * Reads the same .data file as the station cache and returns only its app config part.
     */
    public AppConfig getAppConfigFromCache() {
        String radios = readFile(".data");
        RadioStationResponse fromJson = new JSONParser().readValue(radios, RadioStationResponse.class);
        return fromJson.getAppconfig();
    }


    public void songs(final RadioStation radioStation, final StreamServer server, final Callback<List<SongDetails>> callback) {
        songs(radioStation, server, null, null, callback);
    }


    /**
     * With no date, it GETs the station's current songs. With a date, it POSTs rid, hash and the
     * yyyy-MM-dd date. Every failure ends in an empty list.
     */
    public void songs(final RadioStation radioStation, final StreamServer server, Date date, String rs_id, final Callback<List<SongDetails>> callback) {

        MyLog.addMessage("GET SONGS!");

        try {

            // A station id or r_yvideo of "0" short-circuits to an empty list. A non-numeric value
            // makes parseInt throw, which the catch also turns into an empty list.
            if (radioStation == null || Integer.parseInt(radioStation.getSt_id()) == 0 || Integer.parseInt(radioStation.getR_yvideo()) == 0 || server == null) {
                callback.handle(Collections.<SongDetails>emptyList());
                return;
            }

            String hash = server.getRsu_hash();
            String url = SERVER + RADIO_SONG;
            Request request = null;

            if (date == null) {
                // The hash segment is appended only when the hash is non-empty. For example,
                // urlname "x" with hash "" gives /get-song/x, and with hash "h" gives
                // /get-song/x/h.
                url = SERVER + RADIO_SONG + "/" + radioStation.getR_urlname() + (!hash.equals("") ? "/" + hash : "");
                request = createRequestAuthHeaders(new Request.Builder()).url(url).get().build();
            } else {

                SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy/MM/dd");
                Date dateNow = new Date();

                FormBody.Builder formBody = new FormBody.Builder().add("rid", radioStation.getRid()).add("hash", hash).add("date", simpleDateFormat.format(date));

                // rs_id must be non-null whenever a date is given; a null ends in the catch with
                // an empty list.
                if (!rs_id.equals("")) {
                    formBody.add("rs_id", rs_id);
                } else if (dateFormat1.format(dateNow).equals(dateFormat1.format(date))) {
                    url = SERVER + RADIO_SONG + "/" + radioStation.getR_urlname() + (!hash.equals("") ? "/" + hash : "");
                }

                request = createRequestAuthHeaders(new Request.Builder()).url(url).post(formBody.build()).build();

            }

            Response res = client.newCall(request).execute();
            String jsonInput = res.body().string();

            SongDetails songs[] = new JSONParser().readValue(jsonInput, SongDetails[].class);

            // Each non-empty result is copied into a LinkedList, so the callback can modify it.
            if (songs.length > 0) {
                List<SongDetails> results = new LinkedList<>(Arrays.asList(songs));
                callback.handle(results);
            } else {
                callback.handle(Collections.<SongDetails>emptyList());
            }

        } catch (Exception err) {
            Log.e("KL", "Not isset currentSong function!", err);
            callback.handle(Collections.<SongDetails>emptyList());
        }


    }


    public void getPodcasts(RadioStation radioStation, Date date, String podcastName, final Callback<List<PodcastDetails>> callback) {
        try {

            // A station whose archive flag is not 1 goes straight to the catch and gets an empty
            // list.
            if (radioStation.getArchiveOn() != 1) {
                throw new Exception("Not isset currentSong function!");
            }

            String url = BASE_URL + RADIO_PODCAST;


            Request request = null;

            FormBody.Builder formBody = new FormBody.Builder().add("rid", radioStation.getRid());
            formBody.add("sec-key", Util.generateApiKey());

            if (date != null) {
                formBody.add("date", simpleDateFormat.format(date));
            }

            if (podcastName != null) {
                // The podcast name is sent as the "to" field.
                formBody.add("to", podcastName);
            }

            request = createRequestAuthHeaders(new Request.Builder()).url(url).post(formBody.build()).build();

            Response res = client.newCall(request).execute();
            String jsonInput = res.body().string();


            PodcastDetails allPodcastDetails[] = new JSONParser().readValue(jsonInput, PodcastDetails[].class);

            if (allPodcastDetails != null && allPodcastDetails.length > 0) {
                // The station keeps its own copy of the list, separate from the one passed to the
                // callback.
                radioStation.setPodcasts(new LinkedList<>(Arrays.asList(allPodcastDetails)));

                List<PodcastDetails> results = new LinkedList<>(Arrays.asList(allPodcastDetails));
                callback.handle(results);
            } else {
                callback.handle(Collections.<PodcastDetails>emptyList());
            }

        } catch (Exception err) {
            Log.e("K", "Podcast getter ERR: ", err);
            callback.handle(Collections.<PodcastDetails>emptyList());
        }
    }


    /**
     * Sends a GET under SERVER, not BASE_URL. The request is built outside the try, so a null
     * station throws to the caller instead of reaching the callback.
     */
    public void getWebcam(RadioStation radioStation, final Callback<WebcamData> callback) {
        String url = SERVER + WEBCAM + "/" + radioStation.getR_urlname();

        Request request = createRequestAuthHeaders(new Request.Builder()).url(url).get().build();

        try {

            Response res = client.newCall(request).execute();

            WebcamData webcamData = new JSONParser().readValue(res.body().string(), WebcamData.class);
            callback.handle(webcamData);
        } catch (Exception err) {
            callback.handle(null);
        }

    }


    /**
     * POSTs the song id as "rsid". Whatever the parser returns is passed on, and any exception
     * gives null.
     */
    public void getLyrics(final String rs_id, final Callback<LyricsResponse> callback) {
        String url = BASE_URL + LYRICS;
        FormBody.Builder formBody = new FormBody.Builder().add("sec-key", Util.generateApiKey()).add("rsid", rs_id);
        Request request = createRequestAuthHeaders(new Request.Builder()).url(url).post(formBody.build()).build();

        try {
            Response res = client.newCall(request).execute();
            String json = res.body().string();
            callback.handle(new JSONParser().readValue(json, LyricsResponse.class));
        } catch (Exception err) {
            callback.handle(null);
        }
    }


    public void getShazam(final RadioStation radioStation, final StreamServer server, final Callback<ShazamData> callback) {
        String url = BASE_URL + SHAZAM;
        FormBody.Builder formBody = new FormBody.Builder().add("sec-key", Util.generateApiKey()).add("rid", radioStation.getRid()).add("rsu_id", server.getRsu_id());
        Request request = createRequestAuthHeaders(new Request.Builder()).url(url).post(formBody.build()).build();

        try {
            Response res = client.newCall(request).execute();
            ShazamResponse shazamResponse = new JSONParser().readValue(res.body().string(), ShazamResponse.class);
            // Only status 1 counts as a hit; any other status, or a failure, gives null.
            if (shazamResponse.getStatus() == 1) {
                callback.handle(shazamResponse.getData());
            } else {
                callback.handle(null);
            }
        } catch (Exception err) {
            callback.handle(null);
        }

    }

    /**
     * GETs a map keyed by string and passes it on. An empty body or empty map gives an empty map.
     * Only IOException is caught here.
     */
    public void getNowPlaying(final Callback<Map<String, Map<String, Object>>> callback) {
        try {
            String url = BASE_URL + RADIO_SONG_LIST;
            Request request = createRequestAuthHeaders(new Request.Builder()).url(url).get().build();
            Response res = client.newCall(request).execute();
            String json = res.body().string();

            if (json == null || json.equals("")) {
                callback.handle(Collections.<String, Map<String, Object>>emptyMap());
                return;
            }

            // Parsed as a raw Map, so the nested value types depend on what JSONParser produces.
            Map<String, Map<String, Object>> result = new JSONParser().readValue(json, Map.class);

            if (result != null && result.size() > 0) {
                callback.handle(result);
            } else {
                callback.handle(Collections.<String, Map<String, Object>>emptyMap());
            }

        } catch (IOException exception) {
            callback.handle(Collections.<String, Map<String, Object>>emptyMap());
        }

    }


    public void getPrograms(RadioStation radioStation, Date date, final Callback<List<RadioProgram>> callback) {

        try {

            // type is "0" when the station's settings hold a program guide and "1" otherwise. date
            // must be non-null; a null throws in format and ends in an empty list.
            FormBody.Builder formBody = new FormBody.Builder().add("rid", radioStation.getRid())
                    .add("date", simpleDateFormat.format(date))
                    .add("type", radioStation.getSettings().getProgram_guide() != null ? "0" : "1");

            String url = SERVER + RADIO_PROGRAM;
            Request request = createRequestAuthHeaders(new Request.Builder()).url(url).post(formBody.build()).build();

            Response res = client.newCall(request).execute();
            String json = res.body().string();

            if (json == null || json.equals("")) {
                callback.handle(Collections.<RadioProgram>emptyList());
                return;
            }

            RadioProgram[] radioPrograms = new JSONParser().readValue(json, RadioProgram[].class);

            if (radioPrograms.length > 0) {
                List<RadioProgram> results = new LinkedList<>(Arrays.asList(radioPrograms));
                callback.handle(results);
            } else {
                callback.handle(Collections.<RadioProgram>emptyList());
            }
        } catch (Exception err) {
            callback.handle(Collections.<RadioProgram>emptyList());
        }

    }


    /**
     * Adds these headers to every request except the dictionary fetch and the media header probe.
     * REFERER is set by init, so init must run first.
     */
    private Request.Builder createRequestAuthHeaders(Request.Builder builder) {
        builder.addHeader("Referer", REFERER);
        builder.addHeader("x-requested-with", "XMLHttpRequest");
        builder.addHeader("Cookie", "s=1");
        return builder;
    }


    public void sendEmail(String msg) {
        sendEmail(msg, new Callback<Boolean>() {
            @Override
            public void handle(Boolean object) {

            }
        });
    }


    /**
     * The callback always receives null, on success or failure, so it signals completion only.
     * try-with-resources closes the response.
     */
    public void sendEmail(String msg, final Callback<Boolean> callback) {

        String url = BASE_URL + EMAIL;

        FormBody.Builder formBody = new FormBody.Builder().add("subject", "app subject: Andorid|de_AT|normal|1320").add("sec-key", Util.generateApiKey()).add("ver", "andr1320").add("msg", msg);

        Request request = createRequestAuthHeaders(new Request.Builder()).url(url).post(formBody.build()).build();
        try (Response res = client.newCall(request).execute()) {
            callback.handle(null);
            Log.e("E", "EMAIL: " + res);
        } catch (Exception err) {
            Log.e("VERSION", "error", err);
            callback.handle(null);
        }

    }

    public void sendLogToAdmin(Exception lastException) {
        sendLogToAdmin(lastException, "");
    }

    /**
     * Builds and sends the report on a new thread and returns at once. Errors on that thread are
     * only logged.
     */
    public void sendLogToAdmin(final Exception lastException, final String extraMsg) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    String url = BASE_URL + EMAIL;
                    // The message holds the subject line and extraMsg, then the stack trace when
                    // an exception is given, separated by CRLF.
                    String msg = "app subject: Andorid|de_AT|normal|1320" + "\r\n" + "extraMsg ->" + extraMsg + "\r\n";
                    if (lastException != null) {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        lastException.printStackTrace(pw);

                        msg += sw.toString();
                    }

                    Log.e("K", "NM MANAGER: " + msg);

                    FormBody.Builder formBody = new FormBody.Builder().add("subject", "APP ERR").add("sec-key", Util.generateApiKey()).add("isDebug", String.valueOf(false)).add("ver", "andr1320").add("msg", msg);

                    Request request = createRequestAuthHeaders(new Request.Builder()).url(url).post(formBody.build()).build();
                    try {
                        Response res = client.newCall(request).execute();
                        Log.e("K", "sendLogToAdmin Response - " + res.body().string());
                    } catch (Exception err) {
                        Log.e("VERSION", "error" + err.toString());
                    }

                } catch (Exception err) {
                    Log.e("sendLogToAdmin ERR", err.toString());
                }
            }
        });
        t.start();

    }


    /**
     * This request carries no auth headers. A successful body is written to files dir +
     * "/.dictionary".
     */
    public void loadDataFromNetwork(final Callback<Boolean> callback) {
        String url = BASE_URL + DICTIONARY;
        FormBody.Builder formBody = new FormBody.Builder().add("sec-key", Util.generateApiKey());
        Request request = new Request.Builder().url(url).post(formBody.build()).build();

        try (Response res = client.newCall(request).execute()) {
            // An error answer keeps the dictionary saved before.
            if (res.isSuccessful()) saveFile(new ByteArrayInputStream(res.body().string().getBytes(StandardCharsets.UTF_8)), this.context.getFilesDir().getAbsolutePath() + "/.dictionary");
            // The callback receives null either way and only marks completion.
            callback.handle(null);
        } catch (Exception err) {
            Log.d("VERSION", "error", err);
            callback.handle(null);
        }

    }


    public String getLocalized(String templateId) {
        return getLocalized(templateId, null);
    }


    /**
     * Reads and parses .dictionary on every call, then looks up the template id and then LANG. If
     * any step is missing or throws, the template id itself is returned.
     */
    public String getLocalized(String templateId, Map<String, String> variables) {

        String dictionaryJson = readFile(".dictionary");
        DictionaryData fromJson = new JSONParser().readValue(dictionaryJson, DictionaryData.class);

        try {
            String message = fromJson.getDictionary().get(templateId).get(LANG).toString();
            if (variables != null) {
                for (Map.Entry<String, String> entry : variables.entrySet()) {
                    // Plain literal replacement, applied in the map's iteration order. For
                    // example, variables {"{n}" → "3"} turn "x {n}" into "x 3".
                    message = message.replace(entry.getKey(), entry.getValue());
                }
            }
            return message;
        } catch (Exception err) {
            return templateId;
        }
    }


    //Helper
    public String readFile(String file) {
        // Returns "" when the file is missing. On a read error it returns whatever was read before
        // the error. Each line is followed by '\n'.
        StringBuilder text = new StringBuilder();

        try {

            // absolute paths are used as given, plain names resolve inside the app's files dir
            String path = (file.indexOf("/.") > -1) ? file : this.context.getFilesDir().getAbsolutePath() + "/" + file;

            // ".data" contains no "/.", so it becomes files dir + "/.data". The full paths written
            // by saveFile contain "/.", so they would be used unchanged.
            File file_read = new File(path);
            if (!file_read.exists()) {
                return "";
            }

            BufferedReader br = new BufferedReader(new FileReader(file_read));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (Exception e) {
            Log.e("K", "READ FILE FAIL! (" + file + "), C: " + this.context + ", " + e.toString());
        }
        return text.toString();
    }

    /**
     * Overwrites filePath by copying the stream in 2048-byte chunks until read returns -1. Errors
     * are only printed.
     */
    public void saveFile(InputStream is, String filePath) {
        try {
            File file = new File(filePath);
            byte data[] = new byte[2048];
            int count = 0;
            FileOutputStream output = new FileOutputStream(file);
            BufferedOutputStream bufferOutput = new BufferedOutputStream(output);

            while ((count = is.read(data, 0, data.length)) != -1) {
                bufferOutput.write(data, 0, count);
            }

            bufferOutput.flush();
            bufferOutput.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A bare GET with no extra headers. The callback runs only on success, so on failure the
     * caller never hears back. The response is closed after the callback, so only its headers can
     * be used.
     */
    public void getMediaMetaDataHeader(String url, Callback<Headers> callback) {
        Request request = new Request.Builder().url(url).get().build();

        try (Response res = client.newCall(request).execute()) {
            callback.handle(res.headers());

        } catch (Exception err) {
            Log.e("k", "ERR: ", err);
        }

    }

    /**
     * Converts the int address from the Wi-Fi connection info to a dotted string.
     */
    public String getIpAddress() {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
    }
}
