/*
 * Holds the app-wide station catalog, the station and stream server being played, and three
 * derived views: ordered, liked and search results. Each view is rebuilt from radioStationList by
 * the filter and order methods, which all sort with one comparator that reads orderState.
 * Now-playing data from NetworkManager is written onto matching stations in all four lists, and
 * then every registered ListUpdated delegate is notified. Likes, start counters, the rating flag
 * and the default radio are stored in the "likedRadios" preferences. Per-station server choices
 * are stored as JSON in the "settings" preferences, but only when billing allows the restricted
 * area and the station quality setting is on.
 */
package hu.welvirel.onlineradioapplication.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import hu.welvirel.onlineradioapplication.activity.SettingsActivity;
import hu.welvirel.onlineradioapplication.model.ActualProgram;
import hu.welvirel.onlineradioapplication.model.ListState;
import hu.welvirel.onlineradioapplication.model.OrderState;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.model.RadioStreamPair;
import hu.welvirel.onlineradioapplication.model.StreamServer;
import hu.welvirel.onlineradioapplication.service.MyGoogleBilling;
import hu.welvirel.onlineradioapplication.util.Callback;

import java.lang.reflect.Type;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton scope means every injection point shares these lists and the current playback state.
 */
@EBean(scope = EBean.Scope.Singleton)
public class RadioManager {

    /**
     * Replaced by setContext. Preferences opened in init stay bound to the context they were
     * opened with.
     */
    @RootContext
    Context context;
    @Bean
    NetworkManager networkManager;
    private boolean rated;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Callback that updateStatus fires after it has applied a full now-playing update.
     */
    public interface ListUpdated {
        public void actualProgramChanged();
    }


    private StreamServer actualServer;
    private RadioStation actualStation;
    private OrderState orderState = OrderState.DEFAULT;
    /**
     * Set by setActualStation to the station it replaces, including when the new station is null.
     */
    private RadioStation prevStation;
    private List<RadioStation> radioStationList = new ArrayList<>();
    private List<RadioStation> orderedRadioStationList = new ArrayList<>();
    private List<RadioStation> orderedLikedRadioStationList = new ArrayList<>();
    private List<RadioStation> orderedSearchRadioStationList = new ArrayList<>();
    /**
     * Reset to true every time a station is chosen through setActualStation.
     */
    private boolean canConnect = true;
    private SharedPreferences preferences;
    private SharedPreferences settingsPreferences;
    private Map<String, Integer> appVersionStarts;
    private long starts = 0;
    private long startsCurrentApp = 0;

    private Handler handler;

    private List<ListUpdated> delegates = new ArrayList<>();

    /**
     * Listeners are kept in insertion order, and adding the same listener twice makes it fire
     * twice per update.
     */
    public void addDelegate(ListUpdated delegate) {
        delegates.add(delegate);
    }

