package hu.welvirel.onlineradioapplication.activity.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.activity.MainActivity;
import hu.welvirel.onlineradioapplication.activity.fragment.player.NowPlayingFragment;
import hu.welvirel.onlineradioapplication.activity.fragment.player.NowPlayingFragment_;
import hu.welvirel.onlineradioapplication.activity.fragment.player.PodcastListFragment;
import hu.welvirel.onlineradioapplication.activity.fragment.player.PodcastListFragment_;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.model.RadioStation;

/**
 * Content of the sliding panel. Collapsed, only the bar with the station name shows. Expanded,
 * the now-playing page shows, or the podcast list of a station with archiveOn 1. Both pages live
 * in the activity's fragment manager.
 */
@EFragment(R.layout.fragment_radio_player)
public class RadioPlayerFragment extends Fragment {
    public static final int ALARM_ACTIVITY_CODE = 113;

    @ViewById(R.id.rp_collapsed_bar)
    LinearLayout collapsedBar;
    @ViewById(R.id.rp_bar_station_name)
    TextView barStationName;
    @ViewById(R.id.rp_station_name)
    TextView stationName;
    @ViewById(R.id.rp_podcast_button)
    Button podcastButton;
    @ViewById(R.id.now_fragment_container)
    FrameLayout nowFragmentContainer;
    @ViewById(R.id.podcast_fragment_container)
    FrameLayout podcastFragmentContainer;

    @Bean
    PlayerManager playerManager;
    @Bean
    RadioManager radioManager;
    @Bean
    NetworkManager networkManager;

    NowPlayingFragment nowPlayingFragment;
    private PodcastListFragment podcastListFragment;
    private boolean podcastsShown = false;

    /**
     * After a recreation the framework has restored both pages already, so they are only looked
     * up.
     */
    @AfterViews
    void init() {
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        nowPlayingFragment = (NowPlayingFragment) fragmentManager.findFragmentById(R.id.now_fragment_container);
        podcastListFragment = (PodcastListFragment) fragmentManager.findFragmentById(R.id.podcast_fragment_container);
        if (nowPlayingFragment == null) {
            nowPlayingFragment = new NowPlayingFragment_();
            podcastListFragment = new PodcastListFragment_();
            fragmentManager.beginTransaction()
                    .replace(R.id.now_fragment_container, nowPlayingFragment)
                    .replace(R.id.podcast_fragment_container, podcastListFragment)
                    .commit();
        }

        podcastButton.setText(networkManager.getLocalized("app-podcasts"));

        // The manager outlives this fragment; once the views are gone (AA clears them) the update
        // is skipped.
        playerManager.addDelegate(new PlayerManager.StateUpdate() {
            @Override
            public void actualStateUpdated(PlaybackStateCompat state) {
                if (barStationName != null) updateBar();
            }
        });
        updateBar();
    }

    public void expandComplete() {
        collapsedBar.setVisibility(View.GONE);
    }

    public void collapseStart() {
        collapsedBar.setVisibility(View.VISIBLE);
    }

    public void collapseComplete() {
        collapsedBar.setVisibility(View.VISIBLE);
        updateBar();
    }

    /**
     * Connects when nothing plays or connects yet, unless connecting was turned off after a
     * media-button switch.
     */
    public void startStream() {
        if (!radioManager.isCanConnect()) return;
        PlaybackStateCompat state = playerManager.getCurrentState();
        if (state == null || (state.getState() != PlaybackStateCompat.STATE_PLAYING && state.getState() != PlaybackStateCompat.STATE_BUFFERING && state.getState() != PlaybackStateCompat.STATE_CONNECTING)) {
            playerManager.connect();
        }
    }

    /**
     * The bar follows the panel state, which after a recreation is restored without slide
     * events.
     */
    public void updateAllViews() {
        updateBar();
        SlidingUpPanelLayout.PanelState panelState = ((MainActivity) getActivity()).getSlidingUpPanelLayout().getPanelState();
        if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            expandComplete();
        } else if (panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            collapseComplete();
        }
        if (nowPlayingFragment.getView() != null) nowPlayingFragment.updateViews();
    }

    public PodcastListFragment getPodcastListFragment() {
        return podcastListFragment;
    }

    /**
     * Called after a station was picked from the list: the now-playing page comes back and the
     * station plays. A switch from the media buttons has connected already.
     */
    public void resetToNowPlaying(Boolean mediaButtons) {
        showNowPlaying();
        updateAllViews();
        if (!mediaButtons) playerManager.connect();
    }

    /**
     * True opens the cover tab with the song history, false the ad tab.
     */
    public void songButtonClicked(boolean showSongList) {
        if (showSongList) {
            nowPlayingFragment.boritoButtonPressed();
        } else {
            nowPlayingFragment.adButtonPressed();
        }
    }

    @Click(R.id.rp_collapsed_bar)
    void collapsedBarPressed() {
        ((MainActivity) getActivity()).getSlidingUpPanelLayout().setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Click(R.id.rp_podcast_button)
    void podcastButtonPressed() {
        if (podcastsShown) {
            showNowPlaying();
        } else {
            showPodcasts();
        }
    }

    private void showPodcasts() {
        podcastsShown = true;
        nowFragmentContainer.setVisibility(View.GONE);
        podcastFragmentContainer.setVisibility(View.VISIBLE);
        podcastButton.setText(networkManager.getLocalized("app-now-playing"));
        podcastListFragment.loadPodcasts();
        ((MainActivity) getActivity()).getSlidingUpPanelLayout().setScrollableView(podcastFragmentContainer.findViewById(R.id.podcast_recycler_view));
    }

    private void showNowPlaying() {
        podcastsShown = false;
        podcastFragmentContainer.setVisibility(View.GONE);
        nowFragmentContainer.setVisibility(View.VISIBLE);
        podcastButton.setText(networkManager.getLocalized("app-podcasts"));
        if (nowPlayingFragment.getView() != null) nowPlayingFragment.setScrollableList();
    }

    private void updateBar() {
        RadioStation actualStation = radioManager.getActualStation();
        String name = actualStation != null ? actualStation.getR_name() : "";
        barStationName.setText(name);
        stationName.setText(name);
        podcastButton.setVisibility(actualStation != null && actualStation.getArchiveOn() == 1 ? View.VISIBLE : View.GONE);
    }
}
