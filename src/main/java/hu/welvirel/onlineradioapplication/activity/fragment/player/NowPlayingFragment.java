package hu.welvirel.onlineradioapplication.activity.fragment.player;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener;
import com.azoft.carousellayoutmanager.CenterScrollListener;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.exoplayer2.RenderersFactory;
import com.huawei.hms.ads.banner.BannerView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.RadioApplication;
import hu.welvirel.onlineradioapplication.activity.AlarmActivity_;
import hu.welvirel.onlineradioapplication.activity.MainActivity;
import hu.welvirel.onlineradioapplication.activity.TimerActivity_;
import hu.welvirel.onlineradioapplication.activity.VolumeActivity_;
import hu.welvirel.onlineradioapplication.activity.fragment.RadioPlayerFragment;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.model.LyricsResponse;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.model.ShazamData;
import hu.welvirel.onlineradioapplication.model.SongDetails;
import hu.welvirel.onlineradioapplication.model.StreamServer;
import hu.welvirel.onlineradioapplication.service.AdFactory;
import hu.welvirel.onlineradioapplication.service.AdmobHelper;
import hu.welvirel.onlineradioapplication.service.CCastService;
import hu.welvirel.onlineradioapplication.service.DialogBoxService;
import hu.welvirel.onlineradioapplication.service.KillableRunnable;
import hu.welvirel.onlineradioapplication.service.MyGoogleBilling;
import hu.welvirel.onlineradioapplication.service.MyLog;
import hu.welvirel.onlineradioapplication.service.RecordService;
import hu.welvirel.onlineradioapplication.service.RecordTracker;
import hu.welvirel.onlineradioapplication.util.Callback;
import hu.welvirel.onlineradioapplication.util.SpinnerAdapter;
import hu.welvirel.onlineradioapplication.util.Util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@EFragment(R.layout.fragment_nowplaying)
public class NowPlayingFragment extends PlayerBaseFragment {
    @ViewById(R.id.playPauseButton)
    ImageButton playPauseButton;
    @ViewById(R.id.controller_layout)
    LinearLayout controllerLayout;
    @ViewById(R.id.buttonsLayout)
    LinearLayout buttonsLayout;
    @ViewById(R.id.selected_server_item)
    TextView selectedServerName;
    @ViewById(R.id.serverItemContainer)
    RelativeLayout serverItemContainer;
    @ViewById(R.id.songtitle)
    TextView songTitle;
    @ViewById(R.id.recordButton)
    ImageView recordButton;
    @ViewById(R.id.spin_kit)
    SpinKitView spinKitView;
    @ViewById(R.id.containerView)
    LinearLayout containerLayout;
    @ViewById(R.id.server_selector_container)
    LinearLayout serverSelectorContainer;
    @ViewById(R.id.playSettingsButton)
    ImageButton partPlayerSetting;
    @ViewById(R.id.album_cover_list)
    RecyclerView albumArtList;
    @ViewById(R.id.adLayoutHW)
    BannerView adLayoutHW;
    @ViewById(R.id.adLayoutAD)
    LinearLayout adLayoutAD;
    @ViewById(R.id.noAdsButton)
    ImageButton noAdsButton;
    @ViewById(R.id.adButton)
    ImageButton adButton;
    @ViewById(R.id.boritoButton)
    ImageButton boritoButton;
    @ViewById(R.id.mainRadioLayout)
    RelativeLayout albumArtLayout;
    @ViewById(R.id.song_recyclerView)
    RecyclerView recyclerView;
    @ViewById(R.id.album_cover_container)
    View albumContainer;

    int selectorHeightLimit = 190;
    /**
     * Server-list adapter created in initServerSelector; the second state delegate in init
     * dereferences it, so initServerSelector must run before those delegates are registered.
     */
    private NowPlayingServerListAdapter mAdapter;
    @Bean
    public FirebaseManager firebaseManager;
    @Bean
    public RadioManager radioManager;


    @Bean
    PlayerManager playerManager;
    @Bean
    NetworkManager networkManager;

    /**
     * Stream address last resolved by playPauseRecord; it keeps its previous value when no actual
     * server is set at toggle time.
     */
    private String cUrl;
    /**
     * Tracker taken from the application on each toggle, so the start and stop toggles reach the
     * same download.
     */
    private RecordTracker recordTracker;
    private Spinner spinner;

    HorizontalSongListAdapter songListAdapter;
    SongListClickedListener songListClickedListener;
    /**
     * Guards against a second recognition or lyrics request while one is pending; boxed, and set
     * to false in the constructor so unboxing in the checks never meets null.
     */
    private Boolean shazamRunning;
    private Boolean lyricsRunning;
    private String lastSongRsid = "";
    private String recordingTarget;

    /**
     * Orientation captured in onCreateView before the views are built.
     */
    int lastOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * True shows the ad banner and hides the cover; false shows the album-art carousel.
     * updateViews reads it to decide whether to fetch the song history.
     */
    private boolean isAdSelected = true;
    /**
     * Epoch seconds of the last ad refresh; the initial 0 makes the first updateViews with a
     * station refresh at once.
     */
    private long lastAdRefresh = 0L;

    /**
     * Only the two guard flags and the recording target are set here; views and beans arrive later
     * through injection.
     */
    public NowPlayingFragment(){
        this.shazamRunning = false;
        this.lyricsRunning = false;
        this.recordingTarget = "";
    }

