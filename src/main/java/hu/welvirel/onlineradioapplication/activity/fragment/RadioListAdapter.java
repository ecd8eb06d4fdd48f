/*
 * Binds a list of RadioStation objects to rows of item_radio_station, inflated from the activity.
 * Each bind attaches a click handler that captures that row's station and passes it to whatever
 * listener is set at tap time.
 */
package hu.welvirel.onlineradioapplication.activity.fragment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.model.RadioStation;

import java.util.List;

/**
 * The station list: each row shows the station name and the programme it is airing. A tap goes
 * to the OnItemClickListener.
 */
public class RadioListAdapter extends RecyclerView.Adapter<RadioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(RadioStation item);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView stationName;
        TextView stationProgram;

        ViewHolder(View itemView) {
            super(itemView);
            stationName = itemView.findViewById(R.id.station_name);
            stationProgram = itemView.findViewById(R.id.station_program);
        }
    }

    private Activity activity;
    /**
     * The list is held by reference, not copied, so the caller's later changes show up on the next
     * bind.
     */
    private List<RadioStation> dataset;
    private OnItemClickListener onItemClickListener;

    public RadioListAdapter(Activity activity, List<RadioStation> dataset) {
        this.activity = activity;
        this.dataset = dataset;
    }

    /**
     * Only the reference is swapped. The caller must call a notify method for the rows to redraw.
     */
    public void setDataset(List<RadioStation> dataset) {
        this.dataset = dataset;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_radio_station, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each bind replaces the row's click handler, so a recycled row reports its new station.
        final RadioStation station = dataset.get(position);
        holder.stationName.setText(station.getR_name());
        // getActProgram must return a program, or binding throws.
        holder.stationProgram.setText(station.getActProgram().getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at tap time, so a listener set after binding still receives
                // the click.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(station);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }
}