    /**
     * Runs once, after context and networkManager are injected, so both can be used here. Because
     * the bean is a singleton, each run of init counts as one start.
     */
    @AfterInject
    public void init() {
        handler = new Handler();
        // The "likedRadios" file holds the likes, start counters, rating flag and default radio.
        // The "settings" file holds the quality option and the saved servers.
        preferences = context.getSharedPreferences("likedRadios", Context.MODE_MULTI_PROCESS);
        settingsPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        starts = preferences.getLong("starts", 0);
        startsCurrentApp = preferences.getLong("starts1320", 0);
        rated = preferences.getBoolean("rate", false);
        // Adds one to the values just loaded and writes them back, so the first run stores 1 for
        // both counters.
        increaseStarts();
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo != null) {
            networkInfo.isConnectedOrConnecting();
        }
    }

    /**
     * Asynchronous. The work happens when NetworkManager calls handle with a map from station id
     * to fields, from which "type" is parsed as an integer and "title" is taken as a string.
     */
    public void updateStatus() {
        networkManager.getNowPlaying(new Callback<Map<String, Map<String, Object>>>() {
            @Override
            public void handle(Map<String, Map<String, Object>> nowPlaying) {

                try {

                    // The filter methods copy references from radioStationList, so one station
                    // object can sit in several lists, and setActProgram then reaches it through
                    // each of them.
                    for (Map.Entry<String, Map<String, Object>> entry : nowPlaying.entrySet()) {
                        if (radioStationList == null) {
                            return;
                        }
                        for (RadioStation element : radioStationList) {
                            if (element.getRid().equals(entry.getKey())) {
                                element.setActProgram(new ActualProgram(Integer.valueOf(entry.getValue().get("type").toString()), String.valueOf(entry.getValue().get("title"))));
                                radioStationList.set(radioStationList.indexOf(element), element);
                            }
                        }
                        for (RadioStation element : orderedLikedRadioStationList) {
                            if (element.getRid().equals(entry.getKey())) {
                                element.setActProgram(new ActualProgram(Integer.valueOf(entry.getValue().get("type").toString()), String.valueOf(entry.getValue().get("title"))));
                                orderedLikedRadioStationList.set(orderedLikedRadioStationList.indexOf(element), element);
                            }
                        }
                        for (RadioStation element : orderedRadioStationList) {
                            if (element.getRid().equals(entry.getKey())) {
                                element.setActProgram(new ActualProgram(Integer.valueOf(entry.getValue().get("type").toString()), String.valueOf(entry.getValue().get("title"))));
                                orderedRadioStationList.set(orderedRadioStationList.indexOf(element), element);
                            }
                        }
                        for (RadioStation element : orderedSearchRadioStationList) {
                            if (element.getRid().equals(entry.getKey())) {
                                element.setActProgram(new ActualProgram(Integer.valueOf(entry.getValue().get("type").toString()), String.valueOf(entry.getValue().get("title"))));
                                orderedSearchRadioStationList.set(orderedSearchRadioStationList.indexOf(element), element);
                            }
                        }
                    }

                    for(ListUpdated delegate : delegates) {
                        delegate.actualProgramChanged();
                    }

                } catch (Exception e) {
                    networkManager.sendLogToAdmin(e, "radioStationList: " + orderedLikedRadioStationList);
                }

            }
        });
    }

    // Orders stations according to the current orderState
    private Comparator comparator = new Comparator<RadioStation>() {
        @Override
        public int compare(RadioStation o1, RadioStation o2) {
            // Collections.sort is stable, so DEFAULT, which returns 0 for every pair, leaves the
            // source order unchanged.
            switch (orderState) {
                // POP_ASC places stations with more listeners first; POP_DESC places stations with
                // fewer first. Equal counts keep the list's order.
                case POP_ASC:
                    return Integer.compare(o2.getR_listen(), o1.getR_listen());
                case POP_DESC:
                    return Integer.compare(o1.getR_listen(), o2.getR_listen());
                case LETTER_ASC:
                    // Case is ignored, so "abc FM" and "ABC fm" compare equal and keep their
                    // relative order.
                    return o1.getR_name().compareToIgnoreCase(o2.getR_name());
                case LETTER_DESC:
                    return o2.getR_name().compareToIgnoreCase(o1.getR_name());
                case DEFAULT:
                default:
                    return 0;
            }
        }
    };

    //Order a radio stations
    public void orderRadioStations(OrderState newOrderState) {
        orderState = newOrderState;
        filterLikedStations();
        orderedRadioStationList.clear();
        orderedRadioStationList.addAll(radioStationList);
        Collections.sort(orderedRadioStationList, comparator);
    }

    //Filter Liked Stations
    public void filterLikedStations() {
        orderedLikedRadioStationList.clear();
        for (RadioStation station : radioStationList) {
            if (getLikedStations().contains(station.getRid())) {
                orderedLikedRadioStationList.add(station);
            }
        }
        Collections.sort(orderedLikedRadioStationList, comparator);
    }

    //Filter Search station list
    public void filterSearchStations(String query) {
        orderedSearchRadioStationList.clear();
        for (RadioStation station : radioStationList) {
            if (Normalizer.normalize(station.getR_name().toLowerCase().trim(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").contains(Normalizer.normalize(query.toLowerCase().trim(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""))) {
                orderedSearchRadioStationList.add(station);
            }
        }
        Collections.sort(orderedSearchRadioStationList, comparator);
    }

    //Search a RadioStation
    public RadioStation searchRadioStation(String query) {
        for (RadioStation station : radioStationList) {
            if (Normalizer.normalize(station.getR_name().toLowerCase().trim(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").contains(Normalizer.normalize(query.toLowerCase().trim(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""))) {
                return station;
            }
        }
        return null;
    }

    public StreamServer getActualServer() {
        return actualServer;
    }

    //setActualServer for selected radio
    public void setActualServer(StreamServer actualServer) {
        this.actualServer = actualServer;
        if (MyGoogleBilling.getInstance().allowRestrictedArea() && settingsPreferences.getBoolean(SettingsActivity.SETTINGS_STATION_QUALITY_KEY, false))
            updateServerSelection(getActualStation().getRid(), actualServer.getRsu_id());
    }

    public void setDefaultServer(RadioStation actualStation) {
        // The saved server is used only when both conditions hold. In every other case the
        // station's first server is chosen, so the station needs at least one server.
        setActualServer(MyGoogleBilling.getInstance().allowRestrictedArea() ? settingsPreferences.getBoolean(SettingsActivity.SETTINGS_STATION_QUALITY_KEY, false) ? getSavedStationForRadio(actualStation) : actualStation.getServers().get(0) : actualStation.getServers().get(0));
    }

    //Get the saved server for the selected radio, or its first server
    private StreamServer getSavedStationForRadio(RadioStation actualStation) {
        // Falls back to the first server when nothing is saved, when no pair exists for this
        // station, or when the saved server id is no longer in the station's server list.
        String json = settingsPreferences.getString("savedStations", null);
        if (json != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<RadioStreamPair>>() {
            }.getType();
            List<RadioStreamPair> stationList = gson.fromJson(json, type);

            for (RadioStreamPair pair : stationList) {
                if (pair.getRsId().equals(actualStation.getRid())) {
                    for (StreamServer server : actualStation.getServers()) {
                        if (server.getRsu_id().equals(pair.getRsUId())) {
                            return server;
                        }
                    }
                }
            }
        }

        return actualStation.getServers().get(0);
    }

    /**
     * Add the selected server stream to the preference translation list
     *
     * @param radio  The ID of the radio
     * @param server The id of the server
     */
    private void updateServerSelection(String radio, String server) {
        // Read-modify-write of the whole JSON list. apply() stores the result asynchronously.
        Gson gson = new Gson();
        String json = settingsPreferences.getString("savedStations", null);
        Type type = new TypeToken<ArrayList<RadioStreamPair>>() {
        }.getType();
        List<RadioStreamPair> stationList = null;
        if (json != null)
            stationList = gson.fromJson(json, type);
        else
            stationList = new ArrayList<RadioStreamPair>();
        boolean found = false;
        // Every pair with this radio id is updated. A new pair is appended only when none matched,
        // so a station normally has a single entry.
        for (RadioStreamPair pair : stationList) {
            if (pair.getRsId().equals(radio)) {
                found = true;
                pair.setRsUId(server);
            }
        }
        if (!found)
            stationList.add(new RadioStreamPair(radio, server));

        settingsPreferences.edit().putString("savedStations", gson.toJson(stationList)).apply();
    }

    /**
     * Get the actual server for recording
     *
     * @return The actual selected server if its not an M3u8 stream.
     * Or if it is an M3u8 stream then the first server that is not.
     */
    public StreamServer getRecActualServer() {
        // Requires a current server. If every server of the station is an .m3u8 stream, the
        // current one is returned unchanged.
        StreamServer server = getActualServer();
        if (server.getRsu_url().indexOf(".m3u8") > -1) { //Not suitable for recording
            for (StreamServer oServer : getActualStation().getServers()) { //Find the first server that is suitable for recording
                if (oServer.getRsu_url().indexOf(".m3u8") == -1) {
                    server = oServer;
                    break;
                }
            }
        }
        return server;
    }

    /**
     * Set the next server as the preferred one
     *
     * @return the new server
     */
    public StreamServer setNextServerAndReturn() {
        // Steps through the servers in a circle. With 3 servers and the current one at index 2,
        // the index becomes 3 and wraps to 0. indexOf returns -1 for a server not in the list,
        // which also yields index 0.
        int actIndex = getActualStation().getServers().indexOf(getActualServer()) + 1;
        if (actIndex >= getActualStation().getServers().size())
            actIndex = 0;
        StreamServer newServer = getActualStation().getServers().get(actIndex);
        // Going through setActualServer means the new choice is saved when the quality conditions
        // hold.
        setActualServer(newServer);
        return newServer;
    }

    public List<RadioStation> getRadioStationList() {
        return radioStationList;
    }

    /**
     * Replaces the catalog reference only. The derived views stay as they were until the order and
     * filter methods run again.
     */
    public void setRadioStationList(List<RadioStation> radioStationList) {
        this.radioStationList = radioStationList;
    }

    public List<RadioStation> getOrderedRadioStationList() {
        return orderedRadioStationList;
    }

    /**
     * The filter and order methods clear and refill whatever list object is installed by these
     * setters.
     */
    public void setOrderedRadioStationList(List<RadioStation> orderedRadioStationList) {
        this.orderedRadioStationList = orderedRadioStationList;
    }

    public List<RadioStation> getOrderedLikedRadioStationList() {
        return orderedLikedRadioStationList;
    }

    public void setOrderedLikedRadioStationList(List<RadioStation> orderedLikedRadioStationList) {
        this.orderedLikedRadioStationList = orderedLikedRadioStationList;
    }

    public List<RadioStation> getOrderedSearchRadioStationList() {
        return orderedSearchRadioStationList;
    }

    public void setOrderedSearchRadioStationList(List<RadioStation> orderedSearchRadioStationList) {
        this.orderedSearchRadioStationList = orderedSearchRadioStationList;
    }

    //Set actual played Station
    public void setActualStation(RadioStation actualStation) {
        setCanConnect(true);
        prevStation = this.actualStation;
        this.actualStation = actualStation;
        // Clearing the station (null, as on exit) clears the server too.
        if (actualStation == null) {
            actualServer = null;
            return;
        }
        setDefaultServer(actualStation);
    }

    //Get actual Selected Station
    public RadioStation getActualStation() {
        return actualStation;
    }

    //Get the previous or next station relative to the actual one
    public RadioStation getPrevNextStation(Integer next) {
        return getPrevNextStation(next, null);
    }

    /**
     * Liked or search results are used only when requested and non-empty. Otherwise the ordered
     * list is used, or the raw catalog if that is empty too. The chosen list must hold at least
     * one station.
     */
    public RadioStation getPrevNextStation(Integer next, ListState radiolist) {
        int actualIndex = 0;

        List<RadioStation> stationList;

        if (radiolist == ListState.LIKE && orderedLikedRadioStationList.size() > 0) {
            stationList = orderedLikedRadioStationList;
        } else if (radiolist == ListState.SEARCH && orderedSearchRadioStationList.size() > 0) {
            stationList = orderedSearchRadioStationList;
        } else if (orderedRadioStationList.size() > 0) {
            stationList = orderedRadioStationList;
        } else {
            stationList = radioStationList;
        }

        int listSize = stationList.size();

        // With no actual station the index stays 0, so next gives the second station and previous
        // gives the last. A station that is not in the list leaves the index at listSize, which
        // the reset below turns into 0.
        for (RadioStation radioStation : stationList) {
            if (actualStation == null) {
                actualIndex = 0;
                break;
            }
            if (radioStation.getRid().equals(actualStation.getRid())) {
                break;
            }
            actualIndex++;
        }
        // Actual station not in the list: start from the first one
        if (actualIndex >= listSize) {
            actualIndex = 0;
        }

        // Any next value of zero or less steps backward. A null next fails on unboxing.
        if (next > 0) {
            actualIndex++;
        } else {
            actualIndex--;
        }

        // Wraps at both ends. With 3 stations, stepping back from index 0 gives -1, which becomes
        // 2, and stepping forward from index 2 gives 3, which becomes 0.
        if (actualIndex < 0) {
            actualIndex = listSize - 1;
        } else if (actualIndex + 1 > listSize) {
            actualIndex = 0;
        }

        return stationList.get(actualIndex);

    }

    //getPrevious Station
    public RadioStation getPrevStation() {
        return prevStation;
    }

    // Get Station by RID
    public RadioStation getStationByID(String id) {
        // Same lookup as getStationByRadioId, but without the null check on the catalog.
        for (RadioStation radio : radioStationList) {
            if (radio.getRid().equals(id)) {
                return radio;
            }
        }
        return null;
    }

    // Get Station by Urlname
    public RadioStation getStationByUrlName(String name) {
        if (radioStationList == null) {
            return null;
        }
        // Only the argument is trimmed. Stored url names are compared exactly, and case matters.
        name = name.trim();
        for (RadioStation radio : radioStationList) {
            if (radio.getR_urlname().equals(name)) {
                return radio;
            }
        }
        return null;
    }

    // Get Station by RID
    public RadioStation getStationByRadioId(String radioId) {
        if (radioStationList == null) {
            return null;
        }
        for (RadioStation radio : radioStationList) {
            if (radio.getRid().equals(radioId)) {
                return radio;
            }
        }
        return null;
    }

    /**
     * Toggles the like: a liked id is removed and any other id is added.
     * orderedLikedRadioStationList is not rebuilt here, so callers need filterLikedStations to
     * refresh it.
     */
    public void likeActionStation(RadioStation station) {
        if (station == null) {
            return;
        }
        // Works on a copy, because the set returned by getStringSet must not be modified in place.
        Set<String> stringSet = new HashSet<>(getLikedStations());
        if (stringSet.contains(station.getRid())) {
            stringSet.remove(station.getRid());
        } else {
            stringSet.add(station.getRid());
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("LIKED_STATIONS", stringSet);
        editor.apply();
    }

    //Get liked Stations
    public Set<String> getLikedStations() {
        // Returns an empty set when nothing has been liked yet.
        return preferences.getStringSet("LIKED_STATIONS", new HashSet<>());
    }

    public void getLikedStations2() {
    }


    /**
     * Returns false when no station is being played.
     */
    public Boolean isLikedStation() {
        if (getActualStation() == null) {
            return false;
        }
        return getLikedStations().contains(getActualStation().getRid());
    }

    public boolean isCanConnect() {
        return canConnect;
    }

    public void setCanConnect(boolean canConnect) {
        this.canConnect = canConnect;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check
        // if we are connected
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public long getStarts() {
        return starts;
    }

    public long getStartsCurrentApp() {
        return startsCurrentApp;
    }

    /**
     * Overwrites only the overall counter. startsCurrentApp keeps its value.
     */
    public void setStarts(long starts) {
        this.starts = starts;
        preferences.edit().putLong("starts", starts).apply();
    }

    /**
     * Each counter is saved under its own preference key, and both go up by one per call.
     */
    public void increaseStarts() {
        this.starts++;
        preferences.edit().putLong("starts", this.starts).apply();
        this.startsCurrentApp++;
        preferences.edit().putLong("starts1320", this.startsCurrentApp).apply();
    }

    public boolean isRated() {
        return rated;
    }

    /**
     * Cached in the rated field and also saved, so init restores it on the next start.
     */
    public void setRated(boolean rated) {
        this.rated = rated;
        preferences.edit().putBoolean("rate", rated).apply();
    }

    public void setDefaultRadio(String rid) {
        preferences.edit().putString("defaultRadio", rid).apply();
    }

    public String getDefaultRadio() {
        // Returns null until setDefaultRadio has stored an id.
        return preferences.getString("defaultRadio", null);
    }

}
