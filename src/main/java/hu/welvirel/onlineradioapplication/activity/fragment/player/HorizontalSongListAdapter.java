/*
 * Renders SongDetails items as text rows and tracks one chosen position for callers. setItems
 * replaces the list and refreshes every row. getSongAt both formats a song and moves the chosen
 * position, and getCurrentSong reads that position back.
 */
package hu.welvirel.onlineradioapplication.activity.fragment.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.model.SongDetails;
import hu.welvirel.onlineradioapplication.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The song history carousel. Each item is a cover and the "artist - track" text. The position
 * last passed to getSongAt is the one the carousel shows, so getCurrentSong returns that song.
 */
public class HorizontalSongListAdapter extends RecyclerView.Adapter<HorizontalSongListAdapter.ViewHolder> {

    List<SongDetails> songList = new ArrayList<>();
    /**
     * -1 means no song has been chosen, so getCurrentSong returns null until getSongAt gets a
     * valid index.
     */
    private int currentPosition = -1;
    private SongClickListener listener;

    public interface SongClickListener {
        void onSongClicked();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView title;

        public ViewHolder(View v) {
            super(v);
            cover = v.findViewById(R.id.song_item_cover);
            title = v.findViewById(R.id.song_item_title);
        }
    }

    public void setListener(SongClickListener listener) {
        this.listener = listener;
    }

    /**
     * The new list is used by reference and currentPosition is kept, so it may now point at a
     * different song, or past the end.
     */
    public void setItems(List<SongDetails> items) {
        this.songList = items;
        notifyDataSetChanged();
    }

    /**
     * Returns "artist - track", or only the one that is set. An index outside the list gives "".
     */
    public String getSongAt(int position) {
        if (position < 0 || position >= songList.size()) return "";
        // Only a valid index moves the position. For example, with 3 songs getSongAt(5) returns ""
        // and keeps the previous position.
        currentPosition = position;
        return getSongText(songList.get(position));
    }

    public SongDetails getCurrentSong() {
        // This check covers a list that was shortened by setItems after the position was chosen.
        if (currentPosition < 0 || currentPosition >= songList.size()) return null;
        return songList.get(currentPosition);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(getSongText(songList.get(position)));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener gets only the event, with no position or song.
                if (listener != null) listener.onSongClicked();
            }
        });
    }

    /**
     * When Util.NotNullOrEmpty accepts both parts the result is "artist - track". Otherwise it is
     * the accepted artist alone, or else the track if it is non-null, or else "". For example, a
     * null artist and a track "B" give "B".
     */
    private String getSongText(SongDetails song) {
        if (Util.NotNullOrEmpty(song.getRs_artist()) && Util.NotNullOrEmpty(song.getRs_track())) {
            return song.getRs_artist() + " - " + song.getRs_track();
        }
        return Util.NotNullOrEmpty(song.getRs_artist()) ? song.getRs_artist() : (song.getRs_track() != null ? song.getRs_track() : "");
    }

    @Override
    public int getItemCount() {
        return songList.size();
    }
}
