/*
 * Binds StreamServer rows, each showing a formatted name, a state label and a background that
 * marks one chosen index. Callers supply localized labels through setTexts, choose the highlighted
 * index with setSelectedItem and replace the list with setDataset. None of these setters redraw
 * rows, so a notify call must follow. Tapping a row hands that row's server to the listener.
 */
package hu.welvirel.onlineradioapplication.activity.fragment.player;

import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.model.StreamServer;

import java.util.List;

/**
 * Rows of the actual station's stream servers: the formatted name and the state text of the
 * server. The selected row has the selectedRow background.
 */
public class NowPlayingServerListAdapter extends RecyclerView.Adapter<NowPlayingServerListAdapter.ViewHolder> {

    private Context context;
    private List<StreamServer> dataset;
    private RadioStation actRadioStation;
    /**
     * -1 matches no position, so no row is highlighted until setSelectedItem is called.
     */
    private int selectedItem = -1;
    private OnItemClickListener onItemClickListener;
    /**
     * These stay empty until setTexts runs, so state cells are blank before then.
     */
    private String connectedText = "", errorText = "", connectingText = "", bufferingText = "";

    public interface OnItemClickListener {
        void onItemClick(StreamServer server);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView state;

        public ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.server_item_name);
            state = v.findViewById(R.id.server_item_state);
        }
    }

    public NowPlayingServerListAdapter(Context context, List<StreamServer> dataset) {
        this.context = context;
        this.dataset = dataset;
    }

    /**
     * The argument order matters. The four texts map to PLAYING, ERROR, CONNECTING and BUFFERING
     * in getStateText.
     */
    public void setTexts(String connected, String error, String connecting, String buffering) {
        this.connectedText = connected;
        this.errorText = error;
        this.connectingText = connecting;
        this.bufferingText = buffering;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setActRadioStation(RadioStation actRadioStation) {
        this.actRadioStation = actRadioStation;
    }

    public void setDataset(List<StreamServer> dataset) {
        this.dataset = dataset;
    }

    /**
     * Takes an adapter position, not a server identifier. The highlight moves only when rows are
     * bound again.
     */
    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final StreamServer server = dataset.get(position);
        holder.name.setText(server.getFormattedName());
        holder.state.setText(getStateText(server.getState()));
        // The background is set in both cases, so a recycled row never keeps an old highlight.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, position == selectedItem ? R.color.selectedRow : R.color.rowBackground));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) onItemClickListener.onItemClick(server);
            }
        });
    }

    /**
     * A null state and any other state, such as paused or stopped, give an empty label.
     */
    private String getStateText(PlaybackStateCompat state) {
        if (state == null) return "";
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PLAYING:
                return connectedText;
            case PlaybackStateCompat.STATE_ERROR:
                return errorText;
            case PlaybackStateCompat.STATE_CONNECTING:
                return connectingText;
            case PlaybackStateCompat.STATE_BUFFERING:
                return bufferingText;
            default:
                return "";
        }
    }

    @Override
    public int getItemCount() {
        // dataset must be set to a list; the constructor and setDataset are its only sources.
        return dataset.size();
    }
}