    /**
     * Station type 1 marks podcast playback, and a press there returns to the live stream instead
     * of toggling. Otherwise playing or buffering counts as active, so a press during buffering
     * stops playback rather than starting it. Manager failures are reported, and the fade and
     * analytics still run.
     */
    @Click(R.id.playPauseButton)
    public void playTogglePressed() {
        RadioStation actualStation = radioManager.getActualStation();
        try {
            if (actualStation != null && actualStation.getStationType() == 1) {
                reloadRadioStreamAfterPodcast(true);
            } else {
                if (playerManager.getCurrentState() != null && (playerManager.getCurrentState().getState() == PlaybackStateCompat.STATE_PLAYING || playerManager.getCurrentState().getState() == PlaybackStateCompat.STATE_BUFFERING)) {
                    playerManager.close();
                } else {
                    playerManager.play();
                }
            }
        } catch (Exception e){
            networkManager.sendLogToAdmin(e);
        }

        if(playPauseButton == null) return;
        // Fades out over 200 ms, swaps the icon while it is invisible, then fades in; the icon
        // follows the player state at that moment, not the branch taken above.
        playPauseButton.animate()
                .alpha(0f)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        setBigPlayButtonImage();

                        playPauseButton.animate()
                                .alpha(1f)
                                .setDuration(200)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                    }
                                });
                    }
                });
        // The play/pause event is logged only when a station is known, because its id and name
        // fill the bundle.
        if(actualStation != null) {
            Bundle bundle = new Bundle();
            bundle.putString("station_id", actualStation.getRid());
            bundle.putString("station_name", actualStation.getR_name());
            firebaseManager.logEvent("station_play_pause", bundle);
        }
    }

    /**
     * Leaves podcast mode for the actual station: marks the current podcast entry in the podcast
     * list with status 1, switches the station to live (type 0, index -1) and, when clearPodcast
     * is true, asks the media session to play the media id "clearPodcast". Nothing happens without
     * a station or outside podcast mode.
     */
    public void reloadRadioStreamAfterPodcast(Boolean clearPodcast) {
        RadioStation actualStation = radioManager.getActualStation();
        if (actualStation != null && actualStation.getStationType()==1){
            ((MainActivity) playerManager.getActivity()).getPlayerFragment().getPodcastListFragment().setPausePlayPodcastStatus(actualStation.getActPodcastIndex(), 1);
            // Reset only after the podcast list update, which still needs the old podcast index.
            actualStation.setStationType(0);
            actualStation.setActPodcastIndex(-1);
            if (clearPodcast) getActivity().getMediaController().getTransportControls().playFromMediaId("clearPodcast", null);
        }
    }

    /**
     * Uses the same test as playTogglePressed: podcast mode shows play; otherwise pause while
     * playing or buffering, play for any other or missing state.
     */
    public void setBigPlayButtonImage() {
        try {
            RadioStation actualStation = radioManager.getActualStation();
            if (actualStation != null && actualStation.getStationType() == 1) {
                playPauseButton.setImageResource(R.drawable.play);
            } else {
                if (playerManager.getCurrentState() != null && (playerManager.getCurrentState().getState() == PlaybackStateCompat.STATE_PLAYING || playerManager.getCurrentState().getState() == PlaybackStateCompat.STATE_BUFFERING)) {
                    playPauseButton.setImageResource(R.drawable.pause);
                } else {
                    playPauseButton.setImageResource(R.drawable.play);
                }
            }
        } catch (Exception e) {
            networkManager.sendLogToAdmin(e);
        }
    }

    /**
     * Analytics follow next(); with no actual station, getRid throws after next() has run, and the
     * exception is reported instead of being thrown.
     */
    @Click(R.id.nextButton)
    public void nextPressed() {
        try {
            playerManager.next();
            Bundle bundle = new Bundle();
            bundle.putString("station_id", radioManager.getActualStation().getRid());
            bundle.putString("station_name", radioManager.getActualStation().getR_name());
            firebaseManager.logEvent("next_pressed", bundle);
        } catch (Exception e) {
            networkManager.sendLogToAdmin(e);
        }
    }

    /**
     * Mirrors nextPressed with prev() and its own event name.
     */
    @Click(R.id.previousButton)
    public void prevPressed() {
        try {
            playerManager.prev();
            Bundle bundle = new Bundle();
            bundle.putString("station_id", radioManager.getActualStation().getRid());
            bundle.putString("station_name", radioManager.getActualStation().getR_name());
            firebaseManager.logEvent("prev_pressed", bundle);
        } catch (Exception e) {
            networkManager.sendLogToAdmin(e);
        }
    }

    /**
     * Subscribers start the lookup, and everyone else gets the payment layer titled with the
     * lyrics label. The event is logged in both cases, with station fields only when a station
     * exists.
     */
    @Click(R.id.lyricsButton)
    public void lyricsPressed() {
        RadioStation actualStation = radioManager.getActualStation();
        Bundle bundle = new Bundle();
        if(actualStation != null) {
            bundle.putString("station_id", actualStation.getRid());
            bundle.putString("station_name", actualStation.getR_name());
        }

        if(MyGoogleBilling.getInstance().allowRestrictedArea()) {
            startLyricsProcess();
            bundle.putString("is_subscribed", "1");
        } else {
            MyGoogleBilling.getInstance().openPaymantLayer(getActivity(), networkManager.getLocalized("app-lyrics-title"));
            bundle.putString("is_subscribed", "0");
        }
        firebaseManager.logEvent("lyrics_pressed", bundle);
    }

    /**
     * lyricsRunning blocks overlapping lookups until processLyricsResp clears it; the cover stays
     * hidden and the spinner shown in between.
     */
    protected void startLyricsProcess() {
        if (lyricsRunning) return;
        lyricsRunning = true;
        containerLayout.findViewById(R.id.album_cover_container).setVisibility(View.GONE);
        spinKitView.setVisibility(View.VISIBLE);
        // Only a song of the history has an id to look up; without one the cover comes back.
        if(songListAdapter.getCurrentSong() != null && songListAdapter.getCurrentSong().getRs_id() != null) {
            // The network reply goes straight to processLyricsResp, which handles the null case
            // too.
            networkManager.getLyrics(songListAdapter.getCurrentSong().getRs_id(), response -> processLyricsResp(response));
        } else {
            processLyricsResp(null);
        }
    }

    /**
     * Opens the drop-down of the spinner set up in initSettingsMenu, so the settings list acts as
     * this button's menu.
     */
    @Click(R.id.playSettingsButton)
    public void partPlayerSettingsPressed(){
        spinner.performClick();
    }

    /**
     * Builds five entries, four localized actions with icons plus a blank fifth with icon 0 that
     * serves as the resting selection. The spinner is found through the activity, not this
     * fragment's view.
     */
    protected void initSettingsMenu() {
        final String[] spinnerTitles = new String[] {
                networkManager.getLocalized("app-volume-settings"),
                networkManager.getLocalized("app-alarm-title"),
                networkManager.getLocalized("app-timer-title"),
                networkManager.getLocalized("app-lyrics-title")," " };
        final int[] icons = new int[]{
                R.drawable.ic_volume_up_solid,
                R.drawable.ebreszto,
                R.drawable.idozito,
                R.drawable.lyrics_btn, 0 };
        spinner = getActivity().findViewById(R.id.player_settings_list);
        final SpinnerAdapter spinnerArrayAdapter = new SpinnerAdapter(getActivity().getApplicationContext(),spinnerTitles,icons,R.color.white);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        spinner.setAdapter(spinnerArrayAdapter);
        // Parks the selection at position getCount(), which onItemSelected ignores, so this reset
        // never launches an action, and choosing a real entry is always a change of selection.
        spinner.setSelection(spinnerArrayAdapter.getCount(),false);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                if (spinnerArrayAdapter.getCount() == position) {
                    return;
                }

                Bundle bundle = new Bundle();

                // The chosen title is matched against a fresh localization of each key; an entry
                // that matches none only logs the click.
                if (spinnerTitles[position].equals(networkManager.getLocalized("app-volume-settings"))) {
                    Intent intent = new Intent(getActivity(), VolumeActivity_.class);
                    startActivity(intent);
                } else if (spinnerTitles[position].equals(networkManager.getLocalized("app-alarm-title"))) {
                    Intent intent = new Intent(getActivity(), AlarmActivity_.class);
                    // The alarm screen is the only one started for a result, under
                    // RadioPlayerFragment.ALARM_ACTIVITY_CODE.
                    startActivityForResult(intent, RadioPlayerFragment.ALARM_ACTIVITY_CODE);
                } else if (spinnerTitles[position].equals(networkManager.getLocalized("app-timer-title"))){
                    Intent intent = new Intent(getActivity(), TimerActivity_.class);
                    getActivity().startActivity(intent);
                } else if (spinnerTitles[position].equals(networkManager.getLocalized("app-lyrics-title"))){
                    lyricsPressed();
                }

                // Nothing is put in the bundle; only the event name records the click.
                firebaseManager.logEvent("player_settings_menu_click", bundle);

                // Parks the selection again so the next choice, even of the same entry, fires the
                // listener.
                spinner.setSelection(spinnerArrayAdapter.getCount(),false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * A null result skips the dialog but still restores the cover and clears lyricsRunning. The
     * work is posted with runOnUiThread; when the activity is gone nothing runs and lyricsRunning
     * keeps its value.
     */
    @UiThread
    protected void processLyricsResp(LyricsResponse result) {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result != null) {
                        // The dialog title is the song text shown on screen, and the body is the
                        // lyrics text from the response.
                        DialogBoxService.getInstance().showNoAutoCloseDialog(getActivity(), songTitle.getText().toString(), result.getTxt(), networkManager.getLocalized("app-ok"), 0, null, null);
                    }
                    spinKitView.setVisibility(View.GONE);
                    containerLayout.findViewById(R.id.album_cover_container).setVisibility(View.VISIBLE);
                    lyricsRunning = false;
                }
            });
    }

    /**
     * Returns without logging when no station is set; otherwise it is gated like lyricsPressed.
     */
    @Click(R.id.shazamButton)
    public void shazamPressed() {
        RadioStation actualStation = radioManager.getActualStation();
        if (actualStation == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("station_id", actualStation.getRid());
        bundle.putString("station_name", actualStation.getR_name());

        if(MyGoogleBilling.getInstance().allowRestrictedArea()) {
            startShazamProcess();
            bundle.putString("is_subscribed", "1");
        } else {
            MyGoogleBilling.getInstance().openPaymantLayer(getActivity(), networkManager.getLocalized("app-shazam-title"));
            bundle.putString("is_subscribed", "0");
        }
        firebaseManager.logEvent("shazam_pressed", bundle);
    }

    /**
     * When the station's r_yvideo is "1", the user first confirms the current song title: OK sends
     * the request, Cancel clears shazamRunning. For any other value the request goes out at once.
     */
    protected void startShazamProcess() {
        if (shazamRunning) return;
        shazamRunning = true;

        if (radioManager.getActualStation().getR_yvideo().equals("1")) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(networkManager.getLocalized("app-shazam-title"));
            Map<String, String> data = new HashMap<>();
            data.put("{actSong}", songTitle.getText().toString());
            alertDialog.setMessage(networkManager.getLocalized("app-shazam-dialog-txt", data));
            alertDialog.setPositiveButton(networkManager.getLocalized("app-ok"), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    getSongDetailsWithShazam();
                    dialog.dismiss();
                }
            });
            alertDialog.setNegativeButton(networkManager.getLocalized("app-cancel"), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    shazamRunning = false;
                }
            });
            alertDialog.show();
        } else {
            getSongDetailsWithShazam();
        }
    }

    /**
     * Hides the cover, shows the spinner, then asks networkManager to recognize the song on the
     * actual station and server. The callback runs on the UI thread, restores the cover, shows
     * "artist - title" or the localized failure text, and clears shazamRunning either way.
     */
    protected void getSongDetailsWithShazam() {
        containerLayout.findViewById(R.id.album_cover_container).setVisibility(View.GONE);
        spinKitView.setVisibility(View.VISIBLE);

        networkManager.getShazam(radioManager.getActualStation(), radioManager.getActualServer(), new Callback<ShazamData>() {
            @Override
            public void handle(final ShazamData result) {
                if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        spinKitView.setVisibility(View.GONE);
                        containerLayout.findViewById(R.id.album_cover_container).setVisibility(View.VISIBLE);

                        if (result != null) {
                            SongDetails details = new SongDetails();
                            details.setRs_artist(result.getArtist());
                            details.setRs_track(result.getTitle());
                            details.setITunesImageUrl(result.getItunes());
                            details.setYTImageUrl(result.getYoutube());
                            details.setImageUrl(radioManager.getActualStation().getSettings().getPlay_250_250());
                            Toast.makeText(getActivity(), result.getArtist() + " - " + result.getTitle(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), networkManager.getLocalized("app-shazam-fail"), Toast.LENGTH_LONG).show();
                        }
                        shazamRunning = false;
                    }
                });
            }
        });
    }

    /**
     * Checks in order: non-subscribers get the payment layer; a running recording while the
     * converter is busy gets a notice; otherwise the confirmation dialog is built. is_subscribed
     * is set only in the first and last paths, and each path logs exactly once.
     */
    @Click(R.id.recordButton)
    public void recordPressed() {
        RadioStation actualStation = radioManager.getActualStation();
        if(actualStation == null) return;

        Bundle bundle = new Bundle();
        bundle.putString("station_id", actualStation.getRid());
        bundle.putString("station_name", actualStation.getR_name());

        if(!MyGoogleBilling.getInstance().allowRestrictedArea()) {
            MyGoogleBilling.getInstance().openPaymantLayer(getActivity(), networkManager.getLocalized("app-rec_title"));
            bundle.putString("is_subscribed", "0");
            firebaseManager.logEvent("record_pressed", bundle);
            return;
        } else if(playerManager.isRecording() && RecordService.CONVERTER_RUNNING) {
            firebaseManager.logEvent("record_pressed", bundle);
            DialogBoxService.getInstance().showDialog(getActivity(), networkManager.getLocalized("app-attention"), networkManager.getLocalized("app-record-cstart"), networkManager.getLocalized("app-ok"), 0, null);
            return;
        } else bundle.putString("is_subscribed", "1");
        firebaseManager.logEvent("record_pressed", bundle);

        // Below Android 10 the recording needs storage permission. The request is asynchronous, so
        // the dialog opens without waiting for the answer.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) requestPermission(getActivity());

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(networkManager.getLocalized(playerManager.isRecording() ? "app-rec_stop_title" : "app-rec_title"));
        alertDialog.setMessage(playerManager.isRecording() ? networkManager.getLocalized("app-rec_stop_message") : (networkManager.getLocalized("app-rec-start-copyright") + "\r\n\r\n" + networkManager.getLocalized("app-rec_message")));
        alertDialog.setPositiveButton(networkManager.getLocalized("app-ok"), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which)
            {
                // Start path: the extension is detected from the record stream address on a
                // separate thread, while the file name, the pulse and the download toggle proceed
                // on the main thread.
                if(!playerManager.isRecording()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String cUrl = radioManager.getRecActualServer().getRsu_url();
                            RecordService.ACT_REC_FILE_EXT = RecordService.detectStreamType(cUrl);
                        }
                    }).start();

                    // The file name is the station's url name, an underscore and a timestamp in
                    // the yy-MM-dd HH_mm_ss pattern; stopRecording rebuilds the path from it and
                    // the extension.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH_mm_ss");
                    RecordService.ACT_REC_FILE_NAME = radioManager.getActualStation().getR_urlname() + "_" + dateFormat.format(new Date());

                    // Scales between 1.0 and 1.2 each second with no repeat limit; it is stored in
                    // the button's tag so stopRecording can find it and cancel it.
                    ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(recordButton,
                            PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                            PropertyValuesHolder.ofFloat("scaleY", 1.2f));
                    scaleDown.setDuration(1000);

                    scaleDown.setRepeatCount(ObjectAnimator.INFINITE);
                    scaleDown.setRepeatMode(ObjectAnimator.REVERSE);

                    scaleDown.start();
                    recordButton.setTag(scaleDown);

                    // The recording flag is set only after the download toggle succeeds. On
                    // failure the recording is stopped at once with the recorder error, which
                    // switches the toggle off again, ends the pulse and clears the flag.
                    try {
                        playPauseRecord(true);
                        playerManager.setRecording(true);
                    } catch (Exception e) {
                        playerManager.setRecording(true);
                        stopRecording(networkManager.getLocalized("app-recorder-error"));
                    }
                } else {
                    // The stop path only switches the download off; clearing isRecording, the
                    // pulse and the end dialog come from stopRecording.
                    playPauseRecord(false);
                }
                dialog.dismiss();
            }
        }).setNegativeButton(networkManager.getLocalized("app-cancel"), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        if(!playerManager.isRecording()) {
            alertDialog.setNeutralButton(networkManager.getLocalized("app-rec-info-btn"), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://euipo.europa.eu/ohimportal/de/web/observatory/faqs-on-copyright-de#8"));
                    startActivity(intent);
                }
            });
        }

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Acts only while recording. The flag is cleared first, so a repeated call returns at once. It
     * then switches the download off, cancels the pulse and animates back to normal size. If the
     * tag holds no animator it returns before the dialog and the log upload.
     */
    public void stopRecording(String activatedMessage) {
        if (playerManager.isRecording()) {
            playerManager.setRecording(false);

            playPauseRecord(false);
            recordButton.clearAnimation();
            ObjectAnimator scaleDown = (ObjectAnimator) recordButton.getTag();
            if(scaleDown == null) return;
            scaleDown.cancel();

            scaleDown = ObjectAnimator.ofPropertyValuesHolder(recordButton,
                    PropertyValuesHolder.ofFloat("scaleX", 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f));
            scaleDown.setDuration(1000);

            scaleDown.start();

            // Built from the same static name and extension as in recordPressed; it goes only to
            // the log, while the dialog shows the message passed in.
            final String sourceRecFilePath = RadioApplication.DOWNLOAD_DIRECTORY + "/" + RecordService.ACT_REC_FILE_NAME + "." + RecordService.ACT_REC_FILE_EXT;

            MyLog.addMessage(sourceRecFilePath);
            String message;

            // The recorder error text is shown on its own; any other argument, such as the
            // readable path from stopRecording(), gets the localized end-of-recording text in
            // front.
            if (networkManager.getLocalized("app-recorder-error").equals(activatedMessage)) {
                message = activatedMessage;
            } else {
                message = networkManager.getLocalized("app-record-cend") + " " + activatedMessage;
            }

            DialogBoxService.getInstance().showDialog(getActivity(), networkManager.getLocalized("app-attention"), message, networkManager.getLocalized("app-ok"), 0, null);
            MyLog.addMessage(activatedMessage);
            // Uploads the log buffer, which now holds the file path and the message just added.
            networkManager.sendLogToAdmin(null, MyLog.getBuffer(true));
        }
    }

    /**
     * Stops with the readable download folder and file name as the message, e.g. folder/name.mp3
     * when the detected extension is mp3.
     */
    public void stopRecording() {
        stopRecording(String.format("%s/%s", RadioApplication.DOWNLOAD_DIRECTORY_READABLE, RecordService.ACT_REC_FILE_NAME + "." + RecordService.ACT_REC_FILE_EXT));
    }

    /**
     * Publishes the activity and network manager on RecordService before each toggle. With open
     * true the tracker starts the download and with false it stops it. The stream address is
     * re-read only when an actual server exists.
     */
    public void playPauseRecord(Boolean open) {
        RecordService.mainActivity = (MainActivity) getActivity();
        RecordService.networkManager = networkManager;
        if (radioManager.getActualServer() != null) {
            cUrl = radioManager.getRecActualServer().getRsu_url();

            // Some stations are recorded from a direct stream address instead of the https host
            if (cUrl.contains("radio-zu") || cUrl.contains("romantic-fm")) {
                // Replaces the https host prefix with the value of the radio.record.server system
                // property, falling back to a fixed default when the property is unset.
                cUrl = cUrl.replace("https://rdstrm.com", System.getProperty("radio.record.server", "http://203.0.113.10:8000"));
            }
        }

        RadioApplication application = (RadioApplication) getActivity().getApplication();
        RenderersFactory renderersFactory = application.buildRenderersFactory(false);

        recordTracker = application.getRecordTracker();
        // The tracker gets the stream address, the mp3 type, a renderers factory built by the
        // application and the open flag, which picks start or stop.
        recordTracker.toggleDownload("Some Radio", Uri.parse(cUrl), "mp3", renderersFactory, open);
    }

    /**
     * Pending delayed stop; kept so that a new error replaces it rather than queuing a second
     * stop.
     */
    KillableRunnable errorHTimer;

    /**
     * A burst of errors ends in one stop, two seconds after the latest error. kill() is what
     * cancels the earlier runnable, because removeCallbacks on this new Handler only matches
     * messages that it posted itself.
     */
    public void handleRecordError() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Handler timer_handler = new Handler();

                if (errorHTimer != null)
                {
                    errorHTimer.kill();
                    timer_handler.removeCallbacks(errorHTimer);
                }

                errorHTimer = new KillableRunnable(){
                    @Override
                    public void doWork() {
                        stopRecording(networkManager.getLocalized("app-recorder-error"));
                    }
                };
                // Stop the recording two seconds after the error
                timer_handler.postDelayed(errorHTimer, 2000);
            }
        });
    }

    /**
     * Request code the activity's permission callback receives for the storage request.
     */
    public static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Asks only when the permission is missing; the dialog result goes to the activity, not back
     * here.
     */
    private void requestPermission(Activity a) {
        int permission = ContextCompat.checkSelfPermission(a, WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    a,
                    new String[]{WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE
            );
        }
    }

    /**
     * Forwards to the player fragment with true; a failed cast or missing fragment is reported
     * instead of being thrown.
     */
    @Click(R.id.songtitle)
    public void songTitlePressed(){
        try {
            ((MainActivity) getActivity()).getPlayerFragment().songButtonClicked(true);
        } catch (Exception e) {
            networkManager.sendLogToAdmin(e);
        }
    }

    public boolean getIsAdSelected() {
        return isAdSelected;
    }

    @UiThread
    @Click(R.id.adButton)
    public void adButtonPressed() {
        adButtonPressed(false);
    }

    /**
     * Switches to ad mode: ad icon white, cover icon dimmed, banner shown, cover hidden. It then
     * sends the nowplaying.adbtn.press broadcast and logs only when a station exists.
     */
    @UiThread
    public void adButtonPressed(Boolean animated) {
        isAdSelected = true;
        boritoButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.unselectedColor));
        adButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white));
        setAdLayoutVisibility(View.VISIBLE);
        albumContainer.setVisibility(View.GONE);
        if (radioManager.getActualStation() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("station_id", radioManager.getActualStation().getRid());
            bundle.putString("station_name", radioManager.getActualStation().getR_name());
            firebaseManager.logEvent("ads_pressed", bundle);
        }
        refreshMediaSession();
    }

    @UiThread
    @Click(R.id.boritoButton)
    public void boritoButtonPressed() {
        boritoButtonPressed(false);
    }

    /**
     * Cover mode also reloads the history, since the carousel has to be filled before it shows.
     */
    @UiThread
    public void boritoButtonPressed(Boolean animated) {
        isAdSelected = false;
        adButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.unselectedColor));
        boritoButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white));
        setAdLayoutVisibility(View.GONE);
        albumContainer.setVisibility(View.VISIBLE);
        if (radioManager.getActualStation() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("station_id", radioManager.getActualStation().getRid());
            bundle.putString("station_name", radioManager.getActualStation().getR_name());
            firebaseManager.logEvent("albumart_pressed", bundle);
        }
        refreshMediaSession();
        updateSongList();
    }

    /**
     * An action-only broadcast with no extras; whoever listens learns from the action alone that
     * the mode changed.
     */
    private void refreshMediaSession() {
        Intent broadcast = new Intent();
        broadcast.setAction("nowplaying.adbtn.press");
        getActivity().sendBroadcast(broadcast);
    }

    /**
     * Opens the payment layer titled with the remove-ads label and logs a click event.
     */
    @UiThread
    @Click(R.id.noAdsButton)
    public void noAdsButtonPressed() {
        Log.e("K", "noAdsButtonPressed");
        MyGoogleBilling.getInstance().openPaymantLayer(getActivity(), networkManager.getLocalized("app-remove-ads"));
        firebaseManager.logEvent("noAdsButton", "click");
    }

    /**
     * Records the orientation before the superclass inflates the layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        lastOrientation = getActivity().getResources().getConfiguration().orientation;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Runs after injection. Non-subscribers load ads, see the no-ads button if extra ads are
     * allowed, and start in ad mode. Subscribers lose the ad/cover buttons, and the cover layout
     * fills its parent with a 10 px top margin.
     */
    @AfterViews
    public void init() {
        if (!MyGoogleBilling.getInstance().allowRestrictedArea()) {
            MyLog.addMessage("Reklám refresh!");
            try {
                AdFactory.getInstance(getActivity()).showMainRadioAds(getActivity());
            } catch (Exception e) {
                android.util.Log.e("K", e.toString());
            }

            if(AdmobHelper.getInstance().allowExtraAds(getActivity())) noAdsButton.setVisibility(View.VISIBLE);
            isAdSelected = true;
        } else {
            isAdSelected = false;
            buttonsLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, 10, 0, 0);
            albumArtLayout.setLayoutParams(lp);
        }

        // The menu, carousel and server list must exist before the delegates and updateViews below
        // use spinner, songListAdapter and mAdapter.
        initSettingsMenu();
        initSongListRecyclerView();

        spinKitView.setVisibility(View.GONE);
        initServerSelector();

        // The content runs vertically in portrait and horizontally in any other orientation.
        if(containerLayout != null) {
            final int orientation = getActivity().getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                containerLayout.setOrientation(LinearLayout.VERTICAL);
            } else {
                containerLayout.setOrientation(LinearLayout.HORIZONTAL);

            }
        }

        playerManager.addDelegate(new PlayerManager.StateUpdate() {
            @Override
            public void actualStateUpdated(PlaybackStateCompat state) {
                if (playPauseButton != null) setBigPlayButtonImage();
            }
        });

        // Rebinds the server list on every state change; indexOf gives -1 when the actual server
        // is not in the station's list.
        playerManager.addDelegate(new PlayerManager.StateUpdate() {
            @Override
            public void actualStateUpdated(PlaybackStateCompat state) {
                if (radioManager.getActualStation() != null) {
                    mAdapter.setActRadioStation(radioManager.getActualStation());
                    List<StreamServer> servers = radioManager.getActualStation().getServers();
                    mAdapter.setDataset(servers);
                    mAdapter.setSelectedItem(radioManager.getActualStation().getServers().indexOf(radioManager.getActualServer()));
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        updateViews();

        try {
            // Cast button setup failures are swallowed so the rest of the screen still works.
            CCastService.getInstance().initCastButton(getActivity(), getActivity().findViewById(R.id.castButton));
        } catch (Exception e) { }
    }

    /**
     * The carousel scrolls horizontally, and its second argument makes it circular. When an item
     * settles in the center, its song text becomes the title, so scrolling and the title stay in
     * sync.
     */
    void initSongListRecyclerView() {
        songListAdapter = new HorizontalSongListAdapter();
        songListAdapter.setListener(() -> {
            if (songListClickedListener != null) {
                songListClickedListener.onSongListClicked();
            }
        });

        final CarouselLayoutManager carouselLayoutManager = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL, true);
        carouselLayoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
        carouselLayoutManager.addOnItemSelectionListener((adapterPosition) -> {
            songTitle.setText(songListAdapter.getSongAt(adapterPosition));
        });
        recyclerView.setHasFixedSize(true);
        albumArtList.setLayoutManager(carouselLayoutManager);
        albumArtList.setAdapter(songListAdapter);

        // Snaps the nearest item to the center after each scroll, which triggers the selection
        // listener above.
        albumArtList.addOnScrollListener(new CenterScrollListener());
    }

    /**
     * Hands the server list to the activity's sliding panel so it scrolls inside the panel instead
     * of dragging it.
     */
    public void setScrollableList() {
        ((MainActivity)getActivity()).getSlidingUpPanelLayout().setScrollableView(recyclerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }


    /**
     * Button colors are refreshed first; the rest needs a station. Ads reload when the last
     * refresh is more than 120 s old. Cover mode fetches the history, and ad mode shows the
     * current song as text.
     */
    @Override
    public void updateViews() {
        refreshAdsCoverBtnStatus();
        if (radioManager != null && radioManager.getActualStation() != null) {
            // Worked case: with t = 1000 and lastAdRefresh = 900, 900 < 880 is false, so there is
            // no refresh until t passes 1020.
            long t= System.currentTimeMillis()/1000L;
            // Refresh the ads at most every two minutes
            if(lastAdRefresh<t-120L) {
                lastAdRefresh = t;
                if(!MyGoogleBilling.getInstance().allowRestrictedArea()) {
                    AdFactory.getInstance(getActivity()).showMainRadioAds(getActivity());
                }
            }
            initServerSelectorView(true);
            if(!getIsAdSelected()) updateSongs();
            else {
                // Shows "artist - track", or the artist alone when the track is null or empty;
                // without details the station placeholder is used.
                SongDetails songDetails = playerManager.getSongDetails();
                if (songDetails != null) {
                    songTitle.setText(songDetails.getTrack() != null && !songDetails.getTrack().equals("")
                            ? String.format("%s - %s", songDetails.getArtist(),songDetails.getTrack())
                            : songDetails.getArtist());
                } else {
                    setEmptyHistoryList();
                }
            }
        }
    }

    /**
     * Reverses the result in place and scrolls to its end, smoothly when the carousel already had
     * items and instantly on the first fill. With [A, B, C] the list becomes [C, B, A], the scroll
     * goes to index 2 and the title comes from A, the first item received.
     */
    private void updateSongList() {
        networkManager.songs(radioManager.getActualStation(), radioManager.getActualServer(), new Callback<List<SongDetails>>() {
            @Override
            public void handle(final List<SongDetails> result) {
                // if async-request called from background thread update ListView within MainThread
                if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (result.size() > 0 && albumArtList != null) {
                                    Collections.reverse(result);
                                    if (songListAdapter.songList.size() > 0) {
                                        songListAdapter.setItems(result);
                                        albumArtList.smoothScrollToPosition(result.size()-1);
                                    } else {
                                        songListAdapter.setItems(result);
                                        albumArtList.scrollToPosition(result.size()-1);
                                    }
                                    songTitle.setText(songListAdapter.getSongAt(result.size()-1));
                                } else {
                                    // An empty result shows the station placeholder; a null result
                                    // throws on size() and is reported with "Result: null".
                                    setEmptyHistoryList();
                                }
                            } catch (Exception e) {
                                networkManager.sendLogToAdmin(e, "Result: " + String.valueOf(result));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns early without a station, since songs() is given the actual station.
     */
    private void updateSongs() {
        if (radioManager.getActualStation() == null) return;

        updateSongList();
    }

    /**
     * Builds one placeholder item. The program title, or the slogan when the title is empty,
     * becomes the artist and the title text. If both are empty, the station name becomes the track
     * and the title text is left unchanged. The image is the station's play_250_250 picture.
     */
    private void setEmptyHistoryList() {
        RadioStation actualStation = radioManager.getActualStation();
        if (actualStation == null) return;

        if (songTitle == null) return;

        SongDetails details = new SongDetails();

        final String radioName = actualStation.getR_name();
        String title = actualStation.getActProgram().getTitle() != null && !actualStation.getActProgram().getTitle().equals("")
                ? actualStation.getActProgram().getTitle()
                : actualStation.getR_slogen();
        if (Util.NotNullOrEmpty(title)) {
            songTitle.setText(title);
            details.setRs_artist(title);
        } else {
            details.setRs_track(radioName);
        }
        details.setImageUrl(actualStation.getSettings().getPlay_250_250());
        songListAdapter.setItems(Arrays.asList(details));
    }

    /**
     * Wraps setServerSelectorView so any failure is reported with the station name, or "-" when
     * there is none.
     */
    private void initServerSelectorView(Boolean force) {
        try {
            setServerSelectorView();
        } catch (Exception e) {
            RadioStation actRadio = radioManager.getActualStation();
            networkManager.sendLogToAdmin(e, "ACT RADIO: " + (actRadio != null ? actRadio.getR_name() : "-"));
        }
    }

    /**
     * Hides the server list and shows the single selected-server row. With no actual server the
     * row's text and click handler are left unchanged.
     */
    private void setServerSelectorView() {
        if (radioManager.getActualStation() == null) return;
        if (getActivity() == null) return;
        if (getActivity().getResources() == null) return;

        recyclerView.setVisibility(View.GONE);
        serverItemContainer.setVisibility(View.VISIBLE);

        if (radioManager.getActualServer() == null) return;

        selectedServerName.setText(radioManager.getActualServer().getFormattedName());

        // Opening the dialog switches the station to live mode before any choice, so it stays live
        // even if the user cancels.
        serverItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setTitle(networkManager.getLocalized("app-servers_title"));

                RadioStation actualStation = radioManager.getActualStation();
                if (actualStation == null) return;

                actualStation.setStationType(0);
                actualStation.setActPodcastIndex(-1);

                final List<StreamServer> servers = actualStation.getServers();
                final ArrayAdapter<StreamServer> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item);
                arrayAdapter.addAll(servers);

                builderSingle.setNegativeButton(
                        networkManager.getLocalized("app-cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                builderSingle.setAdapter(
                        arrayAdapter,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped index into servers, the same list given to
                                // the adapter, so it picks the matching server before
                                // reconnecting.
                                radioManager.setActualServer(servers.get(which));
                                selectedServerName.setText(radioManager.getActualServer().getFormattedName());
                                playerManager.connect();
                            }
                        });
                builderSingle.show();
            }
        });
    }

    /**
     * A one-column grid that starts empty and is filled by the state delegate. The four status
     * texts are passed in the order connected, error, connecting, buffering.
     */
    private void initServerSelector() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        mAdapter = new NowPlayingServerListAdapter(getActivity(), Collections.emptyList());
        mAdapter.setTexts(
                networkManager.getLocalized("app-server_connected"),
                networkManager.getLocalized("app-server_error"),
                networkManager.getLocalized("app-server_connecting"),
                networkManager.getLocalized("app-server_buffering")
        );
        // Picking a server leaves podcast mode before reconnecting, so the player switches to the
        // live stream on the new server.
        mAdapter.setOnItemClickListener(new NowPlayingServerListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(StreamServer server) {
                RadioStation actualStation = radioManager.getActualStation();
                if(actualStation != null) {
                    actualStation.setStationType(0);
                    actualStation.setActPodcastIndex(-1);
                }
                radioManager.setActualServer(server);
                playerManager.connect();
            }
        });

        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Subscribers get hidden ads and buttons and the full-size cover, as in init; it returns early
     * if the views are not bound yet. Everyone else gets colors and banner visibility from
     * isAdSelected. In ad mode this method does not hide the cover.
     */
    private void refreshAdsCoverBtnStatus() {
        if ( MyGoogleBilling.getInstance().allowRestrictedArea()) {
            if (buttonsLayout == null || albumArtList == null) return;
            setAdLayoutVisibility(View.GONE);
            buttonsLayout.setVisibility(View.GONE);
            albumContainer.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, 10, 0, 0);
            albumArtLayout.setLayoutParams(lp);
        } else {
            if (isAdSelected) {
                boritoButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.unselectedColor));
                adButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white));
                setAdLayoutVisibility(View.VISIBLE);
            } else {
                adButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.unselectedColor));
                boritoButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white));
                setAdLayoutVisibility(View.GONE);
                albumContainer.setVisibility(View.VISIBLE);
            }
            if (!MyGoogleBilling.getInstance().allowRestrictedArea() && AdmobHelper.getInstance().allowExtraAds(getActivity()))
                noAdsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the banner of the active ad helper type changes: the one for "Huaw", or the other
     * layout for any other value. The unused banner keeps its visibility.
     */
    private void setAdLayoutVisibility(int status){
        if (AdFactory.getInstance(getActivity()).getAdhelperType().equals("Huaw")) {
            adLayoutHW.setVisibility(status);
        } else {
            adLayoutAD.setVisibility(status);
        }
    }

    public void setOnSongListListener(SongListClickedListener songListClickedListener) {
        this.songListClickedListener = songListClickedListener;
    }

    /**
     * Called when a carousel item is tapped; the host sets it through setOnSongListListener and
     * may leave it null, which the carousel listener checks.
     */
    public interface SongListClickedListener {
        void onSongListClicked();
    }
}
