/*
 * Lists the episodes of the actual station in a RecyclerView, with a seek bar and a time label for
 * the episode that is playing. loadPodcasts fetches the list on a background thread through
 * NetworkManager and hands it to the UI thread, where the adapter draws it. A tap on a row goes to
 * podcastClicked, which pauses, resumes, or selects the episode and connects through
 * PlayerManager. The player reports back through setPausePlayPodcastStatus and
 * updatePodcastCurrentTime. Dragging the seek bar sends a position in seconds to
 * playerManager.seekPodcast. The mark fields and the seeking flag are shared between these paths.
 */
package hu.welvirel.onlineradioapplication.activity.fragment.player;

import android.app.Fragment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.model.PodcastDetails;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.util.Callback;

import java.util.ArrayList;
import java.util.List;

/**
 * The episodes of the actual station (archiveOn 1). A tap plays the episode as station type 1;
 * the playing row shows the pause mark, every other row the play mark.
 */
@EFragment(R.layout.fragment_podcast_list)
public class PodcastListFragment extends Fragment {
    @ViewById(R.id.podcast_recycler_view)
    RecyclerView recyclerView;
    @ViewById(R.id.podcast_current_time)
    TextView currentTimeText;
    @ViewById(R.id.podcast_seekbar)
    SeekBar seekBar;

    @Bean
    NetworkManager networkManager;
    @Bean
    RadioManager radioManager;
    @Bean
    PlayerManager playerManager;

    /**
     * Seek bar length in seconds while the session metadata gives no duration. Seeks past the end
     * are pulled back by the service.
     */
    private static final int DEFAULT_PODCAST_SECONDS = 3600;

    /**
     * Each fetch result replaces this list whole, and the adapter reads it directly.
     */
    private List<PodcastDetails> podcasts = new ArrayList<>();
    /**
     * Compared by reference, not by equals. It is set only when a fetch returns rows, so an empty
     * result is fetched again on the next call.
     */
    private RadioStation loadedStation;
    /**
     * With -1 no row matches, so every row shows the play mark until the player sets an index.
     */
    private int markIndex = -1;
    private int markStatus = 1;
    /**
     * True while the user drags the thumb, so that player time updates do not move it away from
     * the finger.
     */
    private boolean seeking = false;
    private final PodcastAdapter mAdapter = new PodcastAdapter();

    @AfterViews
    void init() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);
        // The bar counts seconds. This length holds until updatePodcastCurrentTime reads a real
        // duration.
        seekBar.setMax(DEFAULT_PODCAST_SECONDS);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Progress is in seconds and formatTime takes milliseconds: progress 125 gives
                // 125000 ms, shown as "02:05".
                if (fromUser) currentTimeText.setText(formatTime(progress * 1000L));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seeking = false;
                // The seek goes out once, when the drag ends, not on every move.
                playerManager.seekPodcast(bar.getProgress());
            }
        });
    }

    /**
     * Fetches the episodes off the main thread. The list is kept while the actual station stays
     * the one already loaded.
     */
    public void loadPodcasts() {
        final RadioStation actualStation = radioManager.getActualStation();
        // A null station gives nothing to fetch. The same station object as last time keeps the
        // list already shown.
        if (actualStation == null || actualStation == loadedStation) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                networkManager.getPodcasts(actualStation, null, null, new Callback<List<PodcastDetails>>() {
                    @Override
                    public void handle(final List<PodcastDetails> result) {
                        // If the fragment is no longer attached when the result arrives, the
                        // result is dropped.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.size() > 0) loadedStation = actualStation;
                                    podcasts = result;
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                    }
                });
            }
        }).start();
    }

    /**
     * Status 0 marks the row as playing, 1 as paused.
     */
    public void setPausePlayPodcastStatus(int index, int status) {
        markIndex = index;
        markStatus = status;
        mAdapter.notifyDataSetChanged();
    }

    public void updatePodcastCurrentTime(long currentTime) {
        if (currentTimeText == null) return;
        currentTimeText.setText(formatTime(currentTime));
        // The label keeps following the player, but the thumb stays under the user's finger until
        // the drag ends.
        if (seeking) return;
        // The duration is read on every update, so a duration that appears in the metadata later
        // replaces the default length.
        seekBar.setMax(getDurationSeconds());
        // Milliseconds to seconds, because the bar counts seconds: 90500 ms gives progress 90.
        seekBar.setProgress((int) (currentTime / 1000L));
    }

    /**
     * Selects the episode at the 1-based position as the actual podcast (station type 1). The
     * caller starts the playback.
     */
    public void loadPodcast(int position) {
        RadioStation actualStation = radioManager.getActualStation();
        actualStation.setStationType(1);
        // Converts to the 0-based index kept on the station: position 3 selects podcasts index 2
        // and scrolls to row 2.
        actualStation.setActPodcastIndex(position - 1);
        recyclerView.scrollToPosition(position - 1);
    }

    void podcastClicked(int position) {
        RadioStation actualStation = radioManager.getActualStation();
        if (actualStation == null) return;
        // Tapping the podcast already selected toggles it: status 0 (playing) pauses, and any
        // other status resumes. Tapping another row selects it, with position + 1 because
        // loadPodcast takes a 1-based position, and connect then plays the actual station.
        if (actualStation.getStationType() == 1 && actualStation.getActPodcastIndex() == position) {
            if (markStatus == 0) {
                playerManager.close();
            } else {
                playerManager.play();
            }
        } else {
            loadPodcast(position + 1);
            playerManager.connect();
        }
    }

    private int getDurationSeconds() {
        MediaControllerCompat controller = playerManager.getMediaController();
        if (controller != null && controller.getMetadata() != null) {
            // The metadata duration is in milliseconds, so 1800000 becomes 1800 seconds. A missing
            // or zero duration falls back to the default.
            long duration = controller.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            if (duration > 0) return (int) (duration / 1000L);
        }
        return DEFAULT_PODCAST_SECONDS;
    }

    private String formatTime(long millis) {
        long seconds = millis / 1000L;
        // Minutes do not roll over into hours: 3725000 ms gives 3725 s, shown as "62:05".
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mark;
        TextView title;

        ViewHolder(View v) {
            super(v);
            mark = v.findViewById(R.id.podcast_item_mark);
            title = v.findViewById(R.id.podcast_item_title);
        }
    }

    class PodcastAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_podcast, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            holder.title.setText(podcasts.get(position).getA_title());
            // The pause icon appears only on the marked row, and only while its status is 0.
            holder.mark.setImageResource(position == markIndex && markStatus == 0 ? R.drawable.pause : R.drawable.play);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the position captured when the row was bound.
                    podcastClicked(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return podcasts.size();
        }
    }
}
